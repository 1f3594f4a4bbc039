/*
 * Makes one node's thumbnail from a content uri on its own thread, using the shared
 * createThumbnail step.
 */
package eu.symevia.sds.client.service.download;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Makes the thumbnail of a node from a local copy of its image, e.g. the file just uploaded.
 */
public class ThumbnailUriTask extends ThumbnailTask {

    private final long mNodeId;
    private final Uri mUri;

    public ThumbnailUriTask(SdsApplication application, Callback callback, long nodeId, Uri uri) {
        super(application, callback);
        mNodeId = nodeId;
        mUri = uri;
    }

    @Override
    public void run() {
        boolean created;
        try (InputStream in = mApplication.getContentResolver().openInputStream(mUri)) {
            // A null stream, a read or permission failure, or data that is not an image all end in
            // onTaskFailed with UNKNOWN. Success reports nothing.
            created = in != null && createThumbnail(mNodeId, in);
        } catch (IOException | SecurityException e) {
            created = false;
        }
        if (!created) {
            mCallback.onTaskFailed(mNodeId, SdsResponseCode.UNKNOWN);
        }
    }
}
