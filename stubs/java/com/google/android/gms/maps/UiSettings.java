// Stand-in for Google Maps Android API v2 (not served by any registry): gesture and control
// settings of a map with nothing drawn, so they are only accepted.
package com.google.android.gms.maps;

/**
 * Setters ignore their argument here; Google Maps applies them.
 */
public final class UiSettings {

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
