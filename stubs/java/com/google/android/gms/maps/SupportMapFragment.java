// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps): map rendering is not
// rebuilt here. A plain fragment that holds one GoogleMap (which keeps the markers and camera the
// app sets) and shows where the camera points; getMapAsync hands the map over on the main thread.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(170, 211, 223));
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        map.view = view;
        map.show();
        return view;
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
