/*
 * Wraps one location-services client that starts connecting in the constructor, and forwards its
 * connect, suspend and failure callbacks to a single optional listener. The bundle from the latest
 * onConnected is kept, so a listener set after the client has connected gets the same call at once
 * in setConnectionListener. Setting a listener replaces the previous one.
 */
package com.log.me.once.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * One location-services client for the whole app (GlobalApplication.getGoogleApiHelper()). It
 * connects when created and hands the connected client to the listener that is set; a listener set
 * after the connection is told at once.
 */
public class GoogleApiHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GoogleApiHelper";

    private final GoogleApiClient googleApiClient;
    private ConnectionListener connectionListener;
    /**
     * Null until the first onConnected; it is what a listener set later receives.
     */
    private Bundle connectionBundle;

    public GoogleApiHelper(Context context) {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The connection is asynchronous; its outcome arrives later in onConnected or
        // onConnectionFailed.
        googleApiClient.connect();
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        if (googleApiClient.isConnected())
            connectionListener.onConnected(connectionBundle, googleApiClient);
    }

    @Override
    public void onConnected(Bundle bundle) {
        connectionBundle = bundle;
        if (connectionListener != null)
            connectionListener.onConnected(bundle, googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "onConnectionSuspended: " + cause);
        // Reconnects; the listener hears of it again through onConnected.
        googleApiClient.connect();
        if (connectionListener != null)
            connectionListener.onConnectionSuspended(cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only the error code is logged here; a listener, if set, gets the whole result.
        Log.e(TAG, "onConnectionFailed: " + connectionResult.getErrorCode());
        if (connectionListener != null)
            connectionListener.onConnectionFailed(connectionResult);
    }

    /**
     * Implemented by callers that need the connected client; onConnected hands it over along with
     * the connection bundle.
     */
    public interface ConnectionListener {
        void onConnectionFailed(@NonNull ConnectionResult connectionResult);

        void onConnectionSuspended(int cause);

        void onConnected(Bundle bundle, GoogleApiClient googleApiClient);
    }
}
