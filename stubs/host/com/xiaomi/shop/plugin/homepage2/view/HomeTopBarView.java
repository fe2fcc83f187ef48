// Stand-in for Xiaomi Shop's home top bar (com.xiaomi.shop), with only the fields the module
// reflects on: the status-bar height it keeps, its own height (status bar plus bar) and the root
// view sized to it. Compiled for the tests only.
package com.xiaomi.shop.plugin.homepage2.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class HomeTopBarView extends FrameLayout {
    public int statusBarHeight;
    public int mViewHeight;
    public View mRootView;

    public HomeTopBarView(Context context) {
        super(context);
    }
}
