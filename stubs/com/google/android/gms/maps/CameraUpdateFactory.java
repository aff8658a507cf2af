/* Stand-in for the Google Maps library (com.google.android.gms:play-services-maps), which needs the
 * Google Play services app that no machine here has. Only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
