/*
 * Keeps the top padding of two list views in WeChat's LauncherUI clear of the bar view, including
 * when WeChat itself later calls setPadding. install hooks View.setPadding and setPaddingRelative
 * for every View in the process. update creates one State per LauncherUI activity. Its apply finds
 * the bar and the pager by resource id and picks a list in tabs 1 and 2. It stores that list's
 * measurements in a Padding and sets the top padding to Padding.target. While a Padding is active,
 * the hooks record WeChat's requested top as nativeTop and substitute the computed target. A
 * ThreadLocal flag marks the module's own padding calls, so those are not mistaken for WeChat's.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Activity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the top padding of WeChat's tab lists below the toolbar on the outer
 * portrait display, and restores the native padding once a list is no longer tracked.
 */
final class WeChatTabLayout {
    private static final String TAG = "MF2C.WeChatList";

    /**
     * Activities and lists are held weakly so destroyed activities and dropped views can be
     * collected. Access to lists is synchronized because the hook reads it on whatever thread sets
     * padding.
     */
    private static final WeakHashMap<Activity, State> activities = new WeakHashMap<>();
    private static final WeakHashMap<View, Padding> lists = new WeakHashMap<>();
    /**
     * Exact runtime classes of tracked lists; checking this set first lets the hook skip the
     * locked map lookup for every other View.
     */
    private static final Set<Class<?>> trackedClasses = ConcurrentHashMap.newKeySet();
    /**
     * Set while the module itself changes padding, so the hook neither records that value as
     * nativeTop nor rewrites it again.
     */
    private static final ThreadLocal<Boolean> own = new ThreadLocal<>();
    /**
     * Becomes true once any list is tracked and is never reset; until then every setPadding call
     * passes straight through.
     */
    private static volatile boolean anyTracked;
    private static volatile boolean installed;

    private WeChatTabLayout() {
    }

