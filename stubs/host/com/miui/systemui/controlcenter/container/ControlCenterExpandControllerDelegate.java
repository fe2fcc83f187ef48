// Stand-in for MIUI SystemUI's control centre expansion controller
// (com.miui.systemui.controlcenter.container.ControlCenterExpandControllerDelegate): it holds how far
// the control centre is pulled down, which SystemUI reports through onExpansionChanged. Compiled
// for the tests only.
package com.miui.systemui.controlcenter.container;

public class ControlCenterExpandControllerDelegate {
    private final ExpansionState mExpansionState = new ExpansionState();

    public ControlCenterExpandControllerDelegate() {
    }

    public void onExpansionChanged(float fraction) {
        mExpansionState.mValue = fraction;
    }

    public ExpansionState getExpansionState() {
        return mExpansionState;
    }

    public static final class ExpansionState {
        private float mValue;

        public Float getValue() {
            return mValue;
        }
    }
}
