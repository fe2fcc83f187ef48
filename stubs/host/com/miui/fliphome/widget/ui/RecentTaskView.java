// Stand-in for the flip launcher's recent-task widget (com.miui.fliphome.widget.ui.RecentTaskView):
// the widget card that lists the recent tasks (mValues) through its adapter. Only the members the
// module reflects on. D8 names the launcher's desugared lambdas here
// lambda$initViews$N$com-miui-fliphome-widget-ui-RecentTaskView, which javac cannot write: they
// are spelled with '_' for '-' here, and stub.LauncherClassLoader defines this class with D8's
// spelling. Compiled for the tests only.
package com.miui.fliphome.widget.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ListAdapter;

import com.android.systemui.shared.recents.model.Task;

import java.util.ArrayList;

public class RecentTaskView extends FrameLayout {
    private ArrayList<Task> mValues = new ArrayList<>();

    public RecentTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Hands the tasks to the adapter; the launcher runs it whenever the recent tasks change. */
    private void lambda$initViews$2$com_miui_fliphome_widget_ui_RecentTaskView(
            RecentTaskAdapter adapter) {
        adapter.submitList(mValues);
    }

    /** The adapter of this view's task cards. */
    class RecentTaskAdapter extends ListAdapter<Task> {
    }
}
