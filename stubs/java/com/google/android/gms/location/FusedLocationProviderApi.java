// Stand-in for Play services' FusedLocationProviderApi (com.google.android.gms.location): device
// location services are not rebuilt here; it answers from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The newest last known location of the device's location providers; null when there is none,
     * the client is not connected, or the location permission is missing.
     */
    Location getLastLocation(GoogleApiClient client);
}
