/*
 * Checks the three clean-up actions of CacheService against a prepared store. Before each test,
 * node rows, rows in the Downloads and ImageDownloads tables, and empty files under the downloads,
 * images, thumbnails and uploads folders are created. run() starts the service with one action,
 * lets AppTestBase hand it over, and returns the action of the last broadcast. Each test then
 * checks which files, rows and node columns survived.
 */
package eu.symevia.sds.client;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.List;

import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.CacheService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CacheServiceTest extends AppTestBase {

    @Before
    public void fillCache() throws Exception {
        // node 1 downloaded, node 2 downloading, node 3 an image, node 4 with a thumbnail
        for (long id = 1; id <= 4; id++) {
            // Nodes 1, 3 and 4 get download_status 5, node 2 gets 3, and only node 4 is marked as
            // having a thumbnail.
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("type", "file");
            values.put("name", "f" + id);
            values.put("download_status", id == 2 ? 3 : 5);
            values.put("has_thumbnail", id == 4 ? 1 : 0);
            app.getContentResolver().insert(Nodes.CONTENT_URI, values);
        }
        // Each download has both a table row and a file named by its id, so a test can check that
        // row and file go together.
        addDownload(Downloads.CONTENT_URI, "downloads", 1, 5);
        addDownload(Downloads.CONTENT_URI, "downloads", 2, 3);
        addDownload(ImageDownloads.CONTENT_URI, "images", 3, 5);
        assertTrue(file("thumbnails", 4).createNewFile());
        // uploads/9 has no row anywhere; only DELETE_ALL is expected to touch it.
        assertTrue(file("uploads", 9).createNewFile());
    }

    /**
     * createNewFile is asserted true, so a file left over from an earlier test would fail the
     * setup.
     */
    private void addDownload(Uri uri, String dir, long id, int status) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("status", status);
        app.getContentResolver().insert(uri, values);
        assertTrue(file(dir, id).createNewFile());
    }

    private File file(String dir, long id) {
        return new File(app.getFilesDir(), dir + "/" + id);
    }

    /**
     * Reads the column of the node's only row as an int; the row must exist, or getInt fails after
     * moveToFirst finds nothing.
     */
    private int nodeColumn(long id, String column) {
        Cursor c = app.getContentResolver().query(Nodes.buildUri(id), new String[]{column}, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private int rows(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Broadcasts from earlier runs stay in the shadow's list, so only the last one is read; null
     * means none was ever sent.
     */
    private String run(String action) throws Exception {
        app.startService(new Intent(app, CacheService.class).setAction(action));
        idle();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void deleteCacheKeepsRunningDownloadsOnly() throws Exception {
        // After the cache deletion only node 2, with status 3, keeps its file, its row and its
        // download_status.
        assertEquals(CacheService.EVENT_CACHE_DELETED, run(CacheService.ACTION_DELETE_CACHE));
        assertFalse(file("downloads", 1).exists());
        assertFalse(file("images", 3).exists());
        assertTrue(file("downloads", 2).exists());
        // The node rows stay, but the finished downloads have their download_status reset to 0.
        assertEquals(0, nodeColumn(1, "download_status"));
        assertEquals(0, nodeColumn(3, "download_status"));
        assertEquals(3, nodeColumn(2, "download_status"));
        // Downloads held rows 1 and 2 and keeps only 2; ImageDownloads held only 3 and ends empty.
        assertEquals(1, rows(Downloads.CONTENT_URI));
        assertEquals(0, rows(ImageDownloads.CONTENT_URI));
    }

    @Test
    public void deleteThumbnailsClearsTheMark() throws Exception {
        assertEquals(CacheService.EVENT_THUMBNAILS_DELETED, run(CacheService.ACTION_DELETE_THUMBNAILS));
        assertFalse(file("thumbnails", 4).exists());
        // The file and the has_thumbnail mark of node 4 must go together.
        assertEquals(0, nodeColumn(4, "has_thumbnail"));
    }

    @Test
    public void deleteAllEmptiesTheFourFolders() throws Exception {
        run(CacheService.ACTION_DELETE_ALL);
        for (String dir : new String[]{"downloads", "uploads", "images", "thumbnails"}) {
            // File.list() is null for a missing folder, so each folder must still exist, now
            // empty, including uploads with its row-less file 9.
            assertEquals(dir, 0, new File(app.getFilesDir(), dir).list().length);
        }
    }

    @Test
    public void foldersNotYetCreatedAreSkipped() throws Exception {
        for (String dir : new String[]{"downloads", "images", "thumbnails"}) {
            // A folder is deleted only when empty, so its files go first.
            for (File f : new File(app.getFilesDir(), dir).listFiles()) {
                assertTrue(f.delete());
            }
            assertTrue(new File(app.getFilesDir(), dir).delete());
        }
        // With the folders gone, both actions must still finish and send their event.
        assertEquals(CacheService.EVENT_CACHE_DELETED, run(CacheService.ACTION_DELETE_CACHE));
        assertEquals(CacheService.EVENT_THUMBNAILS_DELETED, run(CacheService.ACTION_DELETE_THUMBNAILS));
        run(CacheService.ACTION_DELETE_ALL);
        // uploads was left in place, and DELETE_ALL must still empty it although the other three
        // folders are missing.
        assertEquals(0, new File(app.getFilesDir(), "uploads").list().length);
    }
}
