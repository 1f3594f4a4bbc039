/*
 * Accepts batches of content uris to upload into a parent node, and cancellations of those
 * batches. Each start request inserts one uploads row per uri on the calling thread and queues the
 * batch on a single worker thread. The worker runs one UploadTask per file, in order, and the
 * task's callbacks update the row and broadcast events on that same thread. A cancel request or a
 * failure puts the batch id into a shared set; files of that batch not yet started are then marked
 * canceled, and only one cancel or fail event is sent per batch.
 */
package eu.symevia.sds.client.service.upload;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.DbContract;
import eu.symevia.sds.client.data.SdsProviderContract.Uploads;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Uploads batches of uris into a parent node, one file after another. Each file has an uploads
 * row; its progress goes out as UPLOAD_* events. CANCEL ends the running file and the rest of its
 * batch; a failed file ends its batch too.
 */
public class UploadService extends Service implements UploadTask.Callback {

    /**
     * Start commands must carry one of these two actions; any other action throws.
     */
    public static final String ACTION_UPLOAD = "de.fiducia.agree21doksharing.action.UPLOAD";
    public static final String ACTION_CANCEL = "de.fiducia.agree21doksharing.action.CANCEL";

    /**
     * These are sent as plain broadcasts. Each event carries position, total, bytes and file name,
     * and the failed event also carries the error code.
     */
    public static final String EVENT_STARTED = "de.fiducia.agree21doksharing.event.UPLOAD_STARTED";
    public static final String EVENT_PROGRESS = "de.fiducia.agree21doksharing.event.UPLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "de.fiducia.agree21doksharing.event.UPLOAD_FINISHED";
    public static final String EVENT_CANCELED = "de.fiducia.agree21doksharing.event.UPLOAD_CANCELED";
    public static final String EVENT_FAILED = "de.fiducia.agree21doksharing.event.UPLOAD_FAILED";

    public static final String EXTRA_UPLOAD_BATCH_ID = "UPLOAD_BATCH_ID";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_URIS = "URIS";
    public static final String EXTRA_IS_PHOTO_UPLOAD = "IS_PHOTO_UPLOAD";
    public static final String EXTRA_UPLOAD_POS = "UPLOAD_POS";
    public static final String EXTRA_UPLOAD_TOTAL = "UPLOAD_TOTAL";
    public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private SdsApplication mApplication;
    /**
     * With one thread, batches run one at a time in the order they arrive, and every UploadTask
     * callback below runs on this thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    // batches canceled or failed, and those of them whose end has been reported
    private final Set<Integer> mEndedBatchIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Ids are never removed from either set, so a batch id stays ended for the life of the
     * service. The add call returns false for an id already present, which is what allows only one
     * end event per batch.
     */
    private final Set<Integer> mReportedBatchIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Written by the worker thread and read by onStartCommand on the main thread when a cancel
     * arrives, hence volatile.
     */
    private volatile UploadTask mTask;
    private volatile int mTaskBatchId;
    /**
     * Read by onTaskFinished to refresh the right parent, because the callback itself carries no
     * parent id.
     */
    private volatile long mTaskParentNodeId;
    // the file name of each upload row, as the rows hold it
    private final Map<Integer, String> mFileNames = new ConcurrentHashMap<>();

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

