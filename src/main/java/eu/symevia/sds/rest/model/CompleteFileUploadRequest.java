package eu.symevia.sds.rest.model;

// Body of the end of a file upload: what to do on a name clash ("autorename", "fail").
public class CompleteFileUploadRequest {
    public String resolutionStrategy;
}
