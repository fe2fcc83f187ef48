// Stand-in for system_server's com.android.server.wm.WindowProcessController (vendor build): an
// app process as the window manager sees it, with its configurations, activities and compat
// controller. Only the members the module reflects on, plus the constructor the host uses.
// Compiled for the example and the tests only.
package com.android.server.wm;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

public class WindowProcessController extends ConfigurationContainer {
    final ApplicationInfo mInfo;
    final int mUid;
    private volatile boolean mHasImeService;
    private final Configuration mLastReportedConfiguration = new Configuration();
    private final Configuration mWindowProcessControllerConfig = new Configuration();
    private volatile ActivityRecord mConfigActivityRecord;
    private final ProcessCompatControllerStub mCompatController;
    private final ArrayList<ActivityRecord> mActivities = new ArrayList<>();

    WindowProcessController(ApplicationInfo info, int uid) {
        mInfo = info;
        mUid = uid;
        mCompatController = new ProcessCompatController(this);
    }

    void addActivityIfNeeded(ActivityRecord r) {
        if (!mActivities.contains(r)) mActivities.add(r);
    }

    List<ActivityRecord> getActivities() {
        return mActivities;
    }

    /** An input-method service started in this process makes it an IME host. */
    void onServiceStarted(ServiceInfo serviceInfo) {
        if (Manifest.permission.BIND_INPUT_METHOD.equals(serviceInfo.permission)) {
            mHasImeService = true;
        }
    }

    @Override
    void resolveOverrideConfiguration(Configuration newParentConfig) {
        super.resolveOverrideConfiguration(newParentConfig);
    }

    @Override
    public void onConfigurationChanged(Configuration newParentConfig) {
        super.onConfigurationChanged(newParentConfig);
    }

    /** The configuration the process is started with. */
    Configuration getWindowProcessControllerConfig() {
        mWindowProcessControllerConfig.setTo(getConfiguration());
        return mWindowProcessControllerConfig;
    }

    /** Sends the configuration to the process (here: records it as reported). */
    void dispatchConfiguration(Configuration config) {
        mLastReportedConfiguration.setTo(config);
    }
}