    /**
     * Runs on the main thread: database rows are inserted here, and the network work is handed to
     * mExecutor.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A missing batch id reads as 0, for both actions.
        final int batchId = intent.getIntExtra(EXTRA_UPLOAD_BATCH_ID, 0);
        if (ACTION_UPLOAD.equals(action)) {
            final long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, 0);
            final boolean isPhotoUpload = intent.getBooleanExtra(EXTRA_IS_PHOTO_UPLOAD, false);
            final List<Uri> uris = new ArrayList<>();
            final List<Integer> uploadIds = new ArrayList<>();
            // Every uri gets its row in state CREATED before anything is sent, so the whole batch
            // shows as queued at once.
            for (String uriString : intent.getStringArrayListExtra(EXTRA_URIS)) {
                Uri uri = Uri.parse(uriString);
                // The name comes from the provider's display name, or from the uri's last segment;
                // it is kept in mFileNames for events and the MIME check.
                String name = UploadTask.queryFileInfo(getContentResolver(), uri).name;
                ContentValues values = new ContentValues();
                values.put(Uploads.COLUMN_BATCH_ID, batchId);
                values.put(Uploads.COLUMN_PARENT_ID, parentNodeId);
                values.put(Uploads.COLUMN_URI, uriString);
                values.put(Uploads.COLUMN_NAME, name);
                values.put(Uploads.COLUMN_STATE, DbContract.STATE_CREATED);
                // The new row's id is the last segment of the uri that insert returns, cast to int
                // to key the map and the callbacks.
                int uploadId = (int) ContentUris.parseId(getContentResolver().insert(Uploads.CONTENT_URI, values));
                mFileNames.put(uploadId, name);
                uris.add(uri);
                uploadIds.add(uploadId);
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    uploadBatch(batchId, parentNodeId, uris, uploadIds, isPhotoUpload);
                }
            });
        } else if (ACTION_CANCEL.equals(action)) {
            // The batch is marked first, so files that have not yet started are skipped even when
            // this batch is only queued.
            mEndedBatchIds.add(batchId);
            UploadTask task = mTask;
            // Only a running task of the same batch is stopped; a cancel for another batch must
            // not end the current file.
            if (task != null && mTaskBatchId == batchId) {
                task.cancelTask();
            }
        } else {
            throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        // The service is not restarted after its process is killed, so queued batches are then
        // lost, and their rows keep their last state.
        return START_NOT_STICKY;
    }

    private void uploadBatch(int batchId, long parentNodeId, List<Uri> uris, List<Integer> uploadIds,
                             boolean isPhotoUpload) {
        // For a batch of 3 where file 2 fails, onTaskFailed marks the batch as both ended and
        // reported. File 3 is then set to canceled without an event, because reported.add returns
        // false.
        for (int i = 0; i < uris.size(); i++) {
            if (mEndedBatchIds.contains(batchId)) {
                // the rest of a canceled or failed batch is not uploaded
                updateRow(uploadIds.get(i), DbContract.STATE_CANCELED, 0, 0);
                // For a batch canceled before it starts, only file 1 sends EVENT_CANCELED; files 2
                // and 3 are marked silently.
                if (mReportedBatchIds.add(batchId)) {
                    sendEvent(EVENT_CANCELED, uploadIds.get(i), i + 1, uris.size(), 0, 0, null);
                }
                continue;
            }
            UploadTask task = new UploadTask(this, mApplication, uploadIds.get(i), batchId, i + 1, uris.size(),
                    parentNodeId, uris.get(i), 1, "autorename", isPhotoUpload);
            // Batch and parent are set before mTask, so a cancel that sees the new task also sees
            // its batch id.
            mTaskBatchId = batchId;
            mTaskParentNodeId = parentNodeId;
            mTask = task;
            task.run();
            // Cleared so that a later cancel for this batch does not reach a task that has already
            // ended.
            mTask = null;
        }
    }

    /**
     * Writes state, sent bytes and size in one update; the size column takes the total, which may
     * be -1.
     */
    private void updateRow(int uploadId, int state, long bytesSend, long bytesTotal) {
        ContentValues values = new ContentValues();
        values.put(Uploads.COLUMN_STATE, state);
        values.put(Uploads.COLUMN_BYTES_SEND, bytesSend);
        values.put(Uploads.COLUMN_SIZE, bytesTotal);
        getContentResolver().update(Uploads.buildUri(uploadId), values, null, null);
    }

