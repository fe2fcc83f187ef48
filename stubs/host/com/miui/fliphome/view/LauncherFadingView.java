// Stand-in for the flip launcher's desktop fade layer (com.miui.fliphome.view.LauncherFadingView):
// a view that darkens the desktop towards its bottom edge. Only the members the module reflects on.
package com.miui.fliphome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class LauncherFadingView extends View {
    private final Paint paint = new Paint();

    public LauncherFadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.TRANSPARENT,
                Color.argb(160, 0, 0, 0), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
