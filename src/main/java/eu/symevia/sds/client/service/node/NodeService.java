/*
 * Runs node operations against the storage REST service on the IntentService worker thread. The
 * action of each incoming Intent picks one handler. That handler reads ids or a name from the
 * extras, builds a request object and executes the Retrofit call synchronously through HttpUtils
 * with the application's auth token. Failures end in an EVENT_FAILED broadcast that carries the
 * affected id or ids and a numeric SdsResponseCode. Successes mostly start NodeFetchService to
 * refresh local data, some also broadcast a success event, and deletions remove local rows in one
 * content-provider batch. The application and REST client are taken in onCreate, which runs before
 * any intent is handled.
 */
package eu.symevia.sds.client.service.node;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.TypeUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.CopyNodesRequest;
import eu.symevia.sds.rest.model.CreateDownloadShareRequest;
import eu.symevia.sds.rest.model.CreateFolderRequest;
import eu.symevia.sds.rest.model.CreateRoomRequest;
import eu.symevia.sds.rest.model.DeleteNodeRequest;
import eu.symevia.sds.rest.model.DownloadShare;
import eu.symevia.sds.rest.model.MoveNodesRequest;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.UpdateFileRequest;
import eu.symevia.sds.rest.model.UpdateFolderRequest;
import eu.symevia.sds.rest.model.UpdateRoomRequest;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

