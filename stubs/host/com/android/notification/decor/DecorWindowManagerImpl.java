// Stand-in for SystemUI's com.android.notification.decor.DecorWindowManagerImpl, the manager of
// the native live card, with only the members the module reflects on (LiveIsland): the card's
// window controller, which it creates, and its pager view, null until it shows cards. Compiled for
// the tests only.
package com.android.notification.decor;

import android.content.Context;
import android.view.View;

public class DecorWindowManagerImpl {
    private final DecorWindowController mWindowController;
    private View mPagerView;

    public DecorWindowManagerImpl(Context context) {
        mWindowController = new DecorWindowController(context, this);
    }
}
