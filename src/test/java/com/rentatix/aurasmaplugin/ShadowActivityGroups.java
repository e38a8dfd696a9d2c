package com.rentatix.aurasmaplugin;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's stand-ins for the activities that hold activities (the older version's organizer: a
 * TabActivity whose tabs are ActivityGroups holding its screens) start no child and keep their own tab and
 * current activity. With these shadows, listed with ShadowManagedDialogs, whose Activity shadow they
 * extend, Android's TabHost, ActivityGroup and LocalActivityManager run: a tab starts its intent's activity
 * (which the manifest must name), getCurrentActivity and getParent are real, and dialogs are managed as on
 * Android:
 * {@code @Config(shadows = {ShadowManagedDialogs.class, ShadowActivityGroups.Group.class,
 * ShadowActivityGroups.Tabs.class, ShadowActivityGroups.Host.class, ShadowActivityGroups.Spec.class,
 * ShadowActivityGroups.Sandbox.class})}. Take such an activity's shadow as shadowOf((Activity) activity).
 */
public final class ShadowActivityGroups {

    private ShadowActivityGroups() {
    }

    /**
     * Android asks, as it starts a child activity, whether the intent is for the SDK sandbox, which needs a
     * system context that Robolectric has not: no intent is.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {

        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowManagedDialogs {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowManagedDialogs {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
