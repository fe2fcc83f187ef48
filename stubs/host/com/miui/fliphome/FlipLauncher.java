// Stand-in for the flip launcher's home activity (com.miui.fliphome.FlipLauncher): it shows the
// desktop, the app cells in the home recycler, and takes the window's touches first. Only the members
// the module reflects on are here.
package com.miui.fliphome;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.fliphome.view.LauncherAppItem;

public class FlipLauncher extends Activity {
    /** The apps on the desktop, in the order the launcher shows them. */
    static final String[] APPS = {"Phone", "Messages", "Camera", "Clock", "Weather", "Music"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flip_launcher);
        RecyclerView recycler = findViewById(R.id.recycle_view);
        // Rows keep a small gap above and below each cell.
        int rowGap = getResources().getDimensionPixelSize(R.dimen.launch_item_row_gap);
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
                outRect.set(0, rowGap, 0, rowGap);
            }
        });
        LayoutInflater inflater = getLayoutInflater();
        for (String app : APPS) {
            LauncherAppItem item = (LauncherAppItem) inflater.inflate(
                    R.layout.launcher_app_item, recycler, false);
            item.bindItem(app);
            recycler.addView(item);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
