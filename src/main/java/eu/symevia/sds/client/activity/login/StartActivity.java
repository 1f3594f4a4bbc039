/*
 * Logs the user in and hands over to the directory screen. onCreate skips the form when the
 * application already holds a session. Otherwise login checks and normalises the input, stores the
 * server address and starts a LoginTask. The task posts the login request and then uses the
 * returned token to read the account, both off the main thread. onPostExecute either stores token
 * and account as the session and calls startDirectory, or shows the error and enables the button
 * again; startDirectory starts the camera upload service and finishes this activity.
 */
package eu.symevia.sds.client.activity.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.upload.CameraUploadService;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.LoginRequest;
import eu.symevia.sds.rest.model.LoginResponse;
import eu.symevia.sds.rest.parser.SdsErrorParser;
import okhttp3.HttpUrl;
import retrofit2.Response;

/**
 * The app's start: the login form (server address, user name, password). With a session held it
 * goes straight on to the directory screen.
 */
public class StartActivity extends AppCompatActivity {
    private static final String LOG_TAG = StartActivity.class.getSimpleName();

    private SdsApplication mApplication;
    private EditText mServerEdit;
    private EditText mUserNameEdit;
    private EditText mPasswordEdit;
    private Button mLoginButton;
    private TextView mErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (SdsApplication) getApplication();
        // The check comes before setContentView, so with a session no views are inflated and the
        // fields below stay null; the return keeps them from being used.
        if (mApplication.hasSession()) {
            startDirectory();
            return;
        }
        setContentView(R.layout.activity_start);
        mServerEdit = findViewById(R.id.edit_server);
        mUserNameEdit = findViewById(R.id.edit_user_name);
        mPasswordEdit = findViewById(R.id.edit_password);
        mLoginButton = findViewById(R.id.button_login);
        mErrorView = findViewById(R.id.view_login_error);
        // Only on first creation: after a recreation the restored field text, which may already be
        // edited, is kept.
        if (savedInstanceState == null) {
            mServerEdit.setText(mApplication.getSettings().getServerName());
        }
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String server = getText(mServerEdit).replaceAll("/+$", "");
        String userName = getText(mUserNameEdit);
        String password = mPasswordEdit.getText().toString();
        if (!server.isEmpty() && !server.contains("://")) {
            server = "https://" + server;
        }
        boolean valid = true;
        // Every empty field gets its own error, not only the first one; a password of only spaces
        // counts as empty, though the password itself is sent untrimmed.
        for (EditText edit : new EditText[]{mServerEdit, mUserNameEdit, mPasswordEdit}) {
            if (edit.getText().toString().trim().isEmpty()) {
                edit.setError(getString(R.string.message_e_field_empty));
                valid = false;
            }
        }
        if (valid && HttpUrl.parse(server + "/api/") == null) {
            mServerEdit.setError(getString(R.string.message_e_server_invalid));
            valid = false;
        }
        if (!valid) {
            return;
        }
        mErrorView.setVisibility(View.GONE);
        // Disabling the button keeps a second LoginTask from starting while one runs; only the
        // error branch of onPostExecute enables it again.
        mLoginButton.setEnabled(false);
        // The address is saved before the request, so it stays stored even when the login fails.
        mApplication.getSettings().setServerName(server);
        new LoginTask(userName, password).execute();
    }

    private static String getText(EditText edit) {
        return edit.getText().toString().trim();
    }

    private void startDirectory() {
        Intent uploadIntent = new Intent(this, CameraUploadService.class);
        uploadIntent.setAction(CameraUploadService.ACTION_START);
        startService(uploadIntent);
        startActivity(new Intent(this, DirectoryActivity.class));
        // Finishing takes the login screen off the back stack, so going back from the directory
        // does not return here.
        finish();
    }

    // logs in, then reads the account; the result is the error code
    private class LoginTask extends AsyncTask<Void, Void, SdsResponseCode> {
        private final LoginRequest mRequest = new LoginRequest();
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible on the main thread.
         */
        private String mToken;
        private UserData mUserData;

        LoginTask(String userName, String password) {
            mRequest.login = userName;
            mRequest.password = password;
        }

        @Override
        protected SdsResponseCode doInBackground(Void... params) {
            SdsService service = mApplication.getSdsService();
            try {
                Response<LoginResponse> loginResponse = HttpUtils.executeHttpRequest(LOG_TAG, service.login(mRequest));
                if (!loginResponse.isSuccessful()) {
                    // A failed login ends the task before any account request, leaving mToken and
                    // mUserData null.
                    return SdsErrorParser.parseLoginError(loginResponse);
                }
                mToken = loginResponse.body().token;
                Response<UserData> accountResponse = HttpUtils.executeHttpRequest(LOG_TAG,
                        service.getUserAccount(mToken));
                if (!accountResponse.isSuccessful()) {
                    return SdsErrorParser.parseError(accountResponse);
                }
                mUserData = accountResponse.body();
                return SdsResponseCode.NO_ERROR;
            } catch (IOException | InterruptedException e) {
                return SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            }
        }

        @Override
        protected void onPostExecute(SdsResponseCode errorCode) {
            if (!errorCode.isError()) {
                mApplication.setSession(mToken, mUserData);
                startDirectory();
            } else {
                mLoginButton.setEnabled(true);
                mErrorView.setText(errorCode.getTextResId());
                mErrorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
