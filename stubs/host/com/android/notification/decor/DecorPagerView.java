// Stand-in for the pager of SystemUI's live card (the view that pages through the cards of
// com.android.notification.decor.DecorWindowManagerImpl), with only the members the module reflects
// on (LiveIsland): the item width, which updateLength takes from the display's density as
// DecorWindowController.updateLength takes the card's sides. Compiled for the tests only.
package com.android.notification.decor;

import android.content.Context;
import android.widget.FrameLayout;

public class DecorPagerView extends FrameLayout {
    private int mItemViewWidth;

    public DecorPagerView(Context context) {
        super(context);
        updateLength();
    }

    private void updateLength() {
        mItemViewWidth = Math.round(178f * getResources().getDisplayMetrics().density);
    }
}
