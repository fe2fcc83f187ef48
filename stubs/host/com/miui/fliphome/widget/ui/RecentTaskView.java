// Stand-in for the flip launcher's recent-tasks widget (com.miui.fliphome.widget.ui.RecentTaskView):
// the card that lists the recent tasks (mValues) through its adapter, or shows its no-data container
// when there are none. Only the members the module reflects on. Its two initViews lambdas bear the
// names the launcher's dexer gives them (lambda$initViews$N$com-miui-fliphome-widget-ui-
// RecentTaskView); Java cannot spell the dashes, so they are written with underscores here and the
// build renames them in the compiled class (pom.xml, execution recent-task-lambdas).
package com.miui.fliphome.widget.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.android.systemui.shared.recents.model.Task;

import java.util.ArrayList;
import java.util.List;

public class RecentTaskView extends FrameLayout {
    private ArrayList<Task> mValues = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private View mNoDataContainer;
    private boolean mIsShowRecycler;
    /** The launcher's miuix AnimStates of the shown and hidden list; none here. */
    private Object mShowState;
    private Object mHideState;

    public RecentTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        mRecyclerView = new RecyclerView(getContext(), null);
        mNoDataContainer = new View(getContext());
        addView(mRecyclerView);
        addView(mNoDataContainer);
        mRecyclerView.setAdapter(new RecentTaskAdapter(getContext()));
        checkValues(mValues);
    }

    /** The recents model delivered a new task list (the observer of initViews). */
    private void lambda$initViews$3$com_miui_fliphome_widget_ui_RecentTaskView(
            RecentTaskAdapter adapter, ArrayList<Task> tasks) {
        mValues = tasks;
    }

    /** Shows the current task list (the apply step of initViews). */
    private void lambda$initViews$2$com_miui_fliphome_widget_ui_RecentTaskView(
            RecentTaskAdapter adapter) {
        checkValues(mValues);
        adapter.submitList(mValues);
    }

    private void checkValues(List<Task> values) {
        mIsShowRecycler = values != null && !values.isEmpty();
        mRecyclerView.setVisibility(mIsShowRecycler ? VISIBLE : INVISIBLE);
        mNoDataContainer.setVisibility(mIsShowRecycler ? INVISIBLE : VISIBLE);
    }

    /** Commands of the widget host, such as windowResume and present. */
    public void sendCommand(String command) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public class RecentTaskAdapter extends ListAdapter<Task, RecentTaskAdapter.TaskHolder> {
        private final Context mContext;

        RecentTaskAdapter(Context context) {
            mContext = context;
        }

        @Override
        public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TaskHolder(new ImageView(mContext));
        }

        @Override
        public void onBindViewHolder(TaskHolder holder, int position) {
            Task task = getItem(position);
            holder.ivIcon.setImageDrawable(task.icon);
            // A tap opens the task the card shows.
            holder.itemView.setOnClickListener(view -> mContext.startActivity(task.key.baseIntent));
        }

        public class TaskHolder extends RecyclerView.ViewHolder {
            final ImageView ivIcon;

            TaskHolder(ImageView icon) {
                super(icon);
                ivIcon = icon;
            }
        }
    }
}
