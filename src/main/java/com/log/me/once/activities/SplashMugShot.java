/*
 * Shows a splash screen with back and next controls and, on creation, asks for the phone-state
 * permission if it is not yet granted. Tapping next opens NewDeviceSetupScreen, and granting that
 * permission triggers the same path by simulating the tap. Back is passed to the inherited
 * onBackAction.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.log.me.once.R;

import java.util.ArrayList;

public class SplashMugShot extends BaseActivity implements View.OnClickListener {
    private TextView tvNext;
    private ImageView imgBack;
    private int SPLASH_TIME_OUT = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before super.onCreate and setContentView create
        // the window decor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_mug_shot);
        //Lock portrait orientation except on Android 8.0 (API 26)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initControlls();
        // This runs after initControlls because the permission callback clicks tvNext, so the view
        // must already be found and have its listener set.
        checkForRequiredPermissions();
    }

    private void initControlls() {

        tvNext = findViewById(R.id.tv_next_splash_anti_theft);
        tvNext.setOnClickListener(this);
        imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                onBackAction();
                break;
            case R.id.tv_next_splash_anti_theft:
                {
                    startActivity(new Intent(SplashMugShot.this,NewDeviceSetupScreen.class));
                }

                break;

        }

    }

    private void checkForRequiredPermissions() {
        try {
            ArrayList < String > permissionArrayList = new ArrayList < > ();

            // Only READ_PHONE_STATE is checked. If it is already granted the array ends up empty,
            // no request is made, and the user must tap next themselves.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionArrayList.add(Manifest.permission.READ_PHONE_STATE);
            }

            //This block is to convert arrayListOfPermissons to standard array
            String array[] = new String[permissionArrayList.size()];
            int i = 0;
            for (String temp: permissionArrayList) {
                array[i] = temp;
                i++;
            }

            if (array.length > 0) {
                // Request code 1 is the value onRequestPermissionsResult matches on.
                ActivityCompat.requestPermissions(this, array, 1);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Only the first result entry is examined. A denial leaves the user on this screen. An
            // empty result array, as Android returns for a cancelled request, throws here and is
            // printed by the catch.
            if (requestCode == 1 && permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[0] == getPackageManager().PERMISSION_GRANTED) {
                   // performClick runs the tv_next_splash_anti_theft branch of onClick, so a grant
                   // opens NewDeviceSetupScreen with no extra tap.
                   tvNext.performClick();
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
