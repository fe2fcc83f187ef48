// Stand-in for MIUI SystemUI's notification settings (com.miui.systemui.notification.NotificationSettingsManager):
// the single instance holds the continuity whitelist, the packages whose notifications open on the
// cover display, which cloud data replaces. Compiled for the tests only.
package com.miui.systemui.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsManager {
    public static NotificationSettingsManager sINSTANCE;
    public List<String> mContinuityPackagesWhiteList;

    public NotificationSettingsManager(List<String> continuityPackages) {
        mContinuityPackagesWhiteList = new ArrayList<>(continuityPackages);
        sINSTANCE = this;
    }

    public void onCloudDataUpdated(List<String> continuityPackages) {
        mContinuityPackagesWhiteList = new ArrayList<>(continuityPackages);
    }
}
