/*
 * Shows an untitled confirmation dialog. Its OK button opens the system Credential Manager
 * settings on Android 14 (API 34) and later, and its cancel button only closes it. The layout is
 * inflated in the constructor, so the buttons already exist when onCreate wires their listeners.
 * Subclasses can override the two click methods to change either action.
 */
package com.log.me.once.autofill.ui;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.credentials.CredentialManager;

import com.log.me.once.R;

public class CredentialDialog extends Dialog {

    Button btnOk;
    Button btnCancel;

    public CredentialDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_credential);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClickListener(v);
            }
        });
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClickListener(v);
            }
        });
    }

    /**
     * The finally block dismisses the dialog in every case. Below API 34 nothing is launched, and
     * a cancelled PendingIntent is only logged.
     */
    protected void onOkClickListener(View v) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                CredentialManager credentialManager = CredentialManager.create(getContext());
                PendingIntent intent = credentialManager.createSettingsPendingIntent();
                intent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        } finally {
            dismiss();
        }
    }

    protected void onCancelClickListener(View v) {
        dismiss();
    }
}
