// Stand-in for WeType's keyboard root view (com.tencent.wetype), which the module tells by its
// name: its first child is the top bar, its second the content. Compiled for the tests only.
package com.tencent.wetype.plugin.hld.view;

import android.content.Context;
import android.widget.FrameLayout;

public class ImeRootView extends FrameLayout {
    public ImeRootView(Context context) {
        super(context);
    }
}
