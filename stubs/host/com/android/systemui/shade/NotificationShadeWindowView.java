// Stand-in for SystemUI's notification shade root view
// (com.android.systemui.shade.NotificationShadeWindowView), whose dispatchTouchEvent receives the
// pull-down touches. Compiled for the tests only.
package com.android.systemui.shade;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class NotificationShadeWindowView extends FrameLayout {
    public NotificationShadeWindowView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
