// Stand-in for system_server's com.android.server.wm.ActivityRecord (vendor build): an activity's
// token, with only the members the module reflects on. Compiled for the example and the tests
// only.
package com.android.server.wm;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.view.WindowManager;

public class ActivityRecord extends WindowToken {
    final String packageName;
    final ComponentName mActivityComponent;
    final ActivityInfo info;
    boolean finishing;
    private boolean mVisibleRequested = true;

    ActivityRecord(IBinder token, ActivityInfo info, DisplayContent dc) {
        super(token, WindowManager.LayoutParams.TYPE_BASE_APPLICATION, dc);
        this.info = info;
        packageName = info.packageName;
        mActivityComponent = new ComponentName(info.packageName, info.name);
    }

    @Override
    ActivityRecord asActivityRecord() {
        return this;
    }

    boolean isVisibleRequested() {
        return mVisibleRequested;
    }
}
