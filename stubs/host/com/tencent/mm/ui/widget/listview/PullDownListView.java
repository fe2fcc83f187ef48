// Stand-in for WeChat's "me" page list (com.tencent.mm), which the module tells by its name.
// Compiled for the tests only.
package com.tencent.mm.ui.widget.listview;

import android.content.Context;
import android.widget.FrameLayout;

public class PullDownListView extends FrameLayout {
    public PullDownListView(Context context) {
        super(context);
    }
}
