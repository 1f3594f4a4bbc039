package eu.symevia.sds.client.data;

import android.net.Uri;

/**
 * Uris of FilesProvider, which hands the app's cached downloads and upload files to other apps.
 */
public class FilesProviderContract {

    public static final String CONTENT_AUTHORITY = "eu.symevia.sds.client.files";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private FilesProviderContract() {
        // nothing to do here!
    }

    // files/downloads/<node id>, readable
    public static class Downloads {
        public static final String PATH = "downloads";

        public static Uri buildUri(long nodeId) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH).appendPath(Long.toString(nodeId)).build();
        }
    }

    // files/uploads/<name>, readable and writable (the camera writes its photo there)
    public static class Uploads {
        public static final String PATH = "uploads";

        public static Uri buildUri(String name) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH).appendPath(name).build();
        }
    }
}
