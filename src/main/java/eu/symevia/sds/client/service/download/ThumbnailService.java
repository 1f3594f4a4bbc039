/*
 * Builds node thumbnails either by downloading them or from a local file Uri. Downloads share a
 * single ThumbnailDownloadTask thread that works through a queue of node ids. While that task is
 * unfinished, new requests are queued onto it; otherwise a fresh task is made and started. On a
 * mobile connection a download runs only if the settings allow it. Each Uri request starts its own
 * ThumbnailUriTask, and only failures from either kind of task are broadcast.
 */
package eu.symevia.sds.client.service.download;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.rest.SdsResponseCode;

public class ThumbnailService extends Service implements ThumbnailTask.Callback {

    private static final String LOG_TAG = ThumbnailService.class.getSimpleName();

    public static final String ACTION_CREATE_FROM_DOWNLOAD = "de.fiducia.agree21doksharing.action.CREATE_FROM_DOWNLOAD";
    public static final String ACTION_CREATE_FROM_URI = "de.fiducia.agree21doksharing.action.CREATE_FROM_URI";
    public static final String ACTION_CANCEL = "de.fiducia.agree21doksharing.action.CANCEL";

    public static final String EVENT_CREATION_FAILED = "de.fiducia.agree21doksharing.event.THUMBNAIL_CREATION_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private SdsApplication mApplication;
    private ThumbnailDownloadTask mDownloadTask;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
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
        // A missing node id reads as 0, which for ACTION_CANCEL means stopping the whole download
        // task.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        // The Uri is only used by ACTION_CREATE_FROM_URI.
        Uri uri = intent.getData();
        switch (action) {
            case ACTION_CREATE_FROM_DOWNLOAD:
                startDownload(nodeId);
                break;
            case ACTION_CREATE_FROM_URI:
                createFromLocalFile(nodeId, uri);
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        return START_NOT_STICKY;
    }

    /**
     * The method holds the service's lock while it checks, creates and starts mDownloadTask.
     */
    private synchronized void startDownload(long nodeId) {
        // On a mobile connection with the setting off, the request is dropped with no log and no
        // event.
        if (mApplication.getConnectionType() != ConnectivityManager.TYPE_MOBILE
                || mApplication.getSettings().isThumbnailDownloadMobile()) {
            Log.d(LOG_TAG, String.format("Starting thumbnails download for node '%d'.", nodeId));
            // A task that has finished gets no more ids; a new one is created instead.
            if (mDownloadTask != null && !mDownloadTask.isFinished()) {
                /* if there is already a download task running enqueue the node in process */
                mDownloadTask.enqueueNodeId(nodeId);
            } else {
                /* if there is no download task running create and start a new one */
                mDownloadTask = new ThumbnailDownloadTask(mApplication, this);
                // The id is queued before start so the thread has a node to work on from the
                // beginning.
                mDownloadTask.enqueueNodeId(nodeId);
                mDownloadTask.start();
            }
        }
    }

    private void cancelDownload(long nodeId) {
        Log.d(LOG_TAG, String.format("Stopping thumbnails download for node '%d'.", nodeId));
        if (mDownloadTask != null && !mDownloadTask.isFinished()) {
            // A non-zero id removes just that node from the queue, and 0 stops the task for all
            // nodes.
            if (nodeId != 0) {
                /* dequeue single node if an id was passed */
                mDownloadTask.dequeueNodeId(nodeId);
            } else {
                /* interrupt thread to stop download */
                mDownloadTask.interrupt();
                // Clearing the field makes the next request create a new task rather than queue
                // onto the interrupted one.
                mDownloadTask = null;
            }
        }
    }

    private void createFromLocalFile(long nodeId, Uri uri) {
        // Uri tasks are not kept in a field, so ACTION_CANCEL cannot reach them, and no connection
        // check applies here.
        new ThumbnailUriTask(mApplication, this, nodeId, uri).start();
    }

    @Override
    public void onTaskFailed(long nodeId, SdsResponseCode responseCode) {
        // Both the download task and Uri tasks report failures here, so the event carries only the
        // node id and error code.
        Intent i = new Intent(EVENT_CREATION_FAILED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_ERROR_CODE, responseCode.getNumber());
        sendBroadcast(i);
    }
}
