/*
 * Shows the preference screen and turns its changes into service requests. onCreate inflates the
 * preferences, wires three clickable entries and fills in the upload folder's name. It also
 * registers a shared-preference listener and a broadcast receiver, which onDestroy removes again.
 * A change to any of the four camera upload keys starts CameraUploadService with a matching
 * action; other keys do nothing. The folder entry opens PickerActivity, and its result is written
 * to the settings.
 */
package eu.symevia.sds.client.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsSettings;
import eu.symevia.sds.client.activity.directory.PickerActivity;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.CacheService;
import eu.symevia.sds.client.service.upload.CameraUploadService;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * The settings (res/xml/preferences.xml, on the SharedPreferences that SdsSettings reads) and the
 * cache actions. Camera upload changes go to CameraUploadService as they are made, and its
 * failures are shown while the screen is.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tells the picker's result apart in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_FOLDER = 1;

    private SdsApplication mApplication;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CameraUploadService.EVENT_FAILED.equals(intent.getAction())) {
                SdsResponseCode errorCode = SdsResponseCode.getErrorCode(
                        intent.getIntExtra(CameraUploadService.EXTRA_ERROR_CODE, 0));
                // The error's text resource is used as a format string, with the failed file's
                // name as its argument.
                Toast.makeText(context, getString(errorCode.getTextResId(),
                        intent.getStringExtra(CameraUploadService.EXTRA_FILE_NAME)), Toast.LENGTH_LONG).show();
                return;
            }
            // Any action other than the cache-deleted event is taken as the thumbnails event, the
            // only other action the filter lets through.
            Toast.makeText(context, CacheService.EVENT_CACHE_DELETED.equals(intent.getAction())
                    ? R.string.message_i_cache_deleted : R.string.message_i_thumbnails_deleted, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (SdsApplication) getApplication();
        //noinspection deprecation
        addPreferencesFromResource(R.xml.preferences);
        // A null action marks the folder entry, whose click opens the picker instead of starting
        // CacheService.
        setClickAction("camera_upload_folder", null);
        setClickAction("delete_cache", CacheService.ACTION_DELETE_CACHE);
        setClickAction("delete_thumbnails", CacheService.ACTION_DELETE_THUMBNAILS);
        // Called before the listener is registered, so the summary starts with the current folder;
        // later changes refresh it through onSharedPreferenceChanged.
        updateFolderSummary();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        IntentFilter filter = new IntentFilter(CacheService.EVENT_CACHE_DELETED);
        filter.addAction(CacheService.EVENT_THUMBNAILS_DELETED);
        filter.addAction(CameraUploadService.EVENT_FAILED);
        // Registered in onCreate and unregistered in onDestroy, so toasts also appear while the
        // activity is hidden but not yet destroyed.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(mReceiver);
    }

    // a click starts CacheService with the action, or without one picks the camera upload folder
    private void setClickAction(String key, final String cacheAction) {
        //noinspection deprecation
        findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (cacheAction != null) {
                    startService(new Intent(SettingsActivity.this, CacheService.class).setAction(cacheAction));
                } else {
                    Intent intent = new Intent(SettingsActivity.this, PickerActivity.class);
                    intent.putExtra("title_text_id", R.string.pref_camera_upload_folder);
                    startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
                }
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick is stored; a result without "target_node_id" stores 0.
        if (requestCode == REQUEST_CODE_PICK_FOLDER && resultCode == RESULT_OK) {
            mApplication.getSettings().setCameraUploadFolderId(data.getLongExtra("target_node_id", 0));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Intent intent = new Intent(this, CameraUploadService.class);
        // Each handled key sets an action and then reaches startService; the default case returns,
        // so unrelated keys never reach the service. Example: unchecking the upload switch reads
        // false and sends ACTION_CANCEL.
        switch (key) {
            case SdsSettings.KEY_CAMERA_UPLOAD_ENABLED:
                intent.setAction(preferences.getBoolean(key, false)
                        ? CameraUploadService.ACTION_START : CameraUploadService.ACTION_CANCEL);
                break;
            case SdsSettings.KEY_CAMERA_UPLOAD_MOBILE:
                intent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_MOBILE);
                // The service gets the new value in the intent rather than reading it back.
                intent.putExtra(CameraUploadService.EXTRA_CONFIG_NEW_VALUE, preferences.getBoolean(key, false));
                break;
            case SdsSettings.KEY_CAMERA_UPLOAD_ITEMS:
                // the baseline is taken anew for the new items
                mApplication.getStates().setLastCameraUploadId(-1);
                intent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_ID);
                break;
            case SdsSettings.KEY_CAMERA_UPLOAD_FOLDER_ID:
                updateFolderSummary();
                intent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_FOLDER);
                break;
            default:
                return;
        }
        startService(intent);
    }

    private void updateFolderSummary() {
        String name = null;
        // An id with no node row, or a null cursor, leaves name null, and the summary then shows
        // the "none" text.
        Cursor cursor = getContentResolver().query(Nodes.buildUri(mApplication.getSettings().getCameraUploadFolderId()),
                Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // Index 2 is the name column of PROJECTION_BASIC; changing that array's order changes
            // what is shown here.
            name = cursor.getString(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        //noinspection deprecation
        findPreference("camera_upload_folder").setSummary(name != null ? name : getString(R.string.pref_none));
    }
}
