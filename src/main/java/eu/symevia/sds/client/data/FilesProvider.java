package eu.symevia.sds.client.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves files/downloads/<node id> for reading and files/uploads/<name> for reading and writing,
 * as FilesProviderContract names them. It has no rows to query.
 */
public class FilesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2) {
            throw new FileNotFoundException("Unknown uri: " + uri);
        }
        String dir = segments.get(0);
        boolean isUpload = FilesProviderContract.Uploads.PATH.equals(dir);
        if (!isUpload && !FilesProviderContract.Downloads.PATH.equals(dir)) {
            throw new FileNotFoundException("Unknown uri: " + uri);
        }
        File file = new File(new File(getContext().getFilesDir(), dir), segments.get(1));
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        if (!isUpload && fileMode != ParcelFileDescriptor.MODE_READ_ONLY) {
            throw new SecurityException("Downloads are read only: " + uri);
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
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
