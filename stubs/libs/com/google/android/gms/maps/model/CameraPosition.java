/*
 * Stand-in for Google Maps v2's CameraPosition (not served by any registry).
 */
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps, which rejects them, this stub accepts a null target and any tilt.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;

    CameraPosition(final LatLng target, final float zoom, final float tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;

        public Builder target(final LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(final float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(final float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt);
        }
    }
}
