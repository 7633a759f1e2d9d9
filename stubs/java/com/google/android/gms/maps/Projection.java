// Stand-in for Google Maps Android API v2 (not served by any registry; the map is a renderer).
// Web Mercator with 256-pixel tiles, the camera target at the middle of the map's view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen points here follow only the camera target, zoom and view size, while Google Maps'
 * Projection also takes the camera's bearing and tilt into account.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude as a share of the world's width, 0 to 1. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a share of the world's height, 0 (north) to 1 (south). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng at(double x, double y) {
        double longitude = x * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSize(camera.zoom);
        return new Point(
                (int) Math.round((x(location.longitude) - x(camera.target.longitude)) * size + width / 2.0),
                (int) Math.round((y(location.latitude) - y(camera.target.latitude)) * size + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom);
        return at(x(camera.target.longitude) + (point.x - width / 2.0) / size,
                y(camera.target.latitude) + (point.y - height / 2.0) / size);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northwest = fromScreenLocation(new Point(0, 0));
        LatLng southeast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(southeast.latitude, northwest.longitude),
                new LatLng(northwest.latitude, southeast.longitude)));
    }
}
