// Stand-in for the flip launcher's recent-task widget (com.miui.fliphome.widget.ui.RecentTaskView):
// the widget card that lists the recent tasks (mValues) through its adapter in its recycler, or
// shows its no-data container when there are none. Only the members the module reflects on. D8
// names the launcher's desugared lambdas here
// lambda$initViews$N$com-miui-fliphome-widget-ui-RecentTaskView, which javac cannot write: they
// are spelled with '_' for '-' here, and stub.LauncherClassLoader defines this class with D8's
// spelling. Compiled for the tests only.
package com.miui.fliphome.widget.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.android.systemui.shared.recents.model.Task;

import java.util.ArrayList;
import java.util.List;

public class RecentTaskView extends FrameLayout {
    private ArrayList<Task> mValues = new ArrayList<>();
    private final RecyclerView mRecyclerView;
    private final View mNoDataContainer;
    private boolean mIsShowRecycler;
    /** The launcher's Folme show and hide states; the module only hands them to Folme. */
    private Object mShowState;
    private Object mHideState;

    public RecentTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context, null);
        mRecyclerView.setAdapter(new RecentTaskAdapter());
        addView(mRecyclerView);
        mNoDataContainer = new FrameLayout(context);
        addView(mNoDataContainer);
        checkValues(mValues);
    }

    /** Hands the tasks to the adapter; the launcher runs it whenever the recent tasks change. */
    private void lambda$initViews$2$com_miui_fliphome_widget_ui_RecentTaskView(
            RecentTaskAdapter adapter) {
        adapter.submitList(mValues);
    }

    /** The launcher's observer of new recent tasks: keeps them, shows them or the empty state. */
    private void lambda$initViews$3$com_miui_fliphome_widget_ui_RecentTaskView(
            RecentTaskAdapter adapter, ArrayList<Task> tasks) {
        mValues = tasks;
        checkValues(mValues);
        adapter.submitList(mValues);
    }

    /** A command from the widget's host (windowResume, present, ...); nothing here reacts to it. */
    public void sendCommand(String command) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /** Shows the recycler when there are tasks, else the no-data container. */
    private void checkValues(List<Task> values) {
        mIsShowRecycler = values != null && !values.isEmpty();
        mRecyclerView.setVisibility(mIsShowRecycler ? VISIBLE : INVISIBLE);
        mNoDataContainer.setVisibility(mIsShowRecycler ? INVISIBLE : VISIBLE);
    }

    /** The adapter of this view's task cards: each card shows its task's icon and title. */
    class RecentTaskAdapter extends ListAdapter<Task> {
        private final Context mContext = getContext();

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout card = new LinearLayout(mContext);
            ImageView icon = new ImageView(mContext);
            TextView title = new TextView(mContext);
            card.addView(icon);
            card.addView(title);
            return new ViewHolder(card, icon, title);
        }

        public void onBindViewHolder(ViewHolder holder, int position) {
            Task task = getItem(position);
            holder.ivIcon.setImageDrawable(task.icon);
            holder.tvTitle.setText(task.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lambda$onBindViewHolder$0(task, view);
                }
            });
        }

        /** A tapped card brings its recent task back to the front. */
        private void lambda$onBindViewHolder$0(Task task, View view) {
            mContext.getSystemService(ActivityManager.class).moveTaskToFront(task.key.id, 0);
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView ivIcon;
            final TextView tvTitle;

            ViewHolder(View itemView, ImageView ivIcon, TextView tvTitle) {
                super(itemView);
                this.ivIcon = ivIcon;
                this.tvTitle = tvTitle;
            }
        }
    }
}