    private void sendEvent(String event, int uploadId, int number, int total, long bytesSend, long bytesTotal,
                           SdsResponseCode errorCode) {
        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_UPLOAD_POS, number);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, total);
        intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        // Taken from the map filled in onStartCommand, keyed by the upload row id.
        intent.putExtra(EXTRA_FILE_NAME, mFileNames.get(uploadId));
        if (errorCode != null) {
            intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        }
        sendBroadcast(intent);
    }

    @Override
    public void onTaskCreated(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri) {
        // Resets the row to CREATED with zero bytes as the task begins.
        updateRow(uploadId, DbContract.STATE_CREATED, 0, 0);
    }

    @Override
    public void onTaskStarted(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                              long bytesTotal) {
        // bytesTotal is -1 when the provider gave no size.
        updateRow(uploadId, DbContract.STATE_STARTED, 0, bytesTotal);
        sendEvent(EVENT_STARTED, uploadId, uploadNumber, uploadTotal, 0, bytesTotal, null);
    }

    @Override
    public void onTaskRunning(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                              long bytesSend, long bytesTotal) {
        updateRow(uploadId, DbContract.STATE_RUNNING, bytesSend, bytesTotal);
        sendEvent(EVENT_PROGRESS, uploadId, uploadNumber, uploadTotal, bytesSend, bytesTotal, null);
    }

    @Override
    public void onTaskFinished(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                               long nodeId, long bytesSend, boolean isTakePhotoUpload) {
        ContentValues values = new ContentValues();
        values.put(Uploads.COLUMN_STATE, DbContract.STATE_FINISHED);
        values.put(Uploads.COLUMN_BYTES_SEND, bytesSend);
        values.put(Uploads.COLUMN_NODE_ID, nodeId);
        getContentResolver().update(Uploads.buildUri(uploadId), values, null, null);
        // The sent count is passed as both sent and total, so the finished event shows a full bar
        // even when the size was unknown.
        sendEvent(EVENT_FINISHED, uploadId, uploadNumber, uploadTotal, bytesSend, bytesSend, null);

        // the photo's temp file is gone: its thumbnail comes with the next fetch
        String mimeType = FileUtils.getMimeType(FileUtils.getExtension(mFileNames.get(uploadId)));
        // The MIME type comes from the extension of the stored file name; non-image files and
        // photo uploads get no thumbnail here.
        if (!isTakePhotoUpload && mimeType != null && mimeType.startsWith("image/")) {
            Intent thumbnailIntent = new Intent(this, ThumbnailService.class);
            thumbnailIntent.setAction(ThumbnailService.ACTION_CREATE_FROM_URI);
            thumbnailIntent.putExtra(ThumbnailService.EXTRA_NODE_ID, nodeId);
            thumbnailIntent.setData(uri);
            startService(thumbnailIntent);
        }
        Intent fetchIntent = new Intent(this, NodeFetchService.class);
        fetchIntent.setAction(NodeFetchService.ACTION_FETCH_CHILDREN);
        // Refetches the parent's children so the new node shows up in the local listing.
        fetchIntent.putExtra(NodeFetchService.EXTRA_NODE_ID, mTaskParentNodeId);
        startService(fetchIntent);
    }

    @Override
    public void onTaskCanceled(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri) {
        // Marking the batch as ended and reported makes uploadBatch skip the rest without sending
        // a second cancel event.
        mEndedBatchIds.add(uploadBatchId);
        mReportedBatchIds.add(uploadBatchId);
        updateRow(uploadId, DbContract.STATE_CANCELED, 0, 0);
        sendEvent(EVENT_CANCELED, uploadId, uploadNumber, uploadTotal, 0, 0, null);
    }

    @Override
    public void onTaskFailed(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                             SdsResponseCode errorCode) {
        // A failed file ends its batch just like a cancel; the error code is stored on the row and
        // sent with the event.
        mEndedBatchIds.add(uploadBatchId);
        mReportedBatchIds.add(uploadBatchId);
        ContentValues values = new ContentValues();
        values.put(Uploads.COLUMN_STATE, DbContract.STATE_FAILED);
        values.put(Uploads.COLUMN_ERROR_CODE, errorCode.getNumber());
        getContentResolver().update(Uploads.buildUri(uploadId), values, null, null);
        sendEvent(EVENT_FAILED, uploadId, uploadNumber, uploadTotal, 0, 0, errorCode);
    }
}
