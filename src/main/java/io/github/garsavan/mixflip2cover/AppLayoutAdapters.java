/*
 * Shrinks status bar sized space in the view trees of selected apps' activities while a
 * per-activity active condition holds, and puts the recorded values back when it stops holding.
 * update picks one adapter class by the activity's package name, keeps one instance per activity
 * in a static WeakHashMap, and calls its apply method. Each adapter's constructor hooks a global
 * layout listener through attachLayoutListener, so later layout passes run apply again, usually
 * unforced. Adapters record a view's original height, padding or margin in weak maps the first
 * time they change it, and their restoreAll reads those maps back. Destroying an activity triggers
 * detach, which removes the listener and drops the activity's adapters from every map.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Space;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

final class AppLayoutAdapters {
    private static final String TAG = "MF2C.Layout";

    // Resource entry names commonly used by apps for views that fake the status bar height.
    private static final Set<String> FAKE_STATUS_BAR_IDS = Set.of(
            "status_bar_view",
            "fake_status_bar_view",
            "immersion_status_bar_view",
            "statusbarutil_fake_status_bar_view",
            "statusbarutil_translucent_view",
            "custom_status_bar_background",
            "status_bar_placeholder",
            "status_bar_space",
            "status_bar_fix",
            "v_status_bar",
            "view_status_bar",
            "top_status_bar",
            "status_bar_bg",
            "qmui_topbar_status_bar_placeholder"
    );

    /**
     * One adapter per live activity for each app-specific class. update creates entries lazily,
     * weak keys let an entry go once its activity is unreachable, and detach removes entries
     * explicitly on destroy. MiHealthLayout and QqLayout also read and fill the placeholders map
     * for their own activity, so one activity can appear in two of these maps.
     */
    static final WeakHashMap<Activity, CalendarLayout> calendars = new WeakHashMap<>();
    static final java.util.WeakHashMap<Activity, MeituanLayout> meituans = new java.util.WeakHashMap<>();
    static final java.util.WeakHashMap<Activity, XiaomiShopLayout> xiaomiShops = new java.util.WeakHashMap<>();
    static final java.util.WeakHashMap<Activity, MiHealthLayout> miHealths = new java.util.WeakHashMap<>();
    static final WeakHashMap<Activity, QqLayout> qqs = new WeakHashMap<>();
    static final WeakHashMap<Activity, PlaceholderCollapse> placeholders = new WeakHashMap<>();
    /**
     * Holds the one global layout listener attached per activity. The presence of a key is what
     * turns a second attachLayoutListener call for the same activity into a no-op, and detach
     * needs the stored instance to unregister exactly that listener.
     */
    private static final WeakHashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener> layoutListeners = new WeakHashMap<>();

    private AppLayoutAdapters() {
    }

    /**
     * Entry point per activity: chooses the adapter by package name, creates and caches it on the
     * first call, then runs it. Every branch except the calendar one passes force=true, which
     * bypasses the adapter's skip-when-unchanged check; the layout listeners installed by the
     * constructors later call with false. Any throwable from lookup, construction or apply is
     * logged here and not passed on to the caller.
     */
    static void update(Activity activity) {
        try {
            if (activity == null || activity.isDestroyed()) return;
            String packageName = activity.getPackageName();
            // This package is excluded outright, so its activities get no adapter, no listener and
            // no placeholder clamping.
            if ("com.miui.fliphome".equals(packageName)) return;
            if ("com.tencent.mm".equals(packageName)) {
                // WeChatTabLayout is a separate class with no entry in the maps of this class, so
                // nothing here caches or removes state for it.
                WeChatTabLayout.update(activity);
            } else if ("com.android.calendar".equals(packageName)) {
                CalendarLayout layout = calendars.get(activity);
                if (layout == null) {
                    layout = new CalendarLayout(activity);
                    calendars.put(activity, layout);
                }
                // CalendarLayout.apply takes no force flag; every call recomputes the margin and
                // writes only when it differs.
                layout.apply();
            } else if ("com.sankuai.meituan".equals(packageName)) {
                MeituanLayout layout = meituans.get(activity);
                if (layout == null) {
                    layout = new MeituanLayout(activity);
                    meituans.put(activity, layout);
                }
                layout.apply(true);
            } else if ("com.xiaomi.shop".equals(packageName)) {
                XiaomiShopLayout layout = xiaomiShops.get(activity);
                if (layout == null) {
                    layout = new XiaomiShopLayout(activity);
                    xiaomiShops.put(activity, layout);
                }
                layout.apply(true);
            } else if ("com.mi.health".equals(packageName)) {
                MiHealthLayout layout = miHealths.get(activity);
                if (layout == null) {
                    layout = new MiHealthLayout(activity);
                    miHealths.put(activity, layout);
                }
                layout.apply(true);
            } else if ("com.tencent.mobileqq".equals(packageName)) {
                QqLayout layout = qqs.get(activity);
                if (layout == null) {
                    layout = new QqLayout(activity);
                    qqs.put(activity, layout);
                }
                layout.apply(true);
            } else {
                // Every package without its own branch falls back to PlaceholderCollapse, which
                // only clamps leaf views whose resource entry name is in FAKE_STATUS_BAR_IDS.
                PlaceholderCollapse layout = placeholders.get(activity);
                if (layout == null) {
                    layout = new PlaceholderCollapse(activity);
                    placeholders.put(activity, layout);
                }
                layout.apply(true);
            }
        } catch (Throwable t) {
            Log.w(TAG, "layout adapter failed", t);
        }
    }

    /**
     * Adds listener to the decor view's tree observer at most once per activity: a second call for
     * the same activity returns without attaching, even when it passes a different listener.
     * MiHealthLayout and QqLayout construct their PlaceholderCollapse after their own constructor
     * has attached, so that collapse never gets a listener of its own and runs only when the
     * owning adapter calls it. The lifecycle callback registered below undoes the registration
     * when this activity is destroyed.
     */
    static void attachLayoutListener(Activity target, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Nothing is recorded when there is no window, so a later call for the same activity can
        // still attach.
        if (target == null || target.getWindow() == null) return;
        if (layoutListeners.containsKey(target)) return;
        target.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(listener);
        layoutListeners.put(target, listener);
        // Activity.registerActivityLifecycleCallbacks, available from API 29, scopes the callback
        // to this activity; the identity check in onActivityDestroyed compares against target
        // anyway before detaching.
        target.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // detach runs before the callback unregisters itself, so the maps are cleared
                // while the activity still has its window and decor view.
                if (activity != target) return;
                detach(activity);
                activity.unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    /**
     * Undoes what attachLayoutListener and update recorded for one activity. Listener removal is
     * wrapped in its own try so a failing window or observer cannot stop the map removals that
     * follow.
     */
    private static void detach(Activity activity) {
        try {
            ViewTreeObserver.OnGlobalLayoutListener listener = layoutListeners.remove(activity);
            if (listener != null && activity.getWindow() != null) {
                ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
                // isAlive is checked first because removing a listener from a dead
                // ViewTreeObserver throws IllegalStateException.
                if (observer.isAlive()) observer.removeOnGlobalLayoutListener(listener);
            }
        } catch (Throwable ignored) {
        }
        // Removing an adapter here does not restore any view it changed; views are only restored
        // by an adapter's restoreAll when its apply sees the condition inactive.
        calendars.remove(activity);
        meituans.remove(activity);
        xiaomiShops.remove(activity);
        miHealths.remove(activity);
        qqs.remove(activity);
        placeholders.remove(activity);
    }

    /**
     * Moves the content container that holds the month view up by the header's top offset while
     * the cover condition holds. The container, header and original top margin are located once
     * and cached, and every later call only recomputes the margin from them.
     */
    static final class CalendarLayout {
        final WeakReference<Activity> activity;
        final int tinyId;
        final int monthId;
        View content;
        View header;
        /**
         * Set together with content and header when the views are first found, so it is non-null
         * whenever content is non-null; the unboxing in applyInternal depends on that.
         */
        Integer originalMargin;
        /**
         * Last header top seen in 1..199 while enabled. It starts at 0, so an enabled pass
         * subtracts nothing until such a value arrives, and it is kept after disabling so
         * re-enabling reuses it.
         */
        int gap;

        CalendarLayout(Activity activity) {
            this.activity = new WeakReference<>(activity);
            // getIdentifier returns 0 for a name that does not exist, which is the value both
            // checks here and in applyInternal test for.
            tinyId = activity.getResources().getIdentifier("action_bar_container_tiny", "id", activity.getPackageName());
            monthId = activity.getResources().getIdentifier("month_motion_container", "id", activity.getPackageName());
            if (tinyId == 0 || monthId == 0) {
                Log.w(TAG, "calendar ids missing; calendar layout adaptation disabled");
                return;
            }
            // The listener is attached only when both ids resolve; otherwise applyInternal returns
            // at its first line on every call.
            attachLayoutListener(activity, this::apply);
        }

        void apply() {
            try {
                applyInternal();
            } catch (Throwable t) {
                Log.w(TAG, "calendar layout failed", t);
            }
        }

        /**
         * Finds content as the container three levels up from tiny: tiny, its parent, middle (kept
         * as header), then target. target is accepted only when it has margin params and is the
         * direct parent of the month view. The top margin then becomes originalMargin minus gap
         * while enabled, or originalMargin otherwise. Example: originalMargin 0 and a header top
         * of 120 on the cover display give topMargin -120; leaving the cover display sets it back
         * to 0.
         */
        private void applyInternal() {
            if (tinyId == 0 || monthId == 0) return;
            Activity activity = this.activity.get();
            if (activity == null || activity.isDestroyed()) return;
            // The lookup is retried on every call until all structural checks pass; any failed
            // check leaves content null and returns without changing a view.
            if (content == null) {
                View tiny = activity.findViewById(tinyId);
                if (tiny == null || !(tiny.getParent() instanceof View)) return;
                ViewParent middleParent = ((View) tiny.getParent()).getParent();
                if (!(middleParent instanceof View)) return;
                View middle = (View) middleParent;
                ViewParent contentParent = middle.getParent();
                if (!(contentParent instanceof View)) return;
                View target = (View) contentParent;
                ViewGroup.LayoutParams validateLp = target.getLayoutParams();
                if (!(validateLp instanceof ViewGroup.MarginLayoutParams)) return;
                ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) validateLp;
                View month = activity.findViewById(monthId);
                if (month == null || month.getParent() != target) return;
                content = target;
                header = middle;
                originalMargin = marginLp.topMargin;
            }
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
            // getDisplay is null while content is not attached to a window, so nothing is written
            // until it is.
            Display display = content.getDisplay();
            if (display == null) return;
            boolean cover = CoverDisplay.isOuterPortraitDisplay(display);
            boolean enabled = cover
                    && FrameworkRuntime.active()
                    && ModuleConfig.immersiveEnabled()
                    && ModuleConfig.compatEnabled("com.android.calendar");
            // Only a header top strictly between 0 and 200 is taken as the gap; any other value
            // keeps the previous gap.
            if (enabled && header.getTop() > 0 && header.getTop() < 200) {
                gap = header.getTop();
            }
            int offset = originalMargin - (enabled ? gap : 0);
            // Writing only on a change ends the cycle: setLayoutParams requests a new layout,
            // which fires the global layout listener that calls apply again, and an equal margin
            // then causes no further write.
            if (margin.topMargin != offset) {
                margin.topMargin = offset;
                content.setLayoutParams(margin);
                ModLog.i(TAG, "calendar top offset=" + offset);
            }
        }
    }

    /**
     * Shrinks status bar sized placeholders, leading Space views and a header whose negative top
     * margin is offset by padding, and aligns the app's own status bar values read by reflection
     * from a static utility field and three MainActivity fields. Each change records the original
     * first, so restoreAll and the inactive branch of applyMainActivityFields can undo it when the
     * condition turns off.
     */
    static final class MeituanLayout {
        /**
         * Number of apply calls that always scan before the skip check in apply can take effect.
         */
        private static final int INITIAL_SCAN_BUDGET = 16;
        /**
         * Restore height used when neither a recorded original above COVER_APP_STATUS_BAR_PX nor a
         * usable system status_bar_height is available, and the value recorded for views first
         * seen already at the cover value.
         */
        private static final int FALLBACK_INNER_STATUS_BAR_PX = 146;
        /**
         * Top padding or top margin written into header sub-views whose value lay in 34..64 px.
         */
        private static final int COVER_SUBHEADER_TOP_PX = 16;

        /**
         * Reflection runs once per process: the flag is set before any lookup, so a lookup that
         * fails leaves its field null and is never retried, even for another activity or class
         * loader.
         */
        private static volatile boolean reflectionResolved;
        private static volatile Field mtUtilsStatusBarField;
        private static volatile Field mainActivityGField;
        private static volatile Field mainActivityFField;
        private static volatile Field mainActivityJ0Field;

        final WeakReference<Activity> activity;
        /**
         * Keyed weakly by view so detached views can be collected. Each map stores only the first
         * value seen, through putIfAbsent, so later scans never replace an original with an
         * already compacted value.
         */
        final java.util.WeakHashMap<View, Integer> originalHeights = new java.util.WeakHashMap<>();
        final java.util.WeakHashMap<View, Integer> originalExtraPaddingTop = new java.util.WeakHashMap<>();
        final java.util.WeakHashMap<View, Integer> originalSubHeaderPaddingTop = new java.util.WeakHashMap<>();
        final java.util.WeakHashMap<View, Integer> originalSubHeaderTopMargin = new java.util.WeakHashMap<>();
        /**
         * Original values of the reflected int field G and of the j0 view's top margin, set on the
         * first compaction and read when restoring; a missing or too small record makes the
         * restore use the system height.
         */
        Integer originalMainActivityG;
        Integer originalJ0TopMargin;
        /**
         * Counts apply calls up to INITIAL_SCAN_BUDGET; together with lastWidth, lastHeight and
         * lastActive it decides whether an unforced call may skip scanning.
         */
        int initialScans;
        int lastWidth = -1;
        int lastHeight = -1;
        Boolean lastActive;
        /**
         * Header found by scanTree. apply inspects it on each call to decide whether a rescan is
         * needed even after the initial budget is spent.
         */
        java.lang.ref.WeakReference<View> cachedHeaderGroup;
        /**
         * Counts scans forced because the header is missing or detached. apply spends one unit per
         * such scan and stops forcing them at 0; scanTree refills it to 24 whenever it finds a
         * header.
         */
        int headerSearchBudget = 40;

        MeituanLayout(Activity activity) {
            this.activity = new WeakReference<>(activity);
            // The listener passes force=false, so listener-driven calls can be skipped once the
            // layout has settled.
            attachLayoutListener(activity, () -> apply(false));
        }

        /**
         * Looks up the static field a of one utility class and the fields G, F and j0 of
         * MainActivity, keeping each only when its type fits: int for a and G, a View type for F
         * and j0. Class.forName with initialize=false loads the classes without running their
         * static initializers. Each MainActivity field has its own try, so one missing field does
         * not stop the others.
         */
        private static void resolveReflection(Activity activity) {
            if (reflectionResolved || activity == null) return;
            reflectionResolved = true;
            ClassLoader cl = activity.getClassLoader();
            try {
                Field fld = Class.forName("com.meituan.android.pt.homepage.utils.x", false, cl)
                        .getDeclaredField("a");
                // Only a static int is kept, because syncStaticStatusBarCache reads and writes it
                // with a null receiver.
                if (fld.getType() == int.class && Modifier.isStatic(fld.getModifiers())) {
                    fld.setAccessible(true);
                    mtUtilsStatusBarField = fld;
                }
            } catch (Throwable ignored) {
            }
            try {
                Class<?> mainActivityClass = Class.forName("com.meituan.android.pt.homepage.activity.MainActivity", false, cl);
                try {
                    Field fld = mainActivityClass.getDeclaredField("G");
                    if (fld.getType() == int.class) {
                        fld.setAccessible(true);
                        mainActivityGField = fld;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Field fld = mainActivityClass.getDeclaredField("F");
                    if (View.class.isAssignableFrom(fld.getType())) {
                        fld.setAccessible(true);
                        mainActivityFField = fld;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Field fld = mainActivityClass.getDeclaredField("j0");
                    if (View.class.isAssignableFrom(fld.getType())) {
                        fld.setAccessible(true);
                        mainActivityJ0Field = fld;
                    }
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Reads the framework status_bar_height dimension from system resources. A value at or
         * below CORE_GUARD_MAX_PATCHED_PX is rejected, and the 146 px fallback is returned then,
         * as it is for a missing id or any exception.
         */
        private static int querySystemStatusBarHeight() {
            try {
                Resources res = Resources.getSystem();
                int id = res.getIdentifier("status_bar_height", "dimen", "android");
                if (id > 0) {
                    int value = res.getDimensionPixelSize(id);
                    if (value > CoverResourceOverlay.CORE_GUARD_MAX_PATCHED_PX) return value;
                }
            } catch (Throwable ignored) {
            }
            return FALLBACK_INNER_STATUS_BAR_PX;
        }

        /**
         * Resolves reflection, syncs the static field, then decides whether to scan. It scans the
         * whole decor tree when forced, during the first 16 calls, when the decor size or active
         * state changed, when the cached header shows extra top space again, or when the header is
         * missing and budget remains. Inactive passes restore the MainActivity fields and every
         * recorded view instead. Every throwable is swallowed.
         */
        void apply(boolean force) {
            try {
                Activity act = activity.get();
                if (act == null || act.isDestroyed() || act.getWindow() == null) return;
                View decor = act.getWindow().getDecorView();
                if (decor == null) return;
                resolveReflection(act);
                boolean active = AppCompatibility.isResourcePatchActiveFor(act);
                // This sync runs on every call, before the skip check, so the static field follows
                // the active state even on calls that skip scanning.
                syncStaticStatusBarCache(active);

                int w = decor.getWidth();
                int h = decor.getHeight();
                boolean isMainActivity = "com.meituan.android.pt.homepage.activity.MainActivity"
                        .equals(act.getClass().getName());
                View cachedHeader = cachedHeaderGroup != null ? cachedHeaderGroup.get() : null;

                // A cached header with a margin below -20 whose padding more than cancels it has
                // extra top space again. Example: margin -100 with padding 150 leaves 50 px, so
                // scanTree must compact it once more.
                boolean needsUpCompact = active
                        && isMainActivity
                        && cachedHeader != null
                        && cachedHeader.isAttachedToWindow()
                        && cachedHeader.getPaddingTop() + marginTopOf(cachedHeader) > 0
                        && marginTopOf(cachedHeader) < -20;
                // Forces scans while the header has not been found or has detached, each one
                // costing a unit of headerSearchBudget below.
                boolean needsRebind = active
                        && isMainActivity
                        && (cachedHeader == null || !cachedHeader.isAttachedToWindow())
                        && headerSearchBudget > 0;
                // Skip rescans once the layout has settled and nothing relevant changed.
                if (!force
                        && initialScans >= INITIAL_SCAN_BUDGET
                        && !needsUpCompact
                        && !needsRebind
                        && w == lastWidth
                        && h == lastHeight
                        && lastActive != null
                        && lastActive == active) {
                    return;
                }
                // The counter stops at the budget, so it cannot overflow however many layouts
                // occur.
                if (initialScans < INITIAL_SCAN_BUDGET) initialScans++;
                if (needsRebind) headerSearchBudget--;
                lastWidth = w;
                lastHeight = h;
                lastActive = active;

                // Active passes reapply the MainActivity fields before scanning, so values the app
                // wrote back since the last pass are clamped again.
                if (active) {
                    applyMainActivityFields(act, true);
                    scanTree(decor, 0);
                } else {
                    applyMainActivityFields(act, false);
                    restoreAll();
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Returns 0 for views without margin params, so such a view never passes the margin tests
         * in apply.
         */
        private static int marginTopOf(View view) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                return ((ViewGroup.MarginLayoutParams) lp).topMargin;
            }
            return 0;
        }

        /**
         * When active, lowers the static value to COVER_APP_STATUS_BAR_PX if it is higher. When
         * inactive, a value in 1..COVER_APP_STATUS_BAR_PX is set to 0 and anything else is left;
         * no original value is recorded for this field.
         */
        private static void syncStaticStatusBarCache(boolean active) {
            Field fld = mtUtilsStatusBarField;
            if (fld == null) return;
            try {
                int cur = fld.getInt(null);
                if (active) {
                    if (cur > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                        fld.setInt(null, CoverResourceOverlay.COVER_APP_STATUS_BAR_PX);
                    }
                } else {
                    if (cur > 0 && cur <= CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                        fld.setInt(null, 0);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Acts only on the exact MainActivity class name, so subclasses and other activities are
         * skipped. Each of the three fields has its own try so one failing access does not stop
         * the others. For G: while active, a value above COVER_APP_STATUS_BAR_PX is recorded once
         * and clamped; when inactive, a value in 1..COVER_APP_STATUS_BAR_PX is raised to the
         * recorded original, or to the system height if none above the cover value was recorded.
         */
        private void applyMainActivityFields(Activity act, boolean active) {
            if (!"com.meituan.android.pt.homepage.activity.MainActivity".equals(act.getClass().getName())) return;
            try {
                Field gField = mainActivityGField;
                if (gField != null) {
                    int current = gField.getInt(act);
                    if (active) {
                        if (current > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                            if (originalMainActivityG == null) originalMainActivityG = current;
                            gField.setInt(act, CoverResourceOverlay.COVER_APP_STATUS_BAR_PX);
                        } else if (current == CoverResourceOverlay.COVER_APP_STATUS_BAR_PX && originalMainActivityG == null) {
                            originalMainActivityG = FALLBACK_INNER_STATUS_BAR_PX;
                        }
                    } else if (current > 0 && current <= CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                        int restore = originalMainActivityG != null && originalMainActivityG > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                                ? originalMainActivityG : querySystemStatusBarHeight();
                        gField.setInt(act, restore);
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                Field fField = mainActivityFField;
                if (fField != null) {
                    Object fObj = fField.get(act);
                    if (fObj instanceof View) {
                        View fView = (View) fObj;
                        ViewGroup.LayoutParams lp = fView.getLayoutParams();
                        // F's view is entered into originalHeights, so restoreAll sets it back
                        // together with the scanned placeholders; this method has no inactive
                        // branch for it.
                        if (lp != null && active) {
                            // Only heights above the cover value and at most 220 px are clamped;
                            // taller views and non-positive params heights are left alone.
                            if (lp.height > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX && lp.height <= 220) {
                                originalHeights.putIfAbsent(fView, lp.height);
                                lp.height = CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                                fView.setLayoutParams(lp);
                            } else if (lp.height == CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                                originalHeights.putIfAbsent(fView, FALLBACK_INNER_STATUS_BAR_PX);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                Field j0Field = mainActivityJ0Field;
                if (j0Field != null) {
                    Object j0Obj = j0Field.get(act);
                    if (j0Obj instanceof View) {
                        View j0View = (View) j0Obj;
                        ViewGroup.LayoutParams lp = j0View.getLayoutParams();
                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                            if (active) {
                                // Same rule as F's height, applied to j0's top margin: clamp
                                // values in the cover..220 range and record the first one.
                                if (mlp.topMargin > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                                        && mlp.topMargin <= 220) {
                                    if (originalJ0TopMargin == null) originalJ0TopMargin = mlp.topMargin;
                                    mlp.topMargin = CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                                    j0View.setLayoutParams(mlp);
                                } else if (mlp.topMargin == CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                                        && originalJ0TopMargin == null) {
                                    originalJ0TopMargin = FALLBACK_INNER_STATUS_BAR_PX;
                                }
                            } else if (mlp.topMargin > 0 && mlp.topMargin <= CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                                int restoreMargin = originalJ0TopMargin != null
                                        && originalJ0TopMargin > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                                        ? originalJ0TopMargin : querySystemStatusBarHeight();
                                mlp.topMargin = restoreMargin;
                                j0View.setLayoutParams(mlp);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Recursive walk down to depth 16. A node is clamped when it is a fake status bar
         * placeholder or a Space within 4 px of its parent's top, and its params height lies above
         * the cover value and at most 220. A ViewGroup with a top margin below -20 whose padding
         * plus margin is 0..220 is taken as the header: it is cached, its padding is cut to cancel
         * the margin exactly, and three levels below it are compacted. Children are scanned in
         * every case, including the header's.
         */
        private void scanTree(View view, int depth) {
            if (view == null || depth > 16) return;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null && (PlaceholderCollapse.isFakeStatusBarPlaceholder(view)
                    || (view instanceof Space && view.getTop() <= 4))) {
                if (lp.height > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                        && lp.height <= 220) {
                    originalHeights.putIfAbsent(view, lp.height);
                    lp.height = CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                    view.setLayoutParams(lp);
                } else if (lp.height == CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                    // A view already at the cover value with no record gets 146, so restoreAll can
                    // still enlarge it even when it was first seen compacted.
                    originalHeights.putIfAbsent(view, FALLBACK_INNER_STATUS_BAR_PX);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // A header pulled up by a negative margin and padded back down hides extra status bar space.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    if (mlp.topMargin < -20) {
                        // Example: topMargin -120 and padding 270 give extra 150; padding becomes
                        // 120, and 150 is recorded when it exceeds COVER_APP_STATUS_BAR_PX,
                        // otherwise 146. An extra of 0 still caches the header and compacts its
                        // subtree but changes no padding.
                        int extra = group.getPaddingTop() + mlp.topMargin;
                        if (extra >= 0 && extra <= 220) {
                            cachedHeaderGroup = new java.lang.ref.WeakReference<>(group);
                            // Finding a header refills the budget, so losing it again later allows
                            // a fresh round of forced searches.
                            headerSearchBudget = 24;
                            if (extra > 0) {
                                originalExtraPaddingTop.putIfAbsent(group, extra > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                                        ? extra : FALLBACK_INNER_STATUS_BAR_PX);
                                group.setPadding(group.getPaddingLeft(), -mlp.topMargin, group.getPaddingRight(), group.getPaddingBottom());
                                ModLog.i(TAG, "collapsed Meituan header extraTop=" + extra + " -> 0");
                            }
                            // Runs on every scan that reaches the header, so sub-views the app has
                            // re-padded are compacted again.
                            compactHeaderSubtree(group, 0);
                        }
                    }
                }
                int n = group.getChildCount();
                for (int i = 0; i < n; i++) {
                    scanTree(group.getChildAt(i), depth + 1);
                }
            }
        }

        /**
         * Walks the header and three levels below it. From depth 1 down, a group with top padding
         * in 34..64 gets COVER_SUBHEADER_TOP_PX of 16; at every level including 0, only the first
         * child's top margin in 34..64 is set to 16. The header's own padding is left to scanTree.
         */
        private void compactHeaderSubtree(ViewGroup group, int depth) {
            if (group == null || depth > 3) return;
            int pt = group.getPaddingTop();
            if (depth >= 1 && pt >= 34 && pt <= 64) {
                originalSubHeaderPaddingTop.putIfAbsent(group, pt);
                group.setPadding(group.getPaddingLeft(), COVER_SUBHEADER_TOP_PX, group.getPaddingRight(), group.getPaddingBottom());
            }
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                if (child == null) continue;
                if (i == 0) {
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                        if (mlp.topMargin >= 34 && mlp.topMargin <= 64) {
                            originalSubHeaderTopMargin.putIfAbsent(child, mlp.topMargin);
                            mlp.topMargin = COVER_SUBHEADER_TOP_PX;
                            child.setLayoutParams(mlp);
                        }
                    }
                }
                if (child instanceof ViewGroup) {
                    compactHeaderSubtree((ViewGroup) child, depth + 1);
                }
            }
        }

        /**
         * Undoes the four kinds of change, each only when the view still holds exactly the
         * compacted value, so a value the app has set itself since then is left alone. Heights and
         * header padding go back to the recorded value when it exceeds COVER_APP_STATUS_BAR_PX,
         * else to the system height. Entries stay in the maps after restoring, so a later active
         * pass keeps the first originals.
         */
        private void restoreAll() {
            int restoreHeight = querySystemStatusBarHeight();
            // Each loop iterates a snapshot copy of the weak map, so the map is not read through
            // an iterator while layout params are being changed.
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalHeights.entrySet())) {
                View view = entry.getKey();
                Integer height = entry.getValue();
                if (view == null || view.getLayoutParams() == null) continue;
                if (view.getLayoutParams().height == CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = height != null && height > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX ? height : restoreHeight;
                    view.setLayoutParams(lp);
                }
            }
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalExtraPaddingTop.entrySet())) {
                View view = entry.getKey();
                Integer pt = entry.getValue();
                if (view == null) continue;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    // Padding equal to the negated margin is the state scanTree leaves; restoring
                    // adds the inner height back. Example: margin -120 with a recorded 150 gives
                    // padding 270.
                    if (mlp.topMargin < -20 && view.getPaddingTop() == -mlp.topMargin) {
                        int innerHeight = pt != null && pt > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX ? pt : restoreHeight;
                        view.setPadding(view.getPaddingLeft(), -mlp.topMargin + innerHeight, view.getPaddingRight(), view.getPaddingBottom());
                    }
                }
            }
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalSubHeaderPaddingTop.entrySet())) {
                View view = entry.getKey();
                Integer pt = entry.getValue();
                if (view == null || pt == null) continue;
                if (view.getPaddingTop() == COVER_SUBHEADER_TOP_PX) {
                    view.setPadding(view.getPaddingLeft(), pt, view.getPaddingRight(), view.getPaddingBottom());
                }
            }
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalSubHeaderTopMargin.entrySet())) {
                View view = entry.getKey();
                Integer tm = entry.getValue();
                if (view == null || tm == null) continue;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    if (mlp.topMargin == COVER_SUBHEADER_TOP_PX) {
                        mlp.topMargin = tm;
                        view.setLayoutParams(mlp);
                    }
                }
            }
        }
    }

    /**
     * Compacts one app's home top bar view, the search children of its floor root and padded top
     * header containers, and rewrites several of the app's cached status bar values by reflection
     * to match. Host class fields are resolved once per process; top bar fields are resolved per
     * top bar class. Top bar and headers use COVER_SHOP_TOP_PX, while placeholders and the host
     * caches use COVER_APP_STATUS_BAR_PX.
     */
    static final class XiaomiShopLayout {
        private static final int INITIAL_SCAN_BUDGET = 16;
        private static final int FALLBACK_INNER_STATUS_BAR_PX = 146;
        private static final int COVER_SHOP_TOP_PX = 6;
        private static final String HOME_TOP_BAR_CLASS = "com.xiaomi.shop.plugin.homepage2.view.HomeTopBarView";

        /**
         * Set before any lookup, so host reflection is attempted once per process and failed
         * lookups stay null for good.
         */
        private static volatile boolean hostReflectionResolved;
        private static volatile Object screenInfoInstance;
        private static volatile Method screenInfoSetStatusBarMethod;
        private static volatile Field homeUtilsStatusBarField;
        private static volatile Field homeViewHeightFieldHost;
        private static volatile Field windowUtilsStatusBarField;
        private static volatile Field jrUtilsStatusBarField;
        private static volatile Field baseActivityStatusBarField;
        private static volatile Field baseActivityTintMgrField;
        private static volatile Field tintMgrConfigField;
        private static volatile Field tintMgrViewField;
        private static volatile Field tintConfigStatusBarField;

        /**
         * Class the top bar fields were resolved against; a top bar of another class resolves
         * again and replaces every top bar field.
         */
        private static volatile Class<?> resolvedTopBarClass;
        private static volatile Field topBarStatusBarField;
        private static volatile Field topBarViewHeightField;
        private static volatile Field topBarRootViewField;
        private static volatile Field topBarLeftViewField;
        private static volatile Field topBarTabLayoutField;
        private static volatile Field topBarRightViewField;
        private static volatile Field topBarMsgLayoutField;
        private static volatile Field topBarSearchParentField;
        private static volatile Field topBarLlAddressField;
        private static volatile Field homeViewHeightFieldPlugin;

        final WeakReference<Activity> activity;
        final java.util.WeakHashMap<View, Integer> originalHeights = new java.util.WeakHashMap<>();
        final java.util.WeakHashMap<View, Integer> originalHeaderPaddingTop = new java.util.WeakHashMap<>();
        final java.util.WeakHashMap<View, Integer> originalHeaderBaseHeight = new java.util.WeakHashMap<>();
        /**
         * First status bar height above COVER_APP_STATUS_BAR_PX seen from any source: the
         * BaseActivity field, a header's padding, the top bar field or searchRoot's margin. It is
         * never reset and is the restore target throughout this adapter, with the system height
         * used while it is unset.
         */
        Integer originalInnerStatusBarPx;
        int initialScans;
        int lastWidth = -1;
        int lastHeight = -1;
        Boolean lastActive;
        /**
         * Top bar and floor root found by scanTree; apply checks them to decide whether scans are
         * still needed, and restoreAll reverses them directly.
         */
        java.lang.ref.WeakReference<View> cachedTopBar;
        int topBarSearchBudget = 40;
        java.lang.ref.WeakReference<ViewGroup> cachedFloorRoot;

        XiaomiShopLayout(Activity activity) {
            this.activity = new WeakReference<>(activity);
            attachLayoutListener(activity, () -> apply(false));
        }

        /**
         * Returns the declared field made accessible, or null when it is missing, cannot be made
         * accessible or has a type not assignable to allow; a null allow accepts any type.
         * getDeclaredField finds only fields declared on klass itself, not inherited ones.
         */
        private static Field findField(Class<?> klass, String name, Class<?> allow) {
            try {
                Field field = klass.getDeclaredField(name);
                if (allow != null && !allow.isAssignableFrom(field.getType())) return null;
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Each class lookup sits in its own try, so a class missing from the app leaves only its
         * own fields null.
         */
        private static void resolveHostReflection(Activity activity) {
            if (hostReflectionResolved || activity == null) return;
            hostReflectionResolved = true;
            ClassLoader cl = activity.getClassLoader();
            try {
                Class<?> scCls = Class.forName("com.xiaomi.shop2.util.ScreenInfo", false, cl);
                Method getInstance = scCls.getDeclaredMethod("getInstance");
                getInstance.setAccessible(true);
                // invoke(null) calls the static getInstance once; the returned instance is kept
                // and receives every later setStatusBarHeight call in the process.
                screenInfoInstance = getInstance.invoke(null);
                Method setStatusBar = scCls.getDeclaredMethod("setStatusBarHeight", int.class);
                setStatusBar.setAccessible(true);
                screenInfoSetStatusBarMethod = setStatusBar;
            } catch (Throwable ignored) {
            }
            try {
                homeUtilsStatusBarField = findField(Class.forName(
                        "com.xiaomi.shop.home.view.type.utils.HomeUtils", false, cl), "sStatusBarHeight", int.class);
            } catch (Throwable ignored) {
            }
            try {
                homeViewHeightFieldHost = findField(Class.forName(
                        "com.xiaomi.shop.home.view.type.utils.HomeViewHeightUtil", false, cl), "HOME_TOPBAR_VIEWHEIGHT", int.class);
            } catch (Throwable ignored) {
            }
            try {
                windowUtilsStatusBarField = findField(Class.forName(
                        "com.xiaomi.retail.mirnsdk2.util.WindowUtils", false, cl), "sStatusBarHeight", int.class);
            } catch (Throwable ignored) {
            }
            try {
                jrUtilsStatusBarField = findField(Class.forName(
                        "com.xiaomi.jr.common.utils.Utils", false, cl), "sStatusBarHeight", int.class);
            } catch (Throwable ignored) {
            }
            try {
                Class<?> baseActivityCls = Class.forName(
                        "com.xiaomi.shop2.activity.BaseActivity", false, cl);
                baseActivityStatusBarField = findField(baseActivityCls, "statusBarHeight", int.class);
                baseActivityTintMgrField = findField(baseActivityCls, "mSystemBarTintManager", null);
                if (baseActivityTintMgrField != null) {
                    // The tint manager and config fields are looked up on the declared field
                    // types, not on the classes of the objects stored in them at run time.
                    Class<?> manager = baseActivityTintMgrField.getType();
                    tintMgrConfigField = findField(manager, "mConfig", null);
                    tintMgrViewField = findField(manager, "mStatusBarTintView", View.class);
                    if (tintMgrConfigField != null) {
                        tintConfigStatusBarField = findField(tintMgrConfigField.getType(), "mStatusBarHeight", int.class);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Resolves all top bar fields at once whenever the class changes. A field of the wrong
         * type or missing from this class stays null, and every user checks for null before
         * reading.
         */
        private static void resolveTopBarReflection(Class<?> type) {
            if (type == null || type == resolvedTopBarClass) return;
            resolvedTopBarClass = type;
            topBarStatusBarField = findField(type, "statusBarHeight", int.class);
            topBarViewHeightField = findField(type, "mViewHeight", int.class);
            topBarRootViewField = findField(type, "mRootView", View.class);
            topBarLeftViewField = findField(type, "mLeftBarView", View.class);
            topBarTabLayoutField = findField(type, "mTabLayout", View.class);
            topBarRightViewField = findField(type, "mRightBarView", View.class);
            topBarMsgLayoutField = findField(type, "mMsgLayout", View.class);
            topBarSearchParentField = findField(type, "mSearchContainerParent", View.class);
            topBarLlAddressField = findField(type, "mLlAddress", View.class);
            // HomeViewHeightUtil is resolved again through the top bar class's loader instead of
            // the activity's; adaptHomeTopBar writes both this field and the one found by
            // resolveHostReflection.
            try {
                Class<?> hv = Class.forName(
                        "com.xiaomi.shop.home.view.type.utils.HomeViewHeightUtil", false, type.getClassLoader());
                homeViewHeightFieldPlugin = findField(hv, "HOME_TOPBAR_VIEWHEIGHT", int.class);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Same rule as MeituanLayout's copy: a system value at or below CORE_GUARD_MAX_PATCHED_PX,
         * a missing id or an exception yields the 146 px fallback.
         */
        private static int querySystemStatusBarHeight() {
            try {
                Resources res = Resources.getSystem();
                int id = res.getIdentifier("status_bar_height", "dimen", "android");
                if (id > 0) {
                    int value = res.getDimensionPixelSize(id);
                    if (value > CoverResourceOverlay.CORE_GUARD_MAX_PATCHED_PX) return value;
                }
            } catch (Throwable ignored) {
            }
            return FALLBACK_INNER_STATUS_BAR_PX;
        }

        /**
         * Converts dp to px with the view's display density; a zero, negative or NaN density falls
         * back to 3. Example: 40 dp at density 2.75 gives 110 px.
         */
        private static int dp(View view, int value) {
            float density = view.getResources().getDisplayMetrics().density;
            if (!(density > 0f)) density = 3f;
            return Math.round(value * density);
        }

        /**
         * Same settle logic as MeituanLayout.apply. In MainActivity while active, three reasons
         * keep scanning: the cached top bar is attached but not compact, the top bar is missing or
         * detached, or the floor root is missing or detached. Host caches are synced on every call
         * before the skip check, and inactive passes restore instead of scanning.
         */
        void apply(boolean force) {
            try {
                Activity act = activity.get();
                if (act == null || act.isDestroyed() || act.getWindow() == null) return;
                View decor = act.getWindow().getDecorView();
                if (decor == null) return;
                resolveHostReflection(act);
                boolean active = AppCompatibility.isResourcePatchActiveFor(act);
                syncHostStatusBarCaches(act, active);

                int w = decor.getWidth();
                int h = decor.getHeight();
                boolean isMainActivity = "com.xiaomi.shop2.activity.MainActivity".equals(act.getClass().getName());
                View cachedTopBar = this.cachedTopBar != null ? this.cachedTopBar.get() : null;
                ViewGroup floorRoot = this.cachedFloorRoot != null ? this.cachedFloorRoot.get() : null;

                boolean needsCompact = false;
                boolean needsColdStart = false;
                boolean needsFloorStart = false;
                // Outside MainActivity, or while inactive, none of the three reasons can hold, so
                // only the budget, size changes and force cause scans.
                if (active && isMainActivity) {
                    if (cachedTopBar != null && cachedTopBar.isAttachedToWindow()) {
                        needsCompact = doesTopBarNeedCompact(cachedTopBar);
                    } else {
                        needsColdStart = topBarSearchBudget > 0;
                    }
                    if (floorRoot == null || !floorRoot.isAttachedToWindow()) {
                        needsFloorStart = topBarSearchBudget > 0;
                    }
                }
                // Skip rescans once the layout has settled and nothing relevant changed.
                if (!force
                        && initialScans >= INITIAL_SCAN_BUDGET
                        && !needsCompact
                        && !needsColdStart
                        && !needsFloorStart
                        && w == lastWidth
                        && h == lastHeight
                        && lastActive != null
                        && lastActive == active) {
                    return;
                }
                if (initialScans < INITIAL_SCAN_BUDGET) initialScans++;
                // The two search reasons share one budget and together cost a single unit per
                // pass.
                if (needsColdStart || needsFloorStart) {
                    topBarSearchBudget--;
                }
                lastWidth = w;
                lastHeight = h;
                lastActive = active;

                if (active) {
                    scanTree(decor, 0);
                } else {
                    restoreAll();
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * True when the top bar's statusBarHeight field differs from COVER_SHOP_TOP_PX or its root
         * view's params height exceeds 40 dp plus 6 px. Example at density 3: the limit is 126, so
         * a root height of 180 requests another scan. A reflection error yields false.
         */
        private boolean doesTopBarNeedCompact(View topBar) {
            try {
                resolveTopBarReflection(topBar.getClass());
                if (topBarStatusBarField != null && topBarStatusBarField.getInt(topBar) != COVER_SHOP_TOP_PX) {
                    return true;
                }
                if (topBarRootViewField != null) {
                    Object root = topBarRootViewField.get(topBar);
                    if (root instanceof View) {
                        ViewGroup.LayoutParams lp = ((View) root).getLayoutParams();
                        int compactHeight = dp(topBar, 40) + COVER_SHOP_TOP_PX;
                        if (lp != null && lp.height > compactHeight) {
                            return true;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return false;
        }

        /**
         * Pushes one target value into every resolved cache: COVER_APP_STATUS_BAR_PX when active,
         * else the recorded original or the system height. originalSb is computed before the
         * BaseActivity read below, so an inactive first call uses the system height even when that
         * read then records an original.
         */
        private void syncHostStatusBarCaches(Activity act, boolean active) {
            int originalSb = originalInnerStatusBarPx != null && originalInnerStatusBarPx > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                    ? originalInnerStatusBarPx
                    : querySystemStatusBarHeight();
            int targetSb = active ? CoverResourceOverlay.COVER_APP_STATUS_BAR_PX : originalSb;
            try {
                if (screenInfoInstance != null && screenInfoSetStatusBarMethod != null) {
                    screenInfoSetStatusBarMethod.invoke(screenInfoInstance, targetSb);
                }
            } catch (Throwable ignored) {
            }
            try {
                if (homeUtilsStatusBarField != null) {
                    // When inactive, this and the next static field get -1 and the one after gets
                    // 0, not originalSb; only the ScreenInfo setter, the BaseActivity field and
                    // the tint values receive the restore height.
                    homeUtilsStatusBarField.setInt(null, active ? CoverResourceOverlay.COVER_APP_STATUS_BAR_PX : -1);
                }
            } catch (Throwable ignored) {
            }
            try {
                if (windowUtilsStatusBarField != null) {
                    windowUtilsStatusBarField.setInt(null, active ? CoverResourceOverlay.COVER_APP_STATUS_BAR_PX : -1);
                }
            } catch (Throwable ignored) {
            }
            try {
                if (jrUtilsStatusBarField != null) {
                    jrUtilsStatusBarField.setInt(null, active ? CoverResourceOverlay.COVER_APP_STATUS_BAR_PX : 0);
                }
            } catch (Throwable ignored) {
            }
            try {
                // isInstance keeps the field from being read on an activity that does not extend
                // its declaring class, where getInt would throw IllegalArgumentException.
                if (baseActivityStatusBarField != null && baseActivityStatusBarField.getDeclaringClass().isInstance(act)) {
                    int current = baseActivityStatusBarField.getInt(act);
                    // Recorded before the field is overwritten below, and only once, so the value
                    // written back later is the first one seen above the cover value.
                    if (current > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX && originalInnerStatusBarPx == null) {
                        originalInnerStatusBarPx = current;
                    }
                    baseActivityStatusBarField.setInt(act, targetSb);
                }
                if (baseActivityTintMgrField != null && baseActivityTintMgrField.getDeclaringClass().isInstance(act)) {
                    Object tm = baseActivityTintMgrField.get(act);
                    if (tm != null) {
                        if (tintMgrConfigField != null && tintConfigStatusBarField != null) {
                            Object cfg = tintMgrConfigField.get(tm);
                            if (cfg != null) tintConfigStatusBarField.setInt(cfg, targetSb);
                        }
                        if (tintMgrViewField != null) {
                            Object tv = tintMgrViewField.get(tm);
                            if (tv instanceof View) {
                                View tint = (View) tv;
                                ViewGroup.LayoutParams lp = tint.getLayoutParams();
                                if (lp != null && lp.height > 0 && lp.height != targetSb) {
                                    lp.height = targetSb;
                                    tint.setLayoutParams(lp);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Walks to depth 18. The home top bar class is adapted and its subtree not entered;
         * placeholders with params height in the cover..220 range are clamped to
         * COVER_APP_STATUS_BAR_PX; a group with id rl_floor_root is cached and its search children
         * moved; any other group is checked as a padded top header. Children of every group, the
         * floor root included, are scanned.
         */
        private void scanTree(View view, int depth) {
            if (view == null || depth > 18) return;
            if (HOME_TOP_BAR_CLASS.equals(view.getClass().getName())) {
                cachedTopBar = new java.lang.ref.WeakReference<>(view);
                topBarSearchBudget = 24;
                adaptHomeTopBar(view, true);
                // Returning here skips the top bar's own children; adaptHomeTopBar handles the
                // children it reaches through fields.
                return;
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null && PlaceholderCollapse.isFakeStatusBarPlaceholder(view)) {
                if (lp.height > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                        && lp.height <= 220) {
                    originalHeights.putIfAbsent(view, lp.height);
                    lp.height = CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                    view.setLayoutParams(lp);
                } else if (lp.height == CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                    originalHeights.putIfAbsent(view, FALLBACK_INNER_STATUS_BAR_PX);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Only the first group found with this id is kept afterward, since each match
                // replaces the cached reference.
                if ("rl_floor_root".equals(resourceEntryName(group))) {
                    this.cachedFloorRoot = new java.lang.ref.WeakReference<>(group);
                    adaptFloorRoot(group, true);
                } else {
                    adaptTopHeaderContainer(group);
                }
                int n = group.getChildCount();
                for (int i = 0; i < n; i++) {
                    scanTree(group.getChildAt(i), depth + 1);
                }
            }
        }

        /**
         * Compacts a group at its parent's top whose top padding is the cover value or 110..220
         * and whose params height exceeds that padding by at most 140 dp; padding becomes 6 and
         * height content plus 6. Example at density 3: padding 150 and height 318 give content
         * 168, so the group gets padding 6 and height 174, and 150 is recorded when it exceeds the
         * cover value. A group at the cover value records 146.
         */
        private void adaptTopHeaderContainer(ViewGroup group) {
            if (group.getTop() > 4) return;
            String id = resourceEntryName(group);
            if ("outSearchContainer".equals(id) || "ll_head_address".equals(id)) return;
            int originalPt = group.getPaddingTop();
            if (originalPt != CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                    && (originalPt < 110 || originalPt > 220)) {
                return;
            }
            ViewGroup.LayoutParams lp = group.getLayoutParams();
            // Rejects non-positive params heights such as MATCH_PARENT or WRAP_CONTENT, heights
            // not above the padding, and headers whose content part exceeds 140 dp.
            if (lp == null || lp.height <= originalPt || lp.height > originalPt + dp(group, 140)) return;
            if (originalPt > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX && originalInnerStatusBarPx == null) {
                originalInnerStatusBarPx = originalPt;
            }
            // Recorded with putIfAbsent below, so the first content height is what restoreAll
            // rebuilds the height from.
            int contentHeight = lp.height - originalPt;
            originalHeaderPaddingTop.putIfAbsent(group,
                    originalPt > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX ? originalPt : FALLBACK_INNER_STATUS_BAR_PX);
            originalHeaderBaseHeight.putIfAbsent(group, contentHeight);
            group.setPadding(group.getPaddingLeft(), COVER_SHOP_TOP_PX, group.getPaddingRight(), group.getPaddingBottom());
            lp.height = contentHeight + COVER_SHOP_TOP_PX;
            group.setLayoutParams(lp);
            ModLog.i(TAG, "compacted XiaomiShop header " + id + " padTop=" + originalPt + " -> " + COVER_SHOP_TOP_PX);
        }

        /**
         * Sets the top bar's status bar field to targetSb and its view height to targetSb plus the
         * bar part left after removing the current status bar part, or 40 dp when the fields give
         * no usable split. Example active: statusBarHeight 120 and mViewHeight 240 give a bar part
         * of 120 and a next height of 126. The same height goes to both static
         * HOME_TOPBAR_VIEWHEIGHT copies, the root view and the top bar's positive params height.
         */
        private void adaptHomeTopBar(View topBar, boolean active) {
            try {
                resolveTopBarReflection(topBar.getClass());
                int targetSb = originalInnerStatusBarPx != null && originalInnerStatusBarPx > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                        ? originalInnerStatusBarPx
                        : querySystemStatusBarHeight();
                // In active mode targetSb holds the compact cover value, 6 px. Only in restore
                // does it hold the recorded or system height.
                if (active) targetSb = COVER_SHOP_TOP_PX;
                // -1 when the field is unresolved; that skips the record below and makes the bar
                // part fall back to 40 dp.
                int currentSb = topBarStatusBarField != null ? topBarStatusBarField.getInt(topBar) : -1;
                if (currentSb > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX && originalInnerStatusBarPx == null) {
                    originalInnerStatusBarPx = currentSb;
                }
                int currentBarHeight = topBarViewHeightField != null ? topBarViewHeightField.getInt(topBar) : -1;
                // The split is used only when the view height exceeds a known non-negative status
                // bar part, so a missing or inconsistent field cannot produce a zero or negative
                // bar part.
                int originalBarHeight = currentBarHeight > currentSb && currentSb >= 0
                        ? currentBarHeight - currentSb
                        : dp(topBar, 40);
                int nextBarHeight = targetSb + originalBarHeight;
                if (topBarStatusBarField != null && currentSb != targetSb) {
                    topBarStatusBarField.setInt(topBar, targetSb);
                }
                if (topBarViewHeightField != null && currentBarHeight != nextBarHeight) {
                    topBarViewHeightField.setInt(topBar, nextBarHeight);
                }
                try {
                    if (homeViewHeightFieldPlugin != null) {
                        homeViewHeightFieldPlugin.setInt(null, nextBarHeight);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (homeViewHeightFieldHost != null) {
                        homeViewHeightFieldHost.setInt(null, nextBarHeight);
                    }
                } catch (Throwable ignored) {
                }
                if (topBarRootViewField != null) {
                    Object root = topBarRootViewField.get(topBar);
                    if (root instanceof View) {
                        View rootView = (View) root;
                        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                        if (lp != null && lp.height != nextBarHeight) {
                            lp.height = nextBarHeight;
                            rootView.setLayoutParams(lp);
                        }
                    }
                }
                ViewGroup.LayoutParams topBarLp = topBar.getLayoutParams();
                if (topBarLp != null && topBarLp.height > 0 && topBarLp.height != nextBarHeight) {
                    topBarLp.height = nextBarHeight;
                    topBar.setLayoutParams(topBarLp);
                }
                // Each named child's top margin becomes targetSb, the status bar part of the new
                // bar height; children whose field was not resolved are skipped.
                updateChildTopMargin(topBarLeftViewField, topBar, targetSb);
                updateChildTopMargin(topBarTabLayoutField, topBar, targetSb);
                updateChildTopMargin(topBarRightViewField, topBar, targetSb);
                updateChildTopMargin(topBarMsgLayoutField, topBar, targetSb);
                updateChildTopMargin(topBarSearchParentField, topBar, targetSb);
                if (topBarLlAddressField != null) {
                    Object llAddress = topBarLlAddressField.get(topBar);
                    if (llAddress instanceof View) {
                        View llAddressView = (View) llAddress;
                        if (llAddressView.getPaddingTop() != targetSb) {
                            llAddressView.setPadding(llAddressView.getPaddingLeft(), targetSb, llAddressView.getPaddingRight(), llAddressView.getPaddingBottom());
                        }
                        ViewGroup.LayoutParams lp = llAddressView.getLayoutParams();
                        int minHeight = targetSb + dp(topBar, 24);
                        if (lp != null && lp.height > 0 && lp.height != minHeight) {
                            lp.height = minHeight;
                            llAddressView.setLayoutParams(lp);
                        }
                    }
                }
                // The top bar's parent gets the floor root treatment with the same active flag,
                // whatever its own id.
                ViewParent parent = topBar.getParent();
                if (parent instanceof ViewGroup) {
                    adaptFloorRoot((ViewGroup) parent, active);
                }
                if (currentSb != targetSb) {
                    ModLog.i(TAG, "adjusted XiaomiShop HomeTopBarView sb=" + currentSb + " -> " + targetSb
                            + " viewH=" + nextBarHeight);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Looks only at direct children. searchRoot's top margin becomes targetSb plus its bar
         * height, its positive params height or else 40 dp, and outSearchContainer's top padding
         * becomes targetSb plus 24 dp. Example at density 3, active: searchRoot height 120 gets
         * margin 126, and a previous margin of 240 records 120 as the original status bar height
         * when it exceeds the cover value.
         */
        private void adaptFloorRoot(ViewGroup group, boolean active) {
            if (group == null) return;
            int targetSb = originalInnerStatusBarPx != null && originalInnerStatusBarPx > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                    ? originalInnerStatusBarPx
                    : querySystemStatusBarHeight();
            if (active) targetSb = COVER_SHOP_TOP_PX;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                if (child == null) continue;
                String id = resourceEntryName(child);
                if ("searchRoot".equals(id)) {
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                        // Non-positive params heights fall back to 40 dp, so desiredTop stays
                        // positive.
                        int barHeight = mlp.height > 0 ? mlp.height : dp(child, 40);
                        int desiredTop = targetSb + barHeight;
                        if (mlp.topMargin != desiredTop) {
                            // Derived as margin minus bar height, so it reflects the status bar
                            // part only when the margin was set as status bar plus bar height.
                            int currentSb = mlp.topMargin - barHeight;
                            if (currentSb > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX && originalInnerStatusBarPx == null) {
                                originalInnerStatusBarPx = currentSb;
                            }
                            mlp.topMargin = desiredTop;
                            child.setLayoutParams(mlp);
                            ModLog.i(TAG, "adjusted XiaomiShop searchRoot topMargin -> " + desiredTop);
                        }
                        continue;
                    }
                }
                // Reached also by a searchRoot child without margin params, but the id differs, so
                // that child is left unchanged.
                if ("outSearchContainer".equals(id)) {
                    int desiredPaddingTop = targetSb + dp(child, 24);
                    if (child.getPaddingTop() != desiredPaddingTop) {
                        child.setPadding(child.getPaddingLeft(), desiredPaddingTop, child.getPaddingRight(), child.getPaddingBottom());
                    }
                }
            }
        }

        /**
         * Reads a View from owner's field and sets its top margin when it has margin params; a
         * null field, a non-View value or a reflection error changes nothing.
         */
        private static void updateChildTopMargin(Field field, Object owner, int topMargin) {
            if (field == null) return;
            try {
                Object child = field.get(owner);
                if (!(child instanceof View)) return;
                View childView = (View) child;
                ViewGroup.LayoutParams lp = childView.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    if (mlp.topMargin != topMargin) {
                        mlp.topMargin = topMargin;
                        childView.setLayoutParams(mlp);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Empty string for views without an id or whose id has no resource entry, since
         * getResourceEntryName throws for generated ids; id comparisons against names then fail.
         */
        private static String resourceEntryName(View view) {
            int id = view.getId();
            if (id == View.NO_ID || id == 0) return "";
            try {
                return view.getResources().getResourceEntryName(id);
            } catch (Throwable t) {
                return "";
            }
        }

        /**
         * Reverses the cached top bar and floor root first by running their adapters with
         * active=false, then placeholder heights still at the cover value, then headers still at
         * padding 6, whose height becomes base plus restored padding. Example: base 168 and a
         * recorded padding of 150 give height 318, which reverses adaptTopHeaderContainer.
         */
        private void restoreAll() {
            int originalSb = originalInnerStatusBarPx != null && originalInnerStatusBarPx > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                    ? originalInnerStatusBarPx
                    : querySystemStatusBarHeight();
            View topBar = cachedTopBar != null ? cachedTopBar.get() : null;
            if (topBar != null) {
                adaptHomeTopBar(topBar, false);
            }
            ViewGroup floorRoot = cachedFloorRoot != null ? cachedFloorRoot.get() : null;
            if (floorRoot != null) {
                adaptFloorRoot(floorRoot, false);
            }
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalHeights.entrySet())) {
                View view = entry.getKey();
                Integer height = entry.getValue();
                if (view == null || view.getLayoutParams() == null) continue;
                if (view.getLayoutParams().height == CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = height != null && height > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX ? height : originalSb;
                    view.setLayoutParams(lp);
                }
            }
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalHeaderPaddingTop.entrySet())) {
                View view = entry.getKey();
                Integer originalPadding = entry.getValue();
                Integer base = originalHeaderBaseHeight.get(view);
                // Only headers still at padding 6 are restored; one the app has padded differently
                // since is left as found.
                if (view == null || view.getPaddingTop() != COVER_SHOP_TOP_PX) continue;
                int restoredPadding = originalPadding != null && originalPadding > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX
                        ? originalPadding : originalSb;
                view.setPadding(view.getPaddingLeft(), restoredPadding, view.getPaddingRight(), view.getPaddingBottom());
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // A missing or non-positive base leaves the height unchanged after the padding is
                // restored.
                if (lp == null || base == null || base <= 0) continue;
                lp.height = base + restoredPadding;
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Reduces the top padding of a native header tab view's parent, the title list's vertical
     * margins and the top margin of a root view under main_fl_content while active, and writes the
     * recorded values back when not. It owns the activity's PlaceholderCollapse and runs it first
     * on every call. Sizes are given in dp and converted with the activity's density.
     */
    static final class MiHealthLayout {
        private static final int COVER_PARENT_PAD_TOP_DP = 4;
        private static final int COVER_TITLE_LIST_MARGIN_V_DP = 2;
        private static final int COVER_RN_SHIFT_UP_DP = 49;

        private final WeakReference<Activity> activity;
        private final WeakHashMap<View, Integer> originalParentPaddingTop = new WeakHashMap<>();
        private final WeakHashMap<View, int[]> originalTitleListMargins = new WeakHashMap<>();
        private final WeakHashMap<View, Integer> originalRnTopMargin = new WeakHashMap<>();
        private Boolean lastActive;
        private boolean updating;

        MiHealthLayout(Activity activity) {
            this.activity = new WeakReference<>(activity);
            attachLayoutListener(activity, () -> apply(false));
        }

        /**
         * There is no scan budget here: every active call walks the whole tree, and repeated
         * passes change nothing because each write first compares with the current value. Inactive
         * calls restore only on the first call, on a change from active, or when forced.
         */
        void apply(boolean force) {
            // Guards against re-entry from the layout listener triggered by our own changes.
            if (updating) return;
            Activity act = activity.get();
            if (act == null || act.isDestroyed() || act.getWindow() == null) return;
            // This adapter's constructor attached the activity's listener first, so a collapse
            // created here has none of its own and runs only through this call.
            PlaceholderCollapse placeholder = placeholders.get(act);
            if (placeholder == null) {
                placeholder = new PlaceholderCollapse(act);
                placeholders.put(act, placeholder);
            }
            placeholder.apply(force);
            boolean active = AppCompatibility.isResourcePatchActiveFor(act);
            updating = true;
            try {
                if (!active) {
                    // Boolean.FALSE.equals(null) is false, so a null lastActive counts as a change
                    // and the first inactive call restores.
                    if (force || !Boolean.FALSE.equals(lastActive)) {
                        restoreAll();
                        lastActive = false;
                    }
                    return;
                }
                lastActive = true;
                View decor = act.getWindow().getDecorView();
                if (decor instanceof ViewGroup) {
                    scan(act, (ViewGroup) decor, 0);
                }
            } catch (Throwable t) {
                Log.w(TAG, "mi health layout adaptation failed", t);
            } finally {
                updating = false;
            }
        }

        /**
         * Walks children to depth 18, matching by class name suffix. A matching header or root
         * view is handled and not descended into; a root view whose direct parent's id is not
         * main_fl_content is neither adapted nor descended into.
         */
        private void scan(Activity act, ViewGroup group, int depth) {
            if (depth > 18) return;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                if (child == null) continue;
                String className = child.getClass().getName();
                if (className.endsWith(".HomeHeaderTabTitleView")) {
                    adaptNativeHeader(act, child);
                } else if (className.endsWith(".YRNCRootView")) {
                    if ("main_fl_content".equals(resourceEntryName(group))) {
                        adaptRnRootView(act, child);
                    }
                } else if (child instanceof ViewGroup) {
                    scan(act, (ViewGroup) child, depth + 1);
                }
            }
        }

        /**
         * The parent's padding is recorded only above 4 dp plus 8 dp, and only recorded parents
         * are changed, so a parent that starts near the cover value is never touched. Example at
         * density 3: cover 12 and threshold 36, so a padding of 90 is recorded and set to 12. The
         * title list follows the same rule with a 2 dp target and a 2 plus 6 dp threshold, setting
         * both top and bottom margins.
         */
        private void adaptNativeHeader(Activity act, View header) {
            ViewParent parent = header.getParent();
            if (parent instanceof View) {
                View parentView = (View) parent;
                int coverPad = dp(act, COVER_PARENT_PAD_TOP_DP);
                int currentPad = parentView.getPaddingTop();
                if (currentPad > coverPad + dp(act, 8)) {
                    originalParentPaddingTop.putIfAbsent(parentView, currentPad);
                }
                if (originalParentPaddingTop.containsKey(parentView) && currentPad != coverPad) {
                    parentView.setPadding(parentView.getPaddingLeft(), coverPad,
                            parentView.getPaddingRight(), parentView.getPaddingBottom());
                }
            }
            View titleList = findTitleList(header);
            if (titleList == null) return;
            ViewGroup.LayoutParams lp = titleList.getLayoutParams();
            if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
            int coverMargin = dp(act, COVER_TITLE_LIST_MARGIN_V_DP);
            if (margin.topMargin > coverMargin + dp(act, 6)) {
                originalTitleListMargins.putIfAbsent(titleList, new int[]{margin.topMargin, margin.bottomMargin});
            }
            if (!originalTitleListMargins.containsKey(titleList)) return;
            if (margin.topMargin != coverMargin || margin.bottomMargin != coverMargin) {
                margin.topMargin = coverMargin;
                margin.bottomMargin = coverMargin;
                titleList.setLayoutParams(margin);
            }
        }

        /**
         * Depth-first search that checks the view itself before its children and returns the first
         * view whose entry name is title_list, or null when none exists.
         */
        private static View findTitleList(View view) {
            if ("title_list".equals(resourceEntryName(view))) return view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View found = findTitleList(group.getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        /**
         * Sets the top margin to minus 49 dp, -147 at density 3, after recording the first
         * differing value.
         */
        private void adaptRnRootView(Activity act, View rnRoot) {
            ViewGroup.LayoutParams lp = rnRoot.getLayoutParams();
            if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
            int coverTopMargin = -dp(act, COVER_RN_SHIFT_UP_DP);
            // A margin already at the cover value returns before recording, so that value is never
            // stored as an original.
            if (margin.topMargin == coverTopMargin) return;
            originalRnTopMargin.putIfAbsent(rnRoot, margin.topMargin);
            margin.topMargin = coverTopMargin;
            rnRoot.setLayoutParams(margin);
        }

        /**
         * Writes back every recorded value that differs, without checking that the view still
         * holds the value written by this adapter. Entries stay recorded, so later passes keep the
         * first originals.
         */
        private void restoreAll() {
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalParentPaddingTop.entrySet())) {
                View parent = entry.getKey();
                Integer padding = entry.getValue();
                if (parent != null && padding != null && parent.getPaddingTop() != padding) {
                    parent.setPadding(parent.getPaddingLeft(), padding, parent.getPaddingRight(), parent.getPaddingBottom());
                }
            }
            for (java.util.Map.Entry<View, int[]> entry : new ArrayList<>(originalTitleListMargins.entrySet())) {
                View title = entry.getKey();
                int[] margins = entry.getValue();
                if (title == null || margins == null) continue;
                ViewGroup.LayoutParams lp = title.getLayoutParams();
                if (!(lp instanceof ViewGroup.MarginLayoutParams)) continue;
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
                if (margin.topMargin != margins[0] || margin.bottomMargin != margins[1]) {
                    margin.topMargin = margins[0];
                    margin.bottomMargin = margins[1];
                    title.setLayoutParams(margin);
                }
            }
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalRnTopMargin.entrySet())) {
                View rnRoot = entry.getKey();
                Integer topMargin = entry.getValue();
                if (rnRoot == null || topMargin == null) continue;
                ViewGroup.LayoutParams lp = rnRoot.getLayoutParams();
                if (!(lp instanceof ViewGroup.MarginLayoutParams)) continue;
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
                if (margin.topMargin != topMargin) {
                    margin.topMargin = topMargin;
                    rnRoot.setLayoutParams(margin);
                }
            }
        }

        private static int dp(Activity activity, int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        private static String resourceEntryName(View view) {
            if (view == null) return "";
            int id = view.getId();
            if (id == View.NO_ID || id == 0) return "";
            try {
                return view.getResources().getResourceEntryName(id);
            } catch (Throwable t) {
                return "";
            }
        }
    }

    /**
     * Pulls title bar pieces up by moving their top margins to 2 dp, then shrinks the left title
     * area, up to three ancestors and some blur siblings by the largest amount removed, lowers
     * recycler top padding by the same amount, and squeezes immersive title bars to 8 dp. Views
     * are found by class name suffix. Originals are recorded in weak maps on first sight and
     * written back by restoreAll when inactive.
     */
    static final class QqLayout {
        final WeakReference<Activity> activity;
        /**
         * Shared by title head and right areas, their siblings and the left area's children; the
         * first value recorded for a view wins.
         */
        final WeakHashMap<View, Integer> originalTopMargin = new WeakHashMap<>();
        /**
         * Height recorded on first shrink, measured when the params height is not positive; new
         * heights are always computed from it.
         */
        final WeakHashMap<View, Integer> originalLayoutHeight = new WeakHashMap<>();
        /**
         * The params height of a view recorded by its measured height (MATCH_PARENT or
         * WRAP_CONTENT), which restoreAll writes back in place of the measured one.
         */
        final WeakHashMap<View, Integer> originalParamsHeight = new WeakHashMap<>();
        final WeakHashMap<View, Integer> originalPaddingTop = new WeakHashMap<>();
        /**
         * A change of this value, including the first call, triggers
         * resetImmersiveUtilsStatusBarCache.
         */
        Boolean lastActive = null;
        boolean loggedOnce = false;

        QqLayout(Activity activity) {
            this.activity = new WeakReference<>(activity);
            attachLayoutListener(activity, () -> apply(false));
        }

        /**
         * Resets the reflected static cache whenever the active state changes, runs the
         * placeholder collapse unforced, then restores or adapts the tree. The collapse has no
         * listener of its own, so it runs only through this method.
         */
        void apply(boolean force) {
            Activity act = activity.get();
            if (act == null || act.isDestroyed() || act.getWindow() == null) return;
            View decor = act.getWindow().getDecorView();
            boolean active = AppCompatibility.isResourcePatchActiveFor(act);
            if (lastActive == null || lastActive != active) {
                lastActive = active;
                resetImmersiveUtilsStatusBarCache(act);
            }
            PlaceholderCollapse placeholder = placeholders.get(act);
            if (placeholder == null) {
                placeholder = new PlaceholderCollapse(act);
                placeholders.put(act, placeholder);
            }
            // Unforced, so after its first 12 scans the collapse rescans only when the decor size
            // or active state changes.
            placeholder.apply(false);
            if (!active) {
                restoreAll();
                return;
            }
            adaptTree(act, decor);
            // Only forced calls schedule reruns, so the posted unforced calls never schedule more.
            if (force) {
                // Re-run after the app has finished its own delayed title bar layout.
                decor.postDelayed(() -> apply(false), 180L);
                decor.postDelayed(() -> apply(false), 600L);
            }
        }

        /**
         * Every static int field of the class whose lowercased name contains statusbar and holds a
         * positive value is set to -1; zero or negative values are left. A missing class is
         * ignored.
         */
        private static void resetImmersiveUtilsStatusBarCache(Activity act) {
            try {
                ClassLoader cl = act.getClassLoader();
                Class<?> utils = Class.forName("com.tencent.widget.immersive.ImmersiveUtils", false, cl);
                for (Field field : utils.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
                    String name = field.getName().toLowerCase(java.util.Locale.ROOT);
                    if (!name.contains("statusbar")) continue;
                    field.setAccessible(true);
                    int current = field.getInt(null);
                    if (current > 0) field.setInt(null, -1);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Thresholds are computed once in dp: a target of 2 and accepted originals of 7..65.
         * maxDelta is the largest distance any head or right title area moved up; example at
         * density 3: an original margin of 75 px with target 6 gives 69. The left area, its
         * ancestors, blur siblings and recyclers change only when maxDelta is positive; immersive
         * bars are handled regardless.
         */
        private void adaptTree(Activity act, View root) {
            ArrayList<View> titleHead = new ArrayList<>(2);
            ArrayList<View> titleRight = new ArrayList<>(2);
            ArrayList<View> titleLeft = new ArrayList<>(2);
            ArrayList<View> recyclers = new ArrayList<>(2);
            ArrayList<View> immersiveBars = new ArrayList<>(4);
            collectQqViews(root, titleHead, titleRight, titleLeft, recyclers, immersiveBars);
            int targetSpacer = dp(act, 2);
            int origMin = dp(act, 7);
            int origMax = dp(act, 65);
            // Deltas come from recorded originals, so maxDelta is the same on every pass and the
            // shrinking below does not compound.
            int maxDelta = 0;
            for (View h : titleHead) {
                int delta = shiftTopMarginToTarget(h, targetSpacer, origMin, origMax);
                if (delta > maxDelta) maxDelta = delta;
            }
            for (View r : titleRight) {
                int delta = shiftTopMarginToTarget(r, targetSpacer, origMin, origMax);
                if (delta > maxDelta) maxDelta = delta;
                ViewParent parent = r.getParent();
                if (!(parent instanceof ViewGroup)) continue;
                ViewGroup parentGroup = (ViewGroup) parent;
                int sibCount = parentGroup.getChildCount();
                // Siblings other than the left title area: one at its parent's top with params
                // height in 7..65 dp is shrunk to 2 dp; otherwise a top margin in that range is
                // moved to 2 dp. MATCH_PARENT and WRAP_CONTENT are negative, so such siblings
                // never take the height branch.
                for (int si = 0; si < sibCount; si++) {
                    View sib = parentGroup.getChildAt(si);
                    if (sib == null || sib == r) continue;
                    if (sib.getClass().getName().endsWith("TitleAreaLeftLayout")) continue;
                    ViewGroup.LayoutParams slp = sib.getLayoutParams();
                    if (slp == null) continue;
                    // Heights recorded here have no originalParamsHeight entry, so restoreAll
                    // writes back the params height itself.
                    if (slp.height >= origMin && slp.height <= origMax && sib.getTop() == 0) {
                        originalLayoutHeight.putIfAbsent(sib, slp.height);
                        if (slp.height != targetSpacer) {
                            slp.height = targetSpacer;
                            sib.setLayoutParams(slp);
                        }
                    } else if (slp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams sm = (ViewGroup.MarginLayoutParams) slp;
                        Integer origTopM = originalTopMargin.get(sib);
                        if (origTopM == null && sm.topMargin >= origMin && sm.topMargin <= origMax) {
                            origTopM = sm.topMargin;
                            originalTopMargin.put(sib, origTopM);
                        }
                        if (origTopM != null && sm.topMargin != targetSpacer) {
                            sm.topMargin = targetSpacer;
                            sib.setLayoutParams(sm);
                        }
                    }
                }
            }
            if (maxDelta > 0) {
                for (View left : titleLeft) {
                    // shrinkHeightByDelta acts only on heights between 48 and 110 dp; other left
                    // areas keep their height but still have their children moved.
                    shrinkHeightByDelta(left, maxDelta, dp(act, 48), dp(act, 110));
                    if (left instanceof ViewGroup) {
                        ViewGroup lg = (ViewGroup) left;
                        int n = lg.getChildCount();
                        for (int i = 0; i < n; i++) {
                            View c = lg.getChildAt(i);
                            if (c == null) continue;
                            ViewGroup.LayoutParams lp = c.getLayoutParams();
                            if (lp instanceof ViewGroup.MarginLayoutParams) {
                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                                Integer origM = originalTopMargin.get(c);
                                // A child margin smaller than maxDelta is never recorded and is
                                // left as is; recorded ones drop by maxDelta, not below 0.
                                if (origM == null && mlp.topMargin >= maxDelta) {
                                    origM = mlp.topMargin;
                                    originalTopMargin.put(c, origM);
                                }
                                if (origM != null) {
                                    int newM = Math.max(0, origM - maxDelta);
                                    if (mlp.topMargin != newM) {
                                        mlp.topMargin = newM;
                                        c.setLayoutParams(mlp);
                                    }
                                }
                            }
                        }
                    }
                    // Shrink up to three ancestors, and blur siblings of the third one.
                    ViewParent p = left.getParent();
                    View parent = p instanceof View ? (View) p : null;
                    // level counts the parent, grandparent and great-grandparent. Only at the third
                    // are BlurView siblings shrunk, and those accept up to 115 dp instead of 110.
                    for (int level = 0; level < 3 && parent != null; level++) {
                        shrinkHeightByDelta(parent, maxDelta, dp(act, 48), dp(act, 110));
                        if (level == 2) {
                            ViewParent gp = parent.getParent();
                            if (gp instanceof ViewGroup) {
                                ViewGroup gg = (ViewGroup) gp;
                                int gn = gg.getChildCount();
                                for (int gi = 0; gi < gn; gi++) {
                                    View sib = gg.getChildAt(gi);
                                    if (sib == null || sib == parent) continue;
                                    String name = sib.getClass().getName();
                                    if (!name.contains("BlurView")) continue;
                                    shrinkHeightByDelta(sib, maxDelta, dp(act, 48), dp(act, 115));
                                }
                            }
                        }
                        ViewParent nextParent = parent.getParent();
                        parent = nextParent instanceof View ? (View) nextParent : null;
                    }
                }
                // A recycler's top padding in 48..110 dp is recorded, then lowered by maxDelta but
                // kept at 40 dp or more. Example at density 3: padding 270 and delta 69 give 201,
                // above the 120 minimum.
                for (View rv : recyclers) {
                    Integer origPt = originalPaddingTop.get(rv);
                    int currentPt = rv.getPaddingTop();
                    int origMinPt = dp(act, 48);
                    int origMaxPt = dp(act, 110);
                    if (origPt == null && currentPt >= origMinPt && currentPt <= origMaxPt) {
                        origPt = currentPt;
                        originalPaddingTop.put(rv, origPt);
                    }
                    if (origPt == null) continue;
                    // Computed from the recorded padding, so repeated passes write the same value.
                    int newPt = Math.max(dp(act, 40), origPt - maxDelta);
                    if (currentPt != newPt) {
                        rv.setPadding(rv.getPaddingLeft(), newPt, rv.getPaddingRight(), rv.getPaddingBottom());
                        if (rv instanceof ViewGroup) {
                            ViewGroup rg = (ViewGroup) rv;
                            if (rg.getChildCount() > 0) {
                                View firstChild = rg.getChildAt(0);
                                // Runs only right after the padding changed and when the first
                                // child sits below the new padding; the view is scrolled by the
                                // padding just removed.
                                if (firstChild != null && firstChild.getTop() > newPt) {
                                    try {
                                        rv.scrollBy(0, currentPt - newPt);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
                if (!loggedOnce) {
                    loggedOnce = true;
                    ModLog.i(TAG, "qq layout compacted activity=" + act.getClass().getName()
                            + " delta=" + maxDelta + " targetSb=" + targetSpacer);
                }
            }
            // An immersive bar's height is recorded when above 8 dp and at most 65 dp, measured
            // when its params height is not positive, and then fixed at 8 dp; the result does not
            // depend on maxDelta.
            int targetImmHeight = dp(act, 8);
            for (View bar : immersiveBars) {
                ViewGroup.LayoutParams lp = bar.getLayoutParams();
                if (lp == null) continue;
                Integer origH = originalLayoutHeight.get(bar);
                int curH = lp.height > 0 ? lp.height : bar.getHeight();
                if (origH == null && curH > targetImmHeight && curH <= origMax) {
                    origH = curH;
                    originalLayoutHeight.put(bar, origH);
                    originalParamsHeight.put(bar, lp.height);
                }
                if (origH == null) continue;
                if (lp.height != targetImmHeight) {
                    lp.height = targetImmHeight;
                    bar.setLayoutParams(lp);
                }
            }
        }

        /**
         * Returns how far the recorded original margin lies above targetTop, or 0 when nothing is
         * recorded or it does not lie above. Only margins in origMin..origMax are recorded on
         * first sight; once recorded, the view is moved back to targetTop on every pass, even
         * after the app has changed it.
         */
        private int shiftTopMarginToTarget(View view, int targetTop, int origMin, int origMax) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (!(lp instanceof ViewGroup.MarginLayoutParams)) return 0;
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            Integer origTm = originalTopMargin.get(view);
            if (origTm == null) {
                if (mlp.topMargin < origMin || mlp.topMargin > origMax) return 0;
                origTm = mlp.topMargin;
                originalTopMargin.put(view, origTm);
            }
            // Uses the recorded original, not the current margin, so a later pass returns the same
            // delta while the margin already sits at targetTop.
            int delta = Math.max(0, origTm - targetTop);
            if (delta > 0 && mlp.topMargin != targetTop) {
                mlp.topMargin = targetTop;
                view.setLayoutParams(mlp);
            }
            return delta;
        }

        /**
         * Records a height in origMin..origMax on first sight, then keeps the view at original
         * minus delta on every pass.
         */
        private void shrinkHeightByDelta(View view, int delta, int origMin, int origMax) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) return;
            Integer origH = originalLayoutHeight.get(view);
            // Non-positive params heights are the MATCH_PARENT or WRAP_CONTENT constants, so the
            // measured height stands in for them. Writing newH replaces them with a fixed size
            // until restoreAll puts the constant back.
            int current = lp.height > 0 ? lp.height : view.getHeight();
            if (origH == null && current >= origMin && current <= origMax) {
                origH = current;
                originalLayoutHeight.put(view, origH);
                originalParamsHeight.put(view, lp.height);
            }
            if (origH == null) return;
            // Never below 1 px. Example: an original of 330 and a delta of 69 give 261.
            int newH = Math.max(1, origH - delta);
            if (lp.height != newH) {
                lp.height = newH;
                view.setLayoutParams(lp);
            }
        }

        /**
         * Recursive, with no depth limit; a matched view's children are still searched, so nested
         * matches are collected too.
         */
        private void collectQqViews(View view, ArrayList<View> titleHead, ArrayList<View> titleRight,
                                    ArrayList<View> titleLeft, ArrayList<View> recyclers, ArrayList<View> immersiveBars) {
            if (view == null) return;
            // A GONE view's whole subtree is skipped, so hidden title bars are never adapted.
            if (view.getVisibility() == View.GONE) return;
            String className = view.getClass().getName();
            if (className.endsWith("TitleAreaHeadLayout")) {
                titleHead.add(view);
            } else if (className.endsWith("TitleAreaRightLayout")) {
                titleRight.add(view);
            } else if (className.endsWith("TitleAreaLeftLayout")) {
                titleLeft.add(view);
            } else if (className.endsWith("ClipSkinnableRecycleView")) {
                recyclers.add(view);
            } else if (className.endsWith("ImmersiveTitleBar2")) {
                immersiveBars.add(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    collectQqViews(group.getChildAt(i), titleHead, titleRight, titleLeft, recyclers, immersiveBars);
                }
            }
        }

        /**
         * Writes back each recorded top margin, height and top padding that differs from the
         * current value; entries stay in the maps afterward.
         */
        private void restoreAll() {
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalTopMargin.entrySet())) {
                View view = entry.getKey();
                Integer origTm = entry.getValue();
                if (view == null || origTm == null) continue;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    if (mlp.topMargin != origTm) {
                        mlp.topMargin = origTm;
                        view.setLayoutParams(mlp);
                    }
                }
            }
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalLayoutHeight.entrySet())) {
                View view = entry.getKey();
                // The recorded height is the fallback only for views without a params entry.
                // shrinkHeightByDelta and the immersive bar loop always add one, while siblings
                // shrunk in adaptTree's sibling loop do not, so those get their recorded height
                // back.
                Integer origH = originalParamsHeight.getOrDefault(view, entry.getValue());
                if (view == null || origH == null) continue;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null && lp.height != origH) {
                    lp.height = origH;
                    view.setLayoutParams(lp);
                }
            }
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalPaddingTop.entrySet())) {
                View view = entry.getKey();
                Integer origPt = entry.getValue();
                if (view == null || origPt == null) continue;
                int currentPt = view.getPaddingTop();
                if (currentPt != origPt) {
                    view.setPadding(view.getPaddingLeft(), origPt, view.getPaddingRight(), view.getPaddingBottom());
                }
            }
        }

        private static int dp(Activity activity, int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Clamps placeholder leaf views within depth 7 of the decor to COVER_APP_STATUS_BAR_PX while
     * active and restores them afterward. update uses it for every package without its own
     * adapter; MiHealthLayout and QqLayout run it through the placeholders map.
     */
    static final class PlaceholderCollapse {
        /**
         * Number of apply calls that scan unconditionally; after that only force, a decor size
         * change or an active state change cause a scan.
         */
        private static final int INITIAL_SCAN_BUDGET = 12;

        final WeakReference<Activity> activity;
        final java.util.WeakHashMap<View, Integer> originalHeights = new java.util.WeakHashMap<>();
        int initialScans;
        int lastWidth = -1;
        int lastHeight = -1;
        Boolean lastActive;

        PlaceholderCollapse(Activity activity) {
            this.activity = new WeakReference<>(activity);
            attachLayoutListener(activity, () -> apply(false));
        }

        /**
         * Same settle logic as the other adapters, without any app-specific reasons to keep
         * scanning. Inactive passes restore every recorded view still at the cover value.
         */
        void apply(boolean force) {
            try {
                Activity act = activity.get();
                if (act == null || act.isDestroyed() || act.getWindow() == null) return;
                View decor = act.getWindow().getDecorView();
                if (decor == null) return;
                boolean active = AppCompatibility.isResourcePatchActiveFor(act);
                int w = decor.getWidth();
                int h = decor.getHeight();
                if (!force
                        && initialScans >= INITIAL_SCAN_BUDGET
                        && w == lastWidth
                        && h == lastHeight
                        && lastActive != null
                        && lastActive == active) {
                    return;
                }
                if (initialScans < INITIAL_SCAN_BUDGET) initialScans++;
                lastWidth = w;
                lastHeight = h;
                lastActive = active;
                if (active) {
                    scanTree(decor, 0);
                } else {
                    restoreAll();
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Walks only to depth 7, so placeholders nested deeper are left at their size.
         */
        private void scanTree(View view, int depth) {
            if (view == null || depth > 7) return;
            if (isFakeStatusBarPlaceholder(view)) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Any params height above the cover value is clamped; the 220 limit lives in
                // isFakeStatusBarPlaceholder, which also accepts a view whose measured height is
                // in range while its params height is larger.
                if (lp != null && lp.height > CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) {
                    originalHeights.putIfAbsent(view, lp.height);
                    lp.height = CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                    view.setLayoutParams(lp);
                    ModLog.i(TAG, "clamped placeholder view to 30px in " + view.getContext().getPackageName());
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int n = group.getChildCount();
                for (int i = 0; i < n; i++) {
                    scanTree(group.getChildAt(i), depth + 1);
                }
            }
        }

        /**
         * Only views still at exactly the cover value get their recorded height back; scanTree
         * records only heights above the cover value, so the restore always enlarges.
         */
        private void restoreAll() {
            for (java.util.Map.Entry<View, Integer> entry : new ArrayList<>(originalHeights.entrySet())) {
                View view = entry.getKey();
                Integer height = entry.getValue();
                if (view == null || height == null) continue;
                if (view.getLayoutParams() == null) continue;
                // A view whose height the app has changed since clamping is left as found.
                if (view.getLayoutParams().height != CoverResourceOverlay.COVER_APP_STATUS_BAR_PX) continue;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = height;
                view.setLayoutParams(lp);
            }
        }

        // A leaf view near the top, no taller than a status bar, whose id names a fake status bar.
        static boolean isFakeStatusBarPlaceholder(View view) {
            // A ViewGroup with children is rejected; an empty ViewGroup is tested like a plain
            // view.
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) return false;
            int id = view.getId();
            // Views without an id have no entry name to match.
            if (id == View.NO_ID || id == 0) return false;
            int height = view.getHeight();
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int lpHeight = lp != null ? lp.height : -1;
            // Either the measured height or the params height may fall in range, so a view not yet
            // measured can qualify through its params alone.
            if ((height <= 220 && height > 0)
                    || (lpHeight > 0 && lpHeight <= 220)) {
                // getTop is relative to the parent, so this requires the view to sit at its
                // parent's top, not at the screen's.
                if (view.getTop() > 4) return false;
                try {
                    // Lowercasing lets names differing only in case match the lowercase set; an id
                    // without a resource entry throws and yields false.
                    String name = view.getResources().getResourceEntryName(id).toLowerCase(java.util.Locale.ROOT);
                    return FAKE_STATUS_BAR_IDS.contains(name);
                } catch (Throwable t) {
                    return false;
                }
            }
            return false;
        }
    }
}
