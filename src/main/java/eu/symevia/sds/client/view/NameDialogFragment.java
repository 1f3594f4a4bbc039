/*
 * Base class for dialogs that ask for a name; subclasses give the title and receive the result
 * through onOk or onCancel. The positive button's click listener is replaced once the dialog is
 * shown, because a button set up through the builder closes the dialog on every click. With its
 * own listener, the dialog stays open until the trimmed name is non-empty.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import eu.symevia.sds.client.R;

/**
 * Asks for a name, prefilled with the argument "name" if there is one. An empty name is refused
 * in the dialog; a name is passed on to the subclass's listener.
 */
public abstract class NameDialogFragment extends DialogFragment {

    protected abstract int getTitleResId();

    protected abstract void onOk(String name);

    protected abstract void onCancel();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_name, null);
        final EditText nameEdit = view.findViewById(R.id.edit_name);
        if (getArguments() != null) {
            nameEdit.setText(getArguments().getString("name"));
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getTitleResId())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only after the dialog has been shown, which is why
                // this runs in onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leading and trailing spaces are removed, so "  " counts as empty and "
                        // Docs " is passed on as "Docs".
                        String name = nameEdit.getText().toString().trim();
                        if (name.isEmpty()) {
                            nameEdit.setError(getString(R.string.message_e_name_empty));
                        } else {
                            onOk(name);
                            // Dismissed by hand, because this listener replaces AlertDialog's
                            // automatic closing.
                            dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
