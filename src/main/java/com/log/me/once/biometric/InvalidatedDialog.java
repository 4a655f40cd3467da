/*
 * Tells the user that the biometric key was invalidated, reusing ErrorDialog's one-button layout
 * with its own title and body.
 */
package com.log.me.once.biometric;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.log.me.once.R;

public class InvalidatedDialog extends ErrorDialog
{

    public InvalidatedDialog(Context context) { super(context, ""); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is the fingerprints-changed string with every period removed. The regex escape
        // makes the dot literal.
        txtTitle.setText(getContext().getResources().getString(R.string.fingerprints_removed_or_changed).replaceAll("\\.", ""));
        txtBody.setText(getContext().getResources().getString(R.string.fingerprints_key_invalidated));
    }

    @Override
    protected void onOkClickListener(View v) {
        super.onOkClickListener(v);
        // Acknowledging sets RestoreDialog's shared static flag, which RestoreDialog clears each
        // time it is created.
        RestoreDialog.Restore = true;
    }
}
