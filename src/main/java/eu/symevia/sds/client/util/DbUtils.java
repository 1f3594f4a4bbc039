package eu.symevia.sds.client.util;

public class DbUtils {

    private DbUtils() {
        // nothing to do here!
    }

    // {1, 3} gives "1,3", for use in an IN (...) clause
    public static String toSelectionString(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
