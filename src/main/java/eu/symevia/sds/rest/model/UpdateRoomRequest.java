package eu.symevia.sds.rest.model;

// Body of a room's update: its new name.
public class UpdateRoomRequest {
    public String name;
}
