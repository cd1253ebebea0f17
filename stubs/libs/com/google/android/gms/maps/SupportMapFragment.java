/*
 * Stand-in for Google Maps v2's SupportMapFragment (not served by any registry; a map renderer is
 * not rebuilt): a support Fragment showing a plain map-coloured area, whose GoogleMap keeps what
 * it is given.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xCD, 0xE6, 0xC5));
        return view;
    }

    /** Null until the fragment has its view, as with the real map. */
    public final GoogleMap getMap() {
        return getView() == null ? null : map;
    }
}
