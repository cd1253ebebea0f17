/*
 * Stand-in for Google Maps v2's GoogleMap (not served by any registry): keeps the map type,
 * markers and camera it is given. It has no location source, so getMyLocation gives null.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();

    GoogleMap() {
    }

    public void setMapType(final int type) {
        this.mapType = type;
    }

    public void setMyLocationEnabled(final boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        return null;
    }

    public void addMarker(final MarkerOptions options) {
        markers.add(options);
    }

    public void animateCamera(final CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
