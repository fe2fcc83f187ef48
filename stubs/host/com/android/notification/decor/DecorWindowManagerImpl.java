// Stand-in for SystemUI's com.android.notification.decor.DecorWindowManagerImpl, the manager of
// the native live card, with only the members the module reflects on (LiveIsland): the card's
// window controller, which it creates, its pager, and the pager's pages (one container a card, the
// card's root its first child), which updateContentView lays out again and onlyUpdateContentView
// adds a card to. Compiled for the tests only.
package com.android.notification.decor;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class DecorWindowManagerImpl {
    private final Context mContext;
    private final DecorPagerView mPagerView;
    private final List<ViewGroup> mChildrenViews = new ArrayList<>();
    private final DecorWindowController mWindowController;

    public DecorWindowManagerImpl(Context context) {
        mContext = context;
        mPagerView = new DecorPagerView(context);
        mWindowController = new DecorWindowController(context, this);
    }

    /** Lays every card out again, each in a new page of the pager. */
    public void updateContentView(boolean animate) {
        List<ViewGroup> cards = new ArrayList<>();
        for (ViewGroup page : mChildrenViews) {
            cards.add((ViewGroup) page.getChildAt(0));
            page.removeAllViews();
        }
        mChildrenViews.clear();
        mPagerView.removeAllViews();
        for (ViewGroup card : cards) onlyUpdateContentView(card, animate);
    }

    /** Shows a card's content: a page of its own in the pager, unless it has one already. */
    public void onlyUpdateContentView(ViewGroup content, boolean animate) {
        for (ViewGroup page : mChildrenViews) {
            if (page.getChildAt(0) == content) return;
        }
        LinearLayout page = new LinearLayout(mContext);
        page.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mChildrenViews.add(page);
        mPagerView.addView(page);
    }
}
