/*
 * Robolectric tests of the login form, the session it leaves and the logout, run against the test
 * server from AppTestBase. fillForm() builds StartActivity, fills it and presses login, and the
 * tests then await the asynchronous outcome. They cover a successful login, rejected and
 * unreachable logins, and the clearing of local data on logout.
 */
package eu.symevia.sds.client;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.activity.login.StartActivity;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTestBase {

    /**
     * Returns as soon as login is pressed, without idling, so each caller decides whether to
     * idle() or waitFor().
     */
    private StartActivity fillForm(String server, String user, String password) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((TextView) start.findViewById(R.id.edit_server)).setText(server);
        ((TextView) start.findViewById(R.id.edit_user_name)).setText(user);
        ((TextView) start.findViewById(R.id.edit_password)).setText(password);
        start.findViewById(R.id.button_login).performClick();
        return start;
    }

    @Test
    public void loginShowsTheUserInTheDrawer() throws Exception {
        // The address is typed with a trailing slash.
        final StartActivity start = fillForm("http://localhost:" + server.getPort() + "/", "anna", "anna-pass");
        // Login runs asynchronously, so the test waits for the form to finish before reading the
        // next intent.
        waitFor(() -> start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(DirectoryActivity.class.getName(), next.getComponent().getClassName());
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class, next).setup().get();
        // The drawer is expected to show first and last name joined by a space.
        assertEquals("Anna Berg", ((TextView) directory.findViewById(R.id.view_name)).getText().toString());
        assertEquals("anna.berg@example.org", ((TextView) directory.findViewById(R.id.view_email)).getText().toString());
        assertEquals("http://localhost:" + server.getPort(), app.getSettings().getServerName());
        // a session held skips the form
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity finishes at once while a session is held.
        assertTrue(again.isFinishing());
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        StartActivity start = fillForm("localhost:" + server.getPort(), "anna", "");
        idle();
        // The error must land on the password field with the request count still at 0, so the
        // fields are checked before any call.
        assertNotNull(((TextView) start.findViewById(R.id.edit_password)).getError());
        assertEquals(0, server.getRequestCount());
        assertFalse(start.isFinishing());
    }

    @Test
    public void refusalsShowTheirText() throws Exception {
        final StartActivity start = fillForm("http://localhost:" + server.getPort(), "anna", "wrong");
        final TextView error = start.findViewById(R.id.view_login_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong user name or password.", error.getText().toString());
        // A rejected login shows the server's text and leaves no user data.
        assertNull(app.getUserData());

        // Stopping the server and pressing login again must replace the text in the same view with
        // the network error.
        server.stop();
        start.findViewById(R.id.button_login).performClick();
        waitFor(() -> "The server cannot be reached.".contentEquals(error.getText()));
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheData() throws Exception {
        DirectoryActivity directory = startDirectory();
        String token = app.getAuthToken();
        // A file in files/downloads stands for cached data that logout must delete.
        File cached = new File(app.getFilesDir(), "downloads/1");
        assertTrue(cached.createNewFile());

        directory.onNavigationItemSelected(new RoboMenuItem(R.id.nav_logout));
        idle();
        AlertDialog dialog = dialog(directory, "logout_fragment");
        // The negative button is visible, so a logout chosen from the menu can be cancelled.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for both the emptied node table and the deleted file, since the clearing
        // runs asynchronously.
        waitFor(() -> rowCount() == 0 && !cached.exists());
        assertNull(app.getUserData());
        // The old token must now get 401, so logout also ends the session on the server.
        assertEquals(401, app.getSdsService().getUserAccount(token).execute().code());
        Intent next = shadowOf(directory).getNextStartedActivity();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        // Without a session the login form stays open.
        assertFalse(start.isFinishing());
    }

    private int rowCount() {
        Cursor c = app.getContentResolver().query(Nodes.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
