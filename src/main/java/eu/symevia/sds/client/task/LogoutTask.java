/*
 * Logs the user out in two steps. onPreExecute runs on the main thread: it keeps the auth token
 * and clears the session in the application. doInBackground then asks the server to end the
 * session with that token, empties six provider tables and starts CacheService to delete cached
 * files. The token is read before setSession(null, null) so the background step still has it for
 * the server call.
 */
package eu.symevia.sds.client.task;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.service.download.CacheService;
import eu.symevia.sds.client.util.HttpUtils;

/**
 * Ends the session: the app drops token and user at once; in the background the server ends the
 * session, the local tables are emptied and CacheService deletes the cached files.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = LogoutTask.class.getSimpleName();

    private final SdsApplication mApplication;
    /**
     * Written in onPreExecute and read in doInBackground; AsyncTask runs these two in that order.
     */
    private String mAuthToken;

    public LogoutTask(SdsApplication application) {
        mApplication = application;
    }

    @Override
    protected void onPreExecute() {
        mAuthToken = mApplication.getAuthToken();
        mApplication.setSession(null, null);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A failed or interrupted server logout is only logged, and local cleanup below goes
            // ahead anyway, so the device is logged out even when offline.
            HttpUtils.executeHttpRequest(LOG_TAG, mApplication.getSdsService().logout(mAuthToken));
        } catch (IOException | InterruptedException e) {
            Log.d(LOG_TAG, "Server logout failed: " + e);
        }
        // Passes no selection for each table, which asks the provider to delete all its rows.
        ContentResolver resolver = mApplication.getContentResolver();
        for (Uri uri : new Uri[]{SdsProviderContract.Rooms.CONTENT_URI, SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Files.CONTENT_URI, SdsProviderContract.Uploads.CONTENT_URI,
                SdsProviderContract.Downloads.CONTENT_URI, SdsProviderContract.ImageDownloads.CONTENT_URI}) {
            resolver.delete(uri, null, null);
        }
        // startService returns at once, so this task can finish before the cached files are gone.
        Intent intent = new Intent(mApplication, CacheService.class);
        intent.setAction(CacheService.ACTION_DELETE_ALL);
        mApplication.startService(intent);
        return null;
    }
}
