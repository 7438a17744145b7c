package com.melletec;

import android.app.Activity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's built-in ShadowTabHost/ShadowTabSpec fake addTab/setCurrentTab/setContent and never
 * start the tab's activity. Registering these empty shadows for the same classes (via @Config(shadows=...))
 * replaces the built-in ones, so the real framework code (and LocalActivityManager) runs.
 */
public final class RealTabHostShadows {
    private RealTabHostShadows() {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * SDK 35 ActivityThread.performLaunchActivity (used by LocalActivityManager.startActivity) asks
     * SdkSandboxActivityAuthority, which calls IPackageManager.getSdkSandboxPackageName(): Robolectric's
     * IPackageManager proxy throws UnsupportedOperationException for it. A launched tab activity is never
     * an SDK-sandbox activity, so answer false.
     */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /**
     * ShadowActivity.getParent() returns its own field (set only by shadowOf(a).setParent()), so an
     * activity started by LocalActivityManager sees getParent() == null although the real mParent is set.
     */
    @Implements(Activity.class)
    public static class ParentAwareShadowActivity extends ShadowActivity {
        @RealObject private Activity realActivity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity p = super.getParent();
            return p != null ? p : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }

        /** As Android does, a tab activity's finish() asks its parent (finishFromChild). */
        @Implementation
        @Override
        protected void finish() {
            Activity p = getParent();
            if (p != null) {
                p.finishFromChild(realActivity);
            } else {
                super.finish();
            }
        }
    }
}
