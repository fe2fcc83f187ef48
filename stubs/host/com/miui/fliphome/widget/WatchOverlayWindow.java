// Stand-in for the flip launcher's widget overlay window (com.miui.fliphome.widget.WatchOverlayWindow):
// its input monitor watches the touches on the cover screen and takes a downward drag that starts on
// the overlay to pull the overlay itself. Only the members the module reflects on.
package com.miui.fliphome.widget;

import android.view.MotionEvent;

public class WatchOverlayWindow {
    private final float touchSlop;
    private float downY;
    private boolean dragging;

    public WatchOverlayWindow(float touchSlop) {
        this.touchSlop = touchSlop;
    }

    /** Whether the overlay takes this touch for its own drag. */
    public boolean onInputMonitorEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getRawY() - downY > touchSlop) dragging = true;
                break;
            default:
                break;
        }
        return dragging;
    }
}
