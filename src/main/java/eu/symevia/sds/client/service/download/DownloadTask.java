/*
 * Runs one download on whatever thread executes run. It writes progress into a download-table row
 * and the node row, and reports each step to a Callback on that same thread. run inserts the row,
 * issues the server call, streams the body to the target file in 8 KiB chunks, and ends as
 * finished, canceled or failed. cancelTask may be called from another thread: it sets a volatile
 * flag and cancels the HTTP call if one has been made. getCachedFile is the matching read side,
 * used before a download is started.
 */
package eu.symevia.sds.client.service.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.DbContract;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Files;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.parser.SdsErrorParser;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Downloads a file node into files/downloads/<node id>. Its downloads row (_id = node id) and
 * the node's download_status follow the states 1 created, 2 started, 3 running, then 4 canceled,
 * 5 finished or 6 failed; a finished download also gets a files row.
 */
public class DownloadTask implements Runnable {
    private static final String LOG_TAG = DownloadTask.class.getSimpleName();

    /**
     * Every method is called on the thread running run, not the main thread. PlayerService and
     * VideoPlayerActivity move their handling to the main thread for that reason.
     */
    public interface Callback {
        void onTaskCreated(long nodeId);

        void onTaskStarted(long nodeId, long bytesTotal);

        void onTaskRunning(long nodeId, long bytesRead, long bytesTotal);

        void onTaskFinished(long nodeId, long bytesTotal);

        void onTaskCanceled(long nodeId);

        void onTaskFailed(long nodeId, SdsResponseCode responseCode);
    }

    private final SdsApplication mApplication;
    private final Callback mCallback;
    private final long mNodeId;
    private final String mDirName;
    private final Uri mTableUri;
    /**
     * Written by cancelTask from another thread and read by run between steps, hence volatile;
     * mCall is volatile for the same reason.
     */
    private volatile boolean mCanceled;
    private volatile Call<ResponseBody> mCall;

    public DownloadTask(SdsApplication application, Callback callback, long nodeId) {
        this(application, callback, nodeId, "downloads", Downloads.CONTENT_URI);
    }

    // a download into files/<dirName>, tracked in the table of tableUri
    protected DownloadTask(SdsApplication application, Callback callback, long nodeId, String dirName,
                           Uri tableUri) {
        mApplication = application;
        mCallback = callback;
        mNodeId = nodeId;
        mDirName = dirName;
        mTableUri = tableUri;
    }

    // the node's cached file if its download (Downloads or ImageDownloads uri) finished, else null
    public static File getCachedFile(Context context, Uri tableUri, long nodeId) {
        Cursor cursor = context.getContentResolver().query(SdsProviderContract.buildUri(tableUri, nodeId),
                Downloads.PROJECTION_ALL, null, null, null);
        // Column 2 of the row is compared with STATE_FINISHED. A missing row, a row in any other
        // state or a deleted file all give null.
        boolean finished = cursor != null && cursor.moveToNext() && cursor.getInt(2) == DbContract.STATE_FINISHED;
        if (cursor != null) {
            cursor.close();
        }
        File file = new File(context.getFilesDir(),
                (tableUri.equals(Downloads.CONTENT_URI) ? "downloads/" : "images/") + nodeId);
        return finished && file.exists() ? file : null;
    }

