// Stand-in for Mi Health's React Native root view (com.mi.health); the module tells it by its
// simple class name only. Compiled for the tests only.
package com.mi.health.home;

import android.content.Context;
import android.widget.FrameLayout;

public class YRNCRootView extends FrameLayout {
    public YRNCRootView(Context context) {
        super(context);
    }
}
