// Stand-in for system_server's vendor class com.android.server.wm.WindowManagerServiceImpl: an
// app's declared cover full-screen value and whether the vendor's full-screen compat treatment is
// on for an activity. Only the members the module hooks. Compiled for the example and the tests
// only.
package com.android.server.wm;

import android.content.pm.ApplicationInfo;

public class WindowManagerServiceImpl {
    int getFullScreenValue(ApplicationInfo app) {
        return app.metaData != null ? app.metaData.getInt("miui.supportFlipFullScreen", 1) : 1;
    }

    boolean enableFullScreen(ActivityRecord r) {
        return BoundsCompatUtils.getFlipCompatModeByActivity(r) != 0;
    }
}
