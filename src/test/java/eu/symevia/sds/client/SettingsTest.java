package eu.symevia.sds.client;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import eu.symevia.sds.client.activity.login.StartActivity;
import eu.symevia.sds.client.activity.setting.SettingsActivity;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.upload.CameraUploadService;
import eu.symevia.sds.rest.model.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private void addMedia(String name, int mediaType) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("pixels of " + name).getBytes("UTF-8"));
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("media_type", mediaType);
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    private void click(SettingsActivity settings, String key) throws Exception {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    @Test
    public void cameraUploadTakesPhotosTakenSinceTheBaselineIntoTheFolder() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        addMedia("old.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        startDirectory();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // without leave to read the photos, switching it on says so
        CheckBoxPreference enabled = (CheckBoxPreference) settings.findPreference("camera_upload_enabled");
        enabled.setChecked(true);
        idle();
        assertEquals("The app may not read your files.", ShadowToast.getTextOfLatestToast());
        enabled.setChecked(false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(settings, "camera_upload_folder");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("target_node_id", 9L));
        assertEquals("Team", settings.findPreference("camera_upload_folder").getSummary().toString());
        enabled.setChecked(true);
        idle();
        assertEquals(1, app.getStates().getLastCameraUploadId());

        addMedia("new1.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        addMedia("movie.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        addMedia("new2.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        // the app starts again with the session held: photos taken since go up after 30 s
        Robolectric.buildActivity(StartActivity.class).setup();
        waitMillis = 60000;
        waitFor(() -> app.getStates().getLastCameraUploadId() == 4);
        List<String> names = new ArrayList<>();
        for (Node node : app.getSdsService().getNodes(app.getAuthToken(), 9).execute().body()) {
            names.add(node.name);
        }
        assertTrue(names.containsAll(java.util.Arrays.asList("new1.jpg", "new2.jpg")));
        assertFalse(names.contains("old.jpg") || names.contains("movie.mp4"));

        enabled.setChecked(false);
        assertEquals(CameraUploadService.ACTION_CANCEL, shadowOf(app).peekNextStartedService().getAction());
    }

    @Test
    public void deletesTheCacheAndTheThumbnails() throws Exception {
        ContentValues values = new ContentValues();
        values.put("_id", 4);
        values.put("type", "file");
        values.put("name", "notes");
        values.put("has_thumbnail", 1);
        app.getContentResolver().insert(Nodes.CONTENT_URI, values);
        values = new ContentValues();
        values.put("_id", 4);
        values.put("status", 5);
        app.getContentResolver().insert(Downloads.CONTENT_URI, values);
        File cached = new File(app.getFilesDir(), "downloads/4");
        assertTrue(cached.createNewFile() && new File(app.getFilesDir(), "thumbnails/4").createNewFile());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "delete_cache");
        assertFalse(cached.exists());
        assertEquals("The cache was deleted.", ShadowToast.getTextOfLatestToast());
        click(settings, "delete_thumbnails");
        assertEquals("The thumbnails were deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(Nodes.CONTENT_URI, "has_thumbnail = 1"));
    }
}
