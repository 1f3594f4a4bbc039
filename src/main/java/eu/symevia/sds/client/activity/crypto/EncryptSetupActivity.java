/*
 * Asks for a passphrase twice and, when the two fields match and are not empty, stores it as the
 * session's encryption passphrase in SdsApplication and closes.
 */
package eu.symevia.sds.client.activity.crypto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;

/**
 * Sets the encryption passphrase for the session: it must be given twice alike.
 */
public class EncryptSetupActivity extends AppCompatActivity {

    private EditText mPassphraseEdit;
    private EditText mRepeatEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt_setup);
        mPassphraseEdit = findViewById(R.id.edit_passphrase);
        mRepeatEdit = findViewById(R.id.edit_passphrase_repeat);
        findViewById(R.id.button_encrypt_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUp();
            }
        });
    }

    private void setUp() {
        String passphrase = mPassphraseEdit.getText().toString();
        // An empty passphrase is refused before the match check, so two empty fields put the error
        // on the first field.
        if (passphrase.isEmpty()) {
            mPassphraseEdit.setError(getString(R.string.message_e_field_empty));
        } else if (!passphrase.equals(mRepeatEdit.getText().toString())) {
            mRepeatEdit.setError(getString(R.string.message_e_passphrase_mismatch));
        } else {
            ((SdsApplication) getApplication()).setEncryptionPassword(passphrase);
            // Reached only after the passphrase is stored; both error paths keep the screen open
            // for another try.
            finish();
        }
    }
}
