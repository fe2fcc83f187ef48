// Stand-in for system_server's com.android.server.wm.WindowState (vendor build): one window and
// the insets it is given, with only the members the module reflects on. Compiled for the example
// and the tests only.
package com.android.server.wm;

import android.view.InsetsState;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.function.Consumer;

public class WindowState extends WindowContainer {
    final WindowManager.LayoutParams mAttrs;
    final ActivityRecord mActivityRecord;
    final int mOwnerUid;
    int mRequestedVisibleTypes = WindowInsets.Type.defaultVisible();
    final InsetsState mLastReportedInsetsState = new InsetsState();

    WindowState(WindowToken token, WindowManager.LayoutParams a, int ownerId) {
        mAttrs = a;
        mOwnerUid = ownerId;
        mActivityRecord = token.asActivityRecord();
        token.addChild(this);
        if (a.type == WindowManager.LayoutParams.TYPE_INPUT_METHOD) {
            getDisplayContent().mInputMethodWindow = this;
        }
    }

    InsetsState getInsetsState(boolean includeTransient) {
        return getDisplayContent().getInsetsStateController().getRawInsetsState();
    }

    InsetsState getInsetsState() {
        return getInsetsState(false);
    }

    InsetsState getInsetsStateWithVisibilityOverride() {
        return new InsetsState(getInsetsState(), true);
    }

    void fillInsetsState(InsetsState outInsetsState, boolean copySources) {
        outInsetsState.set(getInsetsState(), copySources);
    }

    /** Reports the window's current insets to its client (here: records them as reported). */
    void notifyInsetsChanged() {
        fillInsetsState(mLastReportedInsetsState, true);
    }

    int getRequestedVisibleTypes() {
        return mRequestedVisibleTypes;
    }

    boolean isRequestedVisible(int types) {
        return (mRequestedVisibleTypes & types) != 0;
    }

    @Override
    void forAllWindows(Consumer<WindowState> callback, boolean traverseTopToBottom) {
        callback.accept(this);
        super.forAllWindows(callback, traverseTopToBottom);
    }
}
