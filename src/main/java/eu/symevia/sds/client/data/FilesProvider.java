/*
 * Maps content uris of the form uploads/<name> and downloads/<id> onto files under the app's files
 * directory. getFile does the mapping and rejects uris of any other shape. openFile opens the file
 * with the requested mode, allowing writes only under uploads, and query reports name and size
 * through a MatrixCursor. Inserts, deletes and updates always throw.
 */
package eu.symevia.sds.client.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves files/downloads/<node id> for reading and files/uploads/<name> for reading and writing,
 * as FilesProviderContract names them. A query answers the file's display name and size.
 */
public class FilesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is set up here; getContext is read on each call instead.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        File file = getFile(uri);
        if (file == null) {
            throw new FileNotFoundException("Unknown uri: " + uri);
        }
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        // getFile has already required two segments, so get(0) exists. Example: downloads/42
        // opened with "r" passes, downloads/42 opened with "rw" throws SecurityException, and
        // uploads/photo.jpg opened with "rw" is allowed.
        if (!FilesProviderContract.Uploads.PATH.equals(uri.getPathSegments().get(0))
                && fileMode != ParcelFileDescriptor.MODE_READ_ONLY) {
            throw new SecurityException("Downloads are read only: " + uri);
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file = getFile(uri);
        if (file == null) {
            return null;
        }
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        // A known uri whose file does not exist gives an empty cursor with the columns, not null;
        // requested columns other than name and size stay null in the row.
        if (file.exists()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = file.getName();
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    // the file of a downloads or uploads uri, null for other uris
    private File getFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // && binds tighter than ||, so this reads: not two segments, or a first segment that is
        // neither uploads nor downloads. For example, downloads/42/x has three segments and gives
        // null.
        if (segments.size() != 2 || !FilesProviderContract.Uploads.PATH.equals(segments.get(0))
                && !FilesProviderContract.Downloads.PATH.equals(segments.get(0))) {
            return null;
        }
        // The path is the files directory, then the first segment, then the second, so
        // downloads/42 maps to files/downloads/42.
        return new File(new File(getContext().getFilesDir(), segments.get(0)), segments.get(1));
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Files cannot be inserted: " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Files cannot be deleted: " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Files cannot be updated: " + uri);
    }
}
