/*
 * Shows a one-button biometric error message, with the body text and OK label taken from the
 * constructor and the cancel button hidden.
 */
package com.log.me.once.biometric;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.log.me.once.R;

public class ErrorDialog extends BiometricDialog
{
    protected String error;
    protected String okText;

    public ErrorDialog(Context context, String error, String okText) {
        super(context);
        this.error = error;
        this.okText = okText;
    }

    public ErrorDialog(Context context, String error) {
        super(context);
        this.error = error;
        this.okText = getContext().getResources().getString(R.string.i_understand);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null error falls back to the fingerprints-changed message. An empty string is shown as
        // is.
        txtBody.setText(error == null ? getContext().getResources().getString(R.string.fingerprints_removed_or_changed) : error);
        btnOk.setText(okText);
        btnCancel.setVisibility(View.GONE);
    }
}
