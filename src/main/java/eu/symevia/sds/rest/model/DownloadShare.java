package eu.symevia.sds.rest.model;

// A public download link: its access key ends the link.
public class DownloadShare {
    public Long id;
    public String accessKey;
}
