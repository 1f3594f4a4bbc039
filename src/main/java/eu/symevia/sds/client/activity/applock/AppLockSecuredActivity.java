package eu.symevia.sds.client.activity.applock;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the activities that show the user's data. The app defines no lock, so it adds nothing
 * to AppCompatActivity.
 */
public abstract class AppLockSecuredActivity extends AppCompatActivity {
}
