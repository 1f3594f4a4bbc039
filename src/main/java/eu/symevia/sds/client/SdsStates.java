package eu.symevia.sds.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counters and marks the app keeps between runs, in a SharedPreferences file of their own.
 */
public class SdsStates {

    private static final String KEY_UPLOAD_BATCH_ID = "upload_batch_id";
    private static final String KEY_LAST_CAMERA_UPLOAD_ID = "last_camera_upload_id";

    private final SharedPreferences mPreferences;

    public SdsStates(Context context) {
        mPreferences = context.getSharedPreferences("states", Context.MODE_PRIVATE);
    }

    // the next free upload batch id; 0 is never handed out
    public synchronized int getUploadBatchId() {
        int id = mPreferences.getInt(KEY_UPLOAD_BATCH_ID, 0) + 1;
        if (id <= 0) {
            id = 1;
        }
        mPreferences.edit().putInt(KEY_UPLOAD_BATCH_ID, id).apply();
        return id;
    }

    // the MediaStore id of the last camera upload, -1 while there is no baseline
    public int getLastCameraUploadId() {
        return mPreferences.getInt(KEY_LAST_CAMERA_UPLOAD_ID, -1);
    }

    public void setLastCameraUploadId(int id) {
        mPreferences.edit().putInt(KEY_LAST_CAMERA_UPLOAD_ID, id).apply();
    }
}
