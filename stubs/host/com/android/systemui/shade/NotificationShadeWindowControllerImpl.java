// Stand-in for SystemUI's notification shade window controller
// (com.android.systemui.shade.NotificationShadeWindowControllerImpl): SystemUI tells it whether the
// shade or quick settings are expanded. Compiled for the tests only.
package com.android.systemui.shade;

public class NotificationShadeWindowControllerImpl {
    private boolean mShadeOrQsExpanded;

    public void onShadeOrQsExpanded(Boolean isExpanded) {
        mShadeOrQsExpanded = Boolean.TRUE.equals(isExpanded);
    }
}
