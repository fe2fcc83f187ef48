// Stand-in for system_server's vendor class com.android.server.wm.ActivityTaskManagerServiceImpl:
// holds the static list of packages and activities that no fixed aspect ratio applies to.
// Compiled for the example and the tests only.
package com.android.server.wm;

import java.util.ArrayList;
import java.util.List;

public class ActivityTaskManagerServiceImpl {
    static final List<String> BLACK_LIST_SHOULD_NOT_APPLY_ASPECT_RATIO = new ArrayList<>(List.of(
            "com.miui.voiceassist", "com.android.settings",
            "com.miui.voiceassist/com.xiaomi.voiceassistant.CTAActivity"));
}
