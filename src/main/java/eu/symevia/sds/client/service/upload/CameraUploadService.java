/*
 * Uploads new camera photos, and optionally videos, from the device's external media store to a
 * configured remote folder, one file at a time in the order they were added. Start, cancel and
 * settings-change requests arrive as intent actions in onStartCommand, which starts or stops a
 * single WorkerThread. The thread queries the media store for the next item whose _id is above the
 * stored last-uploaded id, runs an UploadTask for it on its own thread and waits for it. The
 * stored id is advanced only after a successful upload. Progress, failure, cancel and finish are
 * sent to listeners as broadcasts.
 */
package eu.symevia.sds.client.service.upload;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.util.DbUtils;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.rest.SdsResponseCode;

public class CameraUploadService extends Service {

    /**
     * Actions accepted by onStartCommand; any other action throws.
     */
    public static final String ACTION_START = "de.fiducia.agree21doksharing.action.START";
    public static final String ACTION_CANCEL = "de.fiducia.agree21doksharing.action.CANCEL";
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_MOBILE = "de.fiducia.agree21doksharing.action.CONFIG_CHANGE_UPLOAD_MOBILE";
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_FOLDER = "de.fiducia.agree21doksharing.action.CONFIG_CHANGE_UPLOAD_FOLDER";
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_ID = "de.fiducia.agree21doksharing.action.CONFIG_CHANGE_UPLOAD_ID";

    /**
     * Broadcast actions sent to listeners; EVENT_PROGRESS and EVENT_FAILED carry the extras
     * declared below.
     */
    public static final String EVENT_STARTED = "de.fiducia.agree21doksharing.event.CAMERA_UPLOAD_STARTED";
    public static final String EVENT_PROGRESS = "de.fiducia.agree21doksharing.event.CAMERA_UPLOAD_PROGRESS";
    public static final String EVENT_CANCELED = "de.fiducia.agree21doksharing.event.CAMERA_UPLOAD_CANCELED";
    public static final String EVENT_FAILED = "de.fiducia.agree21doksharing.event.CAMERA_UPLOAD_FAILED";
    public static final String EVENT_FINISHED = "de.fiducia.agree21doksharing.event.CAMERA_UPLOAD_FINISHED";

    public static final String EXTRA_CONFIG_NEW_VALUE = "CONFIG_NEW_VALUE";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final String LOG_TAG = CameraUploadService.class.getSimpleName();

    /**
     * Wait before the first upload of a run, used only when at least one item is pending.
     */
    private static final long START_DELAY = 30 * 1000; // 30 seconds

    private SdsApplication mApplication;
    /**
     * At most one worker is tracked; it is replaced when it is null or has finished.
     */
    private WorkerThread mWorkerThread;

