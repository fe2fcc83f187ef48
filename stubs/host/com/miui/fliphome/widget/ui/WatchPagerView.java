// Stand-in for the flip launcher's widget pager inside the overlay (the view the overlay keeps in
// mPagerView): it pages through the widget cards the user placed. Only the members the module
// reflects on.
package com.miui.fliphome.widget.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class WatchPagerView extends FrameLayout {
    public WatchPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds one widget card as a page. */
    public void addCard(View card) {
        addView(card);
    }

    /** Whether the pager holds one card only, so it has nothing to swipe between. */
    public boolean isSingleItem() {
        return getChildCount() <= 1;
    }
}
