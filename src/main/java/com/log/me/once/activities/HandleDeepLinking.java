/*
 * Starts IntroScreen and finishes at once, after the base activity's onCreate has run, without
 * reading or passing on the data of the launching intent.
 */
package com.log.me.once.activities;

import android.content.Intent;
import android.os.Bundle;

import com.log.me.once.intro.IntroScreen;

public class HandleDeepLinking extends FanBaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, IntroScreen.class);
        startActivity(intent);
        finish();
    }


}
