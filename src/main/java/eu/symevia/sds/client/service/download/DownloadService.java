/*
 * Starts one DownloadTask thread per node on request, keeps running tasks in a map keyed by node
 * id, and turns each task callback into a broadcast that carries the node id plus byte counts or
 * an error code. A download request first reads the node's row in the downloads table. A finished
 * download is answered at once with EVENT_FINISHED and its created_at is refreshed. Otherwise a
 * task starts unless one for that node is already in the map. The finished, canceled and failed
 * callbacks remove the task from the map, which lets a later request for that node start again.
 */
package eu.symevia.sds.client.service.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.DbContract;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service implements DownloadTask.Callback {

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    public static final String ACTION_DOWNLOAD = "de.fiducia.agree21doksharing.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "de.fiducia.agree21doksharing.action.CANCEL";

    public static final String EVENT_CREATED = "de.fiducia.agree21doksharing.event.DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "de.fiducia.agree21doksharing.event.DOWNLOAD_STARTED";
    public static final String EVENT_PROGRESS = "de.fiducia.agree21doksharing.event.DOWNLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "de.fiducia.agree21doksharing.event.DOWNLOAD_FINISHED";
    public static final String EVENT_FAILED = "de.fiducia.agree21doksharing.event.DOWNLOAD_FAILED";
    public static final String EVENT_CANCELED = "de.fiducia.agree21doksharing.event.DOWNLOAD_CANCELED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_BYTES_READ = "BYTES_READ";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private SdsApplication mApplication;
    private Map<Long, DownloadTask> mDownloadTasks;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
        // tasks end on their own threads, so the map is a concurrent one
        mDownloadTasks = new ConcurrentHashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // binder is not needed
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        // A missing node id extra reads as 0.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        switch (action) {
            case ACTION_DOWNLOAD:
                // True for a completed download: EVENT_FINISHED is sent and no new task starts. A
                // running download sends EVENT_FINISHED itself once its file is complete.
                if (checkIsFileInCache(nodeId)) {
                    notifyNodeIsInCache(nodeId);
                } else {
                    startDownload(nodeId);
                }
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                // onStartCommand runs on the main thread, so this exception, like the
                // missing-action one above, is thrown there uncaught.
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        // START_NOT_STICKY keeps the system from recreating the service for these intents after
        // its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Tasks are kept by node id, so ACTION_CANCEL reaches the node's own task. A repeated request
     * for a node whose task still runs is ignored.
     */
    private void startDownload(long nodeId) {
        if (!mDownloadTasks.containsKey(nodeId)) {
            DownloadTask downloadTask = new DownloadTask(mApplication, this, nodeId);
            // The task runs on its own thread, so onStartCommand returns without waiting for the
            // download.
            new Thread(downloadTask).start();
            mDownloadTasks.put(nodeId, downloadTask);
        }
    }

    private void cancelDownload(long nodeId) {
        // With no task in the map, because none was started or it already ended, nothing happens
        // and no cancel event is sent.
        DownloadTask downloadTask = mDownloadTasks.get(nodeId);
        if (downloadTask != null) {
            downloadTask.cancelTask();
        }
    }

    @Override
    public void onTaskCreated(long nodeId) {
        Intent i = new Intent(EVENT_CREATED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskStarted(long nodeId, long bytesTotal) {
        Intent i = new Intent(EVENT_STARTED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        // Byte counts are put as long extras, so receivers must read them with getLongExtra.
        i.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(i);
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
        Intent i = new Intent(EVENT_PROGRESS);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_BYTES_READ, bytesRead);
        i.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(i);
    }

    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {
        // Removing the task lets a later ACTION_DOWNLOAD for this node pass the map check again.
        // The finished event carries only the node id, not bytesTotal.
        mDownloadTasks.remove(nodeId);
        Intent i = new Intent(EVENT_FINISHED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        // Removal happens here, in the task's callback, not in cancelDownload, so the map holds
        // the task until it reports its own cancelation.
        mDownloadTasks.remove(nodeId);
        Intent i = new Intent(EVENT_CANCELED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskFailed(long nodeId, SdsResponseCode responseCode) {
        mDownloadTasks.remove(nodeId);
        Intent i = new Intent(EVENT_FAILED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        // The error is sent as the int from getNumber, not as the enum itself.
        i.putExtra(EXTRA_ERROR_CODE, responseCode.getNumber());
        sendBroadcast(i);
    }

    /**
     * Status comes from column 2 of the node's download row. 0 or no row means not cached. Only a
     * finished download counts as cached; for any other value startDownload runs, and it starts no
     * second task for a running download.
     */
    private boolean checkIsFileInCache(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        // Stays 0 when the cursor is null or has no row, which falls into the not-cached case
        // below.
        int status = 0;
        if (cursor != null && cursor.moveToNext()) {
            status = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        boolean result;
        switch (status) {
            case 0:
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                result = false;
                break;
            case DbContract.STATE_CREATED:
            case DbContract.STATE_STARTED:
            case DbContract.STATE_RUNNING:
                Log.d(LOG_TAG, String.format("Download for node '%d' already running.", nodeId));
                result = false;
                break;
            case DbContract.STATE_FINISHED:
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                result = true;
                break;
            // Any value other than 0 and the four states above is logged as invalid and leads to a
            // new download.
            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                result = false;
                break;
        }
        return result;
    }

    private void notifyNodeIsInCache(long nodeId) {
        // The event is broadcast before the timestamp update runs.
        Intent i = new Intent(EVENT_FINISHED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
        ContentValues values = new ContentValues();
        // Milliseconds divided by 1000 give whole seconds, truncated; for example 12999 ms is
        // stored as 12.
        values.put("created_at", System.currentTimeMillis() / 1000);
        getContentResolver().update(SdsProviderContract.Downloads.buildUri(nodeId), values, "_id",
                new String[]{String.valueOf(nodeId)});
    }
}