    static synchronized void install(XposedModule module)
            throws ReflectiveOperationException {
        if (installed) {
            return;
        }
        String[] methodNames = {"setPadding", "setPaddingRelative"};
        for (String methodName : methodNames) {
            module.hook(View.class.getDeclaredMethod(methodName,
                            int.class, int.class, int.class, int.class))
                    .intercept(chain -> {
                        if (!anyTracked) {
                            return chain.proceed();
                        }
                        Object[] changed = null;
                        try {
                            Object target = chain.getThisObject();
                            if (target != null
                                    && trackedClasses.contains(target.getClass())
                                    && !Boolean.TRUE.equals(own.get())) {
                                Padding padding;
                                synchronized (lists) {
                                    padding = lists.get(target);
                                }
                                if (padding != null) {
                                    // Argument 1 is the top value. It is recorded as nativeTop
                                    // even while active, so a released list gets WeChat's latest
                                    // requested top back.
                                    padding.nativeTop = (Integer) chain.getArg(1);
                                    if (padding.active) {
                                        changed = chain.getArgs().toArray();
                                        // Only the top argument is replaced; the other three pass
                                        // through as WeChat gave them.
                                        changed[1] = padding.target();
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        if (changed == null) {
                            return chain.proceed();
                        }
                        // The flag covers the substituted call, so any padding call reached from
                        // inside it is not recorded as native.
                        own.set(true);
                        try {
                            return chain.proceed(changed);
                        } finally {
                            own.remove();
                        }
                    });
        }
        installed = true;
    }

    static void update(Activity activity) {
        try {
            if (!activity.getClass().getName().equals(
                    "com.tencent.mm.ui.LauncherUI")) {
                return;
            }
            State state = activities.get(activity);
            if (state == null) {
                state = new State(activity);
                activities.put(activity, state);
            }
            state.apply();
        } catch (Throwable t) {
            Log.w(TAG, "WeChat tab layout failed", t);
        }
    }

    private static void setTop(View view, int top) {
        // Skipping an equal value avoids a padding change, and the hook pass it would trigger, on
        // every apply.
        if (view.getPaddingTop() == top) {
            return;
        }
        own.set(true);
        try {
            // The relative setter is used for relative padding so start and end are kept rather
            // than converted to left and right.
            if (view.isPaddingRelative()) {
                view.setPaddingRelative(view.getPaddingStart(), top,
                        view.getPaddingEnd(), view.getPaddingBottom());
            } else {
                view.setPadding(view.getPaddingLeft(), top,
                        view.getPaddingRight(), view.getPaddingBottom());
            }
        } finally {
            own.remove();
        }
    }

    /**
     * Sums getTop of the view and of each ancestor below root, giving its top in root coordinates
     * without scroll offsets. For a list at 0 inside a page at 40 inside a pager at 200, the
     * result is 240. The method returns 0 when target is root, and Integer.MIN_VALUE when the
     * parent chain leaves the View hierarchy before reaching root.
     */
    private static int topInRoot(View target, View root) {
        int y = 0;
        View cursor = target;
        while (cursor != root) {
            y += cursor.getTop();
            ViewParent parent = cursor.getParent();
            if (!(parent instanceof View)) {
                return Integer.MIN_VALUE;
            }
            cursor = (View) parent;
        }
        return y;
    }

    private static final class State {
        final WeakReference<Activity> activity;
        final boolean supported;
        final int pagerId;
        final int barId;
        final int contactsId;
        /**
         * Lists this activity has adjusted, held weakly; any of them not found in a pass is
         * restored from here.
         */
        final Set<View> tracked =
                Collections.newSetFromMap(new WeakHashMap<>());

        State(Activity activity) {
            this.activity = new WeakReference<>(activity);
            supported = WeChatInsets.isVerifiedVersion(activity);
            // Ids are resolved only for verified WeChat versions, and a value of 0 means
            // unresolved, which keeps applyInternal from enabling anything.
            pagerId = supported ? activity.getResources().getIdentifier(
                    "kod", "id", "com.tencent.mm") : 0;
            barId = supported ? activity.getResources().getIdentifier(
                    "ei", "id", "com.tencent.mm") : 0;
            contactsId = supported ? activity.getResources().getIdentifier(
                    "mg", "id", "com.tencent.mm") : 0;
            if (supported && pagerId != 0 && barId != 0) {
                // apply is registered as a layout callback only when both required ids resolved,
                // since without them it could never enable a list.
                AppLayoutAdapters.attachLayoutListener(activity, this::apply);
            }
        }

        void apply() {
            try {
                applyInternal();
            } catch (Throwable t) {
                Log.w(TAG, "apply failed", t);
            }
        }

        private void applyInternal() {
            Activity target = activity.get();
            if (target == null || target.isDestroyed()) {
                return;
            }
            Display display = target.getDisplay();
            // When enabled is false, nothing is marked seen in this pass, so the loop at the end
            // restores every tracked list to its native top.
            boolean enabled = supported
                    && pagerId != 0
                    && barId != 0
                    && FrameworkRuntime.active()
                    && ModuleConfig.immersiveEnabled()
                    && ModuleConfig.compatEnabled("com.tencent.mm")
                    && CoverDisplay.isOuterPortraitDisplay(display);
            View root = target.getWindow().getDecorView();
            View bar = barId == 0 ? null : root.findViewById(barId);
            View pager = pagerId == 0 ? null : root.findViewById(pagerId);
            Set<View> seen = new HashSet<>();
            if (enabled && bar != null && bar.isShown()
                    && bar.getHeight() > 0 && pager instanceof ViewGroup
                    && pager.getWidth() > 0) {
                ViewGroup pagerGroup = (ViewGroup) pager;
                int barTop = WeChatTabLayout.topInRoot(bar, root);
                // MIN_VALUE is passed on when the bar is not under root, and every list is then
                // skipped.
                int barBottom = barTop == Integer.MIN_VALUE
                        ? Integer.MIN_VALUE
                        : barTop + bar.getHeight();

                for (int i = 0; i < pagerGroup.getChildCount(); i++) {
                    View child = pagerGroup.getChildAt(i);
                    if (!child.getClass().getName().equals(
                            "com.tencent.mm.ui.FrostedContentView")
                            || child.getWidth() <= 0) {
                        continue;
                    }
                    // The tab index comes from the page's horizontal offset in the pager. With a
                    // pager 1080 wide, a page at left 1080 is tab 1 and one at 2160 is tab 2; tab
                    // 0 and any other tab get no list.
                    int tab = Math.round(
                            (float) child.getLeft() / pager.getWidth());
                    View list = null;
                    // Each tab's view must have the exact expected class name, so subclasses and
                    // other views with that id are ignored.
                    if (tab == 1 && contactsId != 0) {
                        list = child.findViewById(contactsId);
                        if (list == null || !list.getClass().getName()
                                .equals(
                                        "com.tencent.mm.view.recyclerview.WxRecyclerView")) {
                            list = null;
                        }
                    } else if (tab == 2) {
                        list = child.findViewById(android.R.id.list);
                        if (list == null || !list.getClass().getName()
                                .equals(
                                        "com.tencent.mm.ui.widget.listview.PullDownListView")) {
                            list = null;
                        }
                    }
                    if (list == null || barBottom == Integer.MIN_VALUE) {
                        continue;
                    }
                    int listTop = WeChatTabLayout.topInRoot(list, root);
                    if (listTop == Integer.MIN_VALUE) {
                        continue;
                    }
                    Padding padding;
                    // The Padding is created on first sight and captures the list's current top
                    // padding as nativeTop.
                    synchronized (lists) {
                        padding = lists.get(list);
                        if (padding == null) {
                            padding = new Padding(list);
                            lists.put(list, padding);
                        }
                    }
                    // Registering the class and raising anyTracked makes later WeChat setPadding
                    // calls on this list go through the substitution path.
                    trackedClasses.add(list.getClass());
                    padding.toolbarBottom = barBottom;
                    padding.toolbarHeight = bar.getHeight();
                    padding.listTop = listTop;
                    padding.active = true;
                    anyTracked = true;
                    seen.add(list);
                    tracked.add(list);

                    int top = padding.target();
                    setTop(list, top);
                    // lastLogged starts at -1, so the first computed top is logged, and later
                    // passes log only when the value changes.
                    if (padding.lastLogged != top) {
                        padding.lastLogged = top;
                        ModLog.i(TAG, "tab=" + tab
                                + " nativeTop=" + padding.nativeTop
                                + " toolbar=" + bar.getHeight()
                                + " paddingTop=" + top);
                    }
                }
            }

            // Iterating a copy keeps the weak set stable during the loop; every tracked list not
            // seen in this pass is deactivated and set back to nativeTop.
            for (View view : new ArrayList<>(tracked)) {
                if (!seen.contains(view)) {
                    Padding padding;
                    synchronized (lists) {
                        padding = lists.get(view);
                    }
                    if (padding != null) {
                        // active is cleared before setTop, so target() and the hook both fall back
                        // to nativeTop from here on.
                        padding.active = false;
                        setTop(view, padding.nativeTop);
                    }
                }
            }
        }
    }

    /**
     * Holds one tracked list's measurements from the latest pass, plus the top padding WeChat last
     * requested.
     */
    private static final class Padding {
        int nativeTop;
        int toolbarBottom;
        int toolbarHeight;
        int listTop;
        int lastLogged = -1;
        volatile boolean active;

        Padding(View list) {
            nativeTop = list.getPaddingTop();
        }

        /**
         * While active, the top comes from AppHeaderSpace.paddingTop using the bar's bottom and
         * height and the list's top; otherwise it is nativeTop.
         */
        int target() {
            return active
                    ? AppHeaderSpace.paddingTop(nativeTop, toolbarBottom,
                    listTop, toolbarHeight)
                    : nativeTop;
        }
    }
}
