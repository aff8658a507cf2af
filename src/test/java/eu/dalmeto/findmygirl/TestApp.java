package eu.dalmeto.findmygirl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.ParseReset;

/** The manifest's ParseInit, after resetting Parse and granting what Android grants an installed app. */
public class TestApp extends ParseInit {
    @Override
    public void onCreate() {
        ParseReset.reset();
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.VIBRATE);
        super.onCreate();
    }
}
