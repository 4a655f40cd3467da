/*
 * Runs fingerprint authentication from API 23 on. startAuth makes a fresh cancellation signal and
 * starts listening with the given crypto object, with this object receiving the results, and
 * stopListening cancels that signal. Results reach the two-method Callback: success calls
 * onAuthenticated, while errors and unrecognised fingers both call onError. Help messages are only
 * logged.
 */
package com.log.me.once.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.app.ActivityCompat;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private String TAG = FingerprintHandler.class.getSimpleName();

    private CancellationSignal cancellationSignal;
    private Context appContext;
    private Callback mCallback;

    public interface Callback {
        void onAuthenticated();
        void onError();
    }

    public FingerprintHandler(Context context, Callback callback) {
        appContext = context;
        mCallback = callback;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        // Made before the permission check, so stopListening has a signal to cancel even when
        // startAuth returns early.
        cancellationSignal = new CancellationSignal();
        // Without the permission it returns silently and no Callback method is ever called.
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * Clearing the field makes repeated calls no-ops until the next startAuth.
     */
    public void stopListening() {
        try {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
                cancellationSignal = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Log.e(TAG, "onAuthenticationError");
        mCallback.onError();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Log.e(TAG, "onAuthenticationHelp");
    }

    @Override
    public void onAuthenticationFailed() {
        Log.e(TAG, "onAuthenticationFailed");
        // A finger was read but not recognised; the sensor keeps listening, so onError can fire
        // several times in one session.
        mCallback.onError();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Log.e(TAG, "onAuthenticationSucceeded");
        mCallback.onAuthenticated();
    }
}
