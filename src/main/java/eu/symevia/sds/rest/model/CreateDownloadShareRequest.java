package eu.symevia.sds.rest.model;

// Body of the creation of a public download link.
public class CreateDownloadShareRequest {
    public Long fileId;
    public Boolean notifyCreator;
    public Boolean sendMail;
}
