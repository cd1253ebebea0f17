/*
 * Stand-in for Google Maps v2's BitmapDescriptor (not served by any registry): the drawable's id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(final int resourceId) {
        this.resourceId = resourceId;
    }
}
