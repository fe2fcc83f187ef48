/*
 * Keeps a per-display record of fullscreen state, fed by a broadcast from the framework side, and
 * uses it to decide whether a panel should hide on a display. start must run first, because it
 * stores the context and change callback that homeTransition and transitionStart read.
 * transitionStart looks at the top task on a display, and if that task belongs to the flip home
 * package it opens a 1200 ms window. During that window hidePanel returns false and the panel
 * stays shown.
 */
package io.github.garsavan.mixflip2cover;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CoverAppPolicy {
    private static final String ACTION_FW_WINDOW_STATE = "io.github.garsavan.mixflip2cover.FW_WINDOW_STATE";
    private static final String TAG = "MF2C.AppPolicy";
    static Context context;
    static Runnable changed;
    /**
     * Keyed by display id, and updated only by the receiver. A display with no entry counts as not
     * fullscreen.
     */
    static final Map<Integer, Boolean> frameworkFullscreen = new ConcurrentHashMap<>();
    /**
     * An uptime deadline in milliseconds; 0 means no home transition is pending.
     */
    static volatile long homeTransitionUntil;

    private CoverAppPolicy() {
    }

    static void start(Context context, Runnable changed) {
        CoverAppPolicy.context = context;
        CoverAppPolicy.changed = changed;
        // The receiver is exported, but broadcasts reach it only from senders that hold the status
        // bar service permission.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                try {
                    int display = intent.getIntExtra("display", -1);
                    // A missing display extra defaults to -1, so such intents are dropped before
                    // they touch the map.
                    if (display < 0) {
                        return;
                    }
                    boolean fullscreen = intent.getBooleanExtra("fullscreen", false);
                    frameworkFullscreen.put(display, fullscreen);
                    // Only the default display's report carries the foreground package passed on
                    // to the status style.
                    if (display == Display.DEFAULT_DISPLAY) {
                        String packageName = intent.getStringExtra("package");
                        if (packageName != null && !packageName.isEmpty()) {
                            NativeStatusStyle.onForegroundPackage(packageName);
                        }
                    }
                    // A fullscreen report cancels any pending home window, so hidePanel can hide
                    // the panel at once.
                    if (fullscreen) {
                        homeTransitionUntil = 0L;
                    }
                    changed.run();
                } catch (RuntimeException e) {
                    Log.w(TAG, "window state update skipped", e);
                }
            }
        }, new IntentFilter(ACTION_FW_WINDOW_STATE), CoverGeometry.STATUS_BAR_PERMISSION, null, Context.RECEIVER_EXPORTED);
    }

    static boolean hidePanel(int displayId) {
        // Example: transitionStart at uptime 5000 sets the deadline to 6200, so every call before
        // 6200 keeps the panel visible.
        if (SystemClock.uptimeMillis() < homeTransitionUntil) {
            return false;
        }
        // A null or false entry for the display means show.
        return FrameworkRuntime.active() && Boolean.TRUE.equals(frameworkFullscreen.get(displayId));
    }

    static void homeTransition(boolean active) {
        homeTransitionUntil = active ? SystemClock.uptimeMillis() + 1200L : 0L;
        Runnable runnable = changed;
        if (runnable != null) {
            runnable.run();
        }
    }

    static void transitionStart(int targetDisplay) {
        Context context = CoverAppPolicy.context;
        if (context == null) {
            return;
        }
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) {
                return;
            }
            // Scans at most 5 running tasks. The first task on the target display decides the
            // outcome, and the method returns even when that task is not home.
            for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(5)) {
                // The task's display id is read through reflection; a missing field throws and is
                // swallowed below.
                Object displayId = CoverGeometry.field(task, "displayId");
                if (displayId instanceof Integer && (Integer) displayId == targetDisplay
                        && task.topActivity != null) {
                    String packageName = task.topActivity.getPackageName();
                    if (CoverGeometry.FLIPHOME.equals(packageName)) {
                        NativeStatusStyle.homeInk = NativeStatusStyle.wallpaperInk(CoverAppPolicy.context);
                        NativeStatusStyle.homeInkUntil = SystemClock.uptimeMillis() + 1200L;
                        homeTransition(true);
                    }
                    return;
                }
            }
        } catch (RuntimeException | ReflectiveOperationException ignored) {
        }
    }
}
