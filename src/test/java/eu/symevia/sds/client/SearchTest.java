/*
 * Robolectric tests of search, passphrase setup and the server-update prompt, each run against the
 * test server that AppTestBase starts. Most start with startDirectory(), which logs in and waits
 * for the three top-level rooms. New screens are built from the intent the previous screen
 * started, and asynchronous answers are awaited with waitFor().
 */
package eu.symevia.sds.client;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import eu.symevia.sds.client.activity.crypto.EncryptSetupActivity;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.activity.search.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {

    /**
     * Sets the query and fires the keyboard's search action, as a user pressing search would.
     * idle() then runs the main looper and any started services, but it does not wait for the
     * answer, so callers use waitFor() for results.
     */
    private void search(SearchActivity activity, String text) throws Exception {
        EditText edit = activity.findViewById(R.id.edit_search);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    @Test
    public void searchesTheSubtreeOfTheRoomShown() throws Exception {
        DirectoryActivity directory = startDirectory();
        open(directory, "Projects");
        directory.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Intent intent = shadowOf(directory).getNextStartedActivity();
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final ListView results = activity.findViewById(R.id.list_search_results);
        // The request count is read before the blank query. A query of two spaces must leave it
        // unchanged, so blank input never reaches the server.
        int requests = server.getRequestCount();
        search(activity, "  ");
        assertEquals(requests, server.getRequestCount());

        // Upper-case "TXT" is expected to find the lower-case names in the given order, so the
        // search ignores case.
        search(activity, "TXT");
        waitFor(() -> results.getAdapter() != null);
        assertEquals(Arrays.asList("summary.txt", "notes.txt"), names(results));
        View row = results.getAdapter().getView(0, null, results);
        // The second text of a result row holds the parent path, here "/Projects/Reports".
        assertEquals("/Projects/Reports", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        search(activity, "agenda");
        // The adapter already exists from the previous search, so the wait is on its count
        // dropping to 0, which shows the empty text.
        waitFor(() -> results.getAdapter().getCount() == 0);
        assertEquals("Nothing found.", ((TextView) activity.findViewById(R.id.view_search_empty)).getText().toString());
    }

    @Test
    public void thePassphraseMustBeRepeatedAndHidesTheInfoBar() throws Exception {
        ActivityController<DirectoryActivity> controller = startDirectoryController();
        DirectoryActivity directory = controller.get();
        open(directory, "Vault");
        // The info bar is expected to be visible in this room before setup, and its action button
        // starts EncryptSetupActivity.
        View infoBar = directory.findViewById(R.id.container_info);
        assertEquals(View.VISIBLE, infoBar.getVisibility());
        infoBar.findViewById(R.id.button_info_action).performClick();
        Intent intent = shadowOf(directory).getNextStartedActivity();
        EncryptSetupActivity setup = Robolectric.buildActivity(EncryptSetupActivity.class, intent).setup().get();
        ((EditText) setup.findViewById(R.id.edit_passphrase)).setText("tulip-42");
        ((EditText) setup.findViewById(R.id.edit_passphrase_repeat)).setText("tulip-24");
        setup.findViewById(R.id.button_encrypt_setup).performClick();
        // Mismatched entries must set an error on the repeat field and store no password.
        assertNotNull(((EditText) setup.findViewById(R.id.edit_passphrase_repeat)).getError());
        assertNull(app.getEncryptionPassword());

        ((EditText) setup.findViewById(R.id.edit_passphrase_repeat)).setText("tulip-42");
        setup.findViewById(R.id.button_encrypt_setup).performClick();
        // With matching entries the screen finishes and the application holds the passphrase.
        assertTrue(setup.isFinishing());
        assertEquals("tulip-42", app.getEncryptionPassword());
        // The bar is checked only after the directory screen is paused and resumed, as when the
        // user returns from setup.
        controller.pause().resume();
        assertEquals(View.GONE, infoBar.getVisibility());
    }

    @Test
    public void aServerUpdateAsksForTheAppUpdate() throws Exception {
        DirectoryActivity directory = startDirectory();
        // ERROR_CODE 4 is SdsResponseCode.SERVER_UPDATED, which must bring up the
        // "update_fragment" dialog rather than a logout.
        app.sendBroadcast(new Intent("de.fiducia.agree21doksharing.event.AUTH_FAILED").putExtra("ERROR_CODE", 4));
        idle();
        AlertDialog dialog = dialog(directory, "update_fragment");
        assertNotNull(find(dialog.getWindow().getDecorView(), "The server was updated. Please update the app."));
        // The positive button calls onUpdateDialogUpdate, which is expected to start an
        // ACTION_VIEW intent for the app's store page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(directory).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=de.fiducia.agree21doksharing"), store.getData());
    }
}
