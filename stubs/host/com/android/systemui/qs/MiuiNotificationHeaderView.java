// Stand-in for MIUI SystemUI's notification shade header (com.android.systemui.qs.MiuiNotificationHeaderView),
// whose onFinishInflate the module hooks to find the native header. Compiled for the tests only.
package com.android.systemui.qs;

import android.content.Context;
import android.widget.FrameLayout;

public class MiuiNotificationHeaderView extends FrameLayout {
    public MiuiNotificationHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