    @Override
    public void onCreate() {
        super.onCreate();
        this.mApplication = (SdsApplication) this.getApplication();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Dispatches on the intent action; a null action or an unknown action throws instead of being
     * ignored. START_NOT_STICKY means the system does not restart the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        switch (action) {
            case ACTION_START:
                this.startUpload();
                break;
            case ACTION_CANCEL:
                this.stopUpload();
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_MOBILE:
                this.onConfigChangeUploadMobile(intent.getBooleanExtra(EXTRA_CONFIG_NEW_VALUE, false));
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_FOLDER:
                this.onConfigChangeUploadFolder();
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_ID:
                this.onConfigChangeUploadId();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Checks run in order, and each one can end the request: upload disabled, a mobile connection
     * with mobile upload off, then the missing read permission, which is the only case reported as
     * EVENT_FAILED.
     */
    private void startUpload() {
        if (!this.mApplication.getSettings().isCameraUploadEnabled()) {
            return;
        }

        if (this.mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE
                && !this.mApplication.getSettings().isCameraUploadMobile()) {
            // mobile connection, but camera upload over mobile is disabled
            return;
        }

        if (!this.mApplication.hasReadExternalStoragePermission()) {
            this.sendBroadcast(EVENT_FAILED, null, SdsResponseCode.PERMISSION_NO_READ_EXTERNAL);
            return;
        }

        // A stored id of -1 means no baseline yet, so it is set to the newest existing matching
        // item. Only media added later is uploaded; for example, if the newest photo has _id 500,
        // the worker starts with items above 500. With an empty store the baseline becomes 0.
        if (this.mApplication.getStates().getLastCameraUploadId() == -1) {
            final SdsConstants.CameraUploadItems uploadItems = this.mApplication.getSettings().getCameraUploadItems();
            final int id = this.getLastPhotoVideoId(uploadItems);
            this.mApplication.getStates().setLastCameraUploadId(id);
        }

        // A running worker is left alone, so repeated ACTION_START requests do not stack threads.
        if (this.mWorkerThread == null || !this.mWorkerThread.isAlive()) {
            Log.d(LOG_TAG, "Starting camera upload.");
            this.mWorkerThread = new WorkerThread();
            this.mWorkerThread.start();
        }
    }

    /**
     * Interrupting ends the worker's start delay quietly, or cancels the running task with
     * EVENT_CANCELED if the worker is waiting on the upload thread.
     */
    private void stopUpload() {
        if (this.mWorkerThread != null && this.mWorkerThread.isAlive()) {
            Log.d(LOG_TAG, "Stopping camera upload.");
            this.mWorkerThread.interrupt();
            // Clearing the reference lets the next startUpload create a new thread without
            // checking the interrupted one.
            this.mWorkerThread = null;
        }
    }

    /**
     * Only enabling mobile upload starts a run; when it is disabled, a running worker notices on
     * its own after the current item.
     */
    private void onConfigChangeUploadMobile(final boolean isCameraUploadMobileEnabled) {
        if (isCameraUploadMobileEnabled) {
            this.startUpload();
        }
    }

    /**
     * Restart so the new worker reads the changed folder id, which run reads once at its start.
     */
    private void onConfigChangeUploadFolder() {
        this.stopUpload();
        this.startUpload();
    }

    /**
     * Restart so the next item query uses the changed last-uploaded id.
     */
    private void onConfigChangeUploadId() {
        this.stopUpload();
        this.startUpload();
    }

    /**
     * Returns the highest _id among images, or images and videos, in the external files table, or
     * 0 when the query returns null or no rows.
     */
    private int getLastPhotoVideoId(final SdsConstants.CameraUploadItems cameraUploadItems) {
        final Uri contentUri = MediaStore.Files.getContentUri("external");
        final String[] projection = {"_id"};
        final String mediaTypeSelection;
        if (cameraUploadItems == SdsConstants.CameraUploadItems.PHOTOS) {
            mediaTypeSelection = DbUtils.toSelectionString(new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE});
        }
        else {
            mediaTypeSelection = DbUtils.toSelectionString(new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO});
        }
        final String selection = "media_type IN (" + mediaTypeSelection + ")";
        // Descending order puts the newest id in the first row, so only that row is read.
        final String sortOrder = "_id DESC";

        int result = 0;
        final Cursor c = this.getContentResolver().query(contentUri, projection, selection, null, sortOrder);
        if (c != null && c.moveToNext()) {
            result = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }

        return result;
    }

    // ======================== //
    // ========= INNER ======== //
    // ======================== //

    private static class UploadItem {

        /**
         * Media store values of one item: the row id, the content URI, the file path, the display
         * name, the MIME type and the size in bytes.
         */
        public Integer id;
        public Uri uri;
        public String path;
        public String name;
        public String type;
        public int size;

