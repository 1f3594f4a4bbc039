package eu.symevia.sds.client.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.ProviderException;

import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Files;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.data.SdsProviderContract.Rooms;
import eu.symevia.sds.client.data.SdsProviderContract.Uploads;

/**
 * Content provider for the app's tables. Each table has a directory uri (whole table) and an item
 * uri (one row by _id), and every operation resolves both forms through the same matcher.
 */
public class SdsProvider extends ContentProvider {

    // region Constants
    // Codes for content uris
    private static final int URI_CODE_ROOMS = 100;
    /**
     * Codes come in directory/item pairs and must stay distinct, since every switch below branches
     * on them.
     */
    private static final int URI_CODE_ROOM = 101;
    private static final int URI_CODE_NODES = 102;
    private static final int URI_CODE_NODE = 103;
    private static final int URI_CODE_FILES = 104;
    private static final int URI_CODE_FILE = 105;
    private static final int URI_CODE_UPLOADS = 106;
    private static final int URI_CODE_UPLOAD = 107;
    private static final int URI_CODE_DOWNLOADS = 108;
    private static final int URI_CODE_DOWNLOAD = 109;
    private static final int URI_CODE_IMAGE_DOWNLOADS = 110;
    private static final int URI_CODE_IMAGE_DOWNLOAD = 111;
    // endregion Constants

    // region Attributes
    // Uri matcher for content uris
    // static -> Only once per application lifecycle
    private static final UriMatcher uriMatcher;
    /**
     * Assigned in onCreate. Each operation asks it for a database rather than keeping one open.
     */
    private DbHelper dbHelper;
    // endregion Attributes

    // region Constructors

