/*
 * Syncs server nodes into the local nodes table on the IntentService worker thread, one intent at
 * a time. onHandleIntent dispatches to fetchNode or fetchChildren. Both go through execute, which
 * turns network and HTTP errors into SdsResponseException, and through saveNode, which upserts a
 * row while keeping the local columns. fetchChildren also deletes local children the server no
 * longer lists, can ask ThumbnailService for missing image thumbnails, and in recursive mode walks
 * the subtree depth-first. An error ends the whole intent and becomes one broadcast; an
 * interruption ends it silently.
 */
package eu.symevia.sds.client.service.node;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsResponseException;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.parser.SdsErrorParser;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Fetches nodes from the server into the nodes table: the children of a node (0: the rooms at the
 * top), or one node and, if asked, its subtree.
 */
public class NodeFetchService extends IntentService {
    private static final String LOG_TAG = NodeFetchService.class.getSimpleName();

    public static final String ACTION_FETCH_CHILDREN = "de.fiducia.agree21doksharing.action.FETCH_CHILDREN";
    public static final String ACTION_FETCH_NODE = "de.fiducia.agree21doksharing.action.FETCH_NODE";

    public static final String EVENT_NODE_FETCH_FAILED = "de.fiducia.agree21doksharing.event.NODE_FETCH_FAILED";
    public static final String EVENT_AUTH_FAILED = "de.fiducia.agree21doksharing.event.AUTH_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_CREATE_THUMBNAILS = "CREATE_THUMBNAILS";
    public static final String EXTRA_RECURSIVE = "RECURSIVE";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private SdsApplication mApplication;

