// Stand-in for the flip launcher's app cell (com.miui.fliphome.view.LauncherAppItem): the app's icon
// (app_icon) over its title (app_title), bound to one app. Only the members the module reflects on.
package com.miui.fliphome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.fliphome.R;

public class LauncherAppItem extends LinearLayout {
    public LauncherAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the app's label under its icon. */
    public void bindItem(String label) {
        ((TextView) findViewById(R.id.app_title)).setText(label);
    }
}
