/*
 * Checks each finished download and image download against the server and updates the local cache
 * to match. For each finished row of a table, the node is fetched. If the node returns 404, its
 * download row, file row, node row and cached file are removed. If its change time is later than
 * the row's download time, the download and the node are marked as not downloaded, and any
 * existing thumbnail is deleted and queued to be made again. The two tables are handled one after
 * the other, each in a single pass over a cursor.
 */
package eu.symevia.sds.client.service.node;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.DbContract;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Files;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.model.Node;
import retrofit2.Response;

/**
 * Brings the download and image caches in line with the server: a finished download whose node
 * is gone loses its rows and file; one whose node changed since the download is marked as not
 * cached, and its thumbnail is made anew.
 */
public class NodeSyncService extends IntentService {
    private static final String LOG_TAG = NodeSyncService.class.getSimpleName();

    public static final String ACTION_SYNC = "de.fiducia.agree21doksharing.action.SYNC";

    public NodeSyncService() {
        super(NodeSyncService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the sync action is handled; any other action fails on the IntentService worker
        // thread.
        if (!ACTION_SYNC.equals(intent.getAction())) {
            throw new UnsupportedOperationException("Unsupported action '" + intent.getAction() + "'!");
        }
        // The downloads pass runs first, so an IOException or interruption there skips the image
        // pass too; both are retried on the next sync.
        try {
            sync(Downloads.CONTENT_URI, "downloads/");
            sync(ImageDownloads.CONTENT_URI, "images/");
        } catch (IOException | InterruptedException e) {
            // no connection or canceled: the next sync catches up
        }
    }

    /**
     * Finished rows of one table are walked with one server request per row. The dir prefix plus
     * the node id names the cached file under the app's files directory, so the same logic serves
     * downloads and images.
     */
    private void sync(Uri tableUri, String dir) throws IOException, InterruptedException {
        SdsApplication application = (SdsApplication) getApplication();
        ContentResolver resolver = getContentResolver();
        // Both tables are read with the Downloads projection, and the loop reads column 0 as the
        // node id and column 5 as the download time in seconds.
        Cursor cursor = resolver.query(tableUri, Downloads.PROJECTION_ALL, "status = ?",
                new String[]{Integer.toString(DbContract.STATE_FINISHED)}, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                long nodeId = cursor.getLong(0);
                long downloadedAt = cursor.getLong(5);
                // A failing request throws out of the whole pass; rows already handled keep their
                // changes.
                Response<Node> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        application.getSdsService().getNode(application.getAuthToken(), nodeId));
                // Any other error status, or a success with an unchanged node, leaves the row as
                // it is.
                if (response.code() == 404) {
                    Log.d(LOG_TAG, String.format("Node '%d' is gone: dropping its cache.", nodeId));
                    // The table row, the file row and the node row are removed, then the file on
                    // disk, so no row points to a deleted file.
                    resolver.delete(SdsProviderContract.buildUri(tableUri, nodeId), null, null);
                    resolver.delete(Files.buildUri(nodeId), null, null);
                    resolver.delete(Nodes.buildUri(nodeId), null, null);
                    //noinspection ResultOfMethodCallIgnored
                    new File(getFilesDir(), dir + nodeId).delete();
                } else if (response.isSuccessful() && toSeconds(response.body().updatedAt) > downloadedAt) {
                    // The node is newer than the copy on disk: for example, a change time of 2000
                    // s against a download at 1500 s.
                    Log.d(LOG_TAG, String.format("Node '%d' changed: its cache is outdated.", nodeId));
                    ContentValues values = new ContentValues();
                    // Status 0 takes the row out of the finished set, so later syncs skip it until
                    // it is downloaded again.
                    values.put(Downloads.COLUMN_STATUS, 0);
                    resolver.update(SdsProviderContract.buildUri(tableUri, nodeId), values, null, null);
                    values = new ContentValues();
                    values.put(Nodes.COLUMN_DOWNLOAD_STATUS, 0);
                    resolver.update(Nodes.buildUri(nodeId), values, null, null);
                    // the thumbnail is made anew, as the folder's fetch may have passed the node
                    if (new File(getFilesDir(), "thumbnails/" + nodeId).delete()) {
                        // This branch runs only when a thumbnail file existed and was deleted. The
                        // flag is cleared before ThumbnailService is started, so the node shows no
                        // thumbnail until the new one is made from the download.
                        values = new ContentValues();
                        values.put(Nodes.COLUMN_HAS_THUMBNAIL, 0);
                        resolver.update(Nodes.buildUri(nodeId), values, null, null);
                        startService(new Intent(this, ThumbnailService.class)
                                .setAction(ThumbnailService.ACTION_CREATE_FROM_DOWNLOAD)
                                .putExtra(ThumbnailService.EXTRA_NODE_ID, nodeId));
                    }
                }
            }
        } finally {
            // The cursor is closed on every path, including when a request throws mid-loop.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // an ISO 8601 time in UTC as seconds, 0 if there is none
    private static long toSeconds(String time) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // 'Z' is matched as a literal, so a time with fractional seconds or another offset fails
        // to parse and gives 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Milliseconds are cut down to whole seconds, so 1999 ms gives 1. A result of 0 is
            // never later than a stored download time, so the node counts as unchanged.
            return time != null ? format.parse(time).getTime() / 1000 : 0;
        } catch (ParseException e) {
            return 0;
        }
    }
}
