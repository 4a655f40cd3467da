/*
 * Shows a tutorial screen whose scan area starts the ZBar scanner for a result. When that result
 * comes back, this activity hands the returned intent to its own caller with RESULT_OK and closes,
 * so the caller receives the scan data directly.
 */
package com.log.me.once.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import com.log.me.once.R;

public class QrScanTutorial extends AppCompatActivity {
    /**
     * Request code that ties the scanner's result back to onActivityResult; results arriving under
     * any other code are ignored there.
     */
    private static final int ZBAR_SCANNER_REQUEST1 = 35;
    LinearLayout llscan;


    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_scan_turtorial);

        // Portrait is locked on every API level except 26 (O); on that level no orientation is
        // requested.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        llscan = (LinearLayout) findViewById(R.id.llscan);
        llscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scanIntent = new Intent(QrScanTutorial.this, ZBarScannerActivity.class);
                startActivityForResult(scanIntent, ZBAR_SCANNER_REQUEST1);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ZBAR_SCANNER_REQUEST1) {
            // The scanner's own resultCode is not passed on: the caller gets RESULT_OK together
            // with whatever intent came back, which can be null.
            setResult(RESULT_OK, data);
            finish();
        }

    }


}
