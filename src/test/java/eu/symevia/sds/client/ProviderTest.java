/*
 * Checks the app's content provider through the content resolver. For each of six tables it
 * inserts a row with _id 7 and expects the item URI back, directory and item MIME types, one
 * updated row through the item URI and through a selection, the new value read back, then one
 * deleted row followed by none. Other tests show that a directory query applies the caller's
 * selection while an item query ignores it, and that unknown URIs, non-numeric ids and inserts on
 * item URIs throw UnsupportedOperationException.
 */
package eu.symevia.sds.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Files;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.data.SdsProviderContract.Rooms;
import eu.symevia.sds.client.data.SdsProviderContract.Uploads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ProviderTest extends AppTestBase {

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    @Test
    public void eachTableTakesInsertQueryUpdateAndDeleteOnItsUris() {
        Uri[] uris = {Rooms.CONTENT_URI, Nodes.CONTENT_URI, Files.CONTENT_URI, Uploads.CONTENT_URI,
                Downloads.CONTENT_URI, ImageDownloads.CONTENT_URI};
        // columns[i] is a text column of uris[i], paired by index; Nodes rows also get a type and
        // Uploads rows a batch_id.
        String[] columns = {"name", "name", "path", "name", "path", "path"};
        for (int i = 0; i < uris.length; i++) {
            ContentValues values = new ContentValues();
            values.put("_id", 7);
            values.put(columns[i], "a");
            if (uris[i].equals(Nodes.CONTENT_URI)) {
                values.put("type", "file");
            } else if (uris[i].equals(Uploads.CONTENT_URI)) {
                values.put("batch_id", 1);
            }
            Uri itemUri = resolver().insert(uris[i], values);
            assertEquals(SdsProviderContract.buildUri(uris[i], 7), itemUri);
            // The MIME subtype ends with the table's last path segment, with dir for the table URI
            // and item for the row URI.
            String path = uris[i].getLastPathSegment();
            assertEquals("vnd.android.cursor.dir/de.fiducia.agree21doksharing.data/" + path, resolver().getType(uris[i]));
            assertEquals("vnd.android.cursor.item/de.fiducia.agree21doksharing.data/" + path, resolver().getType(itemUri));

            values = new ContentValues();
            values.put(columns[i], "b");
            assertEquals(1, resolver().update(itemUri, values, null, null));
            // This update goes through the table URI with a selection matching the value just
            // written, so it again counts one row.
            assertEquals(1, resolver().update(uris[i], values, columns[i] + " = ?", new String[]{"b"}));
            Cursor c = resolver().query(itemUri, new String[]{columns[i]}, null, null, null);
            c.moveToFirst();
            assertEquals("b", c.getString(0));
            c.close();
            // The item delete empties the table, so deleting on the table URI reports 0.
            assertEquals(1, resolver().delete(itemUri, null, null));
            assertEquals(0, resolver().delete(uris[i], null, null));
        }
    }

    @Test
    public void directoryQueryKeepsTheSelectionAndItemQueryIgnoresIt() {
        for (long id = 1; id <= 2; id++) {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("name", "room" + id);
            resolver().insert(Rooms.CONTENT_URI, values);
        }
        Cursor c = resolver().query(Rooms.CONTENT_URI, null, "name = ?", new String[]{"room2"}, null);
        assertEquals(1, c.getCount());
        c.close();
        // The item URI for id 1 wins over a selection for room2: one row comes back, and column 1
        // of PROJECTION_ALL holds room1.
        c = resolver().query(Rooms.buildUri(1), Rooms.PROJECTION_ALL, "name = ?", new String[]{"room2"}, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("room1", c.getString(1));
        c.close();
    }

    @Test
    public void unknownUrisAndInsertsOnItemUrisThrow() {
        Uri unknown = Uri.parse("content://de.fiducia.agree21doksharing.data/unknown");
        try {
            resolver().query(unknown, null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
            // expected
        }
        try {
            // A non-numeric id segment matches no URI, so even getType throws.
            resolver().getType(Uri.parse("content://de.fiducia.agree21doksharing.data/rooms/abc"));
            fail();
        } catch (UnsupportedOperationException expected) {
            // expected
        }
        try {
            resolver().insert(Rooms.buildUri(3), new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
            // expected
        }
    }
}
