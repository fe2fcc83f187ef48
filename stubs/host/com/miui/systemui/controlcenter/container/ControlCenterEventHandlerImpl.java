// Stand-in for MIUI SystemUI's control centre touch handler
// (com.miui.systemui.controlcenter.container.ControlCenterEventHandlerImpl): SystemUI hands it the
// touches of a pull-down, and it keeps where the pull started. Compiled for the tests only.
package com.miui.systemui.controlcenter.container;

import android.view.MotionEvent;

public class ControlCenterEventHandlerImpl {
    public float mDownX = -1f;

    public boolean handleExpandEvent(MotionEvent event, String from) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mDownX = event.getRawX();
        return true;
    }
}
