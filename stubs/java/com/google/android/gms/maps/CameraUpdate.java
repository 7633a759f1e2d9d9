// Stand-in for Google Maps Android API v2 (not served by any registry; the map is a renderer):
// a change of the camera, worked out from where the camera is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition current);
}
