/*
 * Hosts the autofill settings screen, where a switch mirrors whether any autofill service is
 * enabled and a Credential Manager section is shown only on API 34 and later. Tapping the switch
 * or its label either asks the system to pick this app as the autofill service or turns autofill
 * services off. The picker's result comes back through onActivityResult under request code 100.
 * That method re-reads the system state, so the switch matches the system rather than the user's
 * tap.
 */
package com.log.me.once.autofill.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.credentials.CredentialManager;
import androidx.fragment.app.FragmentActivity;

import com.log.me.once.R;

public class MainActivityAuttofill extends FragmentActivity {
    SwitchCompat scAutofill;
    TextView txtSettings;
    LinearLayout llCredentialManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_autofill);

        scAutofill=findViewById(R.id.scAutofill);
        txtSettings=findViewById(R.id.txtSettings);
        llCredentialManager = findViewById(R.id.llCredentialManager);

        // Tapping this view behaves like the back button.
        LinearLayout fanmenu=findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Initialize AutofillManager and switch state
        AutofillManager autofillManager = getSystemService(AutofillManager.class);
        // A null manager is treated as enabled, so the switch starts checked when the system
        // service is unavailable.
        if (autofillManager == null || autofillManager.hasEnabledAutofillServices()) {
            scAutofill.setChecked(true);
        } else {
            scAutofill.setChecked(false);
        }

        // Set click listener for txtSettings to launch Credential Manager settings
        txtSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createSettingsPendingIntent is only reached on API 34 and later, matching the
                // visibility rule below. On older versions the tap does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    launchCredentialManagerSettings();
                }
            }
        });

        // Hide credential section for API levels below 34
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            llCredentialManager.setVisibility(View.GONE);
        } else {
            llCredentialManager.setVisibility(View.VISIBLE);
        }

        scAutofill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AutofillManager autofillManager = MainActivityAuttofill.this.getSystemService(AutofillManager.class);
                    // SwitchCompat has already flipped its checked state when this listener runs,
                    // so the branch is chosen from the system state, not from the switch.
                    if (autofillManager != null && !autofillManager.hasEnabledAutofillServices()) {
                        Intent autofillIntent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:log.me.once"));
                        // Request code 100 must match the check in onActivityResult, otherwise the
                        // switch is not refreshed after the picker closes.
                        startActivityForResult(autofillIntent, 100);
                    } else {
                        autofillManager.disableAutofillServices();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        findViewById(R.id.txtLable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the label runs the same toggle logic as tapping the switch itself.
                scAutofill.performClick();
            }
        });
    }

    private void launchCredentialManagerSettings() {
        try {
            CredentialManager credentialManager = CredentialManager.create(this);
            PendingIntent intent = credentialManager.createSettingsPendingIntent();
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the autofill picker are handled. The switch is reset from the system
        // state, using the same null rule as in onCreate.
        if (requestCode == 100) {
            AutofillManager autofillManager = getSystemService(AutofillManager.class);
            if (autofillManager == null || autofillManager.hasEnabledAutofillServices()) {
                scAutofill.setChecked(true);
            } else {
                scAutofill.setChecked(false);
            }
        }
    }
}
