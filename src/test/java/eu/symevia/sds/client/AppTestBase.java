package eu.symevia.sds.client;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.activity.directory.DirectoryFragment;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.rest.model.LoginRequest;
import eu.symevia.sds.stub.SdsStubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server, and plays Android's part for started services:
 * waitFor() hands each started intent to its service (one instance per class) while it waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected SdsStubServer server;
    protected SdsApplication app;
    protected long waitMillis = 10000;
    private final Map<Class<?>, Service> mServices = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server = SdsStubServer.start(0, new File("stubs/seed.json"));
        app = (SdsApplication) RuntimeEnvironment.getApplication();
        app.getSettings().setServerName("http://localhost:" + server.getPort());
    }

    @After
    public void stopServer() {
        for (Service service : mServices.values()) {
            service.onDestroy();
        }
        server.stop();
    }

    // logs in as the seeded user anna through the app's REST service
    protected void login() throws Exception {
        LoginRequest request = new LoginRequest();
        request.login = "anna";
        request.password = "anna-pass";
        String token = app.getSdsService().login(request).execute().body().token;
        UserData user = app.getSdsService().getUserAccount(token).execute().body();
        app.setSession(token, user);
    }

    // hands the intents started so far to their services, as Android would
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected boolean runServices() throws Exception {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class cls = Class.forName(intent.getComponent().getClassName());
            Service service = mServices.get(cls);
            if (service == null) {
                service = (Service) Robolectric.buildService(cls, intent).create().get();
                mServices.put(cls, service);
            }
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            ran = true;
        }
        return ran;
    }

    // runs the main looper and the services it starts until both are done
    protected void idle() throws Exception {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (runServices());
    }

    // runs services and the main looper until the condition holds (waitMillis at most)
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + waitMillis;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()
                ? (AlertDialog) fragment.getDialog() : null;
    }

    protected int count(android.net.Uri uri, String selection) {
        android.database.Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    protected int count(android.net.Uri uri) {
        return count(uri, null);
    }

    // the names (or first texts) of the rows
    protected static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) (row.findViewById(R.id.view_node_name) != null
                    ? row.findViewById(R.id.view_node_name) : row.findViewById(android.R.id.text1));
            names.add(text.getText().toString());
        }
        return names;
    }

    protected static AbsListView list(DirectoryActivity activity) {
        return ((DirectoryFragment) activity.getSupportFragmentManager().findFragmentByTag("directory_fragment"))
                .getListView();
    }

    // logs in and shows the directory screen with the rooms
    protected DirectoryActivity startDirectory() throws Exception {
        return startDirectoryController().get();
    }

    // the same start, for a test that pauses and resumes the screen
    protected ActivityController<DirectoryActivity> startDirectoryController() throws Exception {
        login();
        final ActivityController<DirectoryActivity> controller = Robolectric.buildActivity(DirectoryActivity.class).setup();
        waitFor(() -> names(list(controller.get())).size() == 3);
        return controller;
    }

    // taps the row with this name, as a user would
    protected void tap(DirectoryActivity activity, String name) throws Exception {
        AbsListView list = list(activity);
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        idle();
    }

    // taps a room or folder and waits for its children
    protected void open(final DirectoryActivity activity, String name) throws Exception {
        tap(activity, name);
        waitFor(() -> !names(list(activity)).isEmpty());
    }

    // starts a selection of these rows with a long press, then picks the contextual action
    protected void select(DirectoryActivity activity, int actionId, String... names) throws Exception {
        AbsListView list = list(activity);
        for (String name : names) {
            list.setItemChecked(names(list).indexOf(name), true);
        }
        DirectoryFragment fragment = (DirectoryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("directory_fragment");
        fragment.onActionItemClicked(null, new RoboMenuItem(actionId));
        idle();
    }

    // the view showing this text, null if there is none
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
