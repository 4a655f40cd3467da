/*
 * Starts biometric pairing only when strong biometrics are usable, and sends every other
 * capability state to a matching outcome. When authentication is possible, it builds a
 * BiometricPrompt on the main-thread executor and calls pair(), so the callback later receives the
 * encrypted key. When nothing is enrolled, the callback instead gets an enrollment intent to
 * launch. Hardware and support problems show an ErrorDialog.
 */
package com.log.me.once.biometric;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.fragment.app.FragmentActivity;

import com.log.me.once.R;

public class BiometricPairing
{
    private static final String TAG = BiometricPairing.class.getSimpleName();

    public static void pair(FragmentActivity activity, final BiometricPrompt.KeyPairingCallback callback) {
        // Only BIOMETRIC_STRONG is asked for, so a device with just weaker biometrics does not
        // count as success here.
        final int result = BiometricManager.from(activity).canAuthenticate(Authenticators.BIOMETRIC_STRONG);

        switch (result) {
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                Log.e(TAG, "Biometrics not available due: " + result);
                new ErrorDialog(activity, activity.getResources().getString(R.string.biometrics_not_available)).show();
                break;

            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.i(TAG, "Showing biometrics pairing prompt");
                BiometricPrompt biometricPrompt = new BiometricPrompt(activity, ArchTaskExecutor.getMainThreadExecutor(), callback);
                biometricPrompt.pair();
                break;

            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.i(TAG, "Biometrics not enrolled");
                Intent intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                // The enrollment screen is limited to strong biometrics, so that what the user
                // enrolls passes the check above.
                intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, Authenticators.BIOMETRIC_STRONG);
                callback.onEnrollIntent(intent);
                break;

            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.i(TAG, "No biometrics hardware");
                new ErrorDialog(activity, activity.getResources().getString(R.string.biometrics_no_hardware)).show();
                break;
        }
    }
}
