/*
 * Keeps the IME used on the cover (outer) display in line with the module option, and does nothing
 * unless running as the system UID. observe registers settings, display and ModuleConfig
 * listeners, all of which feed schedule, which runs a debounced sync on a main-looper handler.
 * sync either disables SOGOU_COMPONENT, writes a chosen third-party IME into the flip/default
 * settings and reshapes the IME DisplayArea through reflective WindowContainerTransactions, or
 * undoes all of that. restoreSystem, setUninstalled and onShutdown share the undo path of
 * releaseImeContainer, reenableSogou and restoreStockCoverIme. The static state (handler,
 * appContext, cached keys, organizer and token map) is shared by all methods, and bounds are
 * applied only after ensureImeDisplayAreaTokens has filled the token map.
 */
package io.github.garsavan.mixflip2cover;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Guards which IME is used on the cover display.
 *
 * <p><b>System UID only.</b> When the third-party cover IME option is enabled, the forced stock Sogou
 * cover IME component is disabled and the preferred third-party IME is written to the flip/default
 * IME settings; otherwise the stock Sogou cover IME is restored.</p>
 *
 * <p><b>Shutdown / uninstall:</b> re-enable Sogou component, restore cover default_input_method, and
 * unregister the IME DisplayArea organizer.</p>
 */
final class CoverImeGuard {
    private static final String TAG = "MF2C.ImeGuard";

    static final String SOGOU_PKG = "com.sohu.inputmethod.sogou.xiaomi";

    /**
     * Settings.Secure keys that this class reads and writes; the third holds the ':'-separated
     * enabled IME list.
     */
    private static final String KEY_DEFAULT_IME = "default_input_method";
    private static final String KEY_INTERNAL_FLIP_IME = "internal_screen_input_method_in_flip";
    private static final String KEY_ENABLED_IMES = "enabled_input_methods";

    private static final String SOGOU_CLS = "com.sohu.inputmethod.sogou.xiaomi.SogouIME";
    /**
     * IME ids use the short "package/.Class" form, which is what the settings values are compared
     * against.
     */
    private static final String SOGOU_IME_ID = "com.sohu.inputmethod.sogou.xiaomi/.SogouIME";
    private static final String WETYPE_IME_ID = "com.tencent.wetype/.plugin.hld.WxHldService";
    private static final ComponentName SOGOU_COMPONENT =
        new ComponentName(SOGOU_PKG, SOGOU_CLS);

    /**
     * Feature ids passed to DisplayAreaOrganizer.registerOrganizer; the first supplies the tokens
     * kept for rewriting, the second is used only for a one-off reset.
     */
    private static final int FEATURE_IME_PLACEHOLDER = 7;
    private static final int FEATURE_IME = 8;

    /**
     * Created on the main looper in observe; while it is null, schedule posts nothing.
     */
    private static Handler handler;
    private static boolean observing;
    private static Context appContext;
    /**
     * Reads appContext when it runs, not when the lambda is created, so it uses the context stored
     * by observe.
     */
    private static final Runnable syncRunnable = () -> sync(appContext);
    /**
     * Volatile because schedule reads these flags from listener callbacks outside the synchronized
     * methods.
     */
    private static volatile boolean uninstalled;
    private static volatile boolean shuttingDown;
    /**
     * Fallback used when neither settings key holds a valid third-party id, for example after the
     * stock IME has been written back.
     */
    private static volatile String lastKnownThirdPartyIme;
    /**
     * Cached state for displayKey-change detection.
     * Initialized to MIN_VALUE so the first onDisplayMaybeChanged event always acts.
     */
    private static long lastDisplayKey = Long.MIN_VALUE;
    /** Last computed allowThirdParty state; null before first sync. */
    private static Boolean lastAllowThirdParty;

    /**
     * Called from the displayKey-change path in onDisplayMaybeChanged().
     */
    private static volatile Runnable rotationChangeListener;

