/*
 * Exposes the module's settings as typed getters over whichever SharedPreferences is installed,
 * either remote through the Xposed module via init or local via initLocal. Each getter falls back
 * to a default when none is installed or a read throws. Several getters combine keys, so one
 * switch can gate or force others. One shared change listener clears the pinned-widget overrides
 * when their key changes. It then posts a notification to the registered Runnables on the main
 * thread. overridePinnedWidget lets pinned settings apply before the preference change arrives.
 */
package io.github.garsavan.mixflip2cover;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.libxposed.api.XposedModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ModuleConfig {

    /**
     * Keys in the "panel" preference file; defaults live in the getters, not here.
     */
    static final String PREFS_NAME = "panel";
    static final String KEY_PANEL = "panel_enabled";
    static final String KEY_BATTERY_NUMBER = "battery_number";
    static final String KEY_DUAL_SIM = "dual_sim";
    static final String KEY_LIVE_ISLAND = "live_island";
    static final String KEY_UNIVERSAL_COMPAT = "universal_compat";
    static final String KEY_IMMERSIVE = "immersive_enabled";
    static final String KEY_HIDE_APP_NAMES = "hide_app_names";
    static final String KEY_PINNED_WIDGET_ENABLED = "widget_pinned_apps_enabled";
    static final String KEY_PINNED_WIDGET_APPS = "widget_pinned_apps";
    /**
     * Cap enforced by both parsePinnedApps and serializePinnedApps.
     */
    static final int MAX_PINNED_WIDGET_APPS = 4;
    static final String KEY_THIRD_PARTY_IME = "third_party_ime";
    /** 盖板允许所有应用显示（默认开）。 */
    static final String KEY_ALLOW_ALL_COVER_APPS = "cover_allow_all_apps";
    /** 盖板通知直接打开对应应用（默认开）。 */
    static final String KEY_DIRECT_OPEN_COVER_NOTIF = "cover_direct_open_notif";
    /** 详细调试日志（默认关）。 */
    static final String KEY_VERBOSE_LOG = "verbose_log";
    static final boolean DEFAULT_THIRD_PARTY_IME = false;
    private static final String TAG = "MF2C.Config";

    /** 外部覆盖，优先于偏好值；对应键变化时清除。 */
    private static volatile Boolean pinnedEnabledOverride;
    /**
     * A null override means the stored preference value is used.
     */
    private static volatile String pinnedAppsOverride;

    /**
     * Getters read this once into a local, so a concurrent swap by initLocal cannot null it
     * mid-read.
     */
    static volatile SharedPreferences prefs;
    /**
     * Created once and reused so initLocal can unregister the same instance from the old
     * preferences.
     */
    static SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    private ModuleConfig() {
    }

    /**
     * Copy-on-write lets a listener add or remove listeners while the main thread iterates.
     */
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * The first installed preferences win: once prefs is set, including by initLocal, later calls
     * do nothing.
     */
    static void init(XposedModule module) {
        synchronized (ModuleConfig.class) {
            if (prefs != null) {
                return;
            }
            prefs = module.getRemotePreferences(PREFS_NAME);
            prefs.registerOnSharedPreferenceChangeListener(ensureChangeListener());
        }
    }

    /**
     * 改用本地偏好，并把变化监听从旧偏好移到新偏好上。
     */
    static void initLocal(SharedPreferences localPrefs) {
        if (localPrefs == null) {
            return;
        }
        synchronized (ModuleConfig.class) {
            SharedPreferences old = prefs;
            SharedPreferences.OnSharedPreferenceChangeListener l = ensureChangeListener();
            // The same object is skipped so the listener is not registered twice.
            if (old == localPrefs) {
                return;
            }
            if (old != null) {
                try {
                    old.unregisterOnSharedPreferenceChangeListener(l);
                } catch (RuntimeException ignored) {
                }
            }
            prefs = localPrefs;
            localPrefs.registerOnSharedPreferenceChangeListener(l);
        }
    }

    private static SharedPreferences.OnSharedPreferenceChangeListener ensureChangeListener() {
        if (changeListener == null) {
            // Only the matching key clears its override, so an override persists until that
            // preference actually changes.
            changeListener = (sp, key) -> {
                if (KEY_PINNED_WIDGET_ENABLED.equals(key)) {
                    pinnedEnabledOverride = null;
                } else if (KEY_PINNED_WIDGET_APPS.equals(key)) {
                    pinnedAppsOverride = null;
                }
                // Without a main looper, listeners are not notified, but override clearing has
                // already happened.
                Looper mainLooper = Looper.getMainLooper();
                if (mainLooper == null) {
                    return;
                }
                // A RuntimeException from one listener is logged and the rest still run.
                new Handler(mainLooper).post(() -> {
                    ModLog.i(TAG, "preference changed key=" + key);
                    for (Runnable listener : listeners) {
                        try {
                            listener.run();
                        } catch (RuntimeException e) {
                            Log.w(TAG, "listener failed", e);
                        }
                    }
                });
            };
        }
        return changeListener;
    }

    /** 立即覆盖固定组件设置，无需等待偏好变化。 */
    static void overridePinnedWidget(boolean enabled, String apps) {
        // A null list is stored as "" so the override still counts as set and yields no apps.
        pinnedEnabledOverride = enabled;
        pinnedAppsOverride = apps == null ? "" : apps;
    }

    static void addListener(Runnable listener) {
        if (listener != null) {
            // The same Runnable registered twice runs once per change.
            listeners.addIfAbsent(listener);
        }
    }

    static void removeListener(Runnable listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    static boolean panelEnabled() {
        return getBoolean(KEY_PANEL, true);
    }

    static boolean immersiveEnabled() {
        return getBoolean(KEY_IMMERSIVE, true);
    }

    static boolean frameworkFullscreen() {
        // Fullscreen additionally requires the framework runtime to be active.
        return FrameworkRuntime.active() && immersiveEnabled();
    }

    static boolean hideAppNames() {
        return getBoolean(KEY_HIDE_APP_NAMES, false);
    }

    static boolean pinnedWidgetEnabled() {
        Boolean o = pinnedEnabledOverride;
        if (o != null) {
            return o;
        }
        return getBoolean(KEY_PINNED_WIDGET_ENABLED, false);
    }

    static String pinnedWidgetAppsRaw() {
        String o = pinnedAppsOverride;
        if (o != null) {
            return o;
        }
        return getString(KEY_PINNED_WIDGET_APPS, "");
    }

    static List<String> pinnedWidgetApps() {
        return parsePinnedApps(pinnedWidgetAppsRaw());
    }

    static boolean hasPinnedWidgetApps() {
        return pinnedWidgetEnabled() && !pinnedWidgetApps().isEmpty();
    }

    /**
     * Splits on commas, trims, drops blanks and "com.miui.fliphome", removes duplicates while
     * keeping first-seen order, and stops at four, e.g. " a, b,,a,com.miui.fliphome,c,d,e" gives
     * [a, b, c, d].
     */
    static List<String> parsePinnedApps(String raw) {
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String[] parts = raw.split(",");
        for (String part : parts) {
            String pkg = part == null ? "" : part.trim();
            if (pkg.isEmpty() || "com.miui.fliphome".equals(pkg)) {
                continue;
            }
            out.add(pkg);
            if (out.size() >= MAX_PINNED_WIDGET_APPS) {
                break;
            }
        }
        if (out.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(out);
    }

    /**
     * Applies the same filtering as parsePinnedApps, so parsing the output returns the same list;
     * n counts only appended packages.
     */
    static String serializePinnedApps(List<String> packages) {
        if (packages == null || packages.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        int n = 0;
        for (String pkg : packages) {
            String p = pkg == null ? "" : pkg.trim();
            if (p.isEmpty() || "com.miui.fliphome".equals(p) || !seen.add(p)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(p);
            n++;
            if (n >= MAX_PINNED_WIDGET_APPS) {
                break;
            }
        }
        return sb.toString();
    }

    /** 是否有任一桌面相关功能开启。 */
    static boolean desktopEnabled() {
        return panelEnabled()
            || liveIslandEnabled()
            || immersiveEnabled()
            || hideAppNames()
            || hasPinnedWidgetApps();
    }

    static boolean batteryNumber() {
        return panelEnabled() && getBoolean(KEY_BATTERY_NUMBER, false);
    }

    static boolean dualSim() {
        return panelEnabled() && getBoolean(KEY_DUAL_SIM, false);
    }

    static boolean liveIslandEnabled() {
        // An enabled panel forces the island on whatever its own key says, whereas batteryNumber
        // and dualSim need both the panel and their key.
        return panelEnabled() || getBoolean(KEY_LIVE_ISLAND, true);
    }

    static boolean universalCompatEnabled() {
        // Universal compat is off whenever immersive mode is off.
        return immersiveEnabled() && getBoolean(KEY_UNIVERSAL_COMPAT, true);
    }

    static boolean coverThirdPartyImeEnabled() {
        return getBoolean(KEY_THIRD_PARTY_IME, DEFAULT_THIRD_PARTY_IME);
    }

    static boolean allowAllCoverApps() {
        return getBoolean(KEY_ALLOW_ALL_COVER_APPS, true);
    }
    static boolean directOpenCoverNotifications() {
        return getBoolean(KEY_DIRECT_OPEN_COVER_NOTIF, true);
    }
    static boolean verboseLog() {
        return getBoolean(KEY_VERBOSE_LOG, false);
    }

    static boolean compatEnabled(String scene) {
        if (scene == null || scene.isEmpty()) {
            return false;
        }
        // Per-scene key built as "compat_" + scene, defaulting to true, e.g. "wechat" reads
        // "compat_wechat", and only when universal compat is on.
        return universalCompatEnabled() && getBoolean("compat_" + scene, true);
    }

    /**
     * Any RuntimeException, such as a ClassCastException when the key holds another type, yields
     * the default.
     */
    private static boolean getBoolean(String key, boolean defaultValue) {
        try {
            SharedPreferences p = prefs;
            if (p != null) {
                return p.getBoolean(key, defaultValue);
            }
        } catch (RuntimeException ignored) {
        }
        return defaultValue;
    }

    private static String getString(String key, String defaultValue) {
        try {
            SharedPreferences p = prefs;
            if (p != null) {
                String v = p.getString(key, defaultValue);
                // A stored null is replaced by the default so callers never get null.
                return v != null ? v : defaultValue;
            }
        } catch (RuntimeException ignored) {
        }
        return defaultValue;
    }
}
