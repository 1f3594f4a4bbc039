package eu.symevia.sds.client.service.download;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;

/**
 * A DownloadTask for the image viewer: into files/images/<node id>, tracked in image_downloads.
 */
public class ImageDownloadTask extends DownloadTask {

    public ImageDownloadTask(SdsApplication application, Callback callback, long nodeId) {
        super(application, callback, nodeId, "images", ImageDownloads.CONTENT_URI);
    }
}
