/*
 * Runs image downloads as one ImageDownloadTask thread per node, keeps each running task in a map
 * keyed by node id, and turns task callbacks into image broadcasts that carry the node id. Unlike
 * DownloadService it checks no cache before starting. Progress callbacks send nothing, and the
 * started event carries no byte count. Its action strings are the same as DownloadService's, so
 * the component an intent targets decides which service handles it.
 */
package eu.symevia.sds.client.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.HashMap;
import java.util.Map;

public class ImageDownloadService extends Service implements DownloadTask.Callback {

    public static final String ACTION_DOWNLOAD = "de.fiducia.agree21doksharing.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "de.fiducia.agree21doksharing.action.CANCEL";

    public static final String EVENT_CREATED = "de.fiducia.agree21doksharing.event.IMAGE_DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "de.fiducia.agree21doksharing.event.IMAGE_DOWNLOAD_STARTED";
    public static final String EVENT_FINISHED = "de.fiducia.agree21doksharing.event.IMAGE_DOWNLOAD_FINISHED";
    public static final String EVENT_FAILED = "de.fiducia.agree21doksharing.event.IMAGE_DOWNLOAD_FAILED";
    public static final String EVENT_CANCELED = "de.fiducia.agree21doksharing.event.IMAGE_DOWNLOAD_CANCELED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private SdsApplication mApplication;
    private Map<Long, ImageDownloadTask> mImageDownloadTasks;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
        mImageDownloadTasks = new HashMap<>();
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
                // No cache check: each request for a node without a task in the map starts a new
                // download.
                startDownload(nodeId);
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                // Thrown on the main thread, where onStartCommand runs.
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        return START_NOT_STICKY;
    }

    private void startDownload(long nodeId) {
        // A node whose task is still in the map is not started a second time.
        if (!mImageDownloadTasks.containsKey(nodeId)) {
            ImageDownloadTask downloadTask = new ImageDownloadTask(mApplication, this, nodeId);
            new Thread(downloadTask).start();
            mImageDownloadTasks.put(nodeId, downloadTask);
        }
    }

    private void cancelDownload(long nodeId) {
        ImageDownloadTask downloadTask = mImageDownloadTasks.get(nodeId);
        // Without a task for the node, the request does nothing and sends no event.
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
        // bytesTotal is dropped; receivers get only the node id.
        Intent i = new Intent(EVENT_STARTED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
        // nothing to do
    }

    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {
        // Removing the task lets a later request for this node start a new download.
        mImageDownloadTasks.remove(nodeId);
        Intent i = new Intent(EVENT_FINISHED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        mImageDownloadTasks.remove(nodeId);
        Intent i = new Intent(EVENT_CANCELED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskFailed(long nodeId, SdsResponseCode responseCode) {
        mImageDownloadTasks.remove(nodeId);
        Intent i = new Intent(EVENT_FAILED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        // The error is sent as the int from getNumber.
        i.putExtra(EXTRA_ERROR_CODE, responseCode.getNumber());
        sendBroadcast(i);
    }
}
