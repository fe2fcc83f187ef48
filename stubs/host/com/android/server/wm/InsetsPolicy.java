// Stand-in for system_server's com.android.server.wm.InsetsPolicy (vendor build), with only the
// members the module reflects on. Compiled for the example and the tests only.
package com.android.server.wm;

import android.view.InsetsState;

public class InsetsPolicy {
    private final DisplayContent mDisplayContent;

    InsetsPolicy(DisplayContent displayContent) {
        mDisplayContent = displayContent;
    }

    /** The insets a window of this token (or of the policy's display) would get. */
    void getInsetsForWindowMetrics(WindowToken token, InsetsState outInsetsState) {
        DisplayContent display = token != null ? token.getDisplayContent() : mDisplayContent;
        outInsetsState.set(display.getInsetsStateController().getRawInsetsState(), true);
    }
}
