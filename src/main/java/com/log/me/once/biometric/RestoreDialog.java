/*
 * Reuses the pairing flow unchanged with restore and cancel labels, and clears the static Restore
 * flag each time it is created.
 */
package com.log.me.once.biometric;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.log.me.once.R;

public class RestoreDialog extends PairingDialog
{
    public RestoreDialog(FragmentActivity activity, BiometricPrompt.KeyPairingCallback callback) {
        super(activity, callback);
    }

    /**
     * Set by InvalidatedDialog when the user acknowledges it, and shared by all instances.
     */
    public static boolean Restore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Restore = false;
        btnOk.setText(activity.getString(R.string.restore));
        btnCancel.setText(activity.getString(R.string.cancel));
    }
}
