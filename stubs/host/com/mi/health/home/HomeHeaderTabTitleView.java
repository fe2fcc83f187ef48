// Stand-in for Mi Health's home header tab title view (com.mi.health); the module tells it by its
// simple class name only. Compiled for the tests only.
package com.mi.health.home;

import android.content.Context;
import android.widget.FrameLayout;

public class HomeHeaderTabTitleView extends FrameLayout {
    public HomeHeaderTabTitleView(Context context) {
        super(context);
    }
}
