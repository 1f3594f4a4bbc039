/*
 * Converts values into the forms other calls need: primitive longs are boxed into a new Long
 * array, and URIs become their string forms in a new list, in the same order.
 */
package eu.symevia.sds.client.util;

import android.net.Uri;

import java.util.ArrayList;

public class TypeUtils {

    private TypeUtils() {
        // nothing to do here!
    }

    public static Long[] toLongArray(long[] values) {
        Long[] result = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    public static ArrayList<String> toStringArrayList(ArrayList<Uri> uris) {
        ArrayList<String> result = new ArrayList<>();
        for (Uri uri : uris) {
            result.add(uri.toString());
        }
        return result;
    }
}
