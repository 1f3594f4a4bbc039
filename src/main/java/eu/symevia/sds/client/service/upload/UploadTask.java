/*
 * Runs one upload of a content uri into a parent node and reports each stage through a Callback.
 * It reads the name and size from the provider, creates an upload on the server, streams the file
 * in 64 KiB chunks and then completes the upload, which returns the new node. Every server call
 * goes through execute, which records the call so cancelTask can abort it from another thread, and
 * which turns a cancel into InterruptedException and a failed response into SdsResponseException.
 * A run then ends by calling back finished, canceled or failed.
 */
package eu.symevia.sds.client.service.upload;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsResponseException;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.CompleteFileUploadRequest;
import eu.symevia.sds.rest.model.CreateFileUploadRequest;
import eu.symevia.sds.rest.model.FileUpload;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.parser.SdsErrorParser;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Uploads the file of a uri into a parent node: opens an upload on the server, sends the file in
 * chunks and ends the upload with the given resolution strategy for name clashes.
 */
public class UploadTask implements Runnable {
    private static final String LOG_TAG = UploadTask.class.getSimpleName();

    /**
     * 65536 bytes per request; the last chunk may be shorter.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    /**
     * run calls onTaskCreated first. onTaskStarted follows only after the upload has been created,
     * onTaskRunning follows once per chunk sent, and the caught cases end in finished, canceled or
     * failed.
     */
    public interface Callback {
        void onTaskCreated(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri);

        void onTaskStarted(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                           long bytesTotal);

        void onTaskRunning(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                           long bytesSend, long bytesTotal);

        void onTaskFinished(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                            long nodeId, long bytesSend, boolean isTakePhotoUpload);

        void onTaskCanceled(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri);

        void onTaskFailed(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri,
                          SdsResponseCode errorCode);
    }

    // display name and size of a uri's file
    public static class FileInfo {
        public String name;
        /**
         * -1 means the provider gave no size; it is passed on to the server and to the callbacks
         * as it is.
         */
        public long size = -1;
    }

    private final Callback mCallback;
    private final SdsApplication mApplication;
    private final int mUploadId;
    private final int mBatchId;
    private final int mNumber;
    private final int mTotal;
    private final long mParentNodeId;
    private final Uri mUri;
    private final int mClassification;
    private final String mResolutionStrategy;
    private final boolean mIsTakePhotoUpload;
    /**
     * Both are set and read from different threads: the run thread and the thread that calls
     * cancelTask.
     */
    private volatile boolean mCanceled;
    private volatile Call<?> mCall;

    public UploadTask(Callback callback, SdsApplication application, int uploadId, int batchId, int number,
                      int total, long parentNodeId, Uri uri, int classification, String resolutionStrategy,
                      boolean isTakePhotoUpload) {
        mCallback = callback;
        mApplication = application;
        mUploadId = uploadId;
        mBatchId = batchId;
        mNumber = number;
        mTotal = total;
        mParentNodeId = parentNodeId;
        mUri = uri;
        mClassification = classification;
        mResolutionStrategy = resolutionStrategy;
        mIsTakePhotoUpload = isTakePhotoUpload;
    }

    /**
     * Sets the flag first, then cancels any call in flight. A call not yet started is stopped by
     * the flag check in execute.
     */
    public void cancelTask() {
        mCanceled = true;
        Call<?> call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    // the name falls back to the uri's last segment, the size to -1
    public static FileInfo queryFileInfo(ContentResolver resolver, Uri uri) {
        // A query that throws is logged and the fallback name is used, so this method itself does
        // not throw for an unreadable uri.
        FileInfo info = new FileInfo();
        Cursor c = null;
        try {
            c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null);
            if (c != null && c.moveToNext()) {
                info.name = c.getString(0);
                // A null size column keeps -1 instead of reading as 0.
                info.size = c.isNull(1) ? -1 : c.getLong(1);
            }
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", uri, e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (info.name == null) {
            // Used when the provider has no display name or the query failed.
            info.name = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
        }
        return info;
    }

