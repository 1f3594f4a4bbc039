/*
 * Exercises downloads through the directory screen, following each Downloads row by status counts
 * on the provider until it ends in a view intent, an error dialog or, for images, the image
 * viewer. Two tests run their steps inside a synchronized block on server, so a download is still
 * pending while the progress dialog, a pause and resume, and cancellation are checked. Other tests
 * check that a second open issues no request, that a file deleted on the server gives an error,
 * and that thumbnails land under the files directory.
 */
package eu.symevia.sds.client;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.activity.gallery.ImageViewerActivity;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.DownloadService;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.rest.model.DeleteNodeRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestBase {

    /**
     * The viewer registration, the expected view intent and the read-back of the content all use
     * this URI for node 4, so they must agree.
     */
    private static final Uri NOTES_URI = Uri.parse("content://eu.symevia.sds.client.files/downloads/4");

    /**
     * Registers an activity for ACTION_VIEW on NOTES_URI with type text/plain; without it a tap on
     * notes.txt ends in the no-viewer error, which the second test relies on.
     */
    private void addTextViewer() {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(NOTES_URI, "text/plain"), viewer);
    }

    /**
     * Returns null when no error_fragment dialog is shown, so waitFor conditions can test whether
     * an error appeared.
     */
    private String errorText(DirectoryActivity activity) {
        AlertDialog dialog = dialog(activity, "error_fragment");
        return dialog == null ? null : ((android.widget.TextView) dialog.findViewById(android.R.id.message))
                .getText().toString();
    }

    @Test
    public void opensADocumentAndThenFromTheCache() throws Exception {
        addTextViewer();
        // A controller is kept so the screen can be paused and resumed while the download is
        // pending.
        ActivityController<DirectoryActivity> controller = startDirectoryController();
        final DirectoryActivity activity = controller.get();
        open(activity, "Projects");
        // the screen comes back while the server has not yet answered: the download still runs
        synchronized (server) {
            tap(activity, "notes.txt");
            // The pause must come after node 4's Downloads row reaches status 1 and before the
            // server answers.
            waitFor(() -> count(Downloads.CONTENT_URI, "_id = 4 AND status = 1") == 1);
            controller.pause().resume();
            assertNotNull(dialog(activity, "download_fragment"));
        }
        // Leaving the block lets the server answer; the condition holds for either outcome, so a
        // failed download fails the next assert instead of timing out.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || errorText(activity) != null);
        assertNull(errorText(activity));
        assertNull(dialog(activity, "download_fragment"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(NOTES_URI, view.getData());
        assertEquals("text/plain", view.getType());
        assertEquals(1, count(Downloads.CONTENT_URI, "_id = 4 AND status = 5"));
        assertEquals(1, count(Nodes.CONTENT_URI, "_id = 4 AND download_status = 5"));
        // The delimiter \A matches only at the start of input, so next() returns the whole stream
        // as one token.
        try (InputStream in = app.getContentResolver().openInputStream(NOTES_URI)) {
            assertEquals("Meeting notes", new Scanner(in).useDelimiter("\\A").next());
        }

        // The second tap opens the same URI without a new request, so the request count taken here
        // must not change.
        int requests = server.getRequestCount();
        tap(activity, "notes.txt");
        assertEquals(NOTES_URI, shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void aFileWithoutViewerOrGoneOnTheServerShowsAnError() throws Exception {
        final DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        tap(activity, "notes.txt");
        waitFor(() -> errorText(activity) != null);
        assertEquals("No app here opens this kind of file.", errorText(activity));
        dialog(activity, "error_fragment").dismiss();

        // Node 12 is deleted through the REST service before agenda.txt is tapped, so the download
        // fails with a not-found message and its row gets status 6.
        activity.onBackPressed();
        open(activity, "Team");
        DeleteNodeRequest delete = new DeleteNodeRequest();
        delete.nodeIds = new Long[]{12L};
        app.getSdsService().deleteNodes(app.getAuthToken(), delete).execute();
        tap(activity, "agenda.txt");
        waitFor(() -> errorText(activity) != null);
        assertEquals("The item no longer exists.", errorText(activity));
        assertEquals(1, count(Downloads.CONTENT_URI, "_id = 12 AND status = 6"));
    }

    private void startDownloadService(String action, long nodeId) {
        app.startService(new Intent(app, DownloadService.class).setAction(action)
                .putExtra(DownloadService.EXTRA_NODE_ID, nodeId));
    }

    @Test
    public void aDownloadCanBeCanceled() throws Exception {
        final DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        // while the test holds the stand-in server, its answers wait
        synchronized (server) {
            tap(activity, "notes.txt");
            waitFor(() -> count(Downloads.CONTENT_URI, "_id = 4 AND status = 1") == 1);
            // a repeated request neither ends the running download, nor takes its cancel from a later one
            startDownloadService(DownloadService.ACTION_DOWNLOAD, 4);
            startDownloadService(DownloadService.ACTION_DOWNLOAD, 3);
            // Node 3 starts its own download while node 4 stays at status 1.
            waitFor(() -> count(Downloads.CONTENT_URI, "_id = 3 AND status = 1") == 1);
            assertEquals(1, count(Downloads.CONTENT_URI, "_id = 4 AND status = 1"));
            assertNull(errorText(activity));
            // The dialog's negative button changes only node 4; node 3 keeps status 1 until
            // ACTION_CANCEL is sent for it.
            dialog(activity, "download_fragment").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> count(Downloads.CONTENT_URI, "_id = 4 AND status = 4") == 1);
            assertEquals(1, count(Downloads.CONTENT_URI, "_id = 3 AND status = 1"));
            startDownloadService(DownloadService.ACTION_CANCEL, 3);
            waitFor(() -> count(Downloads.CONTENT_URI, "_id = 3 AND status = 4") == 1);
        }
        // With the server released, node 4 leaves no file under downloads/4, no dialog and no
        // started activity.
        assertFalse(new File(app.getFilesDir(), "downloads/4").exists());
        assertNull(dialog(activity, "download_fragment"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theImageViewerShowsTheImage() throws Exception {
        DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        // Images open the app's own ImageViewerActivity, built here from the started intent.
        tap(activity, "logo.png");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        final ImageView image = viewer.findViewById(R.id.image_viewer);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(1, count(ImageDownloads.CONTENT_URI, "_id = 5 AND status = 5"));
    }

    @Test
    public void thumbnailsComeFromDownloadsAndFromUris() throws Exception {
        DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        // Opening Projects alone produces node 5's thumbnail, marked in Nodes and stored as a
        // non-empty file.
        waitFor(() -> count(Nodes.CONTENT_URI, "_id = 5 AND has_thumbnail = 1") == 1);
        assertTrue(new File(app.getFilesDir(), "thumbnails/5").length() > 0);

        // A 300 by 200 PNG in the cache directory feeds ThumbnailService through a file URI for
        // node 4.
        File local = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.startService(new Intent(app, ThumbnailService.class).setAction(ThumbnailService.ACTION_CREATE_FROM_URI)
                .putExtra(ThumbnailService.EXTRA_NODE_ID, 4L).setData(Uri.fromFile(local)));
        waitFor(() -> count(Nodes.CONTENT_URI, "_id = 4 AND has_thumbnail = 1") == 1);
        assertNotNull(new File(app.getFilesDir(), "thumbnails/4").exists() ? "" : null);
    }
}
