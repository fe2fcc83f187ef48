/*
 * Holds the pinned-apps dialog's activity, dialog, label map, checkbox rows, picked set, status
 * and slot views and package list, and on run passes all eight unchanged to
 * MainActivity.fillPinnedAppsDialog. The collections and views are held by reference, so the call
 * sees their contents as they are when run executes, not as they were when the runnable was built.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class MainActivityRunnable
implements Runnable {
    public final MainActivity activity;
    public final Dialog dialog;
    public final Map<String, String> labels;
    public final List<CheckBox> rows;
    public final LinkedHashSet<String> picked;
    public final TextView status;
    public final String[] packages;
    public final TextView slots;

    public MainActivityRunnable(MainActivity activity, Dialog dialog, Map<String, String> labels, List<CheckBox> rows, LinkedHashSet<String> picked, TextView status, String[] packages, TextView slots) {
        this.activity = activity;
        this.dialog = dialog;
        this.labels = labels;
        this.rows = rows;
        this.picked = picked;
        this.status = status;
        this.packages = packages;
        this.slots = slots;
    }

    @Override
    public final void run() {
        MainActivity.fillPinnedAppsDialog(this.activity, this.dialog, this.labels, this.rows, this.picked, this.status, this.packages, this.slots);
    }
}
