package io.github.garsavan.mixflip2cover;

import android.app.ActivityManager;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** MIUI native clock/battery geometry and indicator-color resolution for the cover orbs. */
final class NativeStatusStyle {

    private static final String TAG = "MF2C.Tint";

    private NativeStatusStyle() {}

    /** Whether power saving is on, by MIUI's own setting or by the framework's power-save mode. */
    static boolean powerSaveEnabled(Context context) {
        boolean setting = false;
        try {
            // MIUI's own power-save setting.
            setting = Settings.System.getInt(
                    context.getContentResolver(), MIUI_POWER_SAVE_KEY, 0) == 1;
        } catch (RuntimeException ignored) {
        }
        boolean mode = false;
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            mode = power != null && power.isPowerSaveMode();
        } catch (RuntimeException ignored) {
        }
        // Either source alone counts as on. A failed read counts as off.
        return setting || mode;
    }

    /** MIUI / AOSP status-bar clock TextView class names. */
    private static final String MIUI_CLOCK = "com.android.systemui.statusbar.views.MiuiClock";
    private static final String AOSP_CLOCK = "com.android.systemui.statusbar.policy.Clock";
    /** MIUI battery-icon View (its icon view holds the stock indicator colors). */
    private static final String MIUI_BATTERY =
            "com.android.systemui.statusbar.views.MiuiBatteryMeterView";

    /**
     * The recently-seen instances. Several may co-exist; {@link #capture} keeps a bounded tail and
     * {@link #choose} picks the shown top-left one to read geometry/indicator colors from.
     */
    static final ArrayList<WeakReference<View>> clocks = new ArrayList<>();
    static final ArrayList<WeakReference<View>> batteries = new ArrayList<>();
    final static ArrayList<WeakReference<View>> tintObservers = new ArrayList<>();
    private static WeakReference<View> lastClock = new WeakReference<>(null);
    private static WeakReference<View> lastBattery = new WeakReference<>(null);
    private static final Rect scratchRect = new Rect();
    private static final int[] scratchXy = new int[2];

    /** Re-pick the shown view only this often rather than on every call. */
    private static final long CHOOSE_TTL_MS = 250L;
    /** Minimum interval between navigation-bar color queries. */
    private static final long NAV_COLOR_THROTTLE_MS = 250L;
    private static long clockChosenAt, batteryChosenAt, navColorQueriedAt;

    /** Clock face used when no native clock TextView is available. */
    private static final Typeface FALLBACK_CLOCK_FACE =
            Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 900, false);

    /** MIUI's Settings.System key for its power-save mode. */
    static final String MIUI_POWER_SAVE_KEY = "POWER_SAVE_MODE_OPEN";

    /** Record a status-bar clock/battery View for later face/geometry/indicator-color reads. */
    static void capture(View view) {
        String name = view.getClass().getName();
        ArrayList<WeakReference<View>> list = null;
        if (view instanceof TextView
                && (MIUI_CLOCK.equals(name) || AOSP_CLOCK.equals(name))) {
            list = clocks;
        }
        if (MIUI_BATTERY.equals(name)) {
            list = batteries;
        }
        if (list == null) {
            return;
        }
        // Duplicates are detected by identity, so re-capturing the same view does not reset the
        // re-pick timers.
        for (WeakReference<View> ref : list) {
            if (ref.get() == view) {
                return; // already held
            }
        }
        // Cleared references are never pruned here and still count toward the cap. The check runs
        // before the add, so a list can hold up to 65 entries.
        if (list.size() > 64) {
            list.remove(0); // cap the growth
        }
        list.add(new WeakReference<>(view));
        // Force a fresh pick so the newly captured view is considered right away.
        batteryChosenAt = 0L;
        clockChosenAt = 0L;
    }

    /**
     * The instance shown in the top-left status-bar strip; else one placed there on the 1208x1392
     * cover display (a TextView only if its id is "clock"); else {@code current}.
     */
    static View choose(ArrayList<WeakReference<View>> list, View current) {
        Rect rect = scratchRect;
        for (WeakReference<View> ref : list) {
            View view = ref.get();
            if (view == null || !view.isShown() || !view.getGlobalVisibleRect(rect)) {
                continue;
            }
            // First pass takes only a view actually on screen whose visible rect sits in the
            // top-left strip: top above 150, bottom at most 170, left edge before 810. The first
            // match in list order wins.
            if (rect.top < CoverGeometry.NATIVE_STATUS_TOP
                    && rect.bottom <= CoverGeometry.NATIVE_STATUS_BOTTOM
                    && rect.left < CoverDisplay.CAMERA_LEFT) {
                return view;
            }
        }
        // Second pass accepts views that have a size but may not be shown. They must still be on
        // the 1208x1392 display and start above y=150 and left of x=810.
        for (WeakReference<View> ref : list) {
            View view = ref.get();
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
                continue;
            }
            Display display = view.getDisplay();
            Display.Mode mode = display != null ? display.getMode() : null;
            if (mode == null || mode.getPhysicalWidth() != CoverDisplay.PHYSICAL_WIDTH
                    || mode.getPhysicalHeight() != CoverDisplay.PHYSICAL_HEIGHT) {
                continue; // only the 1208x1392 cover display
            }
            int[] xy = scratchXy;
            view.getLocationOnScreen(xy);
            if (xy[0] < CoverDisplay.CAMERA_LEFT && xy[1] < CoverGeometry.NATIVE_STATUS_TOP) {
                if (view instanceof TextView) {
                    // Among TextViews only the one with the "clock" id counts.
                    try {
                        // getResourceEntryName throws for a view without a resolvable id, so such
                        // TextViews are skipped by the catch below.
                        if (!view.getResources().getResourceEntryName(view.getId()).equals("clock")) {
                            continue;
                        }
                    } catch (RuntimeException ignored) {
                        continue;
                    }
                }
                return view;
            }
        }
        return current;
    }

    private static View clock() {
        long now = SystemClock.uptimeMillis();
        if (clockChosenAt == 0L || now - clockChosenAt >= CHOOSE_TTL_MS) {
            // Passing the previous pick as the fallback keeps it when no candidate qualifies this
            // round. Zero in clockChosenAt means a pick is forced.
            lastClock = new WeakReference<>(choose(clocks, lastClock.get()));
            clockChosenAt = now;
        }
        return lastClock.get();
    }

    private static View battery() {
        long now = SystemClock.uptimeMillis();
        if (batteryChosenAt == 0L || now - batteryChosenAt >= CHOOSE_TTL_MS) {
            lastBattery = new WeakReference<>(choose(batteries, lastBattery.get()));
            batteryChosenAt = now;
        }
        return lastBattery.get();
    }

    /** Mirror the native status-bar clock's paint onto {@code paint}, or a bold fallback face. */
    static void applyClock(Paint paint) {
        View view = clock();
        if (view instanceof TextView) {
            // Copies the native clock's whole paint, including size and color, then forces
            // anti-aliasing.
            paint.set(((TextView) view).getPaint());
            paint.setAntiAlias(true);
        } else {
            // Weight 900 plus fake bold is used when no native clock TextView has been picked.
            paint.setTypeface(FALLBACK_CLOCK_FACE);
            paint.setFakeBoldText(true);
        }
    }

    /**
     * The ink the orbs draw with: on an app pane the tone contrasting the app's color; on the desk
     * the wallpaper tone when known, else the native clock's text color.
     */
    static int inkColor() {
        if (!rightPaneIsDesk) {
            int color = rightPaneAppColor;
            // With no app color known, black is assumed in night mode and white otherwise. Black
            // then reads as dark and yields light-background=false ink.
            if (color == 0) {
                Context context = appContext;
                color = context != null
                        && (context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES ? Color.BLACK : Color.WHITE;
            }
            // Example: app color 0xFF202020 has luma 32, so it is dark and the light-mode (pale)
            // tone is used.
            return toneInk(appContext, !isColorDark(color));
        }
        // The wallpaper darkness pushed by the home app takes priority over the native clock color
        // on the desk.
        if (coverWallpaperDark != null && appContext != null) {
            return toneInk(appContext, !coverWallpaperDark);
        }
        View clock = clock();
        return clock instanceof TextView
                ? ((TextView) clock).getCurrentTextColor() : Color.WHITE;
    }

    static void observeTint(View view) {
        // Duplicates are not filtered. removeTintObserver drops every entry for the view.
        tintObservers.removeIf(ref -> ref.get() == null);
        tintObservers.add(new WeakReference<>(view));
    }

    static void removeTintObserver(View view) {
        tintObservers.removeIf(ref -> ref.get() == null || ref.get() == view);
    }

    /**
     * SystemUI's single-tone icon color for a light ({@code light}) or dark background, resolved by
     * resource name and cached; a fixed translucent black or white when it can't be read.
     */
    static int toneInk(Context context, boolean light) {
        if (context != null) {
            // The names cross over: a light background needs the dark-mode tone and caches it in
            // darkToneId. -1 means not yet resolved. 0 means resolved but absent, and it stays
            // cached so the lookup is not retried.
            int id = light ? darkToneId : lightToneId;
            if (id < 0) {
                String name = light
                        ? "dark_mode_icon_color_single_tone" : "light_mode_icon_color_single_tone";
                try {
                    id = context.getResources().getIdentifier(name, "color", "com.android.systemui");
                } catch (RuntimeException ignored) {
                    id = 0;
                }
                if (light) {
                    darkToneId = id;
                } else {
                    lightToneId = id;
                }
            }
            if (id != 0) {
                try {
                    return context.getColor(id);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // ARGB fallbacks: 0xBF is about 75% opaque black, 0xE6 about 90% opaque white.
        return light ? 0xBF000000 : 0xE6FFFFFF;
    }
    private static int darkToneId = -1;
    private static int lightToneId = -1;

    /** Right-pane state: whether the desk is in front, the app's bar color, the wallpaper's darkness. */
    static volatile boolean rightPaneIsDesk = true;
    static volatile int rightPaneAppColor;
    static volatile Boolean coverWallpaperDark;

    static int homeInk;
    static long homeInkUntil;
    static int lastLoggedTint;
    static int loggedTintFrames;
    private static boolean navColorMethodResolved;
    private static Method getWindowManagerService;
    private static Method getNavColorMethod;

    static void refreshRightPaneColor() {
        refreshRightPaneColor(false);
    }

    /**
     * Read the current navigation-bar color from WindowManagerService by reflection into
     * {@link #rightPaneAppColor}; throttled unless {@code immediate}.
     */
    static void refreshRightPaneColor(boolean immediate) {
        long now = SystemClock.uptimeMillis();
        if (!immediate && navColorQueriedAt != 0L
                && now - navColorQueriedAt < NAV_COLOR_THROTTLE_MS) {
            return;
        }
        // The timestamp is set before the query, so failed or early-returning attempts are
        // throttled too.
        navColorQueriedAt = now;
        try {
            Method serviceGetter = getWindowManagerService;
            if (serviceGetter == null) {
                serviceGetter = Class.forName("android.view.WindowManagerGlobal")
                        .getDeclaredMethod("getWindowManagerService");
                serviceGetter.setAccessible(true);
                getWindowManagerService = serviceGetter;
            }
            Object wms = serviceGetter.invoke(null);
            if (wms == null) {
                return;
            }
            if (!navColorMethodResolved) {
                // Marked resolved before the lookup, so a missing method is looked up only once.
                // After that getNavColorMethod stays null and every later call returns here.
                navColorMethodResolved = true;
                try {
                    getNavColorMethod = wms.getClass().getMethod("getCurrentNavigationBarColor");
                    getNavColorMethod.setAccessible(true);
                } catch (NoSuchMethodException ignored) {
                }
            }
            Method method = getNavColorMethod;
            if (method == null) {
                return;
            }
            Object color = method.invoke(wms);
            // A zero reading keeps the last known app color instead of clearing it.
            if (color instanceof Integer && (Integer) color != 0) {
                rightPaneAppColor = (Integer) color;
            }
        } catch (Throwable ignored) {
        }
    }

    /** Set {@link #rightPaneIsDesk} from the top task on display 0. */
    static void refreshTopTaskDeskState(Context context) {
        if (context == null) {
            return;
        }
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            if (am == null) {
                return;
            }
            // Only the first task with a top activity on display 0 decides. If none is found,
            // rightPaneIsDesk is left unchanged.
            for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(5)) {
                if (task.topActivity == null) {
                    continue;
                }
                Object displayId = CoverGeometry.field(task, "displayId");
                if (!(displayId instanceof Integer)
                        || (Integer) displayId != Display.DEFAULT_DISPLAY) {
                    continue;
                }
                rightPaneIsDesk = "com.miui.fliphome".equals(task.topActivity.getPackageName());
                return;
            }
        } catch (Throwable ignored) {
        }
    }

    /** A new foreground package: update the desk state and retint. */
    static void onForegroundPackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return;
        }
        rightPaneIsDesk = "com.miui.fliphome".equals(packageName);
        if (!rightPaneIsDesk) {
            // The immediate query bypasses the throttle. The throttled call inside tintChanged
            // then returns without querying again.
            refreshRightPaneColor(true);
        }
        tintChanged();
    }

    /** Push the latest tint to every registered view. */
    static void tintChanged() {
        if (!rightPaneIsDesk) {
            refreshRightPaneColor(false);
        }
        int ink = inkColor();
        // Logging stops after 64 distinct tint changes for the life of the process.
        if (loggedTintFrames < 64 && ink != lastLoggedTint) {
            lastLoggedTint = ink;
            loggedTintFrames++;
            ModLog.i(TAG, "native frame=" + Integer.toHexString(ink)
                    + " isDesk=" + rightPaneIsDesk
                    + " appColor=" + Integer.toHexString(rightPaneAppColor));
        }
        // Iterates a snapshot so observeTint/removeTintObserver during the loop cannot throw
        // ConcurrentModificationException.
        for (WeakReference<View> ref : new ArrayList<>(tintObservers)) {
            View view = ref.get();
            if (view != null && view.isAttachedToWindow()) {
                view.postInvalidateOnAnimation();
            }
        }
    }

    /** The wallpaper-derived desk ink. */
    static int wallpaperInk(Context context) {
        if (coverWallpaperDark != null) {
            return toneInk(context, !coverWallpaperDark);
        }
        boolean light = false;
        try {
            android.app.WallpaperManager wm = context.getSystemService(android.app.WallpaperManager.class);
            WallpaperColors colors = wm.getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
            // HINT_SUPPORTS_DARK_TEXT marks a light wallpaper, so it selects dark ink. A null
            // manager or any failure leaves light=false.
            light = colors != null
                    && (colors.getColorHints() & WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0;
        } catch (RuntimeException ignored) {
        }
        return toneInk(context, light);
    }

    private static void animateHome(int wallpaperInk) {
        for (WeakReference<View> ref : new ArrayList<>(tintObservers)) {
            View view = ref.get();
            if (view instanceof StatusOrb) {
                ((StatusOrb) view).animateHomeInk(wallpaperInk);
            }
        }
    }

    /** Right-pane state pushed by the home app. */
    static final String ACTION_RIGHT_PANE_BG = "io.github.coverdev.mixflip2cover.RIGHT_PANE_BG";
    /** Asks the home app for its current right-pane state. */
    static final String ACTION_QUERY_RIGHT_PANE_BG = "io.github.coverdev.mixflip2cover.QUERY_RIGHT_PANE_BG";

    /** Home resume/leave transition signal. */
    static final String ACTION_HOME = "io.github.garsavan.mixflip2cover.HOME";
    static boolean transitionReceiverRegistered;
    static Context appContext;

    static void registerTransitions(Context context) {
        // appContext and both refreshes update on every call. The receiver and the query broadcast
        // happen only on the first call.
        appContext = context;
        refreshTopTaskDeskState(context);
        refreshRightPaneColor(true);
        if (transitionReceiverRegistered) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context hostContext, Intent intent) {
                try {
                    // Uses the context captured at first registration, not the delivering
                    // hostContext.
                    handle(context, intent);
                } catch (RuntimeException e) {
                    Log.w(TAG, "tint broadcast skipped", e);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_HOME);
        filter.addAction(ACTION_RIGHT_PANE_BG);
        // Only senders holding STATUS_BAR_SERVICE can deliver these actions.
        context.registerReceiver(receiver, filter,
                android.Manifest.permission.STATUS_BAR_SERVICE, null,
                Context.RECEIVER_EXPORTED);
        transitionReceiverRegistered = true;
        // Ask the home app for its current right-pane state.
        try {
            // Sent after the receiver is registered, so the home app's RIGHT_PANE_BG reply can be
            // received.
            context.sendBroadcast(new Intent(ACTION_QUERY_RIGHT_PANE_BG)
                    .setPackage("com.miui.fliphome"));
        } catch (RuntimeException ignored) {
        }
    }

    private static void handle(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RIGHT_PANE_BG.equals(action)) {
            // Missing extras keep the current desk state. A missing wallpaperDark keeps the last
            // known darkness.
            rightPaneIsDesk = intent.getBooleanExtra("isDesk", rightPaneIsDesk);
            // Only overwrite the color on a real (non-zero) app reading; keep the last one otherwise.
            int appColor = intent.getIntExtra("appColor", 0);
            if (appColor != 0) {
                rightPaneAppColor = appColor;
            }
            if (intent.hasExtra("wallpaperDark")) {
                coverWallpaperDark = intent.getBooleanExtra("wallpaperDark", false);
            }
            // While the home window from a resume is still open, a fresh wallpaper reading
            // retargets the orbs' home animation.
            if (rightPaneIsDesk && SystemClock.uptimeMillis() < homeInkUntil) {
                homeInk = wallpaperInk(context);
                animateHome(homeInk);
            }
            tintChanged();
            return;
        }
        // A HOME intent without "resumed" is treated as leaving the desk.
        boolean resumed = intent.getBooleanExtra("resumed", false);
        // The desk state is set before CoverAppPolicy is notified and before the color refresh
        // below.
        rightPaneIsDesk = resumed;
        if (!resumed) {
            refreshRightPaneColor(true);
        }
        CoverAppPolicy.homeTransition(resumed);
        if (!resumed) {
            homeInkUntil = 0L; // an app transition cancels a pending wallpaper sync
            // Let each orb finish its home transition.
            for (WeakReference<View> ref : new ArrayList<>(tintObservers)) {
                View view = ref.get();
                if (view instanceof StatusOrb) {
                    ((StatusOrb) view).finishHomeTransition();
                }
            }
        } else {
            homeInk = wallpaperInk(context);
            // Opens a 1200 ms window during which RIGHT_PANE_BG updates re-animate the home ink.
            homeInkUntil = SystemClock.uptimeMillis() + 1200L;
            ModLog.i(TAG, "home wallpaper target=" + Integer.toHexString(homeInk)
                    + " duration=120ms");
            animateHome(homeInk);
        }
        tintChanged();
    }

    /**
     * The native battery indicator color for power save, charging or low battery, read from the
     * {@code MiuiBatteryMeterView}'s {@code mBatteryIconView}. White when none of these applies;
     * fixed amber/green/red defaults when the native color can't be read.
     */
    static int batteryColor(boolean charging, boolean powerSave, boolean lowBattery) {
        if (!charging && !powerSave && !lowBattery) {
            return Color.WHITE;
        }
        View view = battery();
        try {
            Object iconView = CoverGeometry.field(view, "mBatteryIconView");
            // Power save takes precedence over charging, and charging over low battery.
            String field = powerSave ? "mBatteryPowerSaveColor"
                    : charging ? "mBatteryChargingColor" : "mBatteryLowColor";
            Object value = CoverGeometry.field(iconView, field);
            // A zero field value is treated as unread and falls through to the defaults.
            if (value instanceof Integer && (Integer) value != 0) {
                return (Integer) value;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Fallback power-save amber, charging green, low red.
        return powerSave ? 0xFFFFCC00 : charging ? 0xFF23C838 : 0xFFF44336;
    }

    /** {@code true} iff {@code color} reads as a dark background (Rec.601 luma < 128). */
    static boolean isColorDark(int color) {
        // Alpha is ignored. Example: pure red gives luma 255*0.299 = 76.2, so it is dark; white
        // gives 255, so it is light.
        double luminance = ((color >> 16) & 0xFF) * 0.299
                + ((color >> 8) & 0xFF) * 0.587
                + (color & 0xFF) * 0.114;
        return luminance < 128;
    }
}
