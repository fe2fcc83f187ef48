// Stand-in for MIUI SystemUI's control centre (com.miui.systemui.controlcenter.ControlCenterImpl):
// it keeps its expanded state and tells its expand listeners when it opens. Compiled for the tests
// only.
package com.miui.systemui.controlcenter;

import com.miui.interfaces.shade.ShadeWrapper;

import java.util.ArrayList;

public class ControlCenterImpl {
    private final ArrayList<ShadeWrapper.OnExpandChangedListener> mCallbacks = new ArrayList<>();
    private boolean mExpanded;

    public ControlCenterImpl() {
    }

    public void addCallback(ShadeWrapper.OnExpandChangedListener callback) {
        mCallbacks.add(callback);
    }

    public boolean getExpanded() {
        return mExpanded;
    }

    public void expand(boolean animate) {
        mExpanded = true;
        for (ShadeWrapper.OnExpandChangedListener callback : new ArrayList<>(mCallbacks)) {
            callback.onExpandChanged(true);
        }
    }
}
