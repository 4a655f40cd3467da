// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): map rendering is not rebuilt
// here; the setting is only kept.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
