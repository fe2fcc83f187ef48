// Stand-in for WeChat's HomeUI (com.tencent.mm), holding only the layout view the module hooks:
// FitSystemWindowLayoutView caches the top inset it was fitted with in d and reports it through
// getCacheInsetsTop. Compiled for the tests only.
package com.tencent.mm.ui;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

public class HomeUI {
    public static class FitSystemWindowLayoutView extends FrameLayout {
        int d;

        public FitSystemWindowLayoutView(Context context) {
            super(context);
        }

        public int getCacheInsetsTop() {
            return d;
        }

        @Override
        protected boolean fitSystemWindows(Rect insets) {
            d = insets.top;
            return super.fitSystemWindows(insets);
        }
    }
}
