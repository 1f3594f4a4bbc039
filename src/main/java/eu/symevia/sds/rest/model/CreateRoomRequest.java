package eu.symevia.sds.rest.model;

// Body of the room creation: without parentId the room is created at the top.
public class CreateRoomRequest {
    public Long parentId;
    public String name;
    public Long[] adminIds;
}
