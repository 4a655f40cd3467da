package com.log.me.once.autofill.ui;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Reopens the autofill screen every time it resumes, then finishes so it never stays on the back
 * stack.
 */
public class SettingsRedirectActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        // Redirect to the autofill settings screen
        Intent intent = new Intent(this, MainActivityAuttofill.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();  // Close this dummy activity
    }
}
