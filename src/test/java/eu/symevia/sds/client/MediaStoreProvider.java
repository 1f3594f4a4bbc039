/*
 * Serves one files table from an in-memory SQLite database created in onCreate. A URI ending in
 * digits replaces the caller's selection with a match on that _id; insert returns the URI with the
 * new row id appended, and openFile reads the row's _data path and opens that file read-only.
 * getType returns null, and delete and update change nothing and return 0.
 */
package eu.symevia.sds.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's MediaStore for the tests, as far as the camera upload asks it: a files table in
 * memory, queried as given, and the items' files.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // create(null) makes a database held only in memory, so rows last as long as this provider
        // instance.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, "
                + "_size INTEGER, media_type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An item URI such as files/12 reads row 12 only; any other URI passes selection and
        // arguments through unchanged.
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // If the insert fails, SQLiteDatabase.insert returns -1 and that becomes the appended id.
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI must name an existing row with a _data path, since the cursor is read right
        // after moveToFirst.
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(0));
        c.close();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
