package io.github.garsavan.mixflip2cover;

import android.app.Dialog;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds the values captured for a deferred MainActivity call and passes them on unchanged when
 * run. The fields are fixed at construction.
 */
public final class MainActivityRunnable
implements Runnable {
    public final MainActivity activity;
    public final Dialog dialog;
    public final Map map;
    public final List list;
    public final LinkedHashSet set;
    public final TextView firstView;
    public final String[] items;
    public final TextView secondView;

    public MainActivityRunnable(MainActivity mainActivity, Dialog dialog, Map map, List list, LinkedHashSet linkedHashSet, TextView textView, String[] stringArray, TextView textView2) {
        this.activity = mainActivity;
        this.dialog = dialog;
        this.map = map;
        this.list = list;
        this.set = linkedHashSet;
        this.firstView = textView;
        this.items = stringArray;
        this.secondView = textView2;
    }

    @Override
    public final void run() {
        // Arguments follow constructor order, which must match the parameters of the MainActivity
        // method.
        MainActivity.$r8$lambda$gT5OWuKSdG5WnfUEgtrO_WhPyXQ(this.activity, this.dialog, this.map, this.list, this.set, this.firstView, this.items, this.secondView);
    }
}
