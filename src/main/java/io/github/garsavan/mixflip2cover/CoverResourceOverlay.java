/*
 * Keeps a fabricated runtime resource overlay in step with the fold state, and shields status-bar
 * height lookups from the small value it installs. syncForFoldState registers an overlay that sets
 * the framework status_bar_height family to COVER_APP_STATUS_BAR_PX, then enables it for the
 * managed users while the default display is the outer one and the framework module and both
 * config toggles are active. observe wires a Display listener and a config listener into that
 * path. installCoreResourceGuard hooks Resources and SystemBarUtils so that small status-bar
 * heights are swapped for the native height of the panel in use. onShutdown and setUninstalled
 * fence off later syncs and call removeAll, and all overlay-manager access goes through
 * reflection.
 */
package io.github.garsavan.mixflip2cover;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class CoverResourceOverlay {
    private static final String TAG = "MF2C.Overlay";
    static final String OVERLAY_NAME = "mixflip2cover_statusbar";
    private static final String OWNING_PACKAGE = "android";
    private static final String TARGET_PACKAGE = "android";
    // Older fabricated overlays, removed once per process.
    private static final String[][] LEGACY_OVERLAYS = {{"flipduo_cover_statusbar_v1", "android"}, {"flipduo_cover_statusbar_v1", "com.android.systemui"}};
    /**
     * A display whose metrics have a long edge at least this large is treated as the inner panel
     * by nativeStatusBarPx, so 1080x2520 counts as inner because 2520 >= 2000.
     */
    private static final int INNER_DISPLAY_MIN_LONG_EDGE = 2000;
    /**
     * The pixel height written into every status_bar_height dimen of the fabricated overlay.
     */
    static final int COVER_APP_STATUS_BAR_PX = 30;
    static final int NATIVE_COVER_STATUS_BAR_PX = 114;
    static final int NATIVE_INNER_STATUS_BAR_PX = 146;
    /**
     * Results at or below this size are treated as coming from the overlay. The overlay's 30 px
     * falls under it, so guarded lookups replace it with 114 or 146.
     */
    static final int CORE_GUARD_MAX_PATCHED_PX = 48;
    /**
     * Caches resource-id matches from isStatusHeightResource. The true third argument gives access
     * order, so removeEldestEntry evicts the least recently used key once the map holds more than
     * 2048 entries.
     */
    private static final Map<Long, Boolean> statusHeightIdCache =
            Collections.synchronizedMap(new LinkedHashMap<Long, Boolean>(256, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
                    return size() > 2048;
                }
            });
    /**
     * Set on the first observe call and never cleared, so the listeners are registered at most
     * once per process.
     */
    private static boolean observing;
    /**
     * valueRegisteredThisBoot records that the overlay value was registered and is cleared by
     * removeAll. legacyCleaned is set after the one legacy sweep, and syncedOnce forces sync to
     * run the first time even when the fold state looks unchanged.
     */
    private static boolean valueRegisteredThisBoot, legacyCleaned, syncedOnce;
    // Last fold state seen by sync(); shared by the Display listener and config callbacks.
    private static volatile boolean lastFoldedState;
    /**
     * When either flag is set, sync and syncForFoldState return at once. Both are volatile so a
     * late listener callback sees the fence.
     */
    private static volatile boolean shuttingDown, uninstalled;

    private CoverResourceOverlay() { }

    // Replaces small (patched) status-bar height lookups with the native height of the current panel.
    // Failures only disable this workaround.
    static void installCoreResourceGuard(XposedModule module) {
        // If any Resources method is missing, the outer catch skips every Resources hook that
        // comes after it, but the SystemBarUtils block below still runs.
        try {
            for (String name : new String[]{"getDimensionPixelSize", "getDimensionPixelOffset"}) {
                module.hook(Resources.class.getDeclaredMethod(name, int.class)).intercept(chain -> {
                    // The original lookup always runs first. Its result is only replaced when it
                    // is small and the id resolves to a status-bar height name, so unrelated
                    // dimensions pass through untouched.
                    Object result = chain.proceed();
                    try {
                        if (result instanceof Integer && (int) result <= CORE_GUARD_MAX_PATCHED_PX) {
                            Resources resources = (Resources) chain.getThisObject();
                            if (isStatusHeightResource(resources, (Integer) chain.getArg(0)))
                                return nativeStatusBarPx(resources);
                        }
                    } catch (Throwable ignored) { }
                    return result;
                });
            }
            module.hook(Resources.class.getDeclaredMethod("getDimension", int.class)).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    // The extra 0.5 lets float results that round to 48 px still count as patched.
                    if (result instanceof Float && (float) result <= CORE_GUARD_MAX_PATCHED_PX + 0.5f) {
                        Resources resources = (Resources) chain.getThisObject();
                        if (isStatusHeightResource(resources, (Integer) chain.getArg(0)))
                            return Float.valueOf(nativeStatusBarPx(resources));
                    }
                } catch (Throwable ignored) { }
                return result;
            });
            module.hook(Resources.class.getDeclaredMethod("getValue", int.class, TypedValue.class, boolean.class))
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            TypedValue out = (TypedValue) chain.getArg(1);
                            // Zero data is matched explicitly, so an empty dimension is also
                            // rewritten. Writing px shifted by COMPLEX_MANTISSA_SHIFT leaves the
                            // radix and unit bits at zero, which TypedValue reads as a whole
                            // number of pixels. For example, 146 becomes the complex value 146 px.
                            if (out != null && out.type == TypedValue.TYPE_DIMENSION
                                    && (out.data == 0
                                    || TypedValue.complexToFloat(out.data) <= CORE_GUARD_MAX_PATCHED_PX + 0.5f)) {
                                Resources resources = (Resources) chain.getThisObject();
                                if (isStatusHeightResource(resources, (Integer) chain.getArg(0)))
                                    out.data = nativeStatusBarPx(resources) << TypedValue.COMPLEX_MANTISSA_SHIFT;
                            }
                        } catch (Throwable ignored) { }
                        return result;
                    });
        } catch (Throwable notFound) {
            Log.w(TAG, "core resource guard unavailable", notFound);
        }
        try {
            // If SystemBarUtils cannot be loaded, the outer catch skips both hooks silently. Each
            // method variant is looked up on its own, so a missing one does not prevent hooking
            // the other.
            Class<?> utils = Class.forName("com.android.internal.policy.SystemBarUtils");
            try {
                Method getHeight = utils.getDeclaredMethod("getStatusBarHeight", Resources.class, DisplayCutout.class);
                module.hook(getHeight).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        if (result instanceof Integer && (int) result <= CORE_GUARD_MAX_PATCHED_PX)
                            return nativeStatusBarPx((Resources) chain.getArg(0));
                    } catch (Throwable ignored) { }
                    return result;
                });
            } catch (NoSuchMethodException absent) { }
            try {
                Method getHeight = utils.getDeclaredMethod(
                        "getStatusBarHeightForRotation", Context.class, int.class);
                module.hook(getHeight).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        if (result instanceof Integer && (int) result <= CORE_GUARD_MAX_PATCHED_PX) {
                            Context context = (Context) chain.getArg(0);
                            // A null context passes null resources, so nativeStatusBarPx decides
                            // from the default display alone.
                            return nativeStatusBarPx(context == null ? null : context.getResources());
                        }
                    } catch (Throwable ignored) { }
                    return result;
                });
            } catch (NoSuchMethodException absent) { }
        } catch (Throwable notFound) { }
    }

    /**
     * Resolves in order: the metrics' long edge gives 146 when it is at least 2000; otherwise a
     * default display that is not the outer display gives 146; everything else, including missing
     * resources or display and any exception, gives 114.
     */
    private static int nativeStatusBarPx(Resources resources) {
        try {
            if (resources != null) {
                DisplayMetrics metrics = resources.getDisplayMetrics();
                if (metrics != null
                        && Math.max(metrics.widthPixels, metrics.heightPixels) >= INNER_DISPLAY_MIN_LONG_EDGE) {
                    return NATIVE_INNER_STATUS_BAR_PX;
                }
            }
            Display display = resolveDefaultDisplay(null);
            if (display != null && !CoverDisplay.isOuterDisplay(display))
                return NATIVE_INNER_STATUS_BAR_PX;
        } catch (Throwable ignored) { }
        return NATIVE_COVER_STATUS_BAR_PX;
    }

    static synchronized void observe(Context context) {
        // Only the system UID manages overlays, so other processes return before setting
        // observing.
        if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) return;
        if (observing) return;
        // Set before registration so that a failed registration is not retried on later calls.
        observing = true;
        if (context != null) {
            try {
                Context ctx = context;
                DisplayManager dm = context.getSystemService(DisplayManager.class);
                // Only default-display additions and changes trigger a sync, and callbacks arrive
                // on the main looper. sync drops any callback whose fold state matches the last
                // one.
                if (dm != null) dm.registerDisplayListener(new DisplayManager.DisplayListener() {
                    @Override public void onDisplayAdded(int id) { if (id == Display.DEFAULT_DISPLAY) sync(ctx); }
                    @Override public void onDisplayRemoved(int id) { }
                    @Override public void onDisplayChanged(int id) { if (id == Display.DEFAULT_DISPLAY) sync(ctx); }
                }, new Handler(Looper.getMainLooper()));
            } catch (Throwable ignored) { }
        }
        // The initial fold state is recorded and applied directly, so the overlay matches the
        // current state even if no display event ever fires.
        lastFoldedState = isDefaultDisplayOuter(context);
        // Re-sync with the last known fold state whenever the module configuration changes.
        ModuleConfig.addListener(() -> syncForFoldState(lastFoldedState));
        syncForFoldState(lastFoldedState);
    }

    static synchronized void sync(Context context) {
        if (shuttingDown || uninstalled) return;
        if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) return;
        boolean folded = isDefaultDisplayOuter(context);
        // Unchanged fold state is ignored only after at least one sync has run, so the first call
        // always reaches syncForFoldState.
        if (folded == lastFoldedState && syncedOnce) return;
        syncForFoldState(folded);
    }

    /**
     * Prefers DisplayInfo's logical size, with two exceptions: outer dimensions return true at
     * once, and any other positive size returns false. Only when the info is unreadable or matches
     * the 810x1392 pair does it ask the resolved Display, and only the pair sets the fallback used
     * when no Display resolves.
     */
    static boolean isDefaultDisplayOuter(Context context) {
        boolean fallback = false;
        // Read DisplayInfo.logicalWidth/Height of the default display via DisplayManagerGlobal.
        try {
            Class<?> globalClass = Class.forName("android.hardware.display.DisplayManagerGlobal");
            Object global = globalClass.getDeclaredMethod("getInstance").invoke(null);
            if (global != null) {
                Object info = global.getClass().getDeclaredMethod("getDisplayInfo", int.class)
                        .invoke(global, Display.DEFAULT_DISPLAY);
                if (info != null) {
                    int w = info.getClass().getDeclaredField("logicalWidth").getInt(info);
                    int h = info.getClass().getDeclaredField("logicalHeight").getInt(info);
                    if (CoverDisplay.isOuterDimensions(w, h)) return true;
                    // 810x1392 in either orientation is treated as a possible outer display.
                    boolean isFoldRaw = (w == 810 && h == 1392) || (w == 1392 && h == 810);
                    // Zero or negative sizes drop through to the Display check with fallback still
                    // false.
                    if (w > 0 && h > 0 && !isFoldRaw) return false;
                    fallback = isFoldRaw;
                }
            }
        } catch (Throwable ignored) { }
        Display display = resolveDefaultDisplay(context);
        return display != null ? CoverDisplay.isOuterDisplay(display) : fallback;
    }

    // System user plus the current foreground user, if different.
    private static int[] managedUsers() {
        // If getCurrentUser cannot be called, current stays 0 and only user 0 is managed. A
        // current user of 10 yields {0, 10}.
        int current = 0;
        try {
            Method getCurrentUser = ActivityManager.class.getMethod("getCurrentUser");
            current = (Integer) getCurrentUser.invoke(null);
        } catch (Throwable ignored) { }
        return current == 0 ? new int[]{0} : new int[]{0, current};
    }

    // Enables the fabricated status-bar overlay only while folded, with the framework module active and
    // both config toggles on; disables it otherwise.
    static synchronized void syncForFoldState(boolean folded) {
        if (shuttingDown || uninstalled) return;
        if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) return;
        // Recorded before any early return, so the config listener re-syncs with this state even
        // when the overlay service is unavailable.
        lastFoldedState = folded;
        syncedOnce = true;
        // Example: folded and active, with both toggles on, gives enforce true. Any false term
        // disables the overlay.
        boolean enforce = folded
                && FrameworkRuntime.active()
                && ModuleConfig.immersiveEnabled()
                && ModuleConfig.universalCompatEnabled();
        try {
            OverlayManagerReflector raw = OverlayManagerReflector.get();
            if (raw == null) return; // overlay service not available
            Object id = raw.identifier(OVERLAY_NAME, OWNING_PACKAGE);

            // Skip the transaction when nothing would change.
            int[] users = managedUsers();
            boolean fabricatedAnyPresent = false;
            boolean settled = true;
            for (int u : users) {
                Object info = raw.info(id, u);
                if (info != null) fabricatedAnyPresent = true;
                // settled stays true only if, for each user, the overlay's enabled flag already
                // equals enforce. A missing overlay counts as disabled.
                boolean currentEnabled = info != null && Boolean.TRUE.equals(info.getClass().getMethod("isEnabled").invoke(info));
                if (currentEnabled != enforce) settled = false;
            }
            // Once the value is registered and the legacy sweep is done, matching state for every
            // user needs no transaction.
            if (valueRegisteredThisBoot && legacyCleaned && settled) return;
            // When disabling and no overlay exists for any user, there is nothing to turn off.
            if (!enforce && !fabricatedAnyPresent && legacyCleaned) return;

            Object txBuilder = raw.txBuilderClass.getDeclaredConstructor().newInstance();
            if (!legacyCleaned) {
                // Legacy ids are checked for user 0 only, and per-entry failures are ignored so
                // one bad entry does not stop the sweep.
                for (String[] legacy : LEGACY_OVERLAYS) {
                    try {
                        Object legacyId = raw.identifier(legacy[0], legacy[1]);
                        Object info = raw.info(legacyId, 0);
                        if (info != null) raw.unregisterFab.invoke(txBuilder, legacyId);
                    } catch (Throwable ignored) { }
                }
                legacyCleaned = true;
            }
            boolean needsCommit = false;
            // Register the overlay with the cover status-bar height once per boot.
            if (enforce && !valueRegisteredThisBoot) {
                // The overlay is only registered when enforcing, so a disabled state never creates
                // it. For example, a first folded sync registers the value and then enables it per
                // user in the same transaction.
                Object fab = raw.fabCtor.newInstance(OVERLAY_NAME, TARGET_PACKAGE);
                raw.setOwningPkg.invoke(fab, OWNING_PACKAGE);
                for (String dimen : new String[]{
                        "android:dimen/status_bar_height",
                        "android:dimen/status_bar_height_default",
                        "android:dimen/status_bar_height_portrait",
                        "android:dimen/status_bar_height_landscape"}) {
                    raw.setResDimen.invoke(fab, dimen, (float) COVER_APP_STATUS_BAR_PX,
                            TypedValue.COMPLEX_UNIT_PX, null);
                }
                raw.registerFab.invoke(txBuilder, fab);
                valueRegisteredThisBoot = true;
                needsCommit = true;
            } else if (fabricatedAnyPresent) {
                // The overlay already exists from an earlier registration, so only its enable
                // state needs updating. For example, unfolding with the overlay enabled for user 0
                // leaves settled false, and each managed user is set to false.
                needsCommit = true;
            }
            // Apply the enable state for every managed user.
            if (needsCommit) {
                for (int u : users) raw.setEnabled.invoke(txBuilder, id, enforce, u);
            }
            // The transaction is committed even when needsCommit is false, which covers a pass
            // that only removed legacy overlays.
            raw.commit.invoke(raw.service, raw.buildTx.invoke(txBuilder));
            ModLog.i(TAG, "status bar overlay synced folded=" + folded + " enabled=" + enforce);
        } catch (Throwable e) {
            Log.w(TAG, "status bar overlay sync skipped", e);
        }
    }

    static synchronized void onShutdown() {
        // Fence first so a late Display callback cannot re-enable the overlay.
        shuttingDown = true;
        removeAll();
    }

    // On true the overlay is removed and further syncs are blocked.
    static synchronized void setUninstalled(boolean value) {
        // Setting false only lifts the fence; the overlay is not re-registered until the next
        // sync.
        uninstalled = value;
        if (value) removeAll();
    }

    // Unregisters the fabricated overlay and any legacy overlays.
    static synchronized void removeAll() {
        if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) return;
        try {
            OverlayManagerReflector raw = OverlayManagerReflector.get();
            if (raw == null) return;
            Object txBuilder = raw.txBuilderClass.getDeclaredConstructor().newInstance();
            Object id = raw.identifier(OVERLAY_NAME, OWNING_PACKAGE);
            boolean changed = false;
            // Presence is checked for user 0 only before unregistering.
            if (raw.info(id, 0) != null) {
                raw.unregisterFab.invoke(txBuilder, id);
                changed = true;
            }
            for (String[] legacy : LEGACY_OVERLAYS) {
                Object legacyId = raw.identifier(legacy[0], legacy[1]);
                if (raw.info(legacyId, 0) != null) {
                    raw.unregisterFab.invoke(txBuilder, legacyId);
                    changed = true;
                }
            }
            if (changed) raw.commit.invoke(raw.service, raw.buildTx.invoke(txBuilder));
            // Cleared even when nothing was unregistered, so a later sync registers the value
            // again. legacyCleaned stays set.
            valueRegisteredThisBoot = false;
            Log.i(TAG, "status bar overlay removed");
        } catch (Throwable e) {
            Log.w(TAG, "status bar overlay removal failed", e);
        }
    }

    // Reflective access to IOverlayManager and the fabricated-overlay transaction API.
    private static final class OverlayManagerReflector {
        Object service;
        Class<?> fabClass, idClass, txBuilderClass, txClass;
        Constructor<?> fabCtor;
        Method setOwningPkg;
        Method setResDimen;
        Method getId;
        Method getOverlayInfo;
        Method registerFab;
        Method unregisterFab;
        Method setEnabled;
        Method buildTx;
        Method commit;
        /**
         * Looks up the overlay service on every call. Returns null when the binder or interface is
         * absent, and throws ReflectiveOperationException when a class or method is missing. Both
         * callers catch that exception.
         */
        static OverlayManagerReflector get() throws ReflectiveOperationException {
            Class<?> sm = Class.forName("android.os.ServiceManager");
            IBinder binder = (IBinder) sm.getDeclaredMethod("getService", String.class).invoke(null, "overlay");
            if (binder == null) return null;
            OverlayManagerReflector r = new OverlayManagerReflector();
            Class<?> stub = Class.forName("android.content.om.IOverlayManager$Stub");
            r.service = stub.getDeclaredMethod("asInterface", IBinder.class).invoke(null, binder);
            if (r.service == null) return null;
            r.fabClass = Class.forName("android.content.om.FabricatedOverlay");
            r.idClass = Class.forName("android.content.om.OverlayIdentifier");
            r.txBuilderClass = Class.forName("android.content.om.OverlayManagerTransaction$Builder");
            r.txClass = Class.forName("android.content.om.OverlayManagerTransaction");
            r.fabCtor = r.fabClass.getDeclaredConstructor(String.class, String.class);
            r.setOwningPkg = r.fabClass.getDeclaredMethod("setOwningPackage", String.class);
            r.setResDimen = r.fabClass.getDeclaredMethod("setResourceValue", String.class,
                    float.class, int.class, String.class);
            r.getId = r.fabClass.getDeclaredMethod("getIdentifier");
            r.getOverlayInfo = r.service.getClass().getMethod(
                    "getOverlayInfoByIdentifier", r.idClass, int.class);
            r.registerFab = r.txBuilderClass.getDeclaredMethod("registerFabricatedOverlay", r.fabClass);
            r.unregisterFab = r.txBuilderClass.getDeclaredMethod("unregisterFabricatedOverlay", r.idClass);
            r.setEnabled = r.txBuilderClass.getDeclaredMethod("setEnabled", r.idClass, boolean.class, int.class);
            r.buildTx = r.txBuilderClass.getDeclaredMethod("build");
            r.commit = r.service.getClass().getMethod("commit", r.txClass);
            return r;
        }
        Object identifier(String name, String owningPackage) throws ReflectiveOperationException {
            // Builds a throwaway fabricated overlay just to read the identifier its name and
            // owning package produce. The same pair always maps to the id used for lookups and
            // unregistering.
            Object fab = fabCtor.newInstance(name, TARGET_PACKAGE);
            setOwningPkg.invoke(fab, owningPackage);
            return getId.invoke(fab);
        }
        Object info(Object id, int userId) throws ReflectiveOperationException {
            // Returns the service's overlay info for that user, or null when the overlay is not
            // registered. Callers use null as absence.
            return getOverlayInfo.invoke(service, id, userId);
        }
    }

    // Default display from the context's DisplayManager, else from DisplayManagerGlobal.getRealDisplay.
    private static Display resolveDefaultDisplay(Context context) {
        try {
            // With a null context or no default display from the DisplayManager, it falls back to
            // DisplayManagerGlobal. If that also fails, the result is null.
            if (context != null) {
                DisplayManager dm = context.getSystemService(DisplayManager.class);
                if (dm != null) {
                    Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
                    if (d != null) return d;
                }
            }
            Class<?> globalClass = Class.forName("android.hardware.display.DisplayManagerGlobal");
            Object global = globalClass.getDeclaredMethod("getInstance").invoke(null);
            if (global != null) {
                Method getRealDisplay = global.getClass().getDeclaredMethod("getRealDisplay", int.class);
                return (Display) getRealDisplay.invoke(global, Display.DEFAULT_DISPLAY);
            }
        } catch (Throwable ignored) { }
        return null;
    }

    // True for `status_bar_height`, its `status_bar_height_*` variants and the MIUI-family names.
    // Results are cached in a bounded LRU map.
    static boolean isStatusHeightResource(Resources resources, int id) {
        // Id 0 and null resources never match and are not cached.
        if (id == 0 || resources == null) return false;
        // Framework ids (package 0x01) share one cache lane; other ids are keyed per Resources instance.
        long key = (id >>> 24 == 0x01)
                ? (id & 0xffffffffL)
                : ((long) System.identityHashCode(resources) << 32) | (id & 0xffffffffL);
        synchronized (statusHeightIdCache) {
            Boolean cached = statusHeightIdCache.get(key);
            // The lock is released while the name is resolved, so two threads may both resolve the
            // same id. Both store the same answer.
            if (cached != null) return cached;
        }
        try {
            String name = resources.getResourceEntryName(id);
            // Any status_bar_height_ prefix matches, so names such as status_bar_height_portrait
            // and status_bar_height_landscape are included.
            boolean matched = name != null && (name.equals("status_bar_height")
                    || name.startsWith("status_bar_height_")
                            || name.equals("all_in_one_status_bar_height")
                            || name.equals("miui_status_bar_height"));
            synchronized (statusHeightIdCache) {
                statusHeightIdCache.put(key, matched);
            }
            return matched;
        } catch (Throwable resolveFailed) {
            // Resolution failures are not cached, so the id is retried on the next lookup.
            return false;
        }
    }
}
