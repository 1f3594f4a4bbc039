/*
 * Holds the state one app process shares: settings and states backed by SharedPreferences, an
 * in-memory SdsGlobals, the login session and a cached Retrofit SdsService. onCreate builds these
 * and the files/ folders before any screen reads them. The session fields are volatile, so a value
 * set on one thread is seen by others. getSdsService is synchronized and rebuilds its service
 * whenever the server name in the settings changes.
 */
package eu.symevia.sds.client;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import java.io.File;

import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.rest.SdsService;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's global state: settings, states, globals, the session (token, user, encryption
 * passphrase) and the REST service for the configured server.
 */
public class SdsApplication extends Application {

    // folders below files/ that the caches and uploads use
    private static final String[] FILE_DIRS = {"downloads", "uploads", "images", "thumbnails"};

    private SdsSettings mSettings;
    private SdsStates mStates;
    private SdsGlobals mGlobals;
    /**
     * Volatile because it is set on one thread and read on others without locking; it stays null
     * until setSession sets it.
     */
    private volatile String mAuthToken;
    private volatile UserData mUserData;
    private volatile String mEncryptionPassword;
    private SdsService mSdsService;
    private String mSdsServiceServerName;

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = new SdsSettings(this);
        mStates = new SdsStates(this);
        mGlobals = new SdsGlobals();
        // mkdirs returns false both on failure and when the folder already exists, so its result
        // is ignored and running this on each start does no harm.
        for (String dir : FILE_DIRS) {
            //noinspection ResultOfMethodCallIgnored
            new File(getFilesDir(), dir).mkdirs();
        }
    }

    public SdsSettings getSettings() {
        return mSettings;
    }

    public SdsStates getStates() {
        return mStates;
    }

    public SdsGlobals getGlobals() {
        return mGlobals;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public UserData getUserData() {
        return mUserData;
    }

    // a session is held from a successful login until the logout
    public void setSession(String authToken, UserData userData) {
        mAuthToken = authToken;
        mUserData = userData;
        // Clearing the passphrase means each new session starts without one, until
        // setEncryptionPassword gives it.
        mEncryptionPassword = null;
    }

    public boolean hasSession() {
        // Both values must be set; setSession(null, null) ends the session.
        return mAuthToken != null && mUserData != null;
    }

    public String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    public void setEncryptionPassword(String encryptionPassword) {
        mEncryptionPassword = encryptionPassword;
    }

    // the REST service of the server named in the settings
    public synchronized SdsService getSdsService() {
        String serverName = mSettings.getServerName();
        if (mSdsService == null || !serverName.equals(mSdsServiceServerName)) {
            mSdsService = new Retrofit.Builder()
                    .baseUrl(serverName + "/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(SdsService.class);
            mSdsServiceServerName = serverName;
        }
        return mSdsService;
    }

    // a ConnectivityManager.TYPE_* value, -1 without a connection
    public int getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Returns -1 when the manager is missing, when there is no active network, or when that
        // network is not connected.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
