// Stand-in for SystemUI's status bar view (com.android.systemui.statusbar.phone.PhoneStatusBarView):
// it takes a touch only inside its touchable region, which SystemUI keeps to the bar's own icons.
// Compiled for the tests only.
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.graphics.Region;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PhoneStatusBarView extends FrameLayout {
    private final Region mTouchableRegion = new Region();

    public PhoneStatusBarView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchableRegion.contains((int) event.getX(), (int) event.getY());
    }
}
