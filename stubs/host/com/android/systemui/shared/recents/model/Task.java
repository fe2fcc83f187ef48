// Stand-in for SystemUI's shared recents model (com.android.systemui.shared.recents.model.Task) as
// the flip launcher bundles it: one recent task and its key. Only the members the module reflects
// on. Compiled for the tests only.
package com.android.systemui.shared.recents.model;

import android.app.TaskInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.Objects;

public class Task {
    public TaskKey key;
    public Drawable icon;
    public String title;
    public String titleDescription;
    public ComponentName topActivity;
    public ComponentName baseActivity;

    public Task() {
    }

    public static class TaskKey {
        public final int id;
        public int stackId;
        public final int userId;
        public final Intent baseIntent;
        public ComponentName topActivity;
        private final int mHashCode;

        public TaskKey(TaskInfo t) {
            id = t.taskId;
            userId = t.userId;
            baseIntent = t.baseIntent;
            topActivity = t.topActivity;
            mHashCode = Objects.hash(id, stackId, 0, userId);
        }
    }
}
