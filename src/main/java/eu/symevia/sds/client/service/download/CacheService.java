/*
 * Clears cached downloads, images and thumbnails under the app's private files directory, handling
 * one intent at a time on the IntentService worker thread. Each cache directory holds files named
 * by node id. A selective clear skips any node whose download row still shows a created, started
 * or running state, deletes the file, and only then updates that node's provider rows so the
 * database matches the disk. Thumbnail clearing resets the node's thumbnail flag instead, and both
 * selective paths broadcast an event when their pass ends. The delete-all path empties the
 * download, upload, image and thumbnail directories without touching any provider rows and sends
 * no broadcast.
 */
package eu.symevia.sds.client.service.download;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import eu.symevia.sds.client.data.DbContract;
import eu.symevia.sds.client.data.SdsProviderContract;

import java.io.File;

public class CacheService extends IntentService {

    private static final String LOG_TAG = CacheService.class.getSimpleName();

    public static final String ACTION_DELETE_CACHE = "de.fiducia.agree21doksharing.action.DELETE_CACHE";
    public static final String ACTION_DELETE_THUMBNAILS = "de.fiducia.agree21doksharing.action.DELETE_THUMBNAILS";
    public static final String ACTION_DELETE_ALL = "de.fiducia.agree21doksharing.action.DELETE_ALL";

    public static final String EVENT_CACHE_DELETED = "de.fiducia.agree21doksharing.event.CACHE_DELETED";
    public static final String EVENT_THUMBNAILS_DELETED = "de.fiducia.agree21doksharing.event.THUMBNAILS_DELETED";

