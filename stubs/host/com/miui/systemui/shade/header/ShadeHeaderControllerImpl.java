// Stand-in for MIUI SystemUI's shade header controller (com.miui.systemui.shade.header.ShadeHeaderControllerImpl):
// it gives the height of the combined shade header, 130 dp. Compiled for the tests only.
package com.miui.systemui.shade.header;

import android.content.Context;

public class ShadeHeaderControllerImpl {
    private final Context context;

    public ShadeHeaderControllerImpl(Context context) {
        this.context = context;
    }

    public float getCombinedHeaderHeight() {
        return 130f * context.getResources().getDisplayMetrics().density;
    }
}
