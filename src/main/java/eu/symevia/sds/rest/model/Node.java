package eu.symevia.sds.rest.model;

// A room, folder or file. Times are ISO 8601 (UTC), e.g. 2026-08-01T10:00:00Z.
public class Node {
    public Long id;
    public Long parentId;
    // "room", "folder" or "file"
    public String type;
    public String name;
    public Long size;
    // path of the parent, e.g. "/Room/Folder"
    public String path;
    public Boolean isEncrypted;
    public String createdAt;
    public String createdBy;
    public String updatedAt;
    public String updatedBy;
    public Integer classification;
    public String notes;
}
