// Stand-in for Google Maps Android API v2 (not served by any registry; the map is a renderer).
// A marker keeps the view its map's InfoWindowAdapter gave for its open info window.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {

    /** Builds the info window of a marker; the map that holds it implements this. */
    public interface WindowSource {
        View infoWindowFor(Marker marker);
    }

    private final WindowSource map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private View infoWindow;

    public Marker(WindowSource map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        infoWindow = map.infoWindowFor(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** The open info window's view, or null when it is closed. */
    public View getInfoWindow() {
        return infoWindow;
    }
}