        public UploadItem(final Integer id, final Uri uri, final String path, final String name, final String type, final int size) {
            this.id = id;
            this.uri = uri;
            this.path = path;
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    /**
     * Runs one upload pass on a background thread and receives the UploadTask callbacks for each
     * file.
     */
    private class WorkerThread extends Thread implements UploadTask.Callback {

        /**
         * Set by onTaskFailed. It is read after join, which makes the task thread's write visible
         * here, and a non-null value ends the pass.
         */
        private SdsResponseCode mErrorCode;

        public WorkerThread() {
        }

        @Override
        public void run() {
            // Read once, so a folder change needs a restart to take effect.
            final long cameraUploadFolderId = CameraUploadService.this.mApplication.getSettings().getCameraUploadFolderId();
            UploadItem uploadItem = this.getNextUploadItem();
            if (uploadItem != null) {
                try {
                    // The delay applies only when something is pending; an interrupt during it
                    // ends the pass with no broadcast.
                    Thread.sleep(START_DELAY);
                }
                catch (final InterruptedException e) {
                    return;
                }

                CameraUploadService.this.sendBroadcast(EVENT_STARTED);
            }
            else {
                Log.d(LOG_TAG, "No photos/videos have been taken. Nothing to upload.");
                return;
            }

            // Each loop uploads one item, checks the result, then queries the next item again, so
            // media added during the pass is also picked up.
            while (uploadItem != null) {
                // A new task is built for each item; only the item's content URI and the target
                // folder id change between items.
                final UploadTask task = new UploadTask(this, CameraUploadService.this.mApplication, 0, 0, 1, 1, cameraUploadFolderId, uploadItem.uri, 1, "autorename", false);
                final Thread taskThread = new Thread(task);
                taskThread.start();

                // join with thread
                try {
                    // The worker blocks until the task thread ends, so uploads run one at a time,
                    // and an interrupt from stopUpload lands here.
                    taskThread.join();
                }
                catch (InterruptedException e) {
                    Log.d(LOG_TAG, "Upload of '" + uploadItem.name + "' was canceled!");
                    task.cancelTask();
                    CameraUploadService.this.sendBroadcast(EVENT_CANCELED);
                    return;
                }

                // On failure the stored id is not advanced, so the same item is tried first on the
                // next run.
                if (this.mErrorCode != null) {
                    CameraUploadService.this.sendBroadcast(EVENT_FAILED, uploadItem.name, this.mErrorCode);
                    return;
                }

                // remember last uploaded item
                this.updateCameraUploadState(uploadItem);

                // The connection is checked again after each file, so switching to mobile or
                // turning off mobile upload stops the pass between files.
                if (CameraUploadService.this.mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE
                        && !CameraUploadService.this.mApplication.getSettings().isCameraUploadMobile()) {
                    // mobile connection, but camera upload over mobile is disabled
                    CameraUploadService.this.sendBroadcast(EVENT_CANCELED);
                    return;
                }

                uploadItem = this.getNextUploadItem();
            }

            // Reached only when the next-item query finds nothing, meaning every pending item was
            // uploaded.
            CameraUploadService.this.sendBroadcast(EVENT_FINISHED);
        }

        /**
         * Queries the oldest matching item with _id above the stored last id. For example, with a
         * last id of 120 and new items 121 and 125, this returns 121, and after it is stored the
         * next query returns 125. It returns null when the cursor is null or empty.
         */
        private UploadItem getNextUploadItem() {
            final SdsConstants.CameraUploadItems cameraUploadItems = CameraUploadService.this.mApplication.getSettings().getCameraUploadItems();
            final int lastId = CameraUploadService.this.mApplication.getStates().getLastCameraUploadId();

            final String[] projection = {"_id", "_data", "_display_name", "mime_type", "_size"};
            final String mediaTypeSelection;
            if (cameraUploadItems == SdsConstants.CameraUploadItems.PHOTOS) {
                mediaTypeSelection = DbUtils.toSelectionString(new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE});
            }
            else {
                mediaTypeSelection = DbUtils.toSelectionString(new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO});
            }
            final String selection = "_id > " + lastId + " AND media_type IN (" + mediaTypeSelection + ")";
            final String sortOrder = "_id ASC";

            final Uri tableUri = MediaStore.Files.getContentUri("external");

            UploadItem uploadItem = null;
            final Cursor c = CameraUploadService.this.getContentResolver().query(tableUri, projection, selection, null, sortOrder);
            if (c != null && c.moveToNext()) {
                // The item's URI is the external files table URI with the row id appended.
                final Uri uri = ContentUris.withAppendedId(tableUri, c.getInt(0));
                uploadItem = new UploadItem(c.getInt(0), uri, c.getString(1), c.getString(2), c.getString(3), c.getInt(4));
            }
            if (c != null) {
                c.close();
            }

            return uploadItem;
        }

        /**
         * Storing the id of each finished item lets a later run continue after it instead of
         * starting over.
         */
        private void updateCameraUploadState(final UploadItem cameraUploadItem) {
            CameraUploadService.this.mApplication.getStates().setLastCameraUploadId(cameraUploadItem.id);
        }

        // ===================== //
        // === UPLOAD CALLBACK ===
        // ===================== //

