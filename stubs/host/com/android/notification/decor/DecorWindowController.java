// Stand-in for SystemUI's live card ("island") window controller
// (com.android.notification.decor.DecorWindowController): it measures the card (178 x 200 dp),
// lays out its window at the top centre of its display, and shows, hides or refreshes that window.
// SystemUI calls updateLength and updateLayoutParams before showHideWindow and refreshWindow.
// Compiled for the tests only.
package com.android.notification.decor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class DecorWindowController {
    private final Context mContext;
    private final DecorWindowManagerImpl mDecorWindowManager;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_STATUS_BAR_SUB_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    public ViewGroup mWindowRootView;
    private int mLengthShort;
    private int mLengthLonger;
    private boolean mShowing;

    public DecorWindowController(Context context, DecorWindowManagerImpl decorWindowManager) {
        mContext = context;
        mDecorWindowManager = decorWindowManager;
        mWindowManager = context.getSystemService(WindowManager.class);
        mWindowRootView = new FrameLayout(context);
    }

    public void updateLength() {
        float density = mContext.getResources().getDisplayMetrics().density;
        mLengthShort = Math.round(178f * density);
        mLengthLonger = Math.round(200f * density);
    }

    public void updateLayoutParams() {
        mLayoutParams.width = mLengthLonger;
        mLayoutParams.height = mLengthShort;
        mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mLayoutParams.x = 0;
        mLayoutParams.y = Math.round(8f * mContext.getResources().getDisplayMetrics().density);
    }

    public void showHideWindow(boolean show) {
        if (show && !mShowing) mWindowManager.addView(mWindowRootView, mLayoutParams);
        if (!show && mShowing) mWindowManager.removeView(mWindowRootView);
        mShowing = show;
    }

    public void refreshWindow() {
        if (mShowing) mWindowManager.updateViewLayout(mWindowRootView, mLayoutParams);
    }
}
