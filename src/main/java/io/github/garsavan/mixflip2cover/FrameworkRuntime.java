package io.github.garsavan.mixflip2cover;

import android.os.SystemClock;

import java.lang.reflect.Method;

/**
 * Reads the readiness property published by the framework module.
 */
final class FrameworkRuntime {
    static final String READY = "debug.mixflip2cover.fw_ready";
    static final String VERSION = "100";
    static final String ACTION = "io.github.garsavan.mixflip2cover.FW_WINDOW_STATE";
    static final String ACTION_RESTORE = "io.github.garsavan.mixflip2cover.RESTORE_SYSTEM";

    /**
     * Looked up lazily. Concurrent first calls may each look it up and store the same Method.
     */
    private static volatile Method propGet;
    // Once the property matches VERSION the positive result is cached.
    private static volatile boolean readyCached;
    // Limits property reads to one per second while not ready.
    private static volatile long lastCheck;

    private FrameworkRuntime() { }

    static String readProperty() {
        try {
            Method get = propGet;
            if (get == null) {
                get = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class, String.class);
                propGet = get;
            }
            // A reflection failure returns the same default as an unset property, so both read as
            // not ready.
            return (String) get.invoke(null, READY, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Returns whether the framework module has reported itself ready with the expected version. */
    static boolean active() {
        if (readyCached) return true;
        long now = SystemClock.uptimeMillis();
        // lastCheck 0 means the property has never been read, so the first call always reads it.
        // After that, reads happen at most once per 1000ms.
        if (now - lastCheck < 1000 && lastCheck != 0) return false;
        lastCheck = now;
        boolean ready = VERSION.equals(readProperty());
        if (ready) readyCached = true; // only the positive result is cached
        return ready;
    }
}
