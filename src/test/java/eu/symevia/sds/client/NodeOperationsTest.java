/*
 * Checks create, rename, copy, move, delete, share and details through the directory screen,
 * verifying results in the shown list and on the server through the REST service. Dialogs are
 * found by fragment tag; enterName and confirm press the positive button and let queued work run.
 * Copy and move go through PickerActivity: pick reads the intent the directory started for a
 * result, walks the given path, confirms and hands the picker's result back. Some refusals are
 * checked to send no request by comparing server.getRequestCount() before and after.
 */
package eu.symevia.sds.client;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.activity.directory.PickerActivity;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.rest.model.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NodeOperationsTest extends AppTestBase {

    /**
     * The dialog with this tag must already be showing, or the lookup of its name field fails.
     */
    private void enterName(DirectoryActivity activity, String tag, String name) throws Exception {
        AlertDialog dialog = dialog(activity, tag);
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void confirm(DirectoryActivity activity, String tag) throws Exception {
        dialog(activity, tag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads child names of parentId from the server rather than the app's local data, to confirm a
     * change reached the server.
     */
    private List<String> serverNames(long parentId) throws Exception {
        List<String> names = new java.util.ArrayList<>();
        for (Node node : app.getSdsService().getNodes(app.getAuthToken(), parentId).execute().body()) {
            names.add(node.name);
        }
        return names;
    }

    // picks the target in the picker that the activity started, as a user would
    private void pick(DirectoryActivity activity, String... path) throws Exception {
        // Each name is clicked only once it is listed, since each picker level loads after the
        // click before it; the confirm item must finish the picker, and receiveResult then passes
        // its code and data to the directory.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        final PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
        final ListView list = picker.findViewById(R.id.list_picker);
        for (final String name : path) {
            waitFor(() -> names(list).contains(name));
            int position = names(list).indexOf(name);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        }
        shadowOf(picker).clickMenuItem(R.id.action_picker_confirm);
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    @Test
    public void createsARoomAtTheTopAndAFolderInARoom() throws Exception {
        final DirectoryActivity activity = startDirectory();
        // At the top level the floating button opens the room name dialog directly; inside Team it
        // opens a list of six choices, where position 1 leads to the folder name dialog.
        activity.findViewById(R.id.fab).performClick();
        idle();
        enterName(activity, "create_room_fragment", "Archive");
        waitFor(() -> names(list(activity)).contains("Archive"));

        open(activity, "Team");
        activity.findViewById(R.id.fab).performClick();
        idle();
        ListView items = dialog(activity, "create_fragment").getListView();
        assertEquals(6, items.getCount());
        items.performItemClick(null, 1, 1);
        idle();
        enterName(activity, "create_folder_fragment", "Drafts");
        waitFor(() -> names(list(activity)).contains("Drafts"));
    }

    @Test
    public void renamesAFileAndRefusesEmptyNamesAndClashes() throws Exception {
        final DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        select(activity, R.id.action_node_edit, "notes.txt");
        AlertDialog dialog = dialog(activity, "edit_fragment");
        assertEquals("notes.txt", ((EditText) dialog.findViewById(R.id.edit_name)).getText().toString());
        enterName(activity, "edit_fragment", "minutes.txt");
        waitFor(() -> names(list(activity)).contains("minutes.txt") && !names(list(activity)).contains("notes.txt"));

        // A blank name is refused with an error on the field and no request to the server.
        int requests = server.getRequestCount();
        select(activity, R.id.action_node_edit, "Reports");
        enterName(activity, "edit_fragment", "  ");
        assertNotNull(((EditText) dialog(activity, "edit_fragment").findViewById(R.id.edit_name)).getError());
        assertEquals(requests, server.getRequestCount());

        // Renaming Reports to the name just given to notes.txt clashes, and the answer shows as an
        // error dialog.
        enterName(activity, "edit_fragment", "minutes.txt");
        waitFor(() -> dialog(activity, "error_fragment") != null);
        assertNotNull(find(dialog(activity, "error_fragment").getWindow().getDecorView(),
                "An item with this name already exists."));
    }

    @Test
    public void copiesTwoNodesAndMovesOne() throws Exception {
        final DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        select(activity, R.id.action_node_copy, "notes.txt", "logo.png");
        // The copy into Team then Shared is checked on the server under parent 10.
        pick(activity, "Team", "Shared");
        assertNotNull(find(activity.findViewById(R.id.container_coordinator), "Copied."));
        assertTrue(serverNames(10).containsAll(Arrays.asList("notes.txt", "logo.png")));

        // Moving Reports into Team removes it from Projects; it shows up after going back to the
        // top and opening Team.
        select(activity, R.id.action_node_move, "Reports");
        pick(activity, "Team");
        waitFor(() -> !names(list(activity)).contains("Reports"));
        activity.onBackPressed();
        open(activity, "Team");
        waitFor(() -> names(list(activity)).contains("Reports"));
    }

    @Test
    public void theMovePickerLeavesOutTheMovedNodesAndBackAtTheTopCancels() throws Exception {
        DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        select(activity, R.id.action_node_move, "Reports");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
        final ListView list = picker.findViewById(R.id.list_picker);
        // With Reports left out the picker shows three rows; row 0 leads to a level with no rows
        // here, back returns to the three top rooms, and back at the top cancels the picker.
        waitFor(() -> names(list).size() == 3);
        assertEquals("Move to", picker.getTitle().toString());
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(0, names(list).size());
        picker.onBackPressed();
        assertEquals(Arrays.asList("Projects", "Team", "Vault"), names(list));
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void deletesTwoNodes() throws Exception {
        final DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        select(activity, R.id.action_node_delete, "notes.txt", "Reports");
        confirm(activity, "delete_fragment");
        // Projects drops to four rows once both deletions are done, and the local Nodes rows for
        // ids 2 and 4 are gone.
        waitFor(() -> names(list(activity)).size() == 4);
        assertEquals(0, count(Nodes.buildUri(2)) + count(Nodes.buildUri(4)));
        assertFalse(serverNames(1).contains("notes.txt"));
    }

    @Test
    public void sharesALinkAndShowsDetails() throws Exception {
        DirectoryActivity activity = startDirectory();
        open(activity, "Projects");
        select(activity, R.id.action_node_share, "notes.txt");
        // The confirmed share arrives as a chooser whose inner intent carries the link in
        // EXTRA_TEXT, matched against the server's port and a word-character key.
        confirm(activity, "create_download_share_fragment");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.matches("http://localhost:" + server.getPort() + "/#/public/shares-downloads/\\w+"));

        select(activity, R.id.action_node_info, "notes.txt");
        AlertDialog details = dialog(activity, "node_details_fragment");
        // Each line only has to appear somewhere in the details message, so order and extra lines
        // do not matter.
        for (String line : new String[]{"Type: file", "Name: notes.txt", "Path: /Projects", "Notes: from the kick-off",
                "Changed: 2026-08-05T12:00:00Z by Anna Berg"}) {
            assertTrue(line, ((android.widget.TextView) details.findViewById(android.R.id.message)).getText()
                    .toString().contains(line));
        }
    }

    @Test
    public void refusesSharesAndCopiesAcrossEncryption() throws Exception {
        DirectoryActivity activity = startDirectory();
        open(activity, "Vault");
        // Sharing a Vault file is refused before any request: the count stays the same and an
        // error dialog appears, which its positive button closes.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.container_info).getVisibility());
        int requests = server.getRequestCount();
        select(activity, R.id.action_node_share, "secret.txt");
        confirm(activity, "create_download_share_fragment");
        assertEquals(requests, server.getRequestCount());
        assertNotNull(find(dialog(activity, "error_fragment").getWindow().getDecorView(),
                "Encrypted files cannot be shared by link."));
        dialog(activity, "error_fragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(dialog(activity, "error_fragment"));

        activity.onBackPressed();
        open(activity, "Projects");
        select(activity, R.id.action_node_copy, "notes.txt");
        // Copying into Vault from Projects is refused with an error, and nothing arrives under
        // parent 13 on the server.
        pick(activity, "Vault");
        assertNotNull(find(dialog(activity, "error_fragment").getWindow().getDecorView(),
                "Items cannot be copied or moved between encrypted and unencrypted rooms."));
        assertFalse(serverNames(13).contains("notes.txt"));
    }
}
