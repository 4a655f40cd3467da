/*
 * Asks the user whether to pair a fingerprint. On OK it runs BiometricPairing with a wrapper
 * callback that passes success, key errors and the enrollment intent on to the caller's callback,
 * then closes the dialog. The wrapper is built from the caller's key bytes, so the encrypted
 * result holds the key the caller supplied. Choosing "ask me later" sets a static flag instead.
 */
package com.log.me.once.biometric;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.log.me.once.R;

public class PairingDialog extends BiometricDialog
{
    FragmentActivity activity;
    BiometricPrompt.KeyPairingCallback callback;

    /**
     * Shared by all instances and set when the user picks "ask me later". Nothing in this class
     * clears it.
     */
    public static boolean SkipDialog;

    public PairingDialog(FragmentActivity activity, BiometricPrompt.KeyPairingCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        this.callback.setContext(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnOk.setText(activity.getString(R.string.add_my_fingerprint));
        btnCancel.setText(activity.getString(R.string.ask_me_later));
    }

    @Override
    protected void onOkClickListener(View v)
    {
        // Authentication errors and failures are not passed on. The wrapper handles them with its
        // inherited dialogs, using the context that the new BiometricPrompt sets on it.
        BiometricPrompt.KeyPairingCallback callback = new BiometricPrompt.KeyPairingCallback(this.callback.key) {
            @Override
            public void onKeyError(String error) {
                PairingDialog.this.callback.onKeyError(error);
                dismiss();
            }

            @Override
            public void onPairingSucceeded(byte[] encryptedKey) {
                PairingDialog.this.callback.onPairingSucceeded(encryptedKey);
                dismiss();
            }

            @Override
            public void onEnrollIntent(Intent enrollIntent) {
                PairingDialog.this.callback.onEnrollIntent(enrollIntent);
                dismiss();
            }
        };
        BiometricPairing.pair(activity, callback);
        dismiss();
    }

    @Override
    protected void onCancelClickListener(View v)
    {
        SkipDialog = true;
        dismiss();
    }
}
