/*
 * Fits a flip-phone launcher's app grid to the outer display: on that panel, items sit in five
 * evenly spaced rows, header views and vertical decoration insets collapse, and app names can be
 * hidden on either display. install registers interceptors on launcher and RecyclerView methods,
 * and each one first lets the original run, then adjusts the view. update attaches a Grid to the
 * launcher container. On every global layout the Grid derives the row height and label gap and
 * writes them into shared static fields, which Icon.apply then reads. All per-view state lives in
 * weak-keyed maps so that discarded views can be collected. When the row geometry changes, the
 * first row's icon center is broadcast to the system UI process and handed to local listeners, and
 * listen installs the single receiver for that broadcast.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class DesktopAlignment {
    private static final String TAG = "MF2C.Desktop";
    private static final String APP_ITEM =
            "com.miui.fliphome.view.LauncherAppItem";

    private static final String HOME_RECYCLER =
            "com.miui.fliphome.recyclerview.HomeRecyclerView";
    /**
     * Maps a launcher container to its Grid. Grid refers back to the container only through a
     * WeakReference, so the weak key can still be collected.
     */
    static final WeakHashMap<View, Grid> grids = new WeakHashMap<>();
    /**
     * Maps each app item to the Icon that captured its original sizes the first time the item was
     * seen.
     */
    static final WeakHashMap<View, Icon> icons = new WeakHashMap<>();
    /**
     * Maps a title view to its owning Icon. Entries are added by the Icon constructor, and the
     * setVisibility interceptor looks titles up here.
     */
    static final WeakHashMap<View, Icon> titles = new WeakHashMap<>();
    /**
     * Holds the launcher's own vertical decoration insets per child, so the insets can be restored
     * after they have been zeroed.
     */
    static final WeakHashMap<View, Decoration> decorations =
            new WeakHashMap<>();
    /**
     * Maps a header view to the layout height it had the first time applyHeader saw it.
     */
    static final WeakHashMap<View, Integer> headers = new WeakHashMap<>();
    /**
     * Is set while Icon.apply changes a title's visibility, so the setVisibility interceptor lets
     * that call through without recording it as the launcher's value.
     */
    static final ThreadLocal<Boolean> ownVisibility = new ThreadLocal<>();
    static final String GEOMETRY =
            "io.github.example.mixflip2cover.DESKTOP_GEOMETRY";
    /**
     * Top of the first row in pixels, written by Grid.apply. It is NaN whenever the cover layout
     * is inactive.
     */
    static float firstRowTop = Float.NaN;
    /**
     * Caches the reflective getChildAdapterPosition lookup for one list class. The method is
     * looked up again when a list of another class arrives, or after a failure clears
     * positionOwner.
     */
    private static Class<?> positionOwner;
    private static Method getChildAdapterPosition;
    /**
     * Copy-on-write lists let callbacks iterate while other threads add listeners.
     */
    private static final CopyOnWriteArrayList<Consumer<Float>> localCenterListeners =
            new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<Consumer<Float>> remoteCenterListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Last center this process published, replayed to late local listeners. It is stored before
     * validation, so any replay filters it through validCenter.
     */
    private static volatile float lastPublishedCenter = Float.NaN;
    /**
     * Last valid center received from the broadcast. Invalid broadcasts never overwrite it.
     */
    private static volatile float lastRemoteCenter = Float.NaN;
    private static volatile BroadcastReceiver geometryReceiver;
    /**
     * labelGap and rowHeight are written by Grid.apply and are 0 while inactive. Icon.apply treats
     * 0 as a request to use the item's original sizes.
     */
    static int labelGap;
    static int rowHeight;
    /**
     * -1 means the id has not been resolved yet. 0 means the resource was not found, and that
     * result is cached too.
     */
    private static int appTitleId = -1;
    /**
     * Counts attach diagnostics. It only increments while app names are hidden, because the &&
     * short-circuits, and logging stops after 12 entries.
     */
    static int lifecycleLogs;

    private DesktopAlignment() {
    }

    /**
     * Treats a view as being on the outer display when its display mode's physical size equals
     * CoverDisplay's constants. For a null view, a view with no display yet, or a missing mode, it
     * falls back to the process-wide AppCompatibility.outerProcess.
     */
    static boolean outer(View view) {
        Display display = view != null ? view.getDisplay() : null;
        if (display == null) return AppCompatibility.outerProcess;

        Display.Mode mode = display.getMode();
        if (mode == null) return AppCompatibility.outerProcess;
        return mode.getPhysicalWidth() == CoverDisplay.PHYSICAL_WIDTH
                && mode.getPhysicalHeight() == CoverDisplay.PHYSICAL_HEIGHT;
    }

    /**
     * Matches the exact class name only, so a subclass of the launcher item does not count.
     */
    static boolean item(View view) {
        return view != null && view.getClass().getName().equals(APP_ITEM);
    }

    static void applyItem(View view) {
        if (!item(view)) return;
        // The Icon is created once, from the item's layout as it stands now, and is reused
        // afterwards. Until a Grid has computed geometry, rowHeight and labelGap are 0, so the
        // item keeps or returns to its original height.
        Icon icon = icons.computeIfAbsent(view, Icon::new);
        icon.apply(rowHeight, labelGap);
        if (ModuleConfig.hideAppNames()
                && lifecycleLogs++ < 12) {
            View title = icon.titleRef.get();
            ModLog.i(TAG, "item attached="
                    + view.isAttachedToWindow()
                    + " titleVisibility="
                    + (title != null ? title.getVisibility() : -1));
        }
    }

    /**
     * True only for a view whose id is app_title and whose direct parent is an app item. Any
     * RuntimeException, for example from missing resources, yields false.
     */
    static boolean title(View view) {
        try {
            if (appTitleId < 0) {
                appTitleId = view.getResources().getIdentifier(
                        "app_title", "id", "com.miui.fliphome");
            }
            return appTitleId != 0
                    && view.getId() == appTitleId
                    && view.getParent() instanceof View parent
                    && item(parent);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The first call records the header's launcher height. Later calls set 0 on the outer display
     * with the desktop option on, and restore the recorded height otherwise. setLayoutParams is
     * skipped when the height already matches, which avoids a needless layout request.
     */
    static void applyHeader(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        Integer defaultHeight = headers.get(view);
        if (defaultHeight == null) {
            defaultHeight = params.height;
            headers.put(view, defaultHeight);
        }
        int height = ModuleConfig.desktopEnabled() && outer(view) ? 0 : defaultHeight;
        if (params.height == height) return;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Decides whether the list shows its first items at the top. It finds the first app item among
     * adapter positions 0 to 3 and tests that item's top. A null or empty list counts as being at
     * the start. If reflection fails or no such item is attached, the answer falls back to whether
     * the list can scroll up.
     */
    static boolean atListStart(ViewGroup list) {
        if (list == null || list.getChildCount() == 0) return true;
        try {
            if (list.getClass() != positionOwner) {
                getChildAdapterPosition = list.getClass().getMethod(
                        "getChildAdapterPosition", View.class);
                positionOwner = list.getClass();
            }

            View firstChild = list.getChildAt(0);
            for (int index = 0; index < list.getChildCount(); index++) {
                View child = list.getChildAt(index);
                if (!item(child)) continue;

                int position = (int) getChildAdapterPosition.invoke(list, child);
                // Items outside the first four adapter positions, or not bound to the adapter (a
                // negative position), are skipped and the scan continues.
                if (position < 0 || position > 3) continue;

                // The first app item among the leading adapter positions decides.
                if (child.getTop() >= list.getPaddingTop() - 4) return true;
                // Otherwise the start still holds when a non-item view, such as a header, is first
                // and not scrolled above 0, and the item itself is no more than 2 px above the
                // top.
                return firstChild != null && !item(firstChild)
                        && firstChild.getTop() >= 0
                        && child.getTop() >= -2;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Clearing the cached class forces the method to be looked up again on the next call.
            positionOwner = null;
            // Fall back to the plain scroll check.
        }
        return !list.canScrollVertically(-1);
    }

    /**
     * Only the first grid whose views are still alive and that belongs to this activity, or is
     * still attached, decides the answer. The resource-id lookup below runs only when no grid
     * qualified.
     */
    static boolean canScrollUp(Activity activity) {
        if (activity == null) return false;
        for (Grid grid : new ArrayList<>(grids.values())) {
            if (grid == null) continue;
            View owner = grid.containerRef.get();
            ViewGroup recycler = grid.recyclerRef != null
                    ? grid.recyclerRef.get() : null;
            if (recycler == null || owner == null) continue;
            // Skip grids that belong to another activity and are no longer attached.
            if (owner.getContext() != activity && !recycler.isAttachedToWindow()) continue;
            return recycler.canScrollVertically(-1) && !atListStart(recycler);
        }

        try {
            int id = activity.getResources().getIdentifier(
                    "recycle_view", "id", "com.miui.fliphome");
            if (id != 0 && activity.findViewById(id)
                    instanceof ViewGroup recycler
                    && recycler.canScrollVertically(-1)
                    && !atListStart(recycler)) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // Launcher resources may be missing.
        }
        return false;
    }

    /**
     * Requires the launcher's class loader. A missing class or method throws out of install, which
     * stops any later interceptors from being registered.
     */
    static void install(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> appItem = loader.loadClass(APP_ITEM);
        for (Method method : appItem.getDeclaredMethods()) {
            if (method.getName().equals("onFinishInflate")
                    || method.getName().equals("bindItem")) {
                // The original runs first, so the module's sizes overwrite whatever inflation or
                // binding has just set.
                module.hook(method).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        applyItem((View) chain.getThisObject());
                    } catch (RuntimeException exception) {
                        Log.w(TAG, "item layout skipped", exception);
                    }
                    return result;
                });
            }
        }

        // Collapse header views as soon as their view holder is constructed.
        for (Constructor<?> constructor : loader
                .loadClass("com.miui.fliphome.adapter.FlipLauncherAdapter$HeaderViewHolder")
                .getDeclaredConstructors()) {
            module.hook(constructor).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    // Every View passed to the holder's constructor is treated as a header, and
                    // its current height is recorded as the original.
                    for (Object arg : chain.getArgs()) {
                        if (arg instanceof View view) applyHeader(view);
                    }
                } catch (RuntimeException exception) {
                    Log.w(TAG, "header layout skipped", exception);
                }
                return result;
            });
        }

        Class<?> shadowText = loader.loadClass(
                "com.miui.fliphome.widget.ShadowTextView");
        // Either overload that ShadowTextView declares is intercepted. A name it does not declare
        // is skipped.
        for (String name : new String[]{"draw", "onDraw"}) {
            try {
                Method draw = shadowText.getDeclaredMethod(name, Canvas.class);
                draw.setAccessible(true);
                module.hook(draw).intercept(chain -> {
                    try {
                        View view = (View) chain.getThisObject();
                        if (ModuleConfig.hideAppNames()
                                && title(view)) return null;
                    } catch (RuntimeException ignored) {
                        // Keep the original text rendering.
                    }
                    return chain.proceed();
                });
            } catch (NoSuchMethodException ignored) {
                // Hiding app names is optional.
            }
        }

        // Remember the visibility the launcher assigns to a tracked title and
        // force it invisible while app names are hidden.
        module.hook(View.class.getDeclaredMethod("setVisibility", int.class))
                .intercept(chain -> {
                    // Fast path: while no titles are tracked, for receivers that are not Views,
                    // and for calls made by Icon.apply itself, the call proceeds unchanged.
                    if (titles.isEmpty()
                            || !(chain.getThisObject() instanceof View view)
                            || Boolean.TRUE.equals(ownVisibility.get())) {
                        return chain.proceed();
                    }
                    Object value = titles.get(view);
                    if (value instanceof Icon icon) {
                        boolean suppress = false;
                        try {
                            // The launcher's requested visibility is recorded even when the call
                            // is suppressed, so Icon.apply can restore it once hiding is turned
                            // off.
                            icon.originalVisibility =
                                    (int) chain.getArg(0);
                            suppress = ModuleConfig.hideAppNames();
                        } catch (RuntimeException ignored) {
                            // Keep the original call.
                        }
                        if (suppress) {
                            // Replaces the argument with INVISIBLE rather than GONE, so the title
                            // keeps occupying its space.
                            return chain.proceed(new Object[]{View.INVISIBLE});
                        }
                    }
                    return chain.proceed();
                });

        Class<?> recycler = loader.loadClass("androidx.recyclerview.widget.RecyclerView");

        // Re-apply the item layout whenever the RecyclerView attaches a child.
        module.hook(recycler.getDeclaredMethod("dispatchChildAttached", View.class))
                .intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        // The attached child is the first argument. applyItem ignores any child
                        // that is not an app item.
                        applyItem((View) chain.getArg(0));
                    } catch (RuntimeException exception) {
                        Log.w(TAG, "child layout skipped", exception);
                    }
                    return result;
                });

        // Drop the vertical item decoration insets on the outer display.
        module.hook(recycler.getDeclaredMethod("getItemDecorInsetsForChild", View.class))
                .intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        if (!(result instanceof Rect rect)) return result;
                        View child = (View) chain.getArg(0);
                        View recyclerView = (View) chain.getThisObject();
                        // Only app items and known headers inside the launcher's HomeRecyclerView
                        // are changed. Every other child keeps the RecyclerView's insets.
                        if ((!item(child) && !headers.containsKey(child))
                                || !recyclerView.getClass().getName()
                                .equals(HOME_RECYCLER)) {
                            return result;
                        }
                        Decoration original = decorations.computeIfAbsent(
                                child, view -> new Decoration());
                        // Record fresh insets unless this is the same Rect we zeroed.
                        if (original.rect != rect
                                || !(original.applied
                                && rect.top == 0
                                && rect.bottom == 0)) {
                            original.top = rect.top;
                            original.bottom = rect.bottom;
                            original.rect = rect;
                        }
                        boolean outer = ModuleConfig.desktopEnabled()
                                && outer(recyclerView);
                        rect.top = outer ? 0 : original.top;
                        rect.bottom = outer ? 0 : original.bottom;
                        // applied remembers whether this Rect was zeroed, which is what the check
                        // above relies on.
                        original.applied = outer;
                    } catch (RuntimeException exception) {
                        Log.w(TAG, "item decoration skipped", exception);
                    }
                    return result;
                });

        // Report the HomeRecyclerView as scrolled to top while it is at the
        // start of the list on the outer display.
        Class<?> springBack = loader.loadClass("miuix.springback.view.SpringBackLayout");
        module.hook(springBack.getDeclaredMethod(
                "isTargetScrollToTop", int.class)).intercept(chain -> {
            try {
                // Only the argument value 2 is intercepted. Every other value, and any failure to
                // read mTarget, falls through to the original check.
                if ((int) chain.getArg(0) == 2
                        && chain.getThisObject() instanceof View spring
                        && ModuleConfig.desktopEnabled() && outer(spring)) {
                    Object target = CoverGeometry.field(spring, "mTarget");
                    if (target instanceof ViewGroup list
                            && list.getClass().getName().equals(HOME_RECYCLER)
                            && atListStart(list)) {
                        // Answering true for the home list at its start means the spring-back
                        // layout treats the list as already at the top.
                        return true;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Keep the original behavior.
            }
            return chain.proceed();
        });

        // Deoptimize the SpringBackLayout touch and scroll handlers so the
        // hooked isTargetScrollToTop is reached from them.
        for (Method method : springBack.getDeclaredMethods()) {
            String name = method.getName();
            if (name.equals("onVerticalInterceptTouchEvent")
                    || name.equals("onVerticalTouchEvent")
                    || name.equals("handleOverscrollMovements")
                    || name.equals("onNestedScroll")) {
                module.deoptimize(method);
            }
        }
        // Any configuration change re-applies all tracked icons and grids.
        ModuleConfig.addListener(DesktopAlignment::refreshAll);
    }

    /**
     * Iterates over snapshots because apply can add map entries through computeIfAbsent. Icons are
     * applied first with the current shared geometry. Grids then recompute that geometry and
     * re-apply it to their visible items.
     */
    static void refreshAll() {
        for (Icon icon : new ArrayList<>(icons.values())) {
            try {
                icon.apply(rowHeight, labelGap);
            } catch (RuntimeException ignored) {
                // Skip views that can no longer be updated.
            }
        }
        for (Grid grid : new ArrayList<>(grids.values())) {
            try {
                grid.apply();
            } catch (RuntimeException ignored) {
                // Skip grids that can no longer be updated.
            }
        }
    }

    /**
     * Depth-first search that checks the root before its children and returns the first view whose
     * id matches.
     */
    static View find(View root, int id) {
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void update(Activity activity) {
        int id = activity.getResources().getIdentifier(
                "launcher_container", "id", "com.miui.fliphome");
        View container = activity.findViewById(id);
        if (container == null) return;

        // A Grid and its attach-state listener are created only once per container, so repeated
        // calls to update do not stack listeners.
        Grid grid = grids.get(container);
        if (grid == null) {
            grid = new Grid(container);
            grids.put(container, grid);
            grid.attachLayoutListener(container);
            container.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                            Grid value = grids.get(view);
                            if (value != null) {
                                // A reattached container may have a new ViewTreeObserver, so the
                                // layout listener is registered again and the grid re-applied.
                                value.attachLayoutListener(view);
                                value.apply();
                            }
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            Grid value = grids.get(view);
                            if (value != null) value.detachLayoutListener(view);
                        }
                    });
        } else {
            // attachLayoutListener is a no-op while its flag is set, so this only re-registers
            // after a detach.
            grid.attachLayoutListener(container);
        }
        grid.apply();
        // The delayed retry holds the Grid only weakly, so the pending runnable does not keep a
        // discarded grid alive. It runs 250 ms later, in case the first apply found no laid-out
        // item yet.
        WeakReference<Grid> reference = new WeakReference<>(grid);
        container.postDelayed(() -> {
            Grid current = reference.get();
            if (current != null) current.apply();
        }, 250L);
    }

    /**
     * Records the value, broadcasts it to the system UI package whatever its validity (the
     * receiver drops invalid values), then notifies local listeners only when the value is valid.
     */
    private static void publishIconCenter(Context context, float centerY) {
        lastPublishedCenter = centerY;
        try {
            context.sendBroadcast(new Intent(GEOMETRY)
                    .setPackage("com.android.systemui")
                    .putExtra("iconCenter", centerY));
        } catch (RuntimeException exception) {
            Log.w(TAG, "geometry broadcast skipped", exception);
        }
        if (!validCenter(centerY)) return;
        for (Consumer<Float> listener : localCenterListeners) {
            try {
                listener.accept(centerY);
            } catch (RuntimeException exception) {
                Log.w(TAG, "geometry listener failed", exception);
            }
        }
    }

    private static boolean validCenter(float value) {
        // A usable center is finite and lies between 0 and 500 px inclusive.
        return Float.isFinite(value) && value >= 0f && value <= 500f;
    }

    static void listenLocal(Consumer<Float> listener) {
        // Adding the same listener again does nothing. A new listener immediately receives the
        // last valid published center.
        if (listener == null || !localCenterListeners.addIfAbsent(listener)) return;
        float current = lastPublishedCenter;
        if (validCenter(current)) listener.accept(current);
    }

    /**
     * Adds and primes the listener, then registers at most one receiver per process on the
     * application context, using double-checked locking on the volatile field. With a null context
     * and no receiver yet, it returns null but the listener stays registered.
     */
    static BroadcastReceiver listen(Context context, Consumer<Float> listener) {
        if (listener != null && remoteCenterListeners.addIfAbsent(listener)) {
            float current = lastRemoteCenter;
            if (validCenter(current)) listener.accept(current);
        }
        if (geometryReceiver != null || context == null) return geometryReceiver;
        synchronized (DesktopAlignment.class) {
            if (geometryReceiver != null) return geometryReceiver;
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ignored, Intent intent) {
                    if (intent == null) return;
                    float center = intent.getFloatExtra("iconCenter", Float.NaN);
                    if (!validCenter(center)) return;
                    lastRemoteCenter = center;
                    for (Consumer<Float> remoteListener : remoteCenterListeners) {
                        try {
                            remoteListener.accept(center);
                        } catch (RuntimeException exception) {
                            Log.w(TAG, "remote geometry listener failed", exception);
                        }
                    }
                }
            };
            // The receiver is exported but accepts the broadcast only from senders holding
            // STATUS_BAR_SERVICE.
            appContext.registerReceiver(
                    receiver, new IntentFilter(GEOMETRY), "android.permission.STATUS_BAR_SERVICE",
                    null, Context.RECEIVER_EXPORTED);
            geometryReceiver = receiver;
            return receiver;
        }
    }

    /**
     * Snapshots one app item's icon, title, height and top margins when the item is first seen.
     * apply later switches between the cover layout and those originals. All view references are
     * weak, so the Icon never keeps a recycled item alive.
     */
    static final class Icon {
        final WeakReference<View> itemRef;
        final WeakReference<View> iconRef;
        final WeakReference<View> titleRef;
        final int originalHeight;
        final int iconMargin;
        final int titleMargin;
        int originalVisibility;

        Icon(View item) {
            itemRef = new WeakReference<>(item);
            int iconId = item.getResources().getIdentifier(
                    "app_icon", "id", "com.miui.fliphome");
            int titleId = item.getResources().getIdentifier(
                    "app_title", "id", "com.miui.fliphome");
            View icon = item.findViewById(iconId);
            View title = item.findViewById(titleId);
            iconRef = new WeakReference<>(icon);
            titleRef = new WeakReference<>(title);
            int heightId = item.getResources().getIdentifier(
                    "launch_item_app_height", "dimen", "com.miui.fliphome");
            // The original height comes from the item's layout params when present, otherwise from
            // the launcher's item-height dimension, and falls back to WRAP_CONTENT.
            originalHeight = item.getLayoutParams() != null
                    ? item.getLayoutParams().height
                    : heightId != 0
                    ? item.getResources().getDimensionPixelSize(heightId)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            // Top margins are recorded only for margin layout params. Any other kind counts as 0.
            iconMargin = icon != null && icon.getLayoutParams()
                    instanceof ViewGroup.MarginLayoutParams margins
                    ? margins.topMargin : 0;
            titleMargin = title != null && title.getLayoutParams()
                    instanceof ViewGroup.MarginLayoutParams margins
                    ? margins.topMargin : 0;
            originalVisibility = title != null ? title.getVisibility() : View.VISIBLE;
            // Registering the title lets the setVisibility interceptor find this Icon and record
            // the launcher's visibility on it.
            if (title != null) titles.put(title, this);
        }

        /**
         * Applies, in order, title visibility, icon top margin, item height and title top margin.
         * Each is written only when it differs, to avoid extra layout requests. Hiding names does
         * not depend on which display the item is on.
         */
        void apply(int rowHeight, int labelGap) {
            View item = itemRef.get();
            if (item == null) return;
            View icon = iconRef.get();
            View title = titleRef.get();

            boolean outer = ModuleConfig.desktopEnabled() && outer(item);
            if (title != null) {
                int visibility = ModuleConfig.hideAppNames()
                        ? View.INVISIBLE : originalVisibility;
                if (title.getVisibility() != visibility) {
                    // The flag is cleared in finally, so an exception cannot leave later launcher
                    // calls on this thread passing through unrecorded.
                    ownVisibility.set(Boolean.TRUE);
                    try {
                        title.setVisibility(visibility);
                    } finally {
                        ownVisibility.remove();
                    }
                }
                // Redraw the title so the current setting takes effect immediately.
                title.invalidate();
            }

            if (icon != null && icon.getLayoutParams()
                    instanceof ViewGroup.MarginLayoutParams margins) {
                // On the outer display the icon sits flush with the row top. Elsewhere it gets its
                // original margin back.
                int iconTop = outer ? 0 : iconMargin;
                if (margins.topMargin != iconTop) {
                    margins.topMargin = iconTop;
                    icon.setLayoutParams(margins);
                }
            }

            if (rowHeight > 0 && item.getLayoutParams() != null) {
                ViewGroup.LayoutParams params = item.getLayoutParams();
                int itemHeight = outer ? rowHeight : originalHeight;
                if (params.height != itemHeight) {
                    params.height = itemHeight;
                    item.setLayoutParams(params);
                }
            } else if (!outer && item.getLayoutParams() != null
                    && item.getLayoutParams().height != originalHeight) {
                ViewGroup.LayoutParams params = item.getLayoutParams();
                params.height = originalHeight;
                item.setLayoutParams(params);
            }

            if (title != null && title.getLayoutParams()
                    instanceof ViewGroup.MarginLayoutParams margins) {
                // The label gap can only shrink the title margin, never grow it. For example,
                // titleMargin 10 with labelGap 35 stays 10, while labelGap 6 gives 6.
                int desired = outer && rowHeight > 0 ? Math.min(titleMargin, labelGap) : titleMargin;
                if (margins.topMargin != desired) {
                    margins.topMargin = desired;
                    title.setLayoutParams(margins);
                }
            }
        }
    }

    /**
     * Tracks one launcher container. On first use it finds the recycler and its direct parent (the
     * spring view) and snapshots their layout. On the outer display it resizes both into five
     * rows, and restore puts the snapshot back.
     */
    static final class Grid {
        final WeakReference<View> containerRef;
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
        boolean layoutListenerAttached;
        WeakReference<ViewGroup> recyclerRef;
        WeakReference<View> springRef;
        /**
         * Original recycler padding in left, top, right, bottom order, captured once at lookup.
         */
        int[] padding;
        int recyclerHeight;
        int springHeight;
        int springTop;
        int springBottom;
        boolean active;
        /**
         * Guards against re-entry while apply runs. Calls that arrive meanwhile are dropped, not
         * queued.
         */
        boolean applying;
        /**
         * Hold the last step and top padding applied. The -1 values make the first active apply
         * count as a layout change.
         */
        int lastStep = -1;
        int lastTop = -1;

        Grid(View container) {
            containerRef = new WeakReference<>(container);
            WeakReference<Grid> self = new WeakReference<>(this);
            // The listener reaches the Grid only through a weak reference, so registering it with
            // the observer does not keep the Grid reachable.
            layoutListener = () -> {
                Grid value = self.get();
                if (value != null) value.apply();
            };
        }

        void attachLayoutListener(View view) {
            if (view == null || layoutListenerAttached) return;
            ViewTreeObserver observer = view.getViewTreeObserver();
            // The flag stays unset when the observer is dead, so a later call can retry the
            // registration.
            if (observer == null || !observer.isAlive()) return;
            observer.addOnGlobalLayoutListener(layoutListener);
            layoutListenerAttached = true;
        }

        void detachLayoutListener(View view) {
            if (view == null || !layoutListenerAttached) return;
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
            // The flag is cleared even when the observer was dead, so a reattached view registers
            // anew.
            layoutListenerAttached = false;
        }

        void apply() {
            if (applying) return;
            View container = containerRef.get();
            if (container == null) return;
            applying = true;
            try {
                ViewGroup recycler = recyclerRef != null ? recyclerRef.get() : null;
                View spring = springRef != null ? springRef.get() : null;
                // Cached views are reused. The lookup and snapshot are redone only once either
                // view has been collected.
                if (recycler == null || spring == null) {
                    // Look up the recycler and its spring-back parent and remember
                    // their original layout.
                    int recycleId = container.getResources().getIdentifier(
                            "recycle_view", "id", "com.miui.fliphome");
                    View recycleView = find(container, recycleId);
                    if (!(recycleView instanceof ViewGroup recycleGroup)) return;
                    recycler = recycleGroup;
                    if (!(recycler.getParent() instanceof View parent)) return;
                    spring = parent;
                    recyclerRef = new WeakReference<>(recycler);
                    springRef = new WeakReference<>(spring);
                    padding = new int[]{recycler.getPaddingLeft(), recycler.getPaddingTop(),
                            recycler.getPaddingRight(), recycler.getPaddingBottom()};
                    recyclerHeight = recycler.getLayoutParams().height;
                    ViewGroup.LayoutParams springParams = spring.getLayoutParams();
                    springHeight = springParams.height;
                    if (springParams instanceof ViewGroup.MarginLayoutParams margins) {
                        springTop = margins.topMargin;
                        springBottom = margins.bottomMargin;
                    }
                }

                // When the cover layout does not apply, the shared geometry resets to 0 and NaN so
                // that every Icon and header returns to its originals. The containers are restored
                // only if they were actually changed.
                if (!ModuleConfig.desktopEnabled() || !outer(container)) {
                    labelGap = 0;
                    rowHeight = 0;
                    firstRowTop = Float.NaN;
                    if (active) {
                        restore(recycler, spring);
                        active = false;
                        lastTop = lastStep = -1;
                    }
                    for (Icon value : new ArrayList<>(icons.values())) {
                        value.apply(0, 0);
                    }
                    for (View header : new ArrayList<>(headers.keySet())) {
                        applyHeader(header);
                    }
                    return;
                }

                // Derive five evenly spaced rows from the physical panel height
                // and the status bar inset.
                View firstItem = null;
                for (int scan = 0; scan < recycler.getChildCount(); scan++) {
                    if (item(recycler.getChildAt(scan))) {
                        firstItem = recycler.getChildAt(scan);
                        break;
                    }
                }
                // Geometry needs a laid-out app item to measure. Until one exists, apply returns
                // and the layout listener tries again later.
                if (firstItem == null) return;
                Icon value = icons.computeIfAbsent(firstItem, Icon::new);
                View icon = value.iconRef.get();
                View text = value.titleRef.get();
                if (icon == null || icon.getHeight() <= 0) return;
                int iconHeight = icon.getHeight();
                int textHeight = text != null ? text.getMeasuredHeight() : 0;
                Display display = container.getDisplay();
                Display.Mode displayMode = display != null ? display.getMode() : null;
                int panelHeight = displayMode != null
                        ? displayMode.getPhysicalHeight() : CoverDisplay.PHYSICAL_HEIGHT;
                int statusTop = ModuleConfig.frameworkFullscreen()
                        || container.getRootWindowInsets() == null
                        ? 0
                        : container.getRootWindowInsets()
                        .getInsetsIgnoringVisibility(
                                WindowInsets.Type.statusBars()).top;
                // minimumMargin is the gap left if five icons and six equal gaps filled the panel.
                // Example: a 1000 px panel with 120 px icons gives (1000 - 600) / 6 = 66.67.
                float minimumMargin = (panelHeight - 5f * iconHeight) / 6f;
                // The first and last rows sit inside the larger of the status inset and that
                // margin, and four steps span the rest. Example: with statusTop 40, round((1000 -
                // 133.33 - 120) / 4) = 187.
                int step = Math.round(
                        (panelHeight - Math.max(statusTop, minimumMargin) * 2f
                                - iconHeight) / 4f);
                // Bails out when a row cannot hold the icon, the measured title and 2 px, which
                // leaves the previous layout in place.
                if (step < iconHeight + textHeight + 2) return;
                int contentHeight = 4 * step + iconHeight;
                // Centers the five rows but never starts above the status inset. Example: content
                // 4 * 187 + 120 = 868, and top = max(40, 66) = 66.
                int top = Math.max(
                        statusTop, Math.round((panelHeight - contentHeight) / 2f));
                // The recycler's top padding is measured below the status inset (66 - 40 = 26 in
                // the example). The leftover row space becomes the label gap: 187 - 120 - 30 - 2 =
                // 35 for a 30 px title.
                int paddingTop = Math.max(0, top - statusTop);
                int gap = Math.max(0, step - iconHeight - textHeight - 2);
                rowHeight = step;
                labelGap = gap;
                firstRowTop = top;
                // Only a first activation or a new step or top padding triggers the decoration
                // refresh, scroll reset and broadcast below.
                boolean layoutChanged = !active
                        || lastStep != step || lastTop != paddingTop;
                active = true;
                lastStep = step;
                lastTop = paddingTop;

                boolean changed = false;
                ViewGroup.LayoutParams springParams = spring.getLayoutParams();
                // The spring view's margins and height are zeroed together, and a single
                // setLayoutParams call covers both changes.
                if (springParams instanceof ViewGroup.MarginLayoutParams margins
                        && (margins.topMargin != 0 || margins.bottomMargin != 0)) {
                    margins.topMargin = margins.bottomMargin = 0;
                    changed = true;
                }
                if (springParams.height != 0) {
                    springParams.height = 0;
                    changed = true;
                }
                if (changed) spring.setLayoutParams(springParams);

                ViewGroup.LayoutParams recyclerParams = recycler.getLayoutParams();
                if (recyclerParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    recyclerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    recycler.setLayoutParams(recyclerParams);
                }
                if (recycler.getPaddingTop() != paddingTop
                        || recycler.getPaddingBottom() != top) {
                    // Left and right padding keep their originals. Bottom padding equals top,
                    // which mirrors the space above the first row.
                    recycler.setPadding(padding[0], paddingTop, padding[2], top);
                }
                for (int index = 0; index < recycler.getChildCount(); index++) {
                    View child = recycler.getChildAt(index);
                    // Visible items get the new row height and gap directly, without waiting for
                    // the next bind.
                    if (item(child)) {
                        icons.computeIfAbsent(child, Icon::new).apply(rowHeight, labelGap);
                    }
                }
                for (View header : new ArrayList<>(headers.keySet())) {
                    applyHeader(header);
                }
                if (layoutChanged) {
                    try {
                        // Invalidating decorations makes the RecyclerView ask for insets again,
                        // which runs the getItemDecorInsetsForChild interceptor with the current
                        // state.
                        recycler.getClass().getMethod("invalidateItemDecorations").invoke(recycler);
                    } catch (ReflectiveOperationException ignored) {
                        // Decorations are refreshed on the next layout instead.
                    }
                    WeakReference<ViewGroup> weakRecycler = new WeakReference<>(recycler);
                    // Posted so the scroll to position 0, offset 0, runs on a later message of the
                    // recycler's thread than this apply.
                    recycler.post(() -> {
                        ViewGroup live = weakRecycler.get();
                        if (live == null) return;
                        try {
                            Object layoutManager = live.getClass()
                                    .getMethod("getLayoutManager").invoke(live);
                            layoutManager.getClass().getMethod(
                                    "scrollToPositionWithOffset", int.class, int.class)
                                    .invoke(layoutManager, 0, 0);
                            // Log the scroll state one frame after scrolling to the origin.
                            live.post(() -> {
                                ViewGroup settled = weakRecycler.get();
                                if (settled != null) {
                                    ModLog.i(TAG, "origin canScrollUp="
                                            + (settled.canScrollVertically(-1)
                                            && !atListStart(settled)));
                                }
                            });
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            // Scrolling to the origin is best effort.
                        }
                    });
                    // The broadcast center is the first row's top plus half the icon height, for
                    // example 66 + 60 = 126.
                    publishIconCenter(container.getContext(), top + iconHeight / 2f);
                    ModLog.i(TAG, "five rows: top=" + top + " step=" + step
                            + " icon=" + iconHeight + " bottom="
                            + (panelHeight - top - 4 * step - iconHeight));
                }
            } catch (RuntimeException exception) {
                Log.w(TAG, "grid update skipped", exception);
            } finally {
                // Clears the guard on every exit, including the early returns and caught
                // exceptions above.
                applying = false;
            }
        }

        /**
         * Writes back the sizes snapshotted at lookup. It does nothing if no snapshot was ever
         * taken.
         */
        void restore(ViewGroup recycler, View spring) {
            if (recycler == null || spring == null || padding == null) return;
            ViewGroup.LayoutParams springParams = spring.getLayoutParams();
            springParams.height = springHeight;
            if (springParams instanceof ViewGroup.MarginLayoutParams margins) {
                margins.topMargin = springTop;
                margins.bottomMargin = springBottom;
            }
            spring.setLayoutParams(springParams);
            ViewGroup.LayoutParams recyclerParams = recycler.getLayoutParams();
            recyclerParams.height = recyclerHeight;
            recycler.setLayoutParams(recyclerParams);
            recycler.setPadding(padding[0], padding[1], padding[2], padding[3]);
            try {
                recycler.getClass().getMethod("invalidateItemDecorations").invoke(recycler);
            } catch (ReflectiveOperationException ignored) {
                // Decorations are refreshed on the next layout instead.
            }
        }
    }

    /**
     * Holds the launcher's vertical insets for one child, the last Rect instance seen for it, and
     * whether that Rect was zeroed by the interceptor.
     */
    static final class Decoration {
        Rect rect;
        int top;
        int bottom;
        boolean applied;
    }
}
