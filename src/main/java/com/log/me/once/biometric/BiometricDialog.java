package com.log.me.once.biometric;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.log.me.once.R;

/**
 * Base of the fingerprint dialogs: a title, a body text and two buttons. Subclasses set the texts
 * in onCreate after calling super and override the button handlers; both close the dialog by
 * default.
 */
public class BiometricDialog extends Dialog {

    protected TextView txtTitle;
    protected TextView txtBody;
    protected Button btnOk;
    protected Button btnCancel;

    public BiometricDialog(Context context) {
        super(context);
        // Must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_biometric);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtTitle = findViewById(R.id.txtBiometricTitle);
        txtBody = findViewById(R.id.txtBiometricBody);
        btnOk = findViewById(R.id.btnBiometricOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClickListener(v);
            }
        });
        btnCancel = findViewById(R.id.btnBiometricCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClickListener(v);
            }
        });
    }

    protected void onOkClickListener(View v) {
        dismiss();
    }

    protected void onCancelClickListener(View v) {
        dismiss();
    }
}
