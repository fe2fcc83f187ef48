// Stand-in for system_server's com.android.server.wm.WindowManagerService (vendor build): the
// service's context, lock, handler and window tree, with only the members the module reflects on
// (getWindowInsets returns void in the vendor's build). Compiled for the example and the tests
// only.
package com.android.server.wm;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.view.InsetsState;

public class WindowManagerService {
    final Context mContext;
    final WindowManagerGlobalLock mGlobalLock = new WindowManagerGlobalLock();
    final H mH = new H();
    final RootWindowContainer mRoot = new RootWindowContainer();
    boolean mTraversalRequested;
    int mDeviceState = -1;

    WindowManagerService(Context context) {
        mContext = context;
    }

    final class H extends Handler {
    }

    void requestTraversal() {
        mTraversalRequested = true;
    }

    /** The insets a window added with this token on this display would get. */
    public void getWindowInsets(int displayId, IBinder token, InsetsState outInsetsState) {
        synchronized (mGlobalLock) {
            DisplayContent display = mRoot.getDisplayContent(displayId);
            if (display == null) return;
            display.getInsetsPolicy().getInsetsForWindowMetrics(display.getWindowToken(token),
                    outInsetsState);
        }
    }

    void onDisplayDeviceStateChange(int deviceState) {
        mDeviceState = deviceState;
    }
}
