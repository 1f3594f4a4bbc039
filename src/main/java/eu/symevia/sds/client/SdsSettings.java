/*
 * Reads and writes the user's settings in the app's default SharedPreferences, one key per
 * setting, with a default for any key not stored. Enums are stored by name and read back with
 * valueOf. The setters use apply, which updates the in-memory values at once and writes them to
 * disk in the background.
 */
package eu.symevia.sds.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.symevia.sds.client.SdsConstants.CameraUploadItems;
import eu.symevia.sds.client.SdsConstants.LayoutType;

/**
 * The user's settings, kept in the default SharedPreferences. The keys are the ones the settings
 * screen (res/xml/preferences.xml) writes.
 */
public class SdsSettings {

    /**
     * These strings must match the keys the settings screen writes; renaming one loses the value
     * stored under the old key.
     */
    public static final String KEY_LAYOUT_TYPE = "layout_type";
    public static final String KEY_SERVER_NAME = "server_name";
    public static final String KEY_THUMBNAIL_DOWNLOAD_MOBILE = "thumbnail_download_mobile";
    public static final String KEY_CAMERA_UPLOAD_ENABLED = "camera_upload_enabled";
    public static final String KEY_CAMERA_UPLOAD_MOBILE = "camera_upload_mobile";
    public static final String KEY_CAMERA_UPLOAD_ITEMS = "camera_upload_items";
    public static final String KEY_CAMERA_UPLOAD_FOLDER_ID = "camera_upload_folder_id";

    private final SharedPreferences mPreferences;

    public SdsSettings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public LayoutType getLayoutType() {
        // The stored string must be a LayoutType name, because valueOf throws
        // IllegalArgumentException for any other; LIST is used only when the key is absent.
        return LayoutType.valueOf(mPreferences.getString(KEY_LAYOUT_TYPE, LayoutType.LIST.name()));
    }

    public void setLayoutType(LayoutType layoutType) {
        mPreferences.edit().putString(KEY_LAYOUT_TYPE, layoutType.name()).apply();
    }

    // scheme, host and port of the server, e.g. https://sds.example.org:8443
    public String getServerName() {
        // Null when no server was set.
        return mPreferences.getString(KEY_SERVER_NAME, null);
    }

    public void setServerName(String serverName) {
        mPreferences.edit().putString(KEY_SERVER_NAME, serverName).apply();
    }

    public boolean isThumbnailDownloadMobile() {
        // Defaults to true, unlike the camera upload switches, which default to false.
        return mPreferences.getBoolean(KEY_THUMBNAIL_DOWNLOAD_MOBILE, true);
    }

    public boolean isCameraUploadEnabled() {
        return mPreferences.getBoolean(KEY_CAMERA_UPLOAD_ENABLED, false);
    }

    public boolean isCameraUploadMobile() {
        return mPreferences.getBoolean(KEY_CAMERA_UPLOAD_MOBILE, false);
    }

    public CameraUploadItems getCameraUploadItems() {
        // As with the layout type, a stored value that is not a CameraUploadItems name makes
        // valueOf throw; PHOTOS applies only when nothing is stored.
        return CameraUploadItems.valueOf(mPreferences.getString(KEY_CAMERA_UPLOAD_ITEMS,
                CameraUploadItems.PHOTOS.name()));
    }

    public long getCameraUploadFolderId() {
        // 0 when no folder is stored.
        return mPreferences.getLong(KEY_CAMERA_UPLOAD_FOLDER_ID, 0);
    }

    public void setCameraUploadFolderId(long nodeId) {
        mPreferences.edit().putLong(KEY_CAMERA_UPLOAD_FOLDER_ID, nodeId).apply();
    }
}