    public NodeFetchService() {
        super(NodeFetchService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing NODE_ID extra gives 0.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        try {
            if (ACTION_FETCH_NODE.equals(intent.getAction())) {
                fetchNode(nodeId, intent.getBooleanExtra(EXTRA_RECURSIVE, false));
            } else if (ACTION_FETCH_CHILDREN.equals(intent.getAction())) {
                fetchChildren(nodeId, intent.getBooleanExtra(EXTRA_CREATE_THUMBNAILS, false), false);
            } else {
                throw new UnsupportedOperationException("Unsupported action '" + intent.getAction() + "'!");
            }
        } catch (InterruptedException e) {
            // canceled: nothing to report
        } catch (SdsResponseException e) {
            Log.e(LOG_TAG, String.format("Fetch of node '%d' failed with '%d'!", nodeId, e.getErrorCode().getNumber()));
            // Session expiry and a server update are sent as AUTH_FAILED, every other code as
            // NODE_FETCH_FAILED. Both carry the node id and the code's number.
            boolean isAuthError = e.getErrorCode() == SdsResponseCode.SESSION_EXPIRED
                    || e.getErrorCode() == SdsResponseCode.SERVER_UPDATED;
            Intent event = new Intent(isAuthError ? EVENT_AUTH_FAILED : EVENT_NODE_FETCH_FAILED);
            event.putExtra(EXTRA_NODE_ID, nodeId);
            event.putExtra(EXTRA_ERROR_CODE, e.getErrorCode().getNumber());
            sendBroadcast(event);
        }
    }

    private void fetchNode(long nodeId, boolean recursive) throws SdsResponseException, InterruptedException {
        Node node = execute(mApplication.getSdsService().getNode(mApplication.getAuthToken(), nodeId));
        saveNode(node);
        // A file has no children, so only non-file nodes are walked. The subtree is fetched
        // without thumbnail requests.
        if (recursive && !"file".equals(node.type)) {
            fetchChildren(nodeId, false, true);
        }
    }

    private void fetchChildren(long parentId, boolean createThumbnails, boolean recursive)
            throws SdsResponseException, InterruptedException {
        List<Node> nodes = execute(mApplication.getSdsService().getNodes(mApplication.getAuthToken(), parentId));
        ContentResolver resolver = getContentResolver();
        // the local children the server no longer has are removed
        Set<Long> serverIds = new HashSet<>();
        // Deletion goes row by row through each node's uri. If the server returns no children,
        // every local child of the parent is deleted.
        for (Node node : nodes) {
            serverIds.add(node.id);
        }
        Cursor cursor = resolver.query(Nodes.CONTENT_URI, new String[]{Nodes._ID}, "parent_id = ?",
                new String[]{Long.toString(parentId)}, null);
        while (cursor != null && cursor.moveToNext()) {
            if (!serverIds.contains(cursor.getLong(0))) {
                resolver.delete(Nodes.buildUri(cursor.getLong(0)), null, null);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        for (Node node : nodes) {
            boolean hasThumbnail = saveNode(node);
            // A thumbnail is requested only for files whose extension maps to an image MIME type
            // and that lack one, per saveNode's result. ThumbnailService gets one intent per such
            // file.
            if (createThumbnails && !hasThumbnail && "file".equals(node.type)) {
                String mimeType = FileUtils.getMimeType(FileUtils.getExtension(node.name));
                if (mimeType != null && mimeType.startsWith("image/")) {
                    Intent intent = new Intent(this, ThumbnailService.class);
                    intent.setAction(ThumbnailService.ACTION_CREATE_FROM_DOWNLOAD);
                    intent.putExtra(ThumbnailService.EXTRA_NODE_ID, node.id.longValue());
                    startService(intent);
                }
            }
            if (recursive && !"file".equals(node.type)) {
                // Recursion goes depth-first into each non-file child right after saving it. An
                // error deep in the tree ends the rest of the walk, since the exception propagates
                // to onHandleIntent.
                fetchChildren(node.id, false, true);
            }
        }
    }

    // writes the node's row, keeping the local columns; returns whether it has a thumbnail
    private boolean saveNode(Node node) {
        ContentValues values = new ContentValues();
        values.put(Nodes.COLUMN_TYPE, node.type);
        // Only files are split into name and extension. Example: "song.mp3" with extension "mp3"
        // keeps the first 8 - 3 - 1 = 4 characters, "song". A folder, or a file with no extension,
        // stores the whole name.
        String extension = "file".equals(node.type) ? FileUtils.getExtension(node.name) : null;
        values.put(Nodes.COLUMN_NAME, extension != null
                ? node.name.substring(0, node.name.length() - extension.length() - 1) : node.name);
        values.put(Nodes.COLUMN_EXTENSION, extension);
        // A null size, parent id or classification becomes 0, and is_encrypted is 1 only for an
        // explicit true.
        values.put(Nodes.COLUMN_SIZE, node.size != null ? node.size : 0);
        values.put(Nodes.COLUMN_PARENT_ID, node.parentId != null ? node.parentId : 0);
        values.put(Nodes.COLUMN_IS_ENCRYPTED, Boolean.TRUE.equals(node.isEncrypted) ? 1 : 0);
        values.put(Nodes.COLUMN_PATH, node.path);
        values.put(Nodes.COLUMN_CREATED_AT, node.createdAt);
        values.put(Nodes.COLUMN_CREATED_BY, node.createdBy);
        values.put(Nodes.COLUMN_UPDATED_AT, node.updatedAt);
        values.put(Nodes.COLUMN_UPDATED_BY, node.updatedBy);
        values.put(Nodes.COLUMN_CLASSIFICATION, node.classification != null ? node.classification : 0);
        values.put(Nodes.COLUMN_NOTES, node.notes);

        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(Nodes.buildUri(node.id), new String[]{Nodes.COLUMN_HAS_THUMBNAIL},
                null, null, null);
        boolean exists = cursor != null && cursor.moveToNext();
        boolean hasThumbnail = exists && cursor.getInt(0) > 0;
        if (cursor != null) {
            cursor.close();
        }
        // An update leaves has_thumbnail and every other column not set here unchanged. Only a new
        // row gets has_thumbnail, taken from the thumbnail file on disk.
        if (exists) {
            resolver.update(Nodes.buildUri(node.id), values, null, null);
        } else {
            // a thumbnail made from the uploaded file may be there before the row
            hasThumbnail = new File(getFilesDir(), "thumbnails/" + node.id).exists();
            values.put(Nodes._ID, node.id);
            values.put(Nodes.COLUMN_HAS_THUMBNAIL, hasThumbnail ? 1 : 0);
            resolver.insert(Nodes.CONTENT_URI, values);
        }
        return hasThumbnail;
    }

    private <T> T execute(Call<T> call) throws SdsResponseException, InterruptedException {
        Response<T> response;
        try {
            // An IOException becomes NETWORK_COMMUNICATION_ERROR; an interruption passes through
            // as InterruptedException.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            throw new SdsResponseException(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (!response.isSuccessful()) {
            // A non-success status is parsed into the server's error code and thrown, so callers
            // only ever see a successful body.
            throw new SdsResponseException(SdsErrorParser.parseError(response));
        }
        return response.body();
    }
}
