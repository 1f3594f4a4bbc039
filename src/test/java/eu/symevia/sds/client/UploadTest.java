package eu.symevia.sds.client;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.data.SdsProviderContract.Uploads;
import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.rest.model.DeleteNodeRequest;
import eu.symevia.sds.rest.model.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTestBase {

    // opens Team and picks the create dialog's item at this position (0 is "New room")
    private DirectoryActivity createItem(int position) throws Exception {
        DirectoryActivity activity = startDirectory();
        open(activity, "Team");
        activity.findViewById(R.id.fab).performClick();
        idle();
        dialog(activity, "create_fragment").getListView().performItemClick(null, position, position);
        idle();
        return activity;
    }

    // picks local files with these names in the file picker, as a user would
    private void pickFiles(DirectoryActivity activity, String... names) throws Exception {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        ClipData clip = null;
        for (String name : names) {
            File file = new File(app.getCacheDir(), name);
            try (OutputStream out = new FileOutputStream(file)) {
                if (name.endsWith(".png") || name.endsWith(".jpg")) {
                    Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(name.endsWith(".png")
                            ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    out.write(("content of " + name).getBytes("UTF-8"));
                }
            }
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (clip == null) {
                clip = new ClipData(name, new String[]{"text/plain"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        idle();
    }

    private List<String> teamNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (Node node : app.getSdsService().getNodes(app.getAuthToken(), 9).execute().body()) {
            names.add(node.name);
        }
        return names;
    }

    @Test
    public void pickedFilesLandInTheFolderWithTheirThumbnailsAndAClashIsRenamed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final DirectoryActivity activity = createItem(2);
        // while the test holds the stand-in server, the uploads wait
        synchronized (server) {
            pickFiles(activity, "agenda.txt", "photo.png", "photo.jpg");
        }
        while (count(Uploads.CONTENT_URI, "state = 5") < 3) {
            Thread.sleep(20);
        }
        // the thumbnails are written before the fetches that insert the new rows
        List<Intent> fetches = new ArrayList<>();
        List<Intent> thumbnails = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            (intent.getComponent().getClassName().equals(NodeFetchService.class.getName()) ? fetches : thumbnails)
                    .add(intent);
        }
        for (Intent thumbnail : thumbnails) {
            app.startService(thumbnail);
        }
        waitFor(() -> new File(app.getFilesDir(), "thumbnails").list().length == 2);
        for (Intent fetch : fetches) {
            app.startService(fetch);
        }
        waitFor(() -> names(list(activity)).contains("agenda (1).txt"));
        assertTrue(teamNames().containsAll(java.util.Arrays.asList("photo.png", "photo.jpg", "agenda (1).txt")));
        assertEquals(2, count(Nodes.CONTENT_URI, "parent_id = 9 AND extension IN ('png', 'jpg') AND has_thumbnail = 1"));
        assertNull(dialog(activity, "upload_fragment"));
    }

    @Test
    public void takePhotoUploadsTheWrittenFile() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "org.example.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        DirectoryActivity activity = createItem(5);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write("jpeg bytes".getBytes("UTF-8"));
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        waitFor(() -> count(Uploads.CONTENT_URI, "state = 5") == 1);
        assertEquals(1, count(Uploads.CONTENT_URI, "size = 10"));
        assertTrue(teamNames().contains(output.getLastPathSegment()));
        assertEquals(0, new File(app.getFilesDir(), "uploads").list().length);
    }

    @Test
    public void anUploadCanBeCanceled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final DirectoryActivity activity = createItem(2);
        // while the test holds the stand-in server, its answers wait
        synchronized (server) {
            pickFiles(activity, "report.txt");
            dialog(activity, "upload_fragment").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> count(Uploads.CONTENT_URI, "state = 4") == 1);
        }
        // the event is sent just after the row is written
        waitFor(() -> find(activity.findViewById(R.id.container_coordinator),
                "The upload of 'report.txt' was canceled.") != null);
        assertTrue(!teamNames().contains("report.txt"));
    }

    @Test
    public void aRefusedUploadShowsTheFileName() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final DirectoryActivity activity = startDirectory();
        open(activity, "Team");
        open(activity, "Shared");
        DeleteNodeRequest delete = new DeleteNodeRequest();
        delete.nodeIds = new Long[]{10L};
        app.getSdsService().deleteNodes(app.getAuthToken(), delete).execute();
        activity.findViewById(R.id.fab).performClick();
        idle();
        dialog(activity, "create_fragment").getListView().performItemClick(null, 1, 1);
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        File file = new File(app.getCacheDir(), "late.txt");
        assertTrue(file.createNewFile());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> dialog(activity, "error_fragment") != null);
        assertEquals("'late.txt' was not uploaded: its folder no longer exists.", ((TextView) dialog(activity,
                "error_fragment").findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, count(Uploads.CONTENT_URI, "state = 6 AND error_code = 12"));
    }

    @Test
    public void aDeniedPermissionShowsItsMessage() throws Exception {
        final DirectoryActivity activity = createItem(2);
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(find(activity.findViewById(R.id.container_coordinator),
                "The app may not read your files."));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
