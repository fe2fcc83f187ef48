// Stand-in for SystemUI's notification panel expansion controller
// (com.android.systemui.shade.NotificationPanelExpandController): it holds how far the shade is
// pulled down, which SystemUI reports through onExpansionChanged, and opens it on request. Compiled
// for the tests only.
package com.android.systemui.shade;

public class NotificationPanelExpandController {
    private final ExpansionState mExpansionState = new ExpansionState();

    public NotificationPanelExpandController() {
    }

    /** Opens the shade fully. */
    public void show(boolean animate) {
        mExpansionState.mValue = 1f;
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
