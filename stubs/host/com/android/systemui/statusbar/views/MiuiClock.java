// Stand-in for MIUI SystemUI's status-bar clock (com.android.systemui.statusbar.views.MiuiClock): a
// TextView that takes the status bar's tint when it changes. Compiled for the tests only.
package com.android.systemui.statusbar.views;

import android.content.Context;
import android.graphics.Rect;
import android.widget.TextView;

import java.util.ArrayList;

public class MiuiClock extends TextView {
    public MiuiClock(Context context) {
        super(context);
    }

    public void onDarkChanged(ArrayList<Rect> areas, float darkIntensity, int tint) {
        setTextColor(tint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