    /**
     * Connect SDS content uris to internal codes.
     */
    static {
        // NO_MATCH is what match() returns for any uri not registered below, so those uris fall to
        // the default branches and throw UnsupportedOperationException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Rooms.PATH, URI_CODE_ROOMS);
        // "#" matches digits only, so a uri like rooms/abc matches nothing and is rejected.
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Rooms.PATH + "/#", URI_CODE_ROOM);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Nodes.PATH, URI_CODE_NODES);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Nodes.PATH + "/#", URI_CODE_NODE);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Files.PATH, URI_CODE_FILES);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Files.PATH + "/#", URI_CODE_FILE);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Uploads.PATH, URI_CODE_UPLOADS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Uploads.PATH + "/#", URI_CODE_UPLOAD);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Downloads.PATH, URI_CODE_DOWNLOADS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, Downloads.PATH + "/#", URI_CODE_DOWNLOAD);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, ImageDownloads.PATH, URI_CODE_IMAGE_DOWNLOADS);
        uriMatcher.addURI(SdsProviderContract.CONTENT_AUTHORITY, ImageDownloads.PATH + "/#", URI_CODE_IMAGE_DOWNLOAD);
    }

    // endregion Constructors

    // region Overridden Methods

    /**
     *
     * @return Will always return true.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        // Returning true marks the provider as loaded. Nothing here fails at startup.
        return true;
    }

    /**
     * Returns the content type corresponding with the passed Uri.
     *
     * @param uri Uri to determine the content type for.
     * @return The content type as String.
     * @implNote Call made from World/Any
     * @see ContentResolver#getType()
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Unknown uris throw here instead of returning null.
        return determineType(uri);
    }

    /**
     * Get data from SDS database.
     *
     * @param uri           Uri to do the query for. Must be in the correct format:
     *                      [BASE URI]/[PATH]/[ID]
     * @param projection    List of columns to put into the cursor.
     * @param selection     Selection clause to filter data.
     * @param selectionArgs Optional argument substituting placeholders
     *                      in the selection clause.
     * @param sortOrder     How the rows in the cursor should be sorted.
     * @return A Cursor containing the results of the query.
     * @implNote Call made from World/Any
     * @see ContentResolver#query()
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // All three lookups throw for an unknown uri before any database is opened.
        String tableName = determineTableName(uri);
        // For an item uri the caller's selection and args are replaced by an _id filter.
        selection = determineWhereClause(uri, selection);
        selectionArgs = determineWhereArgs(uri, selectionArgs);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        if (getContext() != null) {
            // Lets the cursor hear the notifyChange calls made for this uri by insert, update and
            // delete. It is skipped when there is no context.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Insert or replace values in SDS database.
     *
     * @param uri    Uri to insert data into. Must be in the correct format:
     *               [BASE URI]/[PATH]
     * @param values Data to be inserted or replaced at the given Uri.
     * @return Uri of the created element.
     * @implNote Call made from World/Any
     * @see ContentResolver#insert()
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String tableName = determineTableName(uri);
        // Only directory uris are accepted. An item uri passes the table lookup but throws here.
        Uri contentUri = determineContentUri(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // replace() writes the row, replacing any existing row whose key or unique constraint
        // conflicts. It returns -1 on failure.
        long id = db.replace(tableName, null, values);
        if (id < 0) {
            throw new ProviderException("Failed to insert row for " + uri);
        } else {
            Uri returnUri = SdsProviderContract.buildUri(contentUri, id);
            if (getContext() != null) {
                // The notification goes to the directory uri that was passed in, not to the new
                // row's uri.
                getContext().getContentResolver().notifyChange(uri, null);
            }

            return returnUri;
        }
    }

    /**
     * Update values in SDS database.
     *
     * @param uri           Uri to query for data. Must be in the correct format:
     *                      [BASE URI]/[PATH]/[ID]
     * @param values        Data to update the entry at the given Uri with.
     * @param selection     Selection clause to filter data. Only necessary for bulk updates.
     * @param selectionArgs Optional argument substituting placeholders
     *                      in the selection clause. Only necessary for bulk updates.
     * @return The number of rows that were updated.
     * @implNote Call made from World/Any
     * @see ContentResolver#update()
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = determineTableName(uri);
        selection = determineWhereClause(uri, selection);
        selectionArgs = determineWhereArgs(uri, selectionArgs);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = db.update(tableName, values, selection, selectionArgs);
        // Observers are not woken when nothing changed.
        if ((getContext() != null) && (rowsUpdated != 0)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    /**
     * Delete entry from SDS database.
     *
     * @param uri           Uri to delete entry at. Must be in the correct format:
     *                      [BASE URI]/[PATH]/[ID]
     * @param selection     Selection clause to filter data. Only necessary for bulk deletions.
     * @param selectionArgs Optional argument substituting placeholders
     *                      in the selection clause. Only necessary for bulk deletions.
     * @return The number of rows deleted.
     * @implNote Call made from World/Any
     * @see ContentResolver#delete()
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String tableName = determineTableName(uri);
        String whereClause = determineWhereClause(uri, selection);
        String[] whereArgs = determineWhereArgs(uri, selectionArgs);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = db.delete(tableName, whereClause, whereArgs);
        // Notification depends on the caller's original selection
        if ((getContext() != null) && ((selection == null) || (rowsDeleted != 0))) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    // endregion Overridden Methods

    // region Helper Methods

    /**
     * Helper for {@link #getType(Uri)}.
     * Returns the content type corresponding with the passed Uri.
     *
     * @see #getType(Uri)
     */
    private String determineType(Uri uri) {
        // Maps each matcher code to the MIME type from the contract. Directory codes give
        // CONTENT_TYPE_DIR and item codes give CONTENT_TYPE_ITEM.
        String type;
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                type = Rooms.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_ROOM:
                type = Rooms.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_NODES:
                type = Nodes.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_NODE:
                type = Nodes.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_FILES:
                type = Files.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_FILE:
                type = Files.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_UPLOADS:
                type = Uploads.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_UPLOAD:
                type = Uploads.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_DOWNLOADS:
                type = Downloads.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_DOWNLOAD:
                type = Downloads.CONTENT_TYPE_ITEM;
                break;
            case URI_CODE_IMAGE_DOWNLOADS:
                type = ImageDownloads.CONTENT_TYPE_DIR;
                break;
            case URI_CODE_IMAGE_DOWNLOAD:
                type = ImageDownloads.CONTENT_TYPE_ITEM;
                break;
            //unknown URI
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return type;
    }

    /**
     * Maps a directory uri to its contract CONTENT_URI, which insert uses as the base for the new
     * row's uri. Item uris are not listed, so they throw.
     */
    private Uri determineContentUri(Uri uri) {
        Uri contentUri;
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                contentUri = Rooms.CONTENT_URI;
                break;
            case URI_CODE_NODES:
                contentUri = Nodes.CONTENT_URI;
                break;
            case URI_CODE_FILES:
                contentUri = Files.CONTENT_URI;
                break;
            case URI_CODE_UPLOADS:
                contentUri = Uploads.CONTENT_URI;
                break;
            case URI_CODE_DOWNLOADS:
                contentUri = Downloads.CONTENT_URI;
                break;
            case URI_CODE_IMAGE_DOWNLOADS:
                contentUri = ImageDownloads.CONTENT_URI;
                break;
            //unknown URI
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return contentUri;
    }

    /**
     * The table name literals here are kept separately from the contract PATH constants, and the
     * two must agree.
     */
    private String determineTableName(Uri uri) {
        String tableName;
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
            case URI_CODE_ROOM:
                tableName = "rooms";
                break;
            case URI_CODE_NODES:
            case URI_CODE_NODE:
                tableName = "nodes";
                break;
            case URI_CODE_FILES:
            case URI_CODE_FILE:
                tableName = "files";
                break;
            case URI_CODE_UPLOADS:
            case URI_CODE_UPLOAD:
                tableName = "uploads";
                break;
            case URI_CODE_DOWNLOADS:
            case URI_CODE_DOWNLOAD:
                tableName = "downloads";
                break;
            case URI_CODE_IMAGE_DOWNLOADS:
            case URI_CODE_IMAGE_DOWNLOAD:
                tableName = "image_downloads";
                break;
            //unknown URI
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return tableName;
    }

    /**
     * Directory uris keep the caller's selection unchanged, and null means every row. Item uris
     * discard it and select by the id at the end of the uri.
     */
    private String determineWhereClause(Uri uri, String selection) {
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
            case URI_CODE_NODES:
            case URI_CODE_FILES:
            case URI_CODE_UPLOADS:
            case URI_CODE_DOWNLOADS:
            case URI_CODE_IMAGE_DOWNLOADS:
                break;
            case URI_CODE_ROOM:
                // For example, rooms/42 gives the clause _id = '42'. The "#" pattern means parseId
                // always sees digits.
                selection = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_NODE:
                selection = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_FILE:
                selection = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_UPLOAD:
                selection = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_DOWNLOAD:
                selection = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            case URI_CODE_IMAGE_DOWNLOAD:
                selection = "_id = '" + ContentUris.parseId(uri) + "'";
                break;
            //unknown URI
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return selection;
    }

    /**
     * Must agree with determineWhereClause. Each case that rewrites the clause must also drop the
     * args.
     */
    private String[] determineWhereArgs(Uri uri, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
            case URI_CODE_NODES:
            case URI_CODE_FILES:
            case URI_CODE_UPLOADS:
            case URI_CODE_DOWNLOADS:
            case URI_CODE_IMAGE_DOWNLOADS:
                break;
            case URI_CODE_ROOM:
            case URI_CODE_NODE:
            case URI_CODE_FILE:
            case URI_CODE_UPLOAD:
            case URI_CODE_DOWNLOAD:
            case URI_CODE_IMAGE_DOWNLOAD:
                // The generated _id clause has no placeholders, so any leftover caller args would
                // be bind arguments without a placeholder to fill.
                selectionArgs = null;
                break;
            //unknown URI
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return selectionArgs;
    }

    // endregion Helper Methods
}
