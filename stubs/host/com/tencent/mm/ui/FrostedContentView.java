// Stand-in for WeChat's tab page container (com.tencent.mm), which the module tells by its name.
// Compiled for the tests only.
package com.tencent.mm.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class FrostedContentView extends FrameLayout {
    public FrostedContentView(Context context) {
        super(context);
    }
}
