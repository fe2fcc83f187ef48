// Stand-in for system_server's vendor class com.android.server.wm.ActivityRecordImpl: holds the
// static list of packages whose letterbox is hidden on the cover display. Compiled for the example
// and the tests only.
package com.android.server.wm;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecordImpl {
    static final List<String> FLIP_SCF_HIDE_LETTERBOX_LIST =
            new ArrayList<>(List.of("com.miui.voiceassist", "com.android.camera"));
}
