// Stand-in for SystemUI's notification panel expansion controller
// (com.android.systemui.shade.NotificationPanelExpandController): it holds how far the shade is
// pulled down, which SystemUI reports through onExpansionChanged. Compiled for the tests only.
package com.android.systemui.shade;

public class NotificationPanelExpandController {
    private final ExpansionState mExpansionState = new ExpansionState();

    public NotificationPanelExpandController() {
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
