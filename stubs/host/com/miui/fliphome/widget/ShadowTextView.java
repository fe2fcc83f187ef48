// Stand-in for the flip launcher's title text (com.miui.fliphome.widget.ShadowTextView): a text view
// drawn with a soft shadow so it reads on any wallpaper. Only the members the module reflects on.
package com.miui.fliphome.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShadowTextView extends TextView {
    public ShadowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getPaint().setShadowLayer(4f, 0f, 1f, Color.argb(96, 0, 0, 0));
        super.onDraw(canvas);
    }
}
