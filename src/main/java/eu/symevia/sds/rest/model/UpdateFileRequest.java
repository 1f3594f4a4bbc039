package eu.symevia.sds.rest.model;

// Body of a file's update: its new name with extension.
public class UpdateFileRequest {
    public String name;
}
