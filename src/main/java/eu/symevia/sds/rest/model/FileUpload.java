package eu.symevia.sds.rest.model;

// An open file upload: its chunks go to this id.
public class FileUpload {
    public String uploadId;
}
