// Stand-in for system_server's com.android.server.wm.WindowState (vendor build): one window and
// the insets it is given, with only the members the module reflects on. Compiled for the example
// and the tests only.
package com.android.server.wm;

import android.util.MergedConfiguration;
import android.view.InsetsState;
import android.view.WindowInsets;
import android.view.WindowManager;

import android.window.ActivityWindowInfo;
import android.window.ClientWindowFrames;

import java.util.function.Consumer;

public class WindowState extends WindowContainer {
    final WindowManager.LayoutParams mAttrs;
    final ActivityRecord mActivityRecord;
    final int mOwnerUid;
    int mRequestedVisibleTypes = WindowInsets.Type.defaultVisible();
    final InsetsState mLastReportedInsetsState = new InsetsState();
    final Session mSession;
    private final ClientWindowFrames mFrames = new ClientWindowFrames();
    final ClientWindowFrames mLastReportedFrames = new ClientWindowFrames();
    final MergedConfiguration mLastReportedConfiguration = new MergedConfiguration();

    WindowState(Session s, WindowToken token, WindowManager.LayoutParams a, int ownerId) {
        mSession = s;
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

    /** Takes the frames laid out for the window's requested size. */
    void setFrames(ClientWindowFrames clientWindowFrames, int requestedWidth, int requestedHeight) {
        mFrames.setTo(clientWindowFrames);
    }

    /** Fills the frames and configuration reported to the client, and keeps them as reported. */
    void fillClientWindowFramesAndConfiguration(ClientWindowFrames outFrames,
            MergedConfiguration outMergedConfiguration, ActivityWindowInfo outActivityWindowInfo,
            boolean useLatestConfig, boolean relayoutVisible) {
        outFrames.setTo(mFrames);
        outMergedConfiguration.setConfiguration(getDisplayContent().getConfiguration(),
                getMergedOverrideConfiguration());
        mLastReportedFrames.setTo(outFrames);
        mLastReportedConfiguration.setTo(outMergedConfiguration);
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
