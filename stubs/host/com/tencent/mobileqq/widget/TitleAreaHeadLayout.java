// Stand-in for QQ's TitleAreaHeadLayout (com.tencent.mobileqq), part of its title area; the module
// tells it by its simple class name only. Compiled for the tests only.
package com.tencent.mobileqq.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class TitleAreaHeadLayout extends FrameLayout {
    public TitleAreaHeadLayout(Context context) {
        super(context);
    }
}
