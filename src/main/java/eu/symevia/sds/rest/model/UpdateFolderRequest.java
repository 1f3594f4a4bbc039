package eu.symevia.sds.rest.model;

// Body of a folder's update: its new name.
public class UpdateFolderRequest {
    public String name;
}
