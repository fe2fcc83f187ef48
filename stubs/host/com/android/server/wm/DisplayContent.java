// Stand-in for system_server's com.android.server.wm.DisplayContent (vendor build): one display
// of the window tree, with its info, focus, IME window, tokens and insets. Only the members the
// module reflects on, plus the constructor the host uses. Compiled for the example and the tests
// only.
package com.android.server.wm;

import android.app.WindowConfiguration;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.DisplayInfo;

import java.util.HashMap;

public class DisplayContent extends WindowContainer {
    private final int mDisplayId;
    private final DisplayInfo mDisplayInfo;
    private final HashMap<IBinder, WindowToken> mTokenMap = new HashMap<>();
    private final InsetsStateController mInsetsStateController = new InsetsStateController();
    private final InsetsPolicy mInsetsPolicy = new InsetsPolicy(this);
    WindowState mCurrentFocus;
    WindowState mInputMethodWindow;
    boolean mLayoutNeeded;

    DisplayContent(int displayId, DisplayInfo info, RootWindowContainer root) {
        mDisplayId = displayId;
        mDisplayInfo = info;
        WindowConfiguration window = getRequestedOverrideConfiguration().windowConfiguration;
        window.setWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN);
        window.setBounds(new Rect(0, 0, info.logicalWidth, info.logicalHeight));
        window.setRotation(info.rotation);
        window.setDisplayRotation(info.rotation);
        root.addChild(this);
    }

    @Override
    DisplayContent getDisplayContent() {
        return this;
    }

    DisplayInfo getDisplayInfo() {
        return mDisplayInfo;
    }

    int getDisplayId() {
        return mDisplayId;
    }

    WindowToken getWindowToken(IBinder binder) {
        return mTokenMap.get(binder);
    }

    void addWindowToken(IBinder binder, WindowToken token) {
        mTokenMap.put(binder, token);
        addChild(token);
    }

    WindowState getImeWindow() {
        return mInputMethodWindow;
    }

    void setLayoutNeeded() {
        mLayoutNeeded = true;
    }

    InsetsStateController getInsetsStateController() {
        return mInsetsStateController;
    }

    InsetsPolicy getInsetsPolicy() {
        return mInsetsPolicy;
    }
}
