// Stand-in for WeChat's status-bar height helper (com.tencent.mm), with only the four static
// methods the module hooks: h and j read the height from the context's resources, i and k fall
// back to the given value when the resources hold none. Compiled for the tests only.
package com.tencent.mm.ui;

import android.content.Context;

public class ol {
    public static int h(Context context) {
        return i(context, 0);
    }

    public static int i(Context context, int fallback) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id != 0 ? context.getResources().getDimensionPixelSize(id) : fallback;
    }

    public static int j(Context context) {
        return h(context);
    }

    public static int k(Context context, int fallback) {
        return i(context, fallback);
    }
}
