// Stand-in for the systemui-shared recent task as the flip launcher bundles it
// (com.android.systemui.shared.recents.model.Task with its TaskKey): one task of the recents list,
// with only the fields and constructors the module reflects on.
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

    public Task(TaskKey key) {
        this.key = key;
        this.topActivity = key.topActivity;
        this.baseActivity = key.baseIntent != null ? key.baseIntent.getComponent() : null;
    }

    public static class TaskKey {
        public final int id;
        public int stackId;
        public final Intent baseIntent;
        public final int userId;
        public final ComponentName topActivity;
        private int mHashCode;

        public TaskKey(TaskInfo info) {
            id = info.taskId;
            stackId = info.taskId;
            baseIntent = info.baseIntent;
            userId = info.userId;
            topActivity = info.topActivity;
            mHashCode = Objects.hash(id, stackId, 0, userId);
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof TaskKey key && key.id == id && key.userId == userId;
        }
    }
}