    public void cancelTask() {
        mCanceled = true;
        // mCall is read once into a local so it cannot change between the null check and cancel.
        // run assigns mCall before it checks mCanceled, and this method sets mCanceled before
        // reading mCall. A cancel racing with the call's creation is therefore seen by at least
        // one side.
        Call<ResponseBody> call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void run() {
        File file = new File(mApplication.getFilesDir(), mDirName + "/" + mNodeId);
        ContentValues values = new ContentValues();
        // The row's _id is the node id, so a node has one row per table; the path is stored before
        // anything is fetched.
        values.put(Downloads._ID, mNodeId);
        values.put(Downloads.COLUMN_PATH, file.getPath());
        values.put(Downloads.COLUMN_STATUS, DbContract.STATE_CREATED);
        mApplication.getContentResolver().insert(mTableUri, values);
        updateNodeStatus(DbContract.STATE_CREATED);
        mCallback.onTaskCreated(mNodeId);

        long bytesTotal = 0;
        try {
            mCall = mApplication.getSdsService().downloadFile(mApplication.getAuthToken(), mNodeId);
            if (mCanceled) {
                throw new InterruptedException();
            }
            Response<ResponseBody> response = HttpUtils.executeHttpRequest(LOG_TAG, mCall);
            if (!response.isSuccessful()) {
                // A non-success response is parsed into an SdsResponseCode. No file has been
                // opened yet, so there is nothing to delete.
                fail(SdsErrorParser.parseError(response));
                return;
            }
            ResponseBody body = response.body();
            // OkHttp returns -1 from contentLength when the size is unknown; bytesTotal is
            // replaced by the bytes actually read once the copy ends.
            bytesTotal = body.contentLength();
            updateStatus(DbContract.STATE_STARTED, 0, bytesTotal);
            mCallback.onTaskStarted(mNodeId, bytesTotal);

            updateStatus(DbContract.STATE_RUNNING, 0, bytesTotal);
            long bytesRead = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one 8192-byte chunk
                    // even if the stream keeps delivering.
                    if (mCanceled) {
                        throw new InterruptedException();
                    }
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // Reported after every chunk. Only the callback sees this progress; the row
                    // keeps bytes_read 0 until the end.
                    mCallback.onTaskRunning(mNodeId, bytesRead, bytesTotal);
                }
            }
            // Catches a cancel that arrived during the last read, so that download does not end as
            // finished.
            if (mCanceled) {
                throw new InterruptedException();
            }
            // Example: a body of unknown length (-1) that delivers 20000 bytes is recorded as
            // 20000.
            bytesTotal = bytesRead;
        } catch (InterruptedException | IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // Cancelling the call makes the stream throw an IOException; checking mCanceled first
            // reports that as canceled rather than as a network error. The partial file is deleted
            // in either case.
            if (mCanceled || e instanceof InterruptedException) {
                Log.d(LOG_TAG, String.format("Download of node '%d' canceled.", mNodeId));
                updateStatus(DbContract.STATE_CANCELED, 0, bytesTotal);
                mCallback.onTaskCanceled(mNodeId);
            } else {
                fail(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }
            return;
        }

        values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, DbContract.STATE_FINISHED);
        values.put(Downloads.COLUMN_BYTES_READ, bytesTotal);
        values.put(Downloads.COLUMN_BYTES_TOTAL, bytesTotal);
        // The creation time is stored in seconds since the epoch.
        values.put(Downloads.COLUMN_CREATED_AT, System.currentTimeMillis() / 1000);
        mApplication.getContentResolver().update(SdsProviderContract.buildUri(mTableUri, mNodeId), values, null, null);
        // Only the general downloads table adds a files row; image downloads do not.
        if (mTableUri.equals(Downloads.CONTENT_URI)) {
            values = new ContentValues();
            values.put(Files._ID, mNodeId);
            values.put(Files.COLUMN_PATH, file.getPath());
            values.put(Files.COLUMN_SIZE, bytesTotal);
            mApplication.getContentResolver().insert(Files.CONTENT_URI, values);
        }
        updateNodeStatus(DbContract.STATE_FINISHED);
        mCallback.onTaskFinished(mNodeId, bytesTotal);
    }

    private void fail(SdsResponseCode errorCode) {
        Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", mNodeId, errorCode.getNumber()));
        // Byte counts are reset to 0 on failure.
        updateStatus(DbContract.STATE_FAILED, 0, 0);
        mCallback.onTaskFailed(mNodeId, errorCode);
    }

    private void updateStatus(int status, long bytesRead, long bytesTotal) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, status);
        values.put(Downloads.COLUMN_BYTES_READ, bytesRead);
        values.put(Downloads.COLUMN_BYTES_TOTAL, bytesTotal);
        // Keeps the table row and the node's download_status in the same state. The node update
        // goes to Nodes.buildUri whichever table the task uses.
        mApplication.getContentResolver().update(SdsProviderContract.buildUri(mTableUri, mNodeId), values, null, null);
        updateNodeStatus(status);
    }

    private void updateNodeStatus(int status) {
        ContentValues values = new ContentValues();
        values.put(Nodes.COLUMN_DOWNLOAD_STATUS, status);
        mApplication.getContentResolver().update(Nodes.buildUri(mNodeId), values, null, null);
    }
}
