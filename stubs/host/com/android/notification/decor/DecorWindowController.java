// Stand-in for SystemUI's com.android.notification.decor.DecorWindowController, the window of the
// native live card ("island"), with only the members the module reflects on (LiveIsland): the
// card's root view, window manager, window params and side lengths, updateLength, which takes the
// sides from the display's density, and updateLayoutParams, which sizes the window by them at the
// top centre of the display (through the module's hooks on every call, as the framework's patch
// runs them). Compiled for the tests only.
package com.android.notification.decor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.github.libxposed.api.XposedModule;

public class DecorWindowController {
    private final DecorWindowManagerImpl mDecorWindowManager;
    private final WindowManager mWindowManager;
    private View mWindowRootView;
    private final WindowManager.LayoutParams mLayoutParams;
    private int mLengthShort;
    private int mLengthLonger;

    public DecorWindowController(Context context, DecorWindowManagerImpl decorWindowManager) {
        mDecorWindowManager = decorWindowManager;
        mWindowManager = context.getSystemService(WindowManager.class);
        mWindowRootView = new FrameLayout(context);
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        updateLength();
        updateLayoutParams();
    }

    private void updateLength() {
        float density = mWindowRootView.getResources().getDisplayMetrics().density;
        mLengthShort = Math.round(178f * density);
        mLengthLonger = Math.round(178f * density);
    }

    private void updateLayoutParams() {
        // The module also calls this itself (LiveIsland.refresh); its hooks run on every call.
        if (XposedModule.throughHooks(DecorWindowController.class, "updateLayoutParams",
                new Class<?>[0], this)) return;
        mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mLayoutParams.x = 0;
        mLayoutParams.y = 0;
        mLayoutParams.width = mLengthLonger;
        mLayoutParams.height = mLengthShort;
    }
}
