// Stand-in for QQ's ImmersiveTitleBar2 (com.tencent.mobileqq), part of its title area; the module
// tells it by its simple class name only. Compiled for the tests only.
package com.tencent.mobileqq.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ImmersiveTitleBar2 extends FrameLayout {
    public ImmersiveTitleBar2(Context context) {
        super(context);
    }
}
