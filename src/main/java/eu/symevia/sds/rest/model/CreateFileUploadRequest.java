package eu.symevia.sds.rest.model;

// Body of the opening of a file upload.
public class CreateFileUploadRequest {
    public Long parentId;
    public String name;
    public Long size;
    public Integer classification;
}
