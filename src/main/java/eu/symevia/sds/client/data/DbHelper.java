/*
 * Creates the app's SQLite database through SQLiteOpenHelper, using the names from DbContract.
 * onCreate builds all six tables when the database file is first created. The two download tables
 * come from one helper and so have identical columns. With version 1 and an empty onUpgrade, this
 * class never alters an existing database's schema.
 */
package eu.symevia.sds.client.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.symevia.sds.client.data.DbContract.DownloadEntry;
import eu.symevia.sds.client.data.DbContract.FileEntry;
import eu.symevia.sds.client.data.DbContract.ImageDownloadEntry;
import eu.symevia.sds.client.data.DbContract.NodeEntry;
import eu.symevia.sds.client.data.DbContract.RoomEntry;
import eu.symevia.sds.client.data.DbContract.UploadEntry;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sds.db";
    /**
     * Raising the version makes SQLiteOpenHelper call onUpgrade on installed databases, and
     * onCreate runs only for new files, so a schema change needs code in both.
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + RoomEntry.TABLE_NAME + " ("
                + RoomEntry._ID + " INTEGER PRIMARY KEY, "
                + RoomEntry.COLUMN_NAME + " TEXT)");
        // INTEGER PRIMARY KEY makes _id the SQLite rowid alias, so inserts can supply their own
        // id; type and name are the only NOT NULL columns.
        db.execSQL("CREATE TABLE " + NodeEntry.TABLE_NAME + " ("
                + NodeEntry._ID + " INTEGER PRIMARY KEY, "
                + NodeEntry.COLUMN_TYPE + " TEXT NOT NULL, "
                + NodeEntry.COLUMN_NAME + " TEXT NOT NULL, "
                + NodeEntry.COLUMN_EXTENSION + " TEXT, "
                + NodeEntry.COLUMN_SIZE + " INTEGER DEFAULT 0, "
                + NodeEntry.COLUMN_PARENT_ID + " INTEGER DEFAULT 0, "
                + NodeEntry.COLUMN_IS_ENCRYPTED + " INTEGER DEFAULT 0, "
                + NodeEntry.COLUMN_DOWNLOAD_STATUS + " INTEGER DEFAULT 0, "
                + NodeEntry.COLUMN_HAS_THUMBNAIL + " INTEGER DEFAULT 0, "
                + NodeEntry.COLUMN_PATH + " TEXT, "
                + NodeEntry.COLUMN_EXPIRE_AT + " TEXT, "
                + NodeEntry.COLUMN_CREATED_AT + " TEXT, "
                + NodeEntry.COLUMN_CREATED_BY + " TEXT, "
                + NodeEntry.COLUMN_UPDATED_AT + " TEXT, "
                + NodeEntry.COLUMN_UPDATED_BY + " TEXT, "
                + NodeEntry.COLUMN_CLASSIFICATION + " INTEGER DEFAULT 0, "
                + NodeEntry.COLUMN_NOTES + " TEXT)");
        // A files row is keyed by node id, so a plain insert of a second row for the same node
        // fails on the primary key.
        db.execSQL("CREATE TABLE " + FileEntry.TABLE_NAME + " ("
                + FileEntry._ID + " INTEGER PRIMARY KEY, "
                + FileEntry.COLUMN_PATH + " TEXT, "
                + FileEntry.COLUMN_SIZE + " INTEGER DEFAULT 0)");
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted uploads, and batch_id has no
        // default, so every insert must give it.
        db.execSQL("CREATE TABLE " + UploadEntry.TABLE_NAME + " ("
                + UploadEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UploadEntry.COLUMN_BATCH_ID + " INTEGER NOT NULL, "
                + UploadEntry.COLUMN_PARENT_ID + " INTEGER, "
                + UploadEntry.COLUMN_URI + " TEXT, "
                + UploadEntry.COLUMN_NAME + " TEXT, "
                + UploadEntry.COLUMN_SIZE + " INTEGER DEFAULT 0, "
                + UploadEntry.COLUMN_STATE + " INTEGER DEFAULT 0, "
                + UploadEntry.COLUMN_BYTES_SEND + " INTEGER DEFAULT 0, "
                + UploadEntry.COLUMN_NODE_ID + " INTEGER, "
                + UploadEntry.COLUMN_ERROR_CODE + " INTEGER DEFAULT 0)");
        createDownloadTable(db, DownloadEntry.TABLE_NAME);
        createDownloadTable(db, ImageDownloadEntry.TABLE_NAME);
    }

    /**
     * Column names come from DownloadEntry for both tables, which matches ImageDownloadEntry
     * inheriting those names.
     */
    private void createDownloadTable(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE " + tableName + " ("
                + DownloadEntry._ID + " INTEGER PRIMARY KEY, "
                + DownloadEntry.COLUMN_PATH + " TEXT, "
                + DownloadEntry.COLUMN_STATUS + " INTEGER DEFAULT 0, "
                + DownloadEntry.COLUMN_BYTES_READ + " INTEGER DEFAULT 0, "
                + DownloadEntry.COLUMN_BYTES_TOTAL + " INTEGER DEFAULT 0, "
                + DownloadEntry.COLUMN_CREATED_AT + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // first version: nothing to upgrade
    }
}
