// Stand-in for Play services' LocationServices (com.google.android.gms.location): device location
// services are not rebuilt here. API plugs into the real GoogleApiClient (play-services-base) as an
// API whose client needs no Play services and connects at once; FusedLocationApi answers from
// Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public class LocationServices {

    private static final Api.ClientKey<LocationClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<LocationClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocationClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                  Api.ApiOptions.NoOptions options,
                                                  GoogleApiClient.ConnectionCallbacks callbacks,
                                                  GoogleApiClient.OnConnectionFailedListener listener) {
                    return new LocationClient(context, looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationClient locationClient = client.getClient(CLIENT_KEY);
            // A missing or unconnected client gives null here, where the library throws
            // IllegalStateException.
            if (locationClient == null || !locationClient.isConnected())
                return null;
            LocationManager manager = (LocationManager) locationClient.context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            try {
                for (String provider : manager.getAllProviders()) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime()))
                        best = location;
                }
            } catch (SecurityException ex) {
                // A missing location permission gives null here, unlike the library, which throws
                // SecurityException.
                return null;
            }
            return best;
        }
    };

    private LocationServices() {
    }
}
