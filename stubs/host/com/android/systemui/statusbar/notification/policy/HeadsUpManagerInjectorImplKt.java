// Stand-in for MIUI SystemUI's heads-up helpers (com.android.systemui.statusbar.notification.policy.HeadsUpManagerInjectorImplKt):
// miuiHeadsUpInset gives the top inset of a heads-up notification, 20 dp. Compiled for the tests
// only.
package com.android.systemui.statusbar.notification.policy;

import android.content.Context;

public final class HeadsUpManagerInjectorImplKt {
    private HeadsUpManagerInjectorImplKt() {
    }

    public static int miuiHeadsUpInset(Context context) {
        return Math.round(20f * context.getResources().getDisplayMetrics().density);
    }
}
