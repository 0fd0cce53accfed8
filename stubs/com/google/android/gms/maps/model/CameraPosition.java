/* Stand-in for Google Maps' CameraPosition and its Builder (shrunk names a, b, c for zoom, tilt, bearing). */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom, tilt, bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom, tilt, bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /** Zoom. */
        public Builder a(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Tilt. */
        public Builder b(float tilt) {
            this.tilt = tilt;
            return this;
        }

        /** Bearing. */
        public Builder c(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
