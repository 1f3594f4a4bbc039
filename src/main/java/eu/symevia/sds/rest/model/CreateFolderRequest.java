package eu.symevia.sds.rest.model;

// Body of the folder creation.
public class CreateFolderRequest {
    public Long parentId;
    public String name;
}
