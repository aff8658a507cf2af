/* Stand-in for the Google Maps library (com.google.android.gms:play-services-maps), which needs the
 * Google Play services app that no machine here has. Only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: the position the camera goes to. */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