    /**
     * Maps display id to DisplayArea tokens from the organizer registration; an empty map means no
     * usable registration yet, and releaseImeContainer clears it.
     */
    private static final Map<Integer, List<Object>> imeTokensByDisplay = new HashMap<>();
    /**
     * Stays registered while third-party mode is applied, and is unregistered by
     * releaseImeContainer or before a re-registration.
     */
    private static Object imePlaceholderOrganizer;
    /**
     * Hash of the last applied container layout; MIN_VALUE forces the next syncImeContainerBounds
     * call to apply.
     */
    private static long lastAppliedImeConfigKey = Long.MIN_VALUE;

    /**
     * Replaces any earlier listener; passing null turns off the rotation callback.
     */
    static void setRotationChangeListener(Runnable listener) {
        rotationChangeListener = listener;
    }

    private CoverImeGuard() {
    }

    /**
     * Runs once per process, because observing is set before any registration and never cleared,
     * so a failed registration is not retried by later calls.
     */
    static synchronized void observe(Context context) {
        if (Process.myUid() != Process.SYSTEM_UID || context == null || observing) return;
        observing = true;
        appContext = context;
        handler = new Handler(Looper.getMainLooper());
        try {
            ContentResolver cr = context.getContentResolver();
            // The observer only schedules while the option is on, so when it is off, changes to
            // these keys are left alone.
            ContentObserver contentObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (ModuleConfig.coverThirdPartyImeEnabled()) schedule();
                }
            };
            cr.registerContentObserver(
                Settings.Secure.getUriFor(KEY_DEFAULT_IME), false, contentObserver);
            cr.registerContentObserver(
                Settings.Secure.getUriFor(KEY_INTERNAL_FLIP_IME), false, contentObserver);
        } catch (Throwable e) {
            Log.w(TAG, "settings observer registration skipped", e);
        }
        try {
            // Callbacks are delivered on the main-looper handler; removal events are ignored, and
            // added or changed displays go through the displayKey filter.
            DisplayManager dm = context.getSystemService(DisplayManager.class);
            if (dm != null) {
                dm.registerDisplayListener(new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {
                        onDisplayMaybeChanged();
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) { }

                    @Override
                    public void onDisplayChanged(int displayId) {
                        onDisplayMaybeChanged();
                    }
                }, handler);
            }
        } catch (Throwable e) {
            Log.w(TAG, "display listener registration skipped", e);
        }

        // Toggling the module option schedules a sync whatever the display state is.
        ModuleConfig.addListener(CoverImeGuard::schedule);
        // The first sync runs at once rather than through the 50 ms delay, so the initial state is
        // applied during startup.
        sync(context);
    }

    /**
     * Display callback: only a real displayKey change (cover<->inner or rotation) triggers sync +
     * rotationChangeListener. Other callbacks are compared against the cached displayKey.
     * ON/OFF changes of the IME option are covered by the ModuleConfig listener.
     */
    private static void onDisplayMaybeChanged() {
        Context context = appContext;
        if (context == null) return;
        // The cover/inner state comes from whether the default display is the outer one, not from
        // the display id in the callback.
        boolean onCover = CoverResourceOverlay.isDefaultDisplayOuter(context);
        int rotation = 0;
        try {
            DisplayManager dm = context.getSystemService(DisplayManager.class);
            Display defaultDisplay = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (defaultDisplay != null) rotation = defaultDisplay.getRotation();
        } catch (Throwable ignored) {
        }
        // Rotation is 0 to 3, so the key cannot collide: cover at rotation 1 gives 11, and inner
        // at rotation 3 gives 3.
        long displayKey = (onCover ? 10L : 0L) + rotation;
        if (displayKey == lastDisplayKey) return;
        lastDisplayKey = displayKey;
        schedule();
        // The volatile listener is read once into a local, so a concurrent
        // setRotationChangeListener(null) cannot cause a null call.
        Runnable cb = rotationChangeListener;
        if (cb != null) {
            try {
                cb.run();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Coalesces bursts: removeCallbacks cancels a pending run, so three display callbacks within
     * 50 ms produce a single sync.
     */
    private static void schedule() {
        if (shuttingDown || uninstalled) return;
        Handler h = handler;
        if (h != null) {
            h.removeCallbacks(syncRunnable);
            h.postDelayed(syncRunnable, 50L);
        }
    }

    static synchronized void sync(Context context) {
        if (Process.myUid() != Process.SYSTEM_UID || context == null) return;
        if (shuttingDown || uninstalled) return;
        try {
            ContentResolver cr = context.getContentResolver();
            PackageManager pm = context.getPackageManager();
            if (cr == null || pm == null) return;

            // Third-party mode needs both the option and an active FrameworkRuntime; if either is
            // false, the stock path runs.
            boolean allowThirdParty =
                ModuleConfig.coverThirdPartyImeEnabled() && FrameworkRuntime.active();
            // This is true only when the previous sync allowed third-party mode; a null or false
            // cache gives false. The stock IME is therefore rewritten only when leaving that mode
            // or when leftover state is found.
            boolean transition = Boolean.TRUE.equals(lastAllowThirdParty);
            lastAllowThirdParty = allowThirdParty;
            if (allowThirdParty) {
                // Container bounds are applied before an IME is chosen, so the DisplayArea is
                // reshaped even if no candidate is found below.
                syncImeContainerBounds(context, true);
                String preferred = resolvePreferredThirdPartyIme(context, cr);
                // With no candidate, the component state and the settings are left untouched.
                if (preferred == null || preferred.isEmpty()) return;

                // The current state is checked first, so repeated syncs do not rewrite the
                // component setting or log again.
                if (pm.getComponentEnabledSetting(SOGOU_COMPONENT)
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    pm.setComponentEnabledSetting(
                        SOGOU_COMPONENT,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                    Log.i(TAG, "disabled forced Sogou cover IME component; preferred=" + preferred);
                }

                // The chosen id is added to the enabled list before it is written as a selected
                // IME.
                ensureImeInEnabledList(cr, preferred);

                String cur = Settings.Secure.getString(cr, KEY_INTERNAL_FLIP_IME);
                // Only blank, "null" or stock values are replaced, so a third-party IME already
                // chosen in either key is kept.
                if (isBlankOrSogou(cur)) {
                    Settings.Secure.putString(cr, KEY_INTERNAL_FLIP_IME, preferred);
                }

                cur = Settings.Secure.getString(cr, KEY_DEFAULT_IME);
                if (isBlankOrSogou(cur)) {
                    Settings.Secure.putString(cr, KEY_DEFAULT_IME, preferred);
                    Log.i(TAG, "restored cover default_input_method=" + preferred);
                }
            } else {
                // The container is released before the component is re-enabled and the settings
                // are restored.
                releaseImeContainer(context);
                reenableSogou(pm);
                if (transition || isLeftoverWeTypeCoverState(context, cr)) {
                    restoreStockCoverIme(context, cr);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "cover IME guard sync failed", e);
        }
    }

    /** Immediately returns cover IME to stock without changing observe/sync listeners. */
    static synchronized void restoreSystem(Context context) {
        if (Process.myUid() != Process.SYSTEM_UID || context == null) return;
        try {
            lastAllowThirdParty = false;
            releaseImeContainer(context);
            reenableSogou(context.getPackageManager());
            restoreStockCoverIme(context, context.getContentResolver());
            Log.i(TAG, "stock cover IME restored on request");
        } catch (Throwable e) {
            Log.w(TAG, "cover IME restore failed", e);
        }
    }

    /**
     * false only clears the flag, so schedule and sync work again; true sets the flag first so
     * schedule refuses new posts, then cancels the pending sync and restores stock.
     */
    static synchronized void setUninstalled(Context context, boolean value) {
        uninstalled = value;
        if (!value) return;
        Handler h = handler;
        if (h != null) h.removeCallbacks(syncRunnable);
        restoreSystem(context);
    }

    /** System shutdown: restore stock cover IME. */
    static synchronized void onShutdown(Context context) {
        if (Process.myUid() != Process.SYSTEM_UID || context == null) return;
        // This is the only place the flag is set, and nothing here sets it back, so schedule and
        // sync stay inert afterwards.
        shuttingDown = true;
        try {
            Handler h = handler;
            if (h != null) h.removeCallbacks(syncRunnable);
            releaseImeContainer(context);
            reenableSogou(context.getPackageManager());
            restoreStockCoverIme(context, context.getContentResolver());
        } catch (Throwable e) {
            Log.w(TAG, "shutdown restore failed", e);
        }
    }

    /**
     * True only on the cover when both keys equal WETYPE_IME_ID exactly; other ids that share its
     * package prefix do not count.
     */
    private static boolean isLeftoverWeTypeCoverState(Context context, ContentResolver cr) {
        if (cr == null || !CoverResourceOverlay.isDefaultDisplayOuter(context)) return false;
        String def = Settings.Secure.getString(cr, KEY_DEFAULT_IME);
        String flip = Settings.Secure.getString(cr, KEY_INTERNAL_FLIP_IME);
        return WETYPE_IME_ID.equals(def) && WETYPE_IME_ID.equals(flip);
    }

    /**
     * Only a DISABLED component is returned to DEFAULT, so any other state is left as it is. The
     * IllegalArgumentException thrown for an unknown component is swallowed.
     */
    private static void reenableSogou(PackageManager pm) {
        if (pm == null) return;
        try {
            if (pm.getComponentEnabledSetting(SOGOU_COMPONENT)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(
                    SOGOU_COMPONENT,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
                Log.i(TAG, "re-enabled stock Sogou cover IME component");
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static void restoreStockCoverIme(Context context, ContentResolver cr) {
        // Acts only while the default display is the outer one, and only if the stock package is
        // installed.
        if (context == null || cr == null || !CoverResourceOverlay.isDefaultDisplayOuter(context)) {
            return;
        }
        try {
            context.getPackageManager().getPackageInfo(SOGOU_PKG, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return;
        }

        String def = Settings.Secure.getString(cr, KEY_DEFAULT_IME);
        // A missing default or one that is already stock needs no change.
        if (def == null || isSogouIme(def)) return;

        ensureImeInEnabledList(cr, SOGOU_IME_ID);
        // The current default is saved into the flip key before the stock id overwrites it.
        // resolvePreferredThirdPartyIme reads that key second, so turning third-party mode back on
        // finds the same IME.
        Settings.Secure.putString(cr, KEY_INTERNAL_FLIP_IME, def);
        Settings.Secure.putString(cr, KEY_DEFAULT_IME, SOGOU_IME_ID);
        Log.i(TAG, "restored stock cover default_input_method=" + SOGOU_IME_ID);
    }

    private static void ensureImeDisplayAreaTokens(Context context) {
        // Tokens already cached make both phases unnecessary.
        if (!imeTokensByDisplay.isEmpty()) return;
        try {
            Class<?> doClass = Class.forName("android.window.DisplayAreaOrganizer");
            Constructor<?> ctor = doClass.getConstructor(Executor.class);
            Method reg = doClass.getMethod("registerOrganizer", int.class);
            Object org = ctor.newInstance(context.getMainExecutor());
            // A registration that found no area is retried; the organizer it left goes first.
            if (imePlaceholderOrganizer != null)
                doClass.getMethod("unregisterOrganizer").invoke(imePlaceholderOrganizer);
            // The organizer is stored even if it returned no areas, so it can be unregistered
            // later; an empty token map causes this registration to be retried on the next call.
            Object infoList = reg.invoke(org, FEATURE_IME_PLACEHOLDER);
            imePlaceholderOrganizer = org;
            if (infoList instanceof List<?> list) {
                for (Object info : list) {
                    if (info == null) continue;
                    Object daInfo = info.getClass().getMethod("getDisplayAreaInfo").invoke(info);
                    if (daInfo == null) continue;
                    // displayId and token are public fields read by reflection; an entry with a
                    // null token is skipped.
                    int displayId = daInfo.getClass().getField("displayId").getInt(daInfo);
                    Object token = daInfo.getClass().getField("token").get(daInfo);
                    if (token == null) continue;
                    // Several areas on one display are grouped under that display id.
                    imeTokensByDisplay.computeIfAbsent(displayId, k -> new ArrayList<>()).add(token);
                    ModLog.i(TAG, "registered IME DisplayArea token display=" + displayId);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "IME DisplayArea organizer unavailable", e);
            // A failure here skips the reset phase and leaves the token map empty.
            return;
        }

        // Reset the IME DisplayArea overrides, then drop the temporary organizer.
        try {
            Class<?> doClass = Class.forName("android.window.DisplayAreaOrganizer");
            Constructor<?> ctor = doClass.getConstructor(Executor.class);
            Method reg = doClass.getMethod("registerOrganizer", int.class);
            Object org = ctor.newInstance(context.getMainExecutor());
            // Each area found for FEATURE_IME gets an empty bounds rect and zero density and dp
            // overrides, all in one transaction.
            Object infoList = reg.invoke(org, FEATURE_IME);
            if (infoList instanceof List<?> list && !list.isEmpty()) {
                Class<?> tokenClass = Class.forName("android.window.WindowContainerToken");
                Class<?> wctClass = Class.forName("android.window.WindowContainerTransaction");
                Object wct = wctClass.getConstructor().newInstance();
                Rect empty = new Rect();
                for (Object info : list) {
                    if (info == null) continue;
                    Object daInfo = info.getClass().getMethod("getDisplayAreaInfo").invoke(info);
                    if (daInfo == null) continue;
                    Object token = daInfo.getClass().getField("token").get(daInfo);
                    if (token == null) continue;
                    wctClass.getMethod("setBounds", tokenClass, Rect.class).invoke(wct, token, empty);
                    wctClass.getMethod("setDensityDpi", tokenClass, int.class).invoke(wct, token, 0);
                    wctClass.getMethod("setScreenSizeDp", tokenClass, int.class, int.class)
                        .invoke(wct, token, 0, 0);
                    wctClass.getMethod("setSmallestScreenWidthDp", tokenClass, int.class)
                        .invoke(wct, token, 0);
                }
                Class<?> organizer = Class.forName("android.window.WindowOrganizer");
                organizer.getMethod("applyTransaction", wctClass)
                    .invoke(organizer.getConstructor().newInstance(), wct);
            }
            // The organizer is unregistered even when it returned no areas.
            doClass.getMethod("unregisterOrganizer").invoke(org);
        } catch (Throwable ignored) {
        }
    }

    private static void releaseImeContainer(Context context) {
        // With no organizer there is nothing to reset or unregister.
        if (imePlaceholderOrganizer == null) return;
        try {
            // Passing false writes the non-third-party values to every cached token before the
            // organizer goes away.
            syncImeContainerBounds(context, false);
            Class<?> doClass = Class.forName("android.window.DisplayAreaOrganizer");
            doClass.getMethod("unregisterOrganizer").invoke(imePlaceholderOrganizer);
        } catch (Throwable e) {
            Log.w(TAG, "IME DisplayArea organizer release failed", e);
        }
        // These resets run even if unregistering threw, so the next enable registers again and
        // re-applies because the key was cleared.
        imePlaceholderOrganizer = null;
        imeTokensByDisplay.clear();
        lastAppliedImeConfigKey = Long.MIN_VALUE;
    }

    private static void syncImeContainerBounds(Context context, boolean allowThirdParty) {
        try {
            if (allowThirdParty) {
                ensureImeDisplayAreaTokens(context);
            }
            // With no tokens (never registered, or released) there is nothing to write.
            if (imeTokensByDisplay.isEmpty()) return;
            DisplayManager dm = context.getSystemService(DisplayManager.class);
            if (dm == null) return;

            // Each display folds into a 31-based hash. With third-party allowed and one outer
            // display at rotation 1 the key is 1000*31+11 = 31011, an inner display gives 31001,
            // and with it disallowed the key is 0*31+1 = 1.
            long imeConfigKey = allowThirdParty ? 1000L : 0L;
            for (Map.Entry<Integer, List<Object>> displayEntry : imeTokensByDisplay.entrySet()) {
                Display display = dm.getDisplay(displayEntry.getKey());
                boolean coverImeActive = allowThirdParty && display != null
                    && CoverDisplay.isOuterDisplay(display);
                int rotation = display != null ? display.getRotation() : 0;
                imeConfigKey = imeConfigKey * 31L
                    + (coverImeActive ? 10L + rotation : 1L);
            }
            // An unchanged mode, outer state and rotation skip the transaction, which keeps
            // repeated syncs cheap.
            if (imeConfigKey == lastAppliedImeConfigKey) return;

            Class<?> tokenClass = Class.forName("android.window.WindowContainerToken");
            Class<?> wctClass = Class.forName("android.window.WindowContainerTransaction");
            Object wct = wctClass.getConstructor().newInstance();
            Method setBounds = wctClass.getMethod("setBounds", tokenClass, Rect.class);
            Method setAppBounds = wctClass.getMethod("setAppBounds", tokenClass, Rect.class);
            Method setDensity = wctClass.getMethod("setDensityDpi", tokenClass, int.class);
            Method setScreenSize =
                wctClass.getMethod("setScreenSizeDp", tokenClass, int.class, int.class);
            Method setSmallestDp =
                wctClass.getMethod("setSmallestScreenWidthDp", tokenClass, int.class);
            Rect empty = new Rect();
            boolean defaultOuter = false;

            for (Map.Entry<Integer, List<Object>> entry : imeTokensByDisplay.entrySet()) {
                int displayId = entry.getKey();
                Display d = dm.getDisplay(displayId);
                boolean outer = d != null && CoverDisplay.isOuterDisplay(d);
                int rotation = d != null ? d.getRotation() : 0;
                if (displayId == Display.DEFAULT_DISPLAY) {
                    defaultOuter = outer;
                }

                // CoverDisplay supplies the per-rotation layout. App bounds get the safe rect as
                // given, while bounds run from the origin to its right and bottom: a safe rect
                // (100,50,500,300) gives bounds (0,0,500,300). The smallest width is set to the
                // width in dp.
                if (allowThirdParty && outer) {
                    Rect bounds = CoverDisplay.coverImeSafeBounds(rotation);
                    Rect local = new Rect(0, 0, bounds.right, bounds.bottom);
                    int dpi = CoverDisplay.coverImeDensityDpi(rotation);
                    int iw = CoverDisplay.coverImeScreenWidthDp(rotation);
                    int ih = CoverDisplay.coverImeScreenHeightDp(rotation);
                    for (Object token : entry.getValue()) {
                        setBounds.invoke(wct, token, local);
                        setAppBounds.invoke(wct, token, bounds);
                        setDensity.invoke(wct, token, dpi);
                        setScreenSize.invoke(wct, token, iw, ih);
                        setSmallestDp.invoke(wct, token, iw);
                    }
                } else {
                    // Other displays get empty bounds and zero overrides. App bounds take the
                    // physical mode size when it is known, otherwise an empty rect.
                    Rect physical = new Rect();
                    if (d != null && d.getMode() != null) {
                        physical.set(0, 0,
                            d.getMode().getPhysicalWidth(),
                            d.getMode().getPhysicalHeight());
                    }
                    for (Object token : entry.getValue()) {
                        setBounds.invoke(wct, token, empty);
                        setAppBounds.invoke(wct, token, physical.isEmpty() ? empty : physical);
                        setDensity.invoke(wct, token, 0);
                        setScreenSize.invoke(wct, token, 0, 0);
                        setSmallestDp.invoke(wct, token, 0);
                    }
                }
            }

            Class<?> organizer = Class.forName("android.window.WindowOrganizer");
            organizer.getMethod("applyTransaction", wctClass)
                .invoke(organizer.getConstructor().newInstance(), wct);
            // The key is stored only after applyTransaction returned, so an exception leaves the
            // old key and the next call tries again.
            lastAppliedImeConfigKey = imeConfigKey;
            ModLog.i(TAG, "applied IME container bounds defaultOuter=" + defaultOuter
                + " allowThirdParty=" + allowThirdParty);
        } catch (Throwable e) {
            Log.w(TAG, "syncImeContainerBounds failed", e);
        }
    }

    /**
     * Pick a third-party IME for the cover display when guard is enabled.
     * Prefers live settings, then the last valid IME, then WeType or the first third-party IME
     * from the enabled list, then from the installed IME list.
     */
    private static String resolvePreferredThirdPartyIme(Context context, ContentResolver cr) {
        String def = Settings.Secure.getString(cr, KEY_DEFAULT_IME);
        if (isValidThirdPartyIme(def)) {
            lastKnownThirdPartyIme = def;
            return def;
        }

        String flip = Settings.Secure.getString(cr, KEY_INTERNAL_FLIP_IME);
        if (isValidThirdPartyIme(flip)) {
            lastKnownThirdPartyIme = flip;
            return flip;
        }

        // The cached id keeps third-party mode on the same IME after both keys have been reset to
        // stock or blank.
        if (isValidThirdPartyIme(lastKnownThirdPartyIme)) {
            return lastKnownThirdPartyIme;
        }

        String enabled = Settings.Secure.getString(cr, KEY_ENABLED_IMES);
        if (enabled != null && !enabled.isEmpty()) {
            String wetype = null;
            String firstThirdParty = null;
            // Entries are separated by ':', with subtypes after ';'. "a/.X;12:b/.Y" yields the ids
            // "a/.X" and "b/.Y".
            for (String entry : enabled.split(":")) {
                if (entry == null || entry.isEmpty()) continue;
                int semi = entry.indexOf(';');
                String imeId = semi >= 0 ? entry.substring(0, semi) : entry;
                if (!isValidThirdPartyIme(imeId)) continue;
                // A match on the WeType package ends the scan at once; otherwise the first valid
                // id is remembered.
                if (WETYPE_IME_ID.equals(imeId) || imeId.startsWith("com.tencent.wetype/")) {
                    wetype = imeId;
                    break;
                }
                if (firstThirdParty == null) firstThirdParty = imeId;
            }
            String picked = wetype != null ? wetype : firstThirdParty;
            if (picked != null) {
                lastKnownThirdPartyIme = picked;
                return picked;
            }
        }

        // Last resort is the installed IME list with the same preference. Any exception here ends
        // the search with null.
        try {
            InputMethodManager imm =
                context.getSystemService(InputMethodManager.class);
            if (imm != null) {
                String firstTp = null;
                for (InputMethodInfo info : imm.getInputMethodList()) {
                    if (info == null) continue;
                    String imeId = info.getId();
                    if (!isValidThirdPartyIme(imeId)) continue;
                    if (WETYPE_IME_ID.equals(imeId) || imeId.startsWith("com.tencent.wetype/")) {
                        lastKnownThirdPartyIme = imeId;
                        return imeId;
                    }
                    if (firstTp == null) firstTp = imeId;
                }
                if (firstTp != null) {
                    lastKnownThirdPartyIme = firstTp;
                    return firstTp;
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private static void ensureImeInEnabledList(ContentResolver cr, String imeId) {
        if (imeId == null || imeId.isEmpty()) return;
        String enabled = Settings.Secure.getString(cr, KEY_ENABLED_IMES);
        // An empty or missing list is replaced by the id alone.
        if (enabled == null || enabled.isEmpty()) {
            Settings.Secure.putString(cr, KEY_ENABLED_IMES, imeId);
            return;
        }
        // Ids are compared without their ';' subtype part, so an id already present with subtypes
        // is not added twice.
        for (String entry : enabled.split(":")) {
            int semi = entry.indexOf(';');
            String id = semi >= 0 ? entry.substring(0, semi) : entry;
            if (imeId.equals(id)) return;
        }
        // The id is appended without subtypes: "a/.X;1" plus "c/.Z" becomes "a/.X;1:c/.Z".
        Settings.Secure.putString(cr, KEY_ENABLED_IMES, enabled + ":" + imeId);
    }

    private static boolean isBlankOrSogou(String value) {
        // The literal "null" is treated as blank, in any letter case.
        return value == null
            || value.isEmpty()
            || "null".equalsIgnoreCase(value)
            || isSogouIme(value);
    }

    private static boolean isSogouIme(String value) {
        // A prefix match, so any id from the stock package counts, not only SOGOU_IME_ID.
        return value != null && value.startsWith(SOGOU_PKG);
    }

    private static boolean isValidThirdPartyIme(String value) {
        // Rejects blank, "null", stock-package ids and anything under the com.google.android.tts
        // prefix; every other non-empty id is accepted.
        return value != null
            && !value.isEmpty()
            && !"null".equalsIgnoreCase(value)
            && !value.startsWith(SOGOU_PKG)
            && !value.startsWith("com.google.android.tts");
    }

}
