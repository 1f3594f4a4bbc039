/*
 * Base for threads that turn an image stream into a small PNG thumbnail under files/thumbnails and
 * flag the node row. Subclasses supply the stream in run and report failures through the
 * one-method Callback. Success shows only in the file and the has_thumbnail column.
 */
package eu.symevia.sds.client.service.download;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * A thread that makes thumbnails: each is the image scaled to at most THUMBNAIL_SIZE pixels,
 * written to files/thumbnails/<node id>, and marked in the node's has_thumbnail.
 */
public abstract class ThumbnailTask extends Thread {

    public interface Callback {
        void onTaskFailed(long nodeId, SdsResponseCode responseCode);
    }

    private static final int THUMBNAIL_SIZE = 128;

    protected final SdsApplication mApplication;
    protected final Callback mCallback;

    protected ThumbnailTask(SdsApplication application, Callback callback) {
        mApplication = application;
        mCallback = callback;
    }

    // returns false if the stream holds no image
    protected boolean createThumbnail(long nodeId, InputStream in) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            return false;
        }
        // The longer side is brought to 128, and images already smaller are not enlarged.
        // Examples: 1024x768 gives scale 0.125 and 128x96; 100x50 keeps scale 1.
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Each side is at least 1. Example: a 4000x10 image gives scale 0.032 and a height of
        // 0.32, which rounds to 0 and is raised to 1.
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File file = new File(mApplication.getFilesDir(), "thumbnails/" + nodeId);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(Nodes.COLUMN_HAS_THUMBNAIL, 1);
        // The flag is set only after the file has been written; an IOException while writing skips
        // it.
        mApplication.getContentResolver().update(Nodes.buildUri(nodeId), values, null, null);
        return true;
    }
}
