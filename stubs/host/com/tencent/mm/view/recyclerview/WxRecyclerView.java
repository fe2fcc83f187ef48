// Stand-in for WeChat's contacts list (com.tencent.mm), which the module tells by its name.
// Compiled for the tests only.
package com.tencent.mm.view.recyclerview;

import android.content.Context;
import android.widget.FrameLayout;

public class WxRecyclerView extends FrameLayout {
    public WxRecyclerView(Context context) {
        super(context);
    }
}
