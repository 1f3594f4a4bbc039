/*
 * Defines the provider's public URI scheme: one authority, a base content URI built from it, and
 * one nested class per table that appends its PATH to give a collection URI, collection and item
 * MIME types, and item URIs ending in a numeric id. Each nested class extends the matching
 * DbContract entry class. SdsProvider registers each PATH and PATH/# under CONTENT_AUTHORITY,
 * answers getType with these MIME strings, and builds the URI returned by insert through buildUri.
 */
package eu.symevia.sds.client.data;

import android.content.ContentUris;
import android.net.Uri;

public class SdsProviderContract {

    // region Constants
    public static final String CONTENT_AUTHORITY = "de.fiducia.agree21doksharing.data";
    /**
     * These are only prefixes; each nested class appends "/" + PATH, so the Rooms item type
     * becomes "vnd.android.cursor.item/<authority>/rooms".
     */
    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY;
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + CONTENT_AUTHORITY;
    /**
     * Every table URI below is derived from this base, so changing the authority changes all of
     * them at once.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    // endregion Constants

    // region Constructors
    private SdsProviderContract(){
        // nothing to do here!
    }
    // endregion Constructors

    // region Helper Methods
    private static Uri createContentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    public static Uri buildUri(Uri baseUri, long id) {
        return ContentUris.withAppendedId(baseUri, id);
    }
    // endregion Helper Methods

    public static class Rooms extends DbContract.RoomEntry {
        // URI content:<authority>/rooms
        public static final String PATH = "rooms";
        /**
         * Each PATH is also the table name the provider's determineTableName picks for this URI,
         * so the two must change together.
         */
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR
                + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM
                + "/" + PATH;

        /**
         * Shortcut for an item URI of this table; the provider's single-item match needs a
         * non-negative numeric id.
         */
        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

        /**
         * Private so the class serves only as a holder of constants and helpers.
         */
        private Rooms() {
        }
    }

    /**
     * Same pattern as Rooms, with the nodes path, types and item URIs.
     */
    public static class Nodes extends DbContract.NodeEntry {
        // URI content:<authority>/nodes
        public static final String PATH = "nodes";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR
                + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM
                + "/" + PATH;

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

        private Nodes() {
        }
    }

    /**
     * Same pattern as Rooms, for the files path.
     */
    public static class Files extends DbContract.FileEntry {
        // URI content:<authority>/files
        public static final String PATH = "files";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR
                + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM
                + "/" + PATH;

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

        private Files() {
        }
    }

    /**
     * Same pattern as Rooms, for the uploads path.
     */
    public static class Uploads extends DbContract.UploadEntry {
        // URI content:<authority>/uploads
        public static final String PATH = "uploads";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR
                + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM
                + "/" + PATH;

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

        private Uploads() {
        }
    }

    /**
     * Same pattern as Rooms, for the downloads path.
     */
    public static class Downloads extends DbContract.DownloadEntry {
        // URI content:<authority>/downloads
        public static final String PATH = "downloads";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR
                + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM
                + "/" + PATH;

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

        private Downloads() {
        }
    }

    /**
     * The underscore in "image_downloads" is kept in the URI path as is, matching the table name
     * the provider uses.
     */
    public static class ImageDownloads extends DbContract.ImageDownloadEntry {
        // URI content:<authority>/image_downloads
        public static final String PATH = "image_downloads";
        public static final Uri CONTENT_URI = createContentUri(PATH);
        public static final String CONTENT_TYPE_DIR = SdsProviderContract.CONTENT_TYPE_DIR
                + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = SdsProviderContract.CONTENT_TYPE_ITEM
                + "/" + PATH;

        public static Uri buildUri(long id) {
            return SdsProviderContract.buildUri(CONTENT_URI, id);
        }

        private ImageDownloads() {
        }
    }

}
