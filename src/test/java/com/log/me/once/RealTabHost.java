package com.log.me.once;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabActivity, TabHost and LocalActivityManager host the tab host's screens.
 * Robolectric's default shadows fake them: its TabActivity.getTabHost() hands out a new TabHost that
 * is not in the window, its TabHost.addTab() only records the spec and its setCurrentTab() only the
 * index, so no tab's activity is ever started. These shadows implement nothing, so the real code runs
 * (robolectric.properties names them).
 */
public class RealTabHost {
    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** The app is no SDK sandbox; Android asks its system context, which Robolectric leaves unset. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
