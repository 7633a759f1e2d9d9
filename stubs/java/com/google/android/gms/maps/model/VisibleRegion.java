// Stand-in for Google Maps Android API v2 (not served by any registry; the map is a renderer).
package com.google.android.gms.maps.model;

/**
 * Only the bounds; Google Maps' VisibleRegion also gives the four corner points.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
