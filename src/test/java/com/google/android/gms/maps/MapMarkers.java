package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

/** The markers a map of the stand-in holds, as a person would see them drawn. */
public class MapMarkers {
    public static List<Marker> of(GoogleMap map) {
        return map.markers;
    }
}
