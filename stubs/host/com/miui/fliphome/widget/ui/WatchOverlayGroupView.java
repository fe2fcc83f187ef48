// Stand-in for the flip launcher's widget overlay (com.miui.fliphome.widget.ui.WatchOverlayGroupView):
// the layer over the desktop holding the widget pager (mPagerView). Only the members the module
// reflects on.
package com.miui.fliphome.widget.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class WatchOverlayGroupView extends FrameLayout {
    private WatchPagerView mPagerView;

    public WatchOverlayGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPagerView = new WatchPagerView(context, null);
        addView(mPagerView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