    @Override
    public void run() {
        // Called before any reading, so the row resets even if opening the stream fails.
        mCallback.onTaskCreated(mUploadId, mBatchId, mNumber, mTotal, mUri);
        FileInfo info = queryFileInfo(mApplication.getContentResolver(), mUri);
        SdsService service = mApplication.getSdsService();
        String token = mApplication.getAuthToken();
        long bytesSend = 0;
        // The stream is closed on every exit, including cancel and failure.
        try (InputStream in = mApplication.getContentResolver().openInputStream(mUri)) {
            if (in == null) {
                throw new IOException("No stream for " + mUri);
            }
            CreateFileUploadRequest request = new CreateFileUploadRequest();
            request.parentId = mParentNodeId;
            request.name = info.name;
            request.size = info.size;
            request.classification = mClassification;
            // The upload is created before any chunk is read; its uploadId ties the chunks and the
            // completion together.
            FileUpload upload = execute(service.createFileUpload(token, request));
            mCallback.onTaskStarted(mUploadId, mBatchId, mNumber, mTotal, mUri, info.size);

            byte[] buffer = new byte[CHUNK_SIZE];
            int count;
            // readChunk returns 0 only at the end of the stream, so an empty file sends no chunks
            // and goes straight to completion.
            while ((count = readChunk(in, buffer)) > 0) {
                execute(service.uploadFileChunk(token, upload.uploadId,
                        RequestBody.create(MediaType.parse("application/octet-stream"), buffer, 0, count)));
                // For a 100000-byte file, progress is reported at 65536 and then at 100000.
                bytesSend += count;
                mCallback.onTaskRunning(mUploadId, mBatchId, mNumber, mTotal, mUri, bytesSend, info.size);
            }

            CompleteFileUploadRequest completeRequest = new CompleteFileUploadRequest();
            completeRequest.resolutionStrategy = mResolutionStrategy;
            Node node = execute(service.completeFileUpload(token, upload.uploadId, completeRequest));
            // For a photo upload the temp file under uploads/ is deleted once the server holds the
            // node, which happens before onTaskFinished.
            if (mIsTakePhotoUpload) {
                //noinspection ResultOfMethodCallIgnored
                new File(mApplication.getFilesDir(), "uploads/" + mUri.getLastPathSegment()).delete();
            }
            mCallback.onTaskFinished(mUploadId, mBatchId, mNumber, mTotal, mUri, node.id, bytesSend,
                    mIsTakePhotoUpload);
        } catch (InterruptedException e) {
            // Raised by execute when the cancel flag is set before or after a call.
            mCallback.onTaskCanceled(mUploadId, mBatchId, mNumber, mTotal, mUri);
        } catch (SdsResponseException e) {
            Log.e(LOG_TAG, String.format("Upload of '%s' failed with '%d'!", info.name, e.getErrorCode().getNumber()));
            mCallback.onTaskFailed(mUploadId, mBatchId, mNumber, mTotal, mUri, e.getErrorCode());
        } catch (IOException | SecurityException e) {
            // An IOException here comes from opening or reading the stream, and a
            // SecurityException comes from missing read permission on the uri; both are reported
            // as an unreadable file.
            Log.e(LOG_TAG, String.format("Reading '%s' failed! (%s)", mUri, e));
            mCallback.onTaskFailed(mUploadId, mBatchId, mNumber, mTotal, mUri,
                    SdsResponseCode.UPLOAD_FILE_NOT_READABLE);
        }
    }

    // fills the buffer as far as the stream goes; 0 at its end
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        // Because a single read may return fewer bytes than asked, the loop repeats until the
        // buffer is full or the stream ends. For example, reads of 40000 and 25536 bytes fill a
        // 65536-byte buffer.
        int filled = 0;
        int count;
        while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
            filled += count;
        }
        return filled;
    }

    private <T> T execute(Call<T> call) throws SdsResponseException, InterruptedException {
        // The call is stored before the flag check, so a concurrent cancelTask either finds and
        // cancels it or is seen by one of the two checks.
        mCall = call;
        if (mCanceled) {
            throw new InterruptedException();
        }
        Response<T> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            // Any transport failure becomes a network error code, which the caller reports as a
            // failed upload.
            throw new SdsResponseException(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (mCanceled) {
            throw new InterruptedException();
        }
        // The error body of a non-successful response is parsed into a response code for
        // onTaskFailed.
        if (!response.isSuccessful()) {
            throw new SdsResponseException(SdsErrorParser.parseUploadError(response));
        }
        return response.body();
    }
}