import static eu.symevia.sds.rest.SdsResponseCode.CRYPTO_SHARE_LINK_NOT_SUPPORTED;
import static eu.symevia.sds.rest.SdsResponseCode.DATABASE_UNKNOWN_ERROR;
import static eu.symevia.sds.rest.SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseFolderCreationError;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseNodeCopyError;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseNodeDeletionError;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseNodeMoveError;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseRoomCreationError;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseShareFileError;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseUpdateFileError;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseUpdateFolderError;
import static eu.symevia.sds.rest.parser.SdsErrorParser.parseUpdateRoomError;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NodeService extends IntentService {
    /**
     * Tag for every Log call here, and also passed to HttpUtils for its own logging.
     */
    private static final String LOG_TAG = NodeService.class.getSimpleName();

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; the access key is only ever
     * put on the share-created event.
     */
    public static final String EXTRA_ACCESS_KEY = "ACCESS_KEY";

    public static final String EXTRA_SOURCE_NODE_ID = "SOURCE_NODE_ID";

    public static final String EXTRA_TARGET_NODE_ID = "TARGET_NODE_ID";

    /**
     * Single id whose meaning depends on the action: the parent for room and folder creation, the
     * node itself for updates and shares. It is echoed back in single-id broadcasts.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";

    /**
     * Id array read by copy, move and delete, and echoed back in the array form of the failure
     * broadcast.
     */
    public static final String EXTRA_NODE_IDS = "NODE_IDS";

    public static final String EXTRA_NAME = "NAME";

    /**
     * Holds SdsResponseCode.getNumber(), an int, not the enum itself.
     */
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Action strings matched in onHandleIntent; each one routes to exactly one private handler.
     */
    public static final String ACTION_CREATE_ROOM = "de.fiducia.agree21doksharing.action.CREATE_ROOM";

    public static final String ACTION_CREATE_FOLDER = "de.fiducia.agree21doksharing.action.CREATE_FOLDER";

    public static final String ACTION_UPDATE_ROOM = "de.fiducia.agree21doksharing.action.UPDATE_ROOM";

    public static final String ACTION_UPDATE_FOLDER = "de.fiducia.agree21doksharing.action.UPDATE_FOLDER";

    public static final String ACTION_UPDATE_FILE = "de.fiducia.agree21doksharing.action.UPDATE_FILE";

    public static final String ACTION_COPY_NODES = "de.fiducia.agree21doksharing.action.COPY_NODES";

    public static final String ACTION_MOVE_NODES = "de.fiducia.agree21doksharing.action.MOVE_NODES";

    public static final String ACTION_DELETE_NODES = "de.fiducia.agree21doksharing.action.UPDATE_NODES";

    public static final String ACTION_SHARE_NODE = "de.fiducia.agree21doksharing.action.SHARE_NODE";

    /**
     * Result broadcasts. One failure event serves every action, so receivers tell failures apart
     * only by its extras.
     */
    public static final String EVENT_FOLDER_CREATED = "de.fiducia.agree21doksharing.event.FOLDER_CREATED";

    public static final String EVENT_SHARE_CREATED = "de.fiducia.agree21doksharing.event.SHARE_CREATED";

    public static final String EVENT_NODES_COPIED = "de.fiducia.agree21doksharing.event.NODES_COPIED";

    public static final String EVENT_NODES_MOVED = "de.fiducia.agree21doksharing.event.NODES_MOVED";

    public static final String EVENT_FAILED = "de.fiducia.agree21doksharing.event.UPDATE_FAILED";

    /**
     * Both fields are assigned in onCreate and read by every handler; they are not reassigned
     * afterwards.
     */
    private SdsApplication mApplication;

    private SdsService mService;

    /**
     * IntentService needs this no-argument constructor; the name passed up is used for its worker
     * thread.
     */
    public NodeService() {
        super(NodeService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the application class to be SdsApplication, otherwise the service
        // fails on creation with a ClassCastException.
        mApplication = (SdsApplication) getApplication();
        mService = mApplication.getSdsService();
    }

    /**
     * Intents are handled one at a time on the single worker thread, so two handlers here never
     * overlap. A missing or unknown action throws instead of being ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_CREATE_ROOM:
                    createRoom(intent);
                    break;
                case ACTION_CREATE_FOLDER:
                    createFolder(intent);
                    break;
                case ACTION_UPDATE_ROOM:
                    updateRoom(intent);
                    break;
                case ACTION_UPDATE_FOLDER:
                    updateFolder(intent);
                    break;
                case ACTION_UPDATE_FILE:
                    updateFile(intent);
                    break;
                case ACTION_COPY_NODES:
                    copyNodes(intent);
                    break;
                case ACTION_MOVE_NODES:
                    moveNodes(intent);
                    break;
                case ACTION_DELETE_NODES:
                    deleteNodes(intent);
                    break;
                case ACTION_SHARE_NODE:
                    shareNode(intent);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "Unsupported action '" + action + "'!"
                    );
            }
        }
        else {
            throw new IllegalStateException(
                    "Action missing!"
            );
        }
    }

    /**
     * Creates a room named from EXTRA_NAME with the current user as its only admin. A parent id of
     * 0, which is also the default when the extra is absent, leaves parentId unset. On success the
     * children of that id, 0 included, are refetched. No success event is broadcast.
     */
    private void createRoom(Intent intent) {
        long parentNodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UserData userData = mApplication.getUserData();

        CreateRoomRequest request = new CreateRoomRequest();
        if (parentNodeId != 0) {
            request.parentId = parentNodeId;
        }
        request.name = name;
        // Dereferences the user data, so a null from getUserData would throw here before any
        // request is sent.
        request.adminIds = new Long[] { userData.getId() };

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.createRoom(authToken, request);

        Response<Node> response;
        try {
            // Blocks the worker thread until the call completes. An interruption ends the handler
            // silently with no broadcast, while an IOException is reported as
            // NETWORK_COMMUNICATION_ERROR.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e) {
            // Do not report and just return
            return;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at creation of room '%s'!", name
            ));

            // The failure is keyed on the parent id because the room was never created and has no
            // id of its own.
            sendErrorBroadcast(parentNodeId, NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            // Any non-successful HTTP status is turned into an error code by the room-specific
            // parser before logging and broadcasting.
            SdsResponseCode errorCode = parseRoomCreationError(response);
            Log.e(LOG_TAG, String.format(
                    "Creation of room '%s' failed with '%d'!", name, errorCode.getNumber()
            ));

            sendErrorBroadcast(parentNodeId, errorCode);
        }
        else {
            // Refetching the parent's children is how the new room reaches the local store; the
            // returned Node body is not read.
            executeNodeChildrenFetch(parentNodeId);
        }
    }

    /**
     * Creates a folder under EXTRA_NODE_ID. Unlike createRoom, parentId is always set, even when
     * it is 0.
     */
    private void createFolder(Intent intent) {
        long parentNodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        CreateFolderRequest request = new CreateFolderRequest();
        // Assigned unconditionally, so a missing extra sends parent 0.
        request.parentId = parentNodeId;
        request.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.createFolder(authToken, request);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e) {
            // Do not report and just return
            return;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at creation of folder '%s'!", name
            ));

            sendErrorBroadcast(parentNodeId, NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = parseFolderCreationError(response);
            Log.e(LOG_TAG, String.format(
                    "Creation of folder '%s' failed with '%d'!", name, errorCode.getNumber()
            ));

            sendErrorBroadcast(parentNodeId, errorCode);
        }
        else {
            executeNodeChildrenFetch(parentNodeId);

            // The success event carries only the name and parent id, because the new folder's id
            // from the response body is not read.
            Intent folderCreatedIntent = new Intent(EVENT_FOLDER_CREATED);
            folderCreatedIntent.putExtra(EXTRA_NAME, name);
            folderCreatedIntent.putExtra(EXTRA_NODE_ID, parentNodeId);
            sendBroadcast(folderCreatedIntent);
        }
    }

    /**
     * Renames a room. The refresh target comes from the returned Node, not the intent, because
     * only the response says which parent's listing now shows the new name.
     */
    private void updateRoom(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateRoomRequest request = new UpdateRoomRequest();
        request.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateRoom(authToken, nodeId, request);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e) {
            // Do not report and just return
            return;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at update of room '%s'!", nodeId
            ));

            sendErrorBroadcast(nodeId, NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = parseUpdateRoomError(response);
            Log.e(LOG_TAG, String.format(
                    "Update of room '%s' failed with '%d'!", nodeId, errorCode.getNumber()
            ));

            sendErrorBroadcast(nodeId, errorCode);
        }
        else {
            Node node = response.body();
            // A null parentId marks a top-level node and maps to 0, the same id createRoom uses
            // for no parent. For example, renaming top-level room 42 refetches the children of 0,
            // while a room under 7 refetches the children of 7.
            executeNodeChildrenFetch((node.parentId != null) ? node.parentId : 0L);
        }
    }

    /**
     * Same flow as updateRoom, using the folder endpoint and folder error parser.
     */
    private void updateFolder(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateFolderRequest request = new UpdateFolderRequest();
        request.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateFolder(authToken, nodeId, request);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e) {
            // Do not report and just return
            return;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at renaming of folder '%s'!", nodeId
            ));

            sendErrorBroadcast(nodeId, NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = parseUpdateFolderError(response);
            Log.e(LOG_TAG, String.format(
                    "Renaming of folder '%s' failed with '%d'!", nodeId, errorCode.getNumber()
            ));

            sendErrorBroadcast(nodeId, errorCode);
        }
        else {
            Node node = response.body();
            // A null parent maps to 0 exactly as in updateRoom.
            executeNodeChildrenFetch((node.parentId != null) ? node.parentId : 0L);
        }
    }

    /**
     * Updates a file's name through the file endpoint, then refreshes its parent's listing as the
     * room and folder updates do.
     */
    private void updateFile(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateFileRequest request = new UpdateFileRequest();
        request.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateFile(authToken, nodeId, request);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e) {
            // Do not report and just return
            return;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at metadata update of file '%s'!", nodeId
            ));

            sendErrorBroadcast(nodeId, NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = parseUpdateFileError(response);
            Log.e(LOG_TAG, String.format(
                    "Metadata update of file '%s' failed with '%d'!", nodeId, errorCode.getNumber()
            ));

            sendErrorBroadcast(nodeId, errorCode);
        }
        else {
            Node node = response.body();
            executeNodeChildrenFetch((node.parentId != null) ? node.parentId : 0L);
        }
    }

    /**
     * Copies every id in EXTRA_NODE_IDS into the target node in a single request; a missing target
     * extra becomes 0.
     */
    private void copyNodes(Intent intent) {
        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        CopyNodesRequest request = new CopyNodesRequest();
        // TypeUtils converts the intent's primitive array into the form the request field takes.
        request.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.copyNodes(authToken, targetNodeId, request);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e) {
            // Do not report and just return
            return;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at copy of nodes '%s'!", Arrays.toString(nodeIds)
            ));

            // Failures report the whole id array, since the single request covers all nodes and no
            // per-node result is read.
            sendErrorBroadcast(nodeIds, NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = parseNodeCopyError(response);
            Log.e(LOG_TAG, String.format(
                    "Copy of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds),
                    errorCode.getNumber()
            ));

            sendErrorBroadcast(nodeIds, errorCode);
        }
        else {
            // Only the target's children are refetched, because a copy leaves the source nodes as
            // they were. A content-free EVENT_NODES_COPIED follows.
            executeNodeChildrenFetch(targetNodeId);

            Intent nodesCopiedIntent = new Intent(EVENT_NODES_COPIED);
            sendBroadcast(nodesCopiedIntent);
        }
    }

    /**
     * Moves all ids into the target with one request. The refresh differs from copyNodes: each
     * moved node is refetched, not the target's listing.
     */
    private void moveNodes(Intent intent) {
        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        MoveNodesRequest request = new MoveNodesRequest();
        request.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.moveNodes(authToken, targetNodeId, request);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e) {
            // Do not report and just return
            return;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at move of nodes '%s'!", Arrays.toString(nodeIds)
            ));

            sendErrorBroadcast(nodeIds, NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = parseNodeMoveError(response);
            Log.e(LOG_TAG, String.format(
                    "Move of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds),
                    errorCode.getNumber()
            ));

            sendErrorBroadcast(nodeIds, errorCode);
        }
        else {
            // Starts one recursive fetch per moved id. For example, moving {5, 7} starts two fetch
            // requests, so each node and its descendants are re-read with their new location.
            for (long nodeId : nodeIds) {
                executeNodeFetch(nodeId);
            }

            Intent nodesMovedIntent = new Intent(EVENT_NODES_MOVED);
            sendBroadcast(nodesMovedIntent);
        }
    }

    /**
     * The server deletion runs first; local rows are removed only after it succeeds, so a failed
     * call leaves the local store untouched.
     */
    private void deleteNodes(Intent intent) {
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        DeleteNodeRequest request = new DeleteNodeRequest();
        request.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Void> call = mService.deleteNodes(authToken, request);

        Response<Void> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e) {
            // Do not report and just return
            return;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)
            ));

            sendErrorBroadcast(nodeIds, NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = parseNodeDeletionError(response);
            Log.e(LOG_TAG, String.format(
                    "Deletion of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds),
                    errorCode.getNumber()
            ));

            sendErrorBroadcast(nodeIds, errorCode);
        }
        else {
            // One delete operation per id, applied together as a single batch.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (long nodeId : nodeIds) {
                ops.add(ContentProviderOperation.newDelete(Nodes.buildUri(nodeId)).build());
            }

            try {
                // The authority string must match the one the node provider is registered under,
                // or the batch cannot be routed.
                mApplication.getContentResolver().applyBatch("de.fiducia.agree21doksharing.data", ops);
            }
            catch (ProviderException | OperationApplicationException | RemoteException e) {

                Log.e(LOG_TAG, String.format(
                        "Database update failed at deletion of nodes '%s'!",
                        Arrays.toString(nodeIds)
                ));

                // The server has already deleted the nodes at this point, so this code reports
                // only the failed local update. A successful deletion broadcasts nothing.
                sendErrorBroadcast(nodeIds, DATABASE_UNKNOWN_ERROR);
            }
        }
    }

    /**
     * Creates a download share for one file. Nodes marked encrypted locally get
     * CRYPTO_SHARE_LINK_NOT_SUPPORTED at once, with no network call.
     */
    private void shareNode(Intent intent) {
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        if (isNodeEncrypted(nodeId)) {
            sendErrorBroadcast(nodeId, CRYPTO_SHARE_LINK_NOT_SUPPORTED);
        }
        else {
            CreateDownloadShareRequest request = new CreateDownloadShareRequest();
            request.fileId = nodeId;
            // Both flags are false, so the request asks for no creator notification and no mail.
            request.notifyCreator = false;
            request.sendMail = false;

            String authToken = mApplication.getAuthToken();
            Call<DownloadShare> call = mService.createDownloadShare(authToken, request);

            Response<DownloadShare> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            }
            catch (InterruptedException e) {
                // Do not report and just return
                return;
            }
            catch (IOException e) {
                Log.e(LOG_TAG, String.format(
                        "Server communication failed at creation of download share for file '%s'!",
                        nodeId
                ));

                sendErrorBroadcast(nodeId, NETWORK_COMMUNICATION_ERROR);
                return;
            }

            if (!response.isSuccessful()) {
                SdsResponseCode errorCode = parseShareFileError(response);
                Log.e(LOG_TAG, String.format(
                        "Creation of download share for file '%s' failed with '%d'!",
                        nodeId, errorCode.getNumber()
                ));

                sendErrorBroadcast(nodeId, errorCode);
            }
            else {
                DownloadShare downloadShare = response.body();

                Intent shareCreatedIntent = new Intent(EVENT_SHARE_CREATED);
                shareCreatedIntent.putExtra(EXTRA_NODE_ID, nodeId);
                shareCreatedIntent.putExtra(EXTRA_ACCESS_KEY, downloadShare.accessKey);
                // setPackage restricts delivery to receivers in this app's own package.
                shareCreatedIntent.setPackage(getPackageName());
                sendBroadcast(shareCreatedIntent);
            }
        }
    }

    /**
     * Returns false when the query yields no cursor or no row. A node missing from the local store
     * therefore counts as not encrypted and goes on to the server request.
     */
    private boolean isNodeEncrypted(long nodeId) {
        ContentResolver contentResolver = getContentResolver();
        Cursor c = contentResolver.query(
                Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null
        );
        boolean isEncrypted = false;
        if (c != null) {
            if (c.moveToNext()) {
                // Reads the int at position 9 of Nodes.PROJECTION_BASIC, and any value above zero
                // counts as true. Reordering that projection would shift which column this reads.
                isEncrypted = c.getInt(9) > 0;
            }
        }

        // The cursor is closed on every path that produced one, including when it had no row.
        if (c != null) {
            c.close();
        }

        return isEncrypted;
    }

    /**
     * Single-id failure; receivers must read EXTRA_NODE_ID and EXTRA_ERROR_CODE.
     */
    private void sendErrorBroadcast(long nodeId, SdsResponseCode errorCode) {
        Intent errorIntent = new Intent(EVENT_FAILED);
        errorIntent.putExtra(EXTRA_NODE_ID, nodeId);
        errorIntent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(errorIntent);
    }

    /**
     * Array form for the multi-node actions; receivers must read EXTRA_NODE_IDS instead of
     * EXTRA_NODE_ID.
     */
    private void sendErrorBroadcast(long[] nodeIds, SdsResponseCode errorCode) {
        Intent errorIntent = new Intent(EVENT_FAILED);
        errorIntent.putExtra(EXTRA_NODE_IDS, nodeIds);
        errorIntent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(errorIntent);
    }

    /**
     * Asks NodeFetchService to refetch one node with RECURSIVE set to true. The extras use literal
     * keys that the fetch service must read under the same names.
     */
    private void executeNodeFetch(long nodeId) {
        Intent intent = new Intent(this, NodeFetchService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.FETCH_NODE");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("RECURSIVE", true);
        startService(intent);
    }

    /**
     * Asks NodeFetchService to refetch the children of nodeId and sends no RECURSIVE extra.
     * Callers pass 0 for the top level.
     */
    private void executeNodeChildrenFetch(long nodeId) {
        Intent intent = new Intent(this, NodeFetchService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.FETCH_CHILDREN");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }
}
