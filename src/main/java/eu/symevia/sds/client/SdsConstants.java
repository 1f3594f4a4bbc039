package eu.symevia.sds.client;

/**
 * Enumerations shared by the screens, the settings and the services.
 */
public class SdsConstants {

    // which files a directory list shows
    public enum FileFilter {
        NONE, DOCUMENT, IMAGE, AUDIO, VIDEO
    }

    // how a directory list is laid out
    public enum LayoutType {
        LIST, GRID
    }

    // how a directory list is sorted
    public enum SortMethod {
        NAME, EXTENSION, LAST_MODIFIED, SIZE_USED
    }

    // which media the camera upload takes
    public enum CameraUploadItems {
        PHOTOS, PHOTOS_VIDEOS
    }

    private SdsConstants() {
        // nothing to do here!
    }
}
