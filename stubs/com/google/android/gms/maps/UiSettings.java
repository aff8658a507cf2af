/* Stand-in for the Google Maps library (com.google.android.gms:play-services-maps), which needs the
 * Google Play services app that no machine here has. Only the members the app calls. */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
