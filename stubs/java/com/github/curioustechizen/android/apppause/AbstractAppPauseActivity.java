// Small working replacement for AppPause's AbstractAppPauseActivity
// (com.github.curioustechizen.android.apppause), which is not served. An activity base that tells
// when the app as a whole goes to the background (no activity of this kind started any more) and
// comes back, as opposed to moving between its own activities.
package com.github.curioustechizen.android.apppause;

import androidx.fragment.app.FragmentActivity;

public abstract class AbstractAppPauseActivity extends FragmentActivity {

    private static int startedActivities = 0;
    private static boolean appPaused = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (startedActivities++ == 0 && appPaused) {
            appPaused = false;
            onAppResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--startedActivities == 0 && !isChangingConfigurations()) {
            appPaused = true;
            onAppPause();
        }
    }

    /**
     * The app went to the background.
     */
    protected void onAppPause() {
    }

    /**
     * The app came back to the foreground.
     */
    protected void onAppResume() {
    }
}
