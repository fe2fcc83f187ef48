// Stand-in for system_server's vendor class com.android.server.wm.BoundsCompatUtils: the cover
// display's compat mode of an app or activity, worked out from the vendor's static lists. Only the
// members the module hooks. Compiled for the example and the tests only.
package com.android.server.wm;

public class BoundsCompatUtils {
    static int getFlipCompatModeByActivity(ActivityRecord r) {
        if (ActivityRecordImpl.FLIP_SCF_HIDE_LETTERBOX_LIST.contains(r.packageName)) return 1;
        return getFlipCompatModeByApp(0, r.packageName);
    }

    static int getFlipCompatModeByApp(int userId, String packageName) {
        return ActivityTaskManagerServiceImpl.BLACK_LIST_SHOULD_NOT_APPLY_ASPECT_RATIO
                .contains(packageName) ? 1 : 0;
    }
}
