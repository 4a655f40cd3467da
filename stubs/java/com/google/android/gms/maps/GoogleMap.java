// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): map rendering is not rebuilt
// here. It keeps the markers and the camera position the app sets and shows them as text in the
// map fragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(null, 0);
    private boolean myLocationEnabled;
    TextView view;

    GoogleMap() {
    }

    /**
     * Only the options' position is kept, unlike the library's marker.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        show();
        return marker;
    }

    public void clear() {
        markers.clear();
        show();
    }

    /**
     * The camera moves at once here; in the library animateCamera animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        show();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    void show() {
        if (view == null)
            return;
        StringBuilder text = new StringBuilder();
        if (cameraPosition.target != null)
            text.append(cameraPosition.target).append(" zoom ").append(cameraPosition.zoom).append('\n');
        text.append(markers.size()).append(markers.size() == 1 ? " marker" : " markers");
        if (myLocationEnabled)
            text.append(", own location shown");
        view.setText(text);
    }
}
