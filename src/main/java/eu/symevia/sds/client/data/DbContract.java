/*
 * Holds the constants that name the SQLite schema DbHelper creates: the six download and upload
 * states, and one nested class per table with its name, columns and projection arrays. Each table
 * class has the _id column from BaseColumns. ImageDownloadEntry reuses the downloads columns under
 * another table name.
 */
package eu.symevia.sds.client.data;

import android.provider.BaseColumns;

/**
 * Table and column names of the app's database. SdsProviderContract extends the entries with
 * their uris. The order of each PROJECTION_* array is the column order its readers rely on.
 */
public class DbContract {

    // states of downloads and uploads
    public static final int STATE_CREATED = 1;
    /**
     * The integer columns DbHelper creates for uploads.state, downloads.status and
     * nodes.download_status default to 0, which is none of these values.
     */
    public static final int STATE_STARTED = 2;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_CANCELED = 4;
    public static final int STATE_FINISHED = 5;
    public static final int STATE_FAILED = 6;

    /**
     * Protected so the class can be subclassed while it still cannot be created outside its
     * package or subclasses.
     */
    protected DbContract() {
        // nothing to do here!
    }

    public static class RoomEntry implements BaseColumns {
        public static final String TABLE_NAME = "rooms";
        public static final String COLUMN_NAME = "name";
        /**
         * Position 0 is _id and 1 is name; readers index columns by these positions.
         */
        public static final String[] PROJECTION_ALL = {_ID, COLUMN_NAME};
    }

    public static class NodeEntry implements BaseColumns {
        public static final String TABLE_NAME = "nodes";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EXTENSION = "extension";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_PARENT_ID = "parent_id";
        /**
         * is_encrypted, has_thumbnail and classification are INTEGER columns in DbHelper, so these
         * flags are stored as numbers.
         */
        public static final String COLUMN_IS_ENCRYPTED = "is_encrypted";
        public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
        public static final String COLUMN_HAS_THUMBNAIL = "has_thumbnail";
        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_EXPIRE_AT = "expire_at";
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_CREATED_BY = "created_by";
        public static final String COLUMN_UPDATED_AT = "updated_at";
        public static final String COLUMN_UPDATED_BY = "updated_by";
        public static final String COLUMN_CLASSIFICATION = "classification";
        /**
         * The two projections share indexes 0 to 5, 7 and 8 but not the rest: is_encrypted is at 9
         * in PROJECTION_BASIC and at 6 in PROJECTION_ALL, so an index that is right for one can
         * read a different column of the other.
         */
        public static final String COLUMN_NOTES = "notes";
        // 0 _id, 1 type, 2 name, 3 extension, 4 size, 8 has_thumbnail, 9 is_encrypted
        public static final String[] PROJECTION_BASIC = {_ID, COLUMN_TYPE, COLUMN_NAME,
                COLUMN_EXTENSION, COLUMN_SIZE, COLUMN_PARENT_ID, COLUMN_UPDATED_AT,
                COLUMN_DOWNLOAD_STATUS, COLUMN_HAS_THUMBNAIL, COLUMN_IS_ENCRYPTED};
        // 1 type, 2 name, 3 extension, 4 size, 9 path, 11 created_at ... 16 notes
        public static final String[] PROJECTION_ALL = {_ID, COLUMN_TYPE, COLUMN_NAME,
                COLUMN_EXTENSION, COLUMN_SIZE, COLUMN_PARENT_ID, COLUMN_IS_ENCRYPTED,
                COLUMN_DOWNLOAD_STATUS, COLUMN_HAS_THUMBNAIL, COLUMN_PATH, COLUMN_EXPIRE_AT,
                COLUMN_CREATED_AT, COLUMN_CREATED_BY, COLUMN_UPDATED_AT, COLUMN_UPDATED_BY,
                COLUMN_CLASSIFICATION, COLUMN_NOTES};
    }

    // one row per downloaded file, _id = node id
    public static class FileEntry implements BaseColumns {
        public static final String TABLE_NAME = "files";
        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_SIZE = "size";
        /**
         * With _id as the primary key, a node has at most one row here.
         */
        public static final String[] PROJECTION_ALL = {_ID, COLUMN_PATH, COLUMN_SIZE};
    }

    public static class UploadEntry implements BaseColumns {
        public static final String TABLE_NAME = "uploads";
        /**
         * Every upload row needs a batch id, since it is NOT NULL in DbHelper, while _id is
         * assigned by AUTOINCREMENT.
         */
        public static final String COLUMN_BATCH_ID = "batch_id";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_URI = "uri";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_BYTES_SEND = "bytes_send";
        public static final String COLUMN_NODE_ID = "node_id";
        public static final String COLUMN_ERROR_CODE = "error_code";
        // 4 name, 6 state, 9 error code
        public static final String[] PROJECTION_ALL = {_ID, COLUMN_BATCH_ID, COLUMN_PARENT_ID,
                COLUMN_URI, COLUMN_NAME, COLUMN_SIZE, COLUMN_STATE, COLUMN_BYTES_SEND,
                COLUMN_NODE_ID, COLUMN_ERROR_CODE};
    }

    // _id = node id
    public static class DownloadEntry implements BaseColumns {
        public static final String TABLE_NAME = "downloads";
        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_BYTES_READ = "bytes_read";
        public static final String COLUMN_BYTES_TOTAL = "bytes_total";
        /**
         * created_at is an INTEGER column here, unlike the TEXT created_at of nodes.
         */
        public static final String COLUMN_CREATED_AT = "created_at";
        // 2 status
        public static final String[] PROJECTION_ALL = {_ID, COLUMN_PATH, COLUMN_STATUS,
                COLUMN_BYTES_READ, COLUMN_BYTES_TOTAL, COLUMN_CREATED_AT};
    }

    // same columns as downloads, for the image viewer's cache
    public static class ImageDownloadEntry extends DownloadEntry {
        /**
         * Static fields are inherited, so ImageDownloadEntry.COLUMN_PATH and PROJECTION_ALL
         * resolve to the downloads values while TABLE_NAME hides the parent's; DbHelper builds
         * both tables from one method.
         */
        public static final String TABLE_NAME = "image_downloads";
    }
}
