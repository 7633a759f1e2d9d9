// Stand-in for Google Maps Android API v2 (not served by any registry; the map is a renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /**
     * A fixed cap, whereas the real map's largest zoom depends on the map type and the place
     * shown.
     */
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(target, current.zoom);
            }
        };
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                double fitWidth = Math.max(1, width - 2 * padding) / 256.0 / Math.max(east - west, 1e-9);
                double fitHeight = Math.max(1, height - 2 * padding) / 256.0 / Math.max(south - north, 1e-9);
                float zoom = (float) Math.min(MAX_ZOOM, Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2));
                return new CameraPosition(Projection.at((west + east) / 2, (north + south) / 2), Math.max(0, zoom));
            }
        };
    }
}
