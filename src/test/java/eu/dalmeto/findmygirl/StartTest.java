/*
 * Builds the launcher activity from the intent the package manager resolves from the manifest,
 * then checks that the login form is on screen and that the activity has not finished.
 */
package eu.dalmeto.findmygirl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it, from the manifest. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheLoginForm() {
        ParseInit app = (ParseInit) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Runs the work posted to the main looper during setup, so the checks below see the state
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the manifest's launcher really is LoginActivity, since building the
        // activity by class alone would not test the manifest.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(activity.findViewById(R.id.etUsername));
        assertNotNull(activity.findViewById(R.id.etPassword));
        assertNotNull(activity.findViewById(R.id.btnLogin));
        assertFalse(activity.isFinishing());
        // With TestApp as the application, getSuperclass gives ParseInit, the class the manifest
        // names.
        System.out.println("Started " + app.getClass().getSuperclass().getSimpleName() + " and " + activity.getClass().getSimpleName());
    }
}
