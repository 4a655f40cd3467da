// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): names the image
// of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
