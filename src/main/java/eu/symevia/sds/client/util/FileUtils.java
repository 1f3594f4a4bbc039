package eu.symevia.sds.client.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileUtils {

    private FileUtils() {
        // nothing to do here!
    }

    // "dir/sub/photo.jpg" gives "photo.jpg"
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // the MIME type of a file extension, null if it is unknown
    public static String getMimeType(String extension) {
        if (extension == null) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    // the extension of a file name ("a.b.txt" gives "txt"), null if it has none
    public static String getExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        return index > 0 ? fileName.substring(index + 1) : null;
    }
}
