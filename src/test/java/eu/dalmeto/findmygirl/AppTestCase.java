package eu.dalmeto.findmygirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** What the tests share: fresh users on the server in server/, and waiting for Parse's callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String PASSWORD = "secret1";
    /** Sellers made by a test: deleted after it, so that the map's query, capped at 100, finds the next test's. */
    static final List<String> sellers = new ArrayList<String>();

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A user name no earlier run has taken. */
    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs a new user up on the server and leaves them logged in, as the register screens do. */
    static ParseUser signUp(String name, boolean seller) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword(PASSWORD);
        user.setEmail(name + "@example.com");
        user.put("seller", seller);
        user.signUp();
        if (seller)
            sellers.add(name);
        return user;
    }

    /** Ends the current user's session on the server, as a logout elsewhere does: her requests fail until she logs in again. */
    static void revokeSession() throws ParseException {
        ParseQuery.getQuery(ParseSession.class).whereEqualTo("sessionToken", ParseUser.getCurrentUser().getSessionToken()).getFirst().delete();
    }

    @After
    public void deleteSellers() throws ParseException {
        for (String name : sellers)
            ParseUser.logIn(name, PASSWORD).delete();
        sellers.clear();
        ParseUser.logOut();
    }

    /** Binds the app's real ParseService as Android would, for the activities that bind it. */
    static ParseService bindParseService() {
        ParseService service = Robolectric.buildService(ParseService.class).create().get();
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        android.setComponentNameAndServiceForBindService(new ComponentName(app(), ParseService.class), service.onBind(null));
        // As on a device: onServiceDisconnected comes only when the service's process dies, not on unbind.
        android.setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /** Idles the main looper, where Parse delivers its callbacks, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts another one, and returns that intent. */
    static Intent waitForStarted(final Activity activity, Class<?> next) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(next.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