    public CacheService() {
        super(CacheService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // A switch on a null String throws NullPointerException, and any action not listed here is
        // ignored with no event.
        switch (action) {
            case ACTION_DELETE_CACHE:
                handleDeleteCache();
                break;
            case ACTION_DELETE_THUMBNAILS:
                handleDeleteThumbnails();
                break;
            case ACTION_DELETE_ALL:
                handleDeleteAll();
                break;
        }
    }

    private void handleDeleteCache() {
        // The file pass runs before the image pass, and EVENT_CACHE_DELETED is sent once both have
        // run, even if some deletions failed.
        deleteFileCache();
        deleteImageCache();
        sendBroadcast(new Intent(EVENT_CACHE_DELETED));
    }

    private void deleteFileCache() {
        File dDir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        for (String name : list(dDir)) {
            // Entries are named by node id; a name that is not a decimal long makes Long.parseLong
            // throw NumberFormatException, which ends the pass for all remaining entries.
            long nodeId = Long.parseLong(name);

            if (!isFileDownloading(nodeId) && !isFileInUse(nodeId)) {
                Log.d(LOG_TAG, String.format("Deleting cached file '%s'.", name));
                File file = new File(dDir, name);
                // The tables are updated only after the file is gone, so a failed delete leaves
                // the rows still describing a file that is still on disk.
                if (!file.delete()) {
                    Log.e(LOG_TAG, String.format("Cached file '%s' could not be deleted!", name));
                } else {
                    updateFileTables(nodeId);
                }
            }
        }
    }

    private boolean isFileDownloading(long nodeId) {
        boolean result = false;
        // Only the first row is read; a null cursor or no row gives false, so a file with no
        // download row counts as idle and is deleted.
        Cursor cursor = getContentResolver().query(SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // Index 2 of PROJECTION_ALL is read as the download state, as
            // DownloadService.checkIsFileInCache also does.
            int status = cursor.getInt(2);
            // created, started and running mean the download is still in progress
            result = (status == DbContract.STATE_CREATED
                    || status == DbContract.STATE_STARTED
                    || status == DbContract.STATE_RUNNING);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    private boolean isFileInUse(long nodeId) {
        boolean result = false;
        // TODO not yet implemented
        return result;
    }

    private void updateFileTables(long nodeId) {
        // Removes the node's download row and file row, then sets download_status on the node row
        // to 0.
        getContentResolver().delete(SdsProviderContract.Downloads.buildUri(nodeId), null, null);
        getContentResolver().delete(SdsProviderContract.Files.buildUri(nodeId), null, null);
        ContentValues values = new ContentValues();
        values.put("download_status", 0);
        getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    private void deleteImageCache() {
        // Follows the same steps as deleteFileCache, but for the image directory and the image
        // download rows.
        File iDir = new File(getFilesDir().getAbsolutePath() + "/images");
        for (String name : list(iDir)) {
            long nodeId = Long.parseLong(name);

            if (!isImageDownloading(nodeId) && !isImageInUse(nodeId)) {
                Log.d(LOG_TAG, String.format("Deleting cached image '%s'.", name));
                File file = new File(iDir, name);
                if (!file.delete()) {
                    Log.e(LOG_TAG, String.format("Cached image '%s' could not be deleted!", name));
                } else {
                    updateImageTables(nodeId);
                }
            }
        }
    }

    private boolean isImageDownloading(long nodeId) {
        boolean result = false;
        Cursor cursor = getContentResolver().query(SdsProviderContract.ImageDownloads.buildUri(nodeId),
                SdsProviderContract.ImageDownloads.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // Same state test as isFileDownloading, applied to the image download row.
            int status = cursor.getInt(2);
            // created, started and running mean the download is still in progress
            result = (status == DbContract.STATE_CREATED
                    || status == DbContract.STATE_STARTED
                    || status == DbContract.STATE_RUNNING);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    private boolean isImageInUse(long nodeId) {
        boolean result = false;
        // TODO not yet implemented
        return result;
    }

    private void updateImageTables(long nodeId) {
        // Unlike updateFileTables, no Files row is removed here; only the image download row goes
        // and the node's download_status is set to 0.
        getContentResolver().delete(SdsProviderContract.ImageDownloads.buildUri(nodeId), null, null);
        ContentValues values = new ContentValues();
        values.put("download_status", 0);
        getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    private void handleDeleteThumbnails() {
        File tDir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");
        // Thumbnails are deleted with no download-state check.
        for (String name : list(tDir)) {
            Log.d(LOG_TAG, String.format("Deleting thumbnail '%s'.", name));
            File file = new File(tDir, name);
            if (!file.delete()) {
                Log.d(LOG_TAG, String.format("Thumbnail '%s' could not be deleted!", name));
            } else {
                // The name is parsed only after a successful delete, so a non-numeric name throws
                // only once its file is already removed.
                long nodeId = Long.parseLong(name);
                ContentValues values = new ContentValues();
                values.put("has_thumbnail", 0);
                getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);
            }
        }
        // Sent even when the directory is missing or empty.
        sendBroadcast(new Intent(EVENT_THUMBNAILS_DELETED));
    }

    private void handleDeleteAll() {
        // Deletes every entry regardless of download state, leaves all provider rows unchanged and
        // broadcasts nothing.
        File dDir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        clearDirectory(dDir);
        File uDir = new File(getFilesDir().getAbsolutePath() + "/uploads");
        clearDirectory(uDir);
        File iDir = new File(getFilesDir().getAbsolutePath() + "/images");
        clearDirectory(iDir);
        File tDir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");
        clearDirectory(tDir);
    }

    private void clearDirectory(File dir) {
        for (String name : list(dir)) {
            Log.d(LOG_TAG, String.format("Deleting file '%s/%s'.", dir.getPath(), name));
            File file = new File(dir, name);
            // File.delete removes a file or an empty subdirectory; a non-empty subdirectory fails
            // and is only logged.
            if (!file.delete()) {
                Log.e(LOG_TAG, String.format("File '%s/%s' could not be deleted!", dir.getPath(), name));
            }
        }
    }

    /**
     * A directory that was never created lists no entries.
     */
    private static String[] list(File dir) {
        // File.list also returns null for a path that is a plain file or cannot be read, and the
        // empty array makes every caller's loop run zero times.
        String[] names = dir.list();
        return names != null ? names : new String[0];
    }
}
