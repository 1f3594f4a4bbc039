/*
 * Drives the directory screen through Robolectric against the stub server seeded by AppTestBase.
 * Tests start the screen logged in, tap or open rows by name and read the list back through
 * names(), so each expected list spells out the seed's order under the chosen sorting and filter.
 * Two tests break the server side on purpose, by stopping it or by using a token named "ended",
 * and check the message shown. The last test changes nodes directly through the REST service, then
 * runs NodeSyncService and checks that the local files and rows follow the server.
 */
package eu.symevia.sds.client;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import eu.symevia.sds.client.SdsConstants.LayoutType;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.activity.gallery.ImageViewerActivity;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.node.NodeSyncService;
import eu.symevia.sds.rest.model.DeleteNodeRequest;
import eu.symevia.sds.rest.model.UpdateFileRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DirectoryTest extends AppTestBase {

    /**
     * Reads the toolbar title, which names the room or folder being shown.
     */
    private static String title(DirectoryActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void browsesIntoARoomAndBack() throws Exception {
        DirectoryActivity activity = startDirectory();
        // The seed gives three rooms, shown in name order under the "Data Rooms" title.
        assertEquals(Arrays.asList("Projects", "Team", "Vault"), names(list(activity)));
        assertEquals("Data Rooms", title(activity));
        open(activity, "Team");
        assertEquals("Team", title(activity));
        // The folder Shared comes before the file agenda.txt.
        assertEquals(Arrays.asList("Shared", "agenda.txt"), names(list(activity)));
        // Back returns to the parent, and the room list must come back unchanged.
        activity.onBackPressed();
        idle();
        assertEquals("Data Rooms", title(activity));
        assertEquals(Arrays.asList("Projects", "Team", "Vault"), names(list(activity)));
    }

    @Test
    public void sortsFiltersAndChangesTheLayout() throws Exception {
        DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        // By name the folder Reports leads, then the files in alphabetical order.
        assertEquals(Arrays.asList("Reports", "clip.mp4", "intro.mp3", "logo.png", "notes.txt", "outro.mp3"),
                names(list(activity)));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_last_modified));
        // Sorting by last modification reorders only the files; Reports stays first.
        assertEquals(Arrays.asList("Reports", "clip.mp4", "notes.txt", "intro.mp3", "logo.png", "outro.mp3"),
                names(list(activity)));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_size));
        // Under the size sort logo.png comes right after the folder.
        assertEquals("logo.png", names(list(activity)).get(1));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter_image));
        // The image filter keeps the folder and the one image, and shows its name in the status
        // bar.
        assertEquals(Arrays.asList("Reports", "logo.png"), names(list(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_filter_status).getVisibility());
        assertEquals("Filter: Images", ((TextView) activity.findViewById(R.id.view_filter_status)).getText().toString());
        // The status bar's icon clears the filter, hiding the bar and bringing back all six rows.
        activity.findViewById(R.id.image_filter_status).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.container_filter_status).getVisibility());
        assertEquals(6, names(list(activity)).size());

        // The layout change swaps the list for a GridView with the same rows and saves the choice
        // in the settings.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_layout));
        assertTrue(list(activity) instanceof GridView);
        assertEquals(6, names(list(activity)).size());
        assertEquals(LayoutType.GRID, app.getSettings().getLayoutType());
    }

    @Test
    public void anUnreachableServerOffersARetry() throws Exception {
        // Logs in while the server is up, then stops it, so the screen's first fetch fails.
        login();
        server.stop();
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        idle();
        // Both the retry action and the failure text are searched in the coordinator container by
        // their text.
        View retry = find(activity.findViewById(R.id.container_coordinator), "Retry");
        assertNotNull(find(activity.findViewById(R.id.container_coordinator),
                "The folder could not be brought up to date."));
        retry.performClick();
        // The retry is checked only by the service it starts, not by a new answer.
        Intent fetch = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertEquals("de.fiducia.agree21doksharing.action.FETCH_CHILDREN", fetch.getAction());
    }

    @Test
    public void anEndedSessionAsksForTheLogoutWithoutCancel() throws Exception {
        // Keeps the user data but swaps in the token "ended"; the screen's first call must then be
        // treated as an ended session.
        login();
        app.setSession("ended", app.getUserData());
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        idle();
        AlertDialog dialog = dialog(activity, "logout_fragment");
        assertNotNull(find(dialog.getWindow().getDecorView(), "Your session has ended. Please log in again."));
        // The negative button is hidden, so logging out is the only choice the dialog leaves.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void syncDropsTheCacheOfNodesGoneOrChangedOnTheServer() throws Exception {
        DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        // Opening Projects makes the app build a thumbnail for logo.png (node 5); the test waits
        // for that first.
        waitFor(() -> count(Nodes.CONTENT_URI, "_id = 5 AND has_thumbnail = 1") == 1);
        // notes.txt (4) and logo.png (5) were downloaded and viewed a minute ago, logo.png at 300x200
        for (long id = 4; id <= 5; id++) {
            // Both tables get a finished row (status 5) for nodes 4 and 5, created 60 seconds ago
            // in seconds since the epoch.
            for (Uri table : new Uri[]{Downloads.CONTENT_URI, ImageDownloads.CONTENT_URI}) {
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("status", 5);
                values.put("created_at", System.currentTimeMillis() / 1000 - 60);
                app.getContentResolver().insert(table, values);
            }
            assertTrue(new File(app.getFilesDir(), "downloads/" + id).createNewFile());
            for (String path : new String[]{"images/" + id, "thumbnails/" + id}) {
                try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), path))) {
                    // A 300x200 PNG is written as both the image and the thumbnail, so a later
                    // width of 4 shows they were replaced.
                    Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        // Node 4 is deleted and node 5 renamed on the server through REST, leaving the local store
        // as it was.
        DeleteNodeRequest delete = new DeleteNodeRequest();
        delete.nodeIds = new Long[]{4L};
        app.getSdsService().deleteNodes(app.getAuthToken(), delete).execute();
        UpdateFileRequest rename = new UpdateFileRequest();
        rename.name = "logo2.png";
        app.getSdsService().updateFile(app.getAuthToken(), 5, rename).execute();

        // The sync must notice both changes on its own.
        app.startService(new Intent(app, NodeSyncService.class).setAction(NodeSyncService.ACTION_SYNC));
        idle();
        // For the deleted node the file, the node row and the rows in both download tables are all
        // gone.
        assertFalse(new File(app.getFilesDir(), "downloads/4").exists());
        assertEquals(0, count(Nodes.buildUri(4)) + count(Downloads.buildUri(4)));
        assertFalse(new File(app.getFilesDir(), "images/4").exists());
        assertEquals(0, count(ImageDownloads.buildUri(4)));
        // The renamed node keeps its downloaded file, but no row in either table is left with
        // status 5.
        assertTrue(new File(app.getFilesDir(), "downloads/5").exists());
        assertEquals(0, count(Downloads.CONTENT_URI, "status = 5") + count(ImageDownloads.CONTENT_URI, "status = 5"));
        // the thumbnail and the image viewer show the changed picture, 4x4
        waitFor(() -> count(Nodes.CONTENT_URI, "_id = 5 AND has_thumbnail = 1") == 1);
        // The new thumbnail is 4 wide, not the 300 of the one written above, so it was made again
        // from the server.
        assertEquals(4, BitmapFactory.decodeFile(new File(app.getFilesDir(), "thumbnails/5").getPath()).getWidth());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().putExtra("node_id", 5L)).setup().get();
        final ImageView image = viewer.findViewById(R.id.image_viewer);
        // The viewer loads its picture in the background, hence the wait.
        waitFor(() -> image.getDrawable() != null);
        // A width of 4 shows the viewer did not use the 300-wide file at images/5.
        assertEquals(4, image.getDrawable().getIntrinsicWidth());
    }
}