        @Override
        public void onTaskCreated(final int uploadId, final int uploadBatchId, final int uploadNumber, final int uploadTotal, final Uri uri) {
        }

        @Override
        public void onTaskStarted(final int uploadId, final int uploadBatchId, final int uploadNumber, final int uploadTotal, final Uri uri, final long bytesTotal) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' started.");
        }

        /**
         * Sends one progress broadcast per callback, looking up the file name again each time.
         */
        @Override
        public void onTaskRunning(final int uploadId, final int uploadBatchId, final int uploadNumber, final int uploadTotal, final Uri uri, final long bytesSend, final long bytesTotal) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' running. (" + bytesSend + "/" + bytesTotal + ")");

            final String fileName = this.queryFileName(uri);
            CameraUploadService.this.sendBroadcast(EVENT_PROGRESS, fileName, bytesSend, bytesTotal);
        }

        /**
         * After a file is uploaded, separate services are started for the new node's thumbnail and
         * file keys; the upload loop does not wait for them.
         */
        @Override
        public void onTaskFinished(final int uploadId, final int uploadBatchId, final int uploadNumber, final int uploadTotal, final Uri uri, final long nodeId, final long bytesSend, final boolean isTakePhotoUpload) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' completed.");
            this.createThumbnailForImage(nodeId, uri);
            this.createFileKeysForImage(nodeId);
        }

        @Override
        public void onTaskCanceled(final int uploadId, final int uploadBatchId, final int uploadNumber, final int uploadTotal, final Uri uri) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' canceled.");
        }

        /**
         * Only records the code; the worker reads it after join and sends the failure broadcast.
         */
        @Override
        public void onTaskFailed(final int uploadId, final int uploadBatchId, final int uploadNumber, final int uploadTotal, final Uri uri, SdsResponseCode errorCode) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' failed. (" + errorCode.getNumber() + ")");
            this.mErrorCode = errorCode;
        }

        /**
         * Reads the display name from the content resolver. If the read throws a SecurityException
         * or yields no row, it uses the file name of the URI's last path segment instead.
         */
        private String queryFileName(final Uri uri) {
            // get real name from local file/uri
            String result = null;
            Cursor c = null;
            try {
                c = CameraUploadService.this.mApplication.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                if (c != null && c.moveToNext()) {
                    result = c.getString(0);
                }
            }
            catch (final SecurityException e) {
                Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", uri, e));
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }

            // fallback to last path segment
            if (result == null) {
                result = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
            }

            return result;
        }

        /**
         * Starts ThumbnailService with the uploaded node id and passes the local URI as intent
         * data.
         */
        private void createThumbnailForImage(final long nodeId, final Uri uri) {
            final Intent intent = new Intent(CameraUploadService.this, ThumbnailService.class);
            intent.setAction("de.fiducia.agree21doksharing.action.CREATE_FROM_URI");
            intent.putExtra("NODE_ID", nodeId);
            intent.setData(uri);
            CameraUploadService.this.startService(intent);
        }

        /**
         * Starts FileKeyCreatorService for the uploaded node id.
         */
        private void createFileKeysForImage(final long nodeId) {
            final Intent intent = new Intent(CameraUploadService.this, FileKeyCreatorService.class);
            intent.setAction("de.fiducia.agree21doksharing.action.CREATE");
            intent.putExtra("NODE_ID", nodeId);
            CameraUploadService.this.startService(intent);
        }
    }

    /**
     * Broadcasts the event with no extras; used for started, canceled and finished.
     */
    public void sendBroadcast(final String event) {
        final Intent intent = new Intent(event);
        this.sendBroadcast(intent);
    }

    /**
     * Progress broadcast carrying the file name and the bytes sent out of the total.
     */
    public void sendBroadcast(final String event, final String name, final long bytesSend, final long bytesTotal) {
        final Intent intent = new Intent(event);
        intent.putExtra(EXTRA_FILE_NAME, name);
        intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        this.sendBroadcast(intent);
    }

    /**
     * Failure broadcast sent as EVENT_FAILED, with the file name (null when no file is involved,
     * as in the permission check) and the numeric response code.
     */
    public void sendBroadcast(final String event, final String name, final SdsResponseCode errorCode) {
        final Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_FILE_NAME, name);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        this.sendBroadcast(intent);
    }
}
