/*
 * Declares the server's REST calls as a Retrofit interface, so each method only builds a Call that
 * the caller must run with execute() or enqueue(). The token from login is the first argument of
 * every other call. Node ids in paths name the node acted on, except for copy and move, where they
 * name the target. A file upload takes three calls in order: createFileUpload gives the uploadId,
 * uploadFileChunk posts each chunk to that id, and completeFileUpload closes it and returns the
 * file node.
 */
package eu.symevia.sds.rest;

import java.util.List;

import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.rest.model.CompleteFileUploadRequest;
import eu.symevia.sds.rest.model.CopyNodesRequest;
import eu.symevia.sds.rest.model.CreateDownloadShareRequest;
import eu.symevia.sds.rest.model.CreateFileUploadRequest;
import eu.symevia.sds.rest.model.CreateFolderRequest;
import eu.symevia.sds.rest.model.CreateRoomRequest;
import eu.symevia.sds.rest.model.DeleteNodeRequest;
import eu.symevia.sds.rest.model.DownloadShare;
import eu.symevia.sds.rest.model.FileUpload;
import eu.symevia.sds.rest.model.LoginRequest;
import eu.symevia.sds.rest.model.LoginResponse;
import eu.symevia.sds.rest.model.MoveNodesRequest;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.UpdateFileRequest;
import eu.symevia.sds.rest.model.UpdateFolderRequest;
import eu.symevia.sds.rest.model.UpdateRoomRequest;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * The server's REST interface, relative to <server>/api/. Every call but the login carries the
 * session token in the header AUTH_HEADER.
 */
public interface SdsService {

    String AUTH_HEADER = "X-Auth-Token";

    /**
     * The only call without the token header; its LoginResponse.token feeds the header of all the
     * others.
     */
    @POST("auth/login")
    Call<LoginResponse> login(@Body LoginRequest request);

    /**
     * Sends the token being ended; the answer carries no body, hence Void.
     */
    @POST("auth/logout")
    Call<Void> logout(@Header(AUTH_HEADER) String token);

    /**
     * The answer is read into UserData from the client model package, not into a rest.model class.
     */
    @GET("user/account")
    Call<UserData> getUserAccount(@Header(AUTH_HEADER) String token);

    // the children of a node; 0 gives the rooms at the top
    @GET("nodes")
    Call<List<Node>> getNodes(@Header(AUTH_HEADER) String token, @Query("parent_id") long parentId);

    /**
     * Answers a single Node, where getNodes answers the list of its children.
     */
    @GET("nodes/{node_id}")
    Call<Node> getNode(@Header(AUTH_HEADER) String token, @Path("node_id") long nodeId);

    // nodes whose name contains the search string, in the subtree of the parent (0: all rooms)
    @GET("nodes/search")
    Call<List<Node>> searchNodes(@Header(AUTH_HEADER) String token, @Query("parent_id") long parentId,
                                 @Query("search_string") String searchString);

    /**
     * A room and a folder have separate creation endpoints, so the caller picks one by what it
     * creates.
     */
    @POST("nodes/rooms")
    Call<Node> createRoom(@Header(AUTH_HEADER) String token, @Body CreateRoomRequest request);

    @POST("nodes/folders")
    Call<Node> createFolder(@Header(AUTH_HEADER) String token, @Body CreateFolderRequest request);

    /**
     * Rooms, folders and files each have their own update endpoint; the caller must choose by the
     * node's type, because an id sent to the wrong one names a node of another kind.
     */
    @PUT("nodes/rooms/{node_id}")
    Call<Node> updateRoom(@Header(AUTH_HEADER) String token, @Path("node_id") long nodeId,
                          @Body UpdateRoomRequest request);

    @PUT("nodes/folders/{node_id}")
    Call<Node> updateFolder(@Header(AUTH_HEADER) String token, @Path("node_id") long nodeId,
                            @Body UpdateFolderRequest request);

    @PUT("nodes/files/{node_id}")
    Call<Node> updateFile(@Header(AUTH_HEADER) String token, @Path("node_id") long nodeId,
                          @Body UpdateFileRequest request);

    /**
     * The path id is the target node; the nodes to copy travel in the body's nodeIds.
     */
    @POST("nodes/{node_id}/copy_to")
    Call<Node> copyNodes(@Header(AUTH_HEADER) String token, @Path("node_id") long targetNodeId,
                         @Body CopyNodesRequest request);

    /**
     * As with copyNodes, the path names the target and the body lists the moved nodes.
     */
    @POST("nodes/{node_id}/move_to")
    Call<Node> moveNodes(@Header(AUTH_HEADER) String token, @Path("node_id") long targetNodeId,
                         @Body MoveNodesRequest request);

    @HTTP(method = "DELETE", path = "nodes", hasBody = true)
    Call<Void> deleteNodes(@Header(AUTH_HEADER) String token, @Body DeleteNodeRequest request);

    /**
     * The returned DownloadShare carries the access key of the new link.
     */
    @POST("shares/downloads")
    Call<DownloadShare> createDownloadShare(@Header(AUTH_HEADER) String token,
                                            @Body CreateDownloadShareRequest request);

    @Streaming
    @GET("nodes/files/{node_id}/content")
    Call<ResponseBody> downloadFile(@Header(AUTH_HEADER) String token, @Path("node_id") long nodeId);

    /**
     * Opens the upload; the returned uploadId is the path value of the chunk and completion calls
     * below.
     */
    @POST("nodes/files/uploads")
    Call<FileUpload> createFileUpload(@Header(AUTH_HEADER) String token,
                                      @Body CreateFileUploadRequest request);

    // appends a chunk to the upload
    @POST("nodes/files/uploads/{upload_id}")
    Call<Void> uploadFileChunk(@Header(AUTH_HEADER) String token, @Path("upload_id") String uploadId,
                               @Body RequestBody chunk);

    // ends the upload and returns the new file node
    @PUT("nodes/files/uploads/{upload_id}")
    Call<Node> completeFileUpload(@Header(AUTH_HEADER) String token, @Path("upload_id") String uploadId,
                                  @Body CompleteFileUploadRequest request);
}
