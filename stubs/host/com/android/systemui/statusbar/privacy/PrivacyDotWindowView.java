// Stand-in for SystemUI's privacy indicator window (com.android.systemui.statusbar.privacy.PrivacyDotWindowView):
// a window holding the privacy capsule, which updateLayout lays out again. Compiled for the tests
// only.
package com.android.systemui.statusbar.privacy;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class PrivacyDotWindowView extends FrameLayout {
    private final View mPrivacyCapsule;

    public PrivacyDotWindowView(Context context) {
        super(context);
        mPrivacyCapsule = new View(context);
        addView(mPrivacyCapsule, new FrameLayout.LayoutParams(60, 30,
                Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));
    }

    public void updateLayout() {
        requestLayout();
    }
}
