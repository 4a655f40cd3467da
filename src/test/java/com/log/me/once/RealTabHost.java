package com.log.me.once;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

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

    /**
     * Android gives each tab's activity the tab host as its parent (Activity.getParent(), through which the
     * screens ask for permissions and start activities); Robolectric's ShadowActivity answers getParent() from
     * a field of its own, so the manager's real start is followed by setting that field.
     */
    @Implements(LocalActivityManager.class)
    public static class Manager {
        @RealObject
        LocalActivityManager real;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ManagerReflector manager = reflector(ManagerReflector.class, real);
            Window window = manager.startActivity(id, intent);
            Shadows.shadowOf(real.getActivity(id)).setParent(manager.getParent());
            return window;
        }
    }

    @ForType(LocalActivityManager.class)
    interface ManagerReflector {
        @Direct
        Window startActivity(String id, Intent intent);

        @Accessor("mParent")
        android.app.Activity getParent();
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
