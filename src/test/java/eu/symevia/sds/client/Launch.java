/*
 * Drives a full login from the start screen and dumps the directory screen it leads to. The test
 * types a server address built from server's port, a user name and a password, clicks login, waits
 * for the next activity and builds DirectoryActivity from that intent. Once the list has rows it
 * prints the class name, toolbar title, drawer name and email, and row names, then draws the decor
 * view into a bitmap and writes it as PNG.
 */
package eu.symevia.sds.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.activity.login.StartActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app under Robolectric from its launcher activity
 * against the stand-in server, logs in as the seeded user like a user would, and prints what the
 * directory screen shows; it saves the screen as target/directory-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends AppTestBase {

    @Test
    public void launch() throws Exception {
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((TextView) start.findViewById(R.id.edit_server)).setText("http://localhost:" + server.getPort());
        ((TextView) start.findViewById(R.id.edit_user_name)).setText("anna");
        ((TextView) start.findViewById(R.id.edit_password)).setText("anna-pass");
        start.findViewById(R.id.button_login).performClick();
        // The next activity is polled for because it is started only after the server answers;
        // getNextStartedActivity then takes the intent peeked here.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        // Building from the login's intent gives the directory screen whatever extras login put in
        // it.
        final Activity directory = Robolectric.buildActivity(DirectoryActivity.class, next).setup().get();
        final AbsListView list = list((DirectoryActivity) directory);
        // Rows arrive after setup, so printing earlier would show an empty list.
        waitFor(() -> list.getAdapter().getCount() > 0);

        System.out.println("Screen : " + directory.getClass().getSimpleName());
        System.out.println("Title  : " + ((Toolbar) directory.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Drawer : " + ((TextView) directory.findViewById(R.id.view_name)).getText()
                + " <" + ((TextView) directory.findViewById(R.id.view_email)).getText() + ">");
        System.out.println("Rows   : " + names(list));
        // Native graphics mode and the fixed w360dp-h640dp-xhdpi qualifier give the decor view
        // real size and pixels; the output path is relative to the working directory, so
        // FileOutputStream fails unless target exists there.
        View decor = directory.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/directory-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/directory-screen.png");
    }
}
