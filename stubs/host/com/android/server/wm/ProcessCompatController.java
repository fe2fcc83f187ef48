// Stand-in for system_server's vendor class com.android.server.wm.ProcessCompatController: a
// process's fixed-aspect-ratio compat state on the cover display (state bit 0x08), its bounds and
// scales, applied to the process's configurations. Only the members the module reflects on.
// Compiled for the example and the tests only.
package com.android.server.wm;

import android.content.res.Configuration;
import android.graphics.Rect;

public class ProcessCompatController implements ProcessCompatControllerStub {
    static final int FIXED_ASPECT_RATIO = 0x08;
    private final WindowProcessController mProcess;
    private Rect mBounds = new Rect();
    private float mCurrentScale = 1F;
    private float mGlobalScale = -1F;
    private int mState;
    private int mLastState = -1;

    ProcessCompatController(WindowProcessController process) {
        mProcess = process;
    }

    boolean shouldNotUseFixedAspectRatio() {
        return (mState & FIXED_ASPECT_RATIO) == 0;
    }

    /** Sends the compat state to the process when it changed (here: records it as sent). */
    void sendCompatState() {
        if (mState != mLastState) mLastState = mState;
    }

    void updateOverrideConfiguration(Configuration requestedOverride, Configuration mergedOverride) {
        applyCompatBounds(requestedOverride);
    }

    void updateConfiguration(Configuration merged) {
        applyCompatBounds(merged);
    }

    Configuration getCompatConfiguration(Configuration config) {
        if (shouldNotUseFixedAspectRatio()) return config;
        Configuration compat = new Configuration(config);
        applyCompatBounds(compat);
        return compat;
    }

    private void applyCompatBounds(Configuration config) {
        if (shouldNotUseFixedAspectRatio()) return;
        config.windowConfiguration.setBounds(mBounds);
        config.windowConfiguration.setAppBounds(mBounds);
    }
}
