/*
 * A worker thread that drains a queue of node ids, downloading each image and handing the stream
 * to createThumbnail. Other threads add or remove ids through synchronized methods while run polls
 * them one at a time. A failed node is reported to the callback and the loop goes on. When the
 * queue is empty or the thread is interrupted, nextNodeId sets mFinished, and ids added after that
 * are not taken by this thread.
 */
package eu.symevia.sds.client.service.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.parser.SdsErrorParser;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Downloads the images of the queued nodes one after another and makes their thumbnails. It
 * ends when the queue runs empty or it is interrupted.
 */
public class ThumbnailDownloadTask extends ThumbnailTask {
    private static final String LOG_TAG = ThumbnailDownloadTask.class.getSimpleName();

    private final LinkedList<Long> mQueue = new LinkedList<>();
    private boolean mFinished;

    public ThumbnailDownloadTask(SdsApplication application, Callback callback) {
        super(application, callback);
    }

    public synchronized void enqueueNodeId(long nodeId) {
        // A node already waiting is not queued twice.
        if (!mQueue.contains(nodeId)) {
            mQueue.add(nodeId);
        }
    }

    /**
     * The long is boxed to Long, so remove takes the Object overload and removes the value, not an
     * index.
     */
    public synchronized void dequeueNodeId(long nodeId) {
        mQueue.remove(nodeId);
    }

    public synchronized boolean isFinished() {
        return mFinished;
    }

    private synchronized Long nextNodeId() {
        Long nodeId = isInterrupted() ? null : mQueue.poll();
        // Set under the same lock as enqueueNodeId, so an id enqueued before this point is still
        // polled; isFinished turns true only when the loop is about to end.
        mFinished = nodeId == null;
        return nodeId;
    }

    @Override
    public void run() {
        Long nodeId;
        while ((nodeId = nextNodeId()) != null) {
            try {
                Response<ResponseBody> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        mApplication.getSdsService().downloadFile(mApplication.getAuthToken(), nodeId));
                if (!response.isSuccessful()) {
                    mCallback.onTaskFailed(nodeId, SdsErrorParser.parseError(response));
                } else {
                    try (InputStream in = response.body().byteStream()) {
                        if (!createThumbnail(nodeId, in)) {
                            mCallback.onTaskFailed(nodeId, SdsResponseCode.UNKNOWN);
                        }
                    }
                }
            } catch (IOException e) {
                mCallback.onTaskFailed(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the next nextNodeId returns null and the loop
                // ends.
                interrupt();
            }
        }
    }
}
