// Stand-in for system_server's vendor class com.android.server.wm.InterceptActivityController:
// decides which apps are kept off the cover display, and whether continuity (carrying an app over
// from the inner display) is switched on. Only the members the module hooks, plus the host's own
// list and setting. Compiled for the example and the tests only.
package com.android.server.wm;

import java.util.Set;

public class InterceptActivityController {
    private final Set<String> mInterceptList;
    private final boolean mContinuitySetting;

    InterceptActivityController(Set<String> interceptList, boolean continuitySetting) {
        mInterceptList = interceptList;
        mContinuitySetting = continuitySetting;
    }

    boolean isInterceptList(String packageName) {
        return mInterceptList.contains(packageName);
    }

    boolean isFlipContinuityEnabledFromSetting() {
        return mContinuitySetting;
    }
}
