/*
 * Stand-in for Google Maps v2's CameraUpdate (not served by any registry): the position to move to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(final CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
