// Stand-in for SystemUI's live card ("island") manager (com.android.notification.decor.DecorWindowManagerImpl):
// it owns the card's window controller and the pager of cards, which is built with the first card
// and is not here. Compiled for the tests only.
package com.android.notification.decor;

import android.content.Context;
import android.view.ViewGroup;

public class DecorWindowManagerImpl {
    public final DecorWindowController mWindowController;
    private ViewGroup mPagerView;

    public DecorWindowManagerImpl(Context context) {
        mWindowController = new DecorWindowController(context, this);
    }
}
