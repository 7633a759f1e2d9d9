// Stand-in for Google Maps Android API v2 (not served by any registry; the map is a renderer):
// a fragment with a plain view and the stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout; Google Maps draws the map into this view instead.
        return new FrameLayout(inflater.getContext());
    }

    public final GoogleMap getMap() {
        if (map == null && getView() != null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
