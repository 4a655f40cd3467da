/*
 * Shows the anti-theft intro step. Next opens SplashMugShot and back calls onBackAction. A
 * permission reply with request code 1 replays the Next tap when the first permission in the reply
 * is fine or coarse location and was granted.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.log.me.once.R;

public class SplashAntiTheft extends BaseActivity implements View.OnClickListener {
    // Splash screen timer
    private int SPLASH_TIME_OUT = 1500;
    private ImageView imgBack;
    private Button tvNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_anti_theft);

        // Portrait is locked on every Android version except 8.0 (API 26), where this activity
        // keeps its default orientation.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initControlls();
    }

    private void initControlls() {
        tvNext= (Button) findViewById(R.id.btn_next_splash_anti_theft);
        tvNext.setOnClickListener(this);
        imgBack = (ImageView) findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_splash_anti_theft:
                startActivity(new Intent(SplashAntiTheft.this, SplashMugShot.class));
                break;

            case R.id.img_back:
                onBackAction();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with at least one result is handled. Only the first permission entry
        // and its grant are checked, and a location grant continues as if Next were tapped.
        if ((requestCode == 1) && (grantResults != null) && (grantResults.length > 0)) {
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[0] == this.getPackageManager().PERMISSION_GRANTED) {
                    tvNext.performClick();
                }
            }
            if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (grantResults[0] == this.getPackageManager().PERMISSION_GRANTED) {
                    tvNext.performClick();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
