/*
 * Shrinks the system focus-notification card window into a small island on the outer display and
 * fits each card's content into it. Hooks wrap the controller's layout update. Before the original
 * runs, the window params this code overrode are put back. Afterwards, configure computes a target
 * box and moves and resizes the window, and the Host view group scales the native card content to
 * fit. A manager-constructor hook swaps the controller's root view for a Host, and content-view
 * hooks refit each card when square cards are active. start registers alignment, config, display
 * and screen listeners that call refresh on the main thread; refresh reruns the layout update and
 * then presentation, which sets alpha and touchability. All of this shares static state, so
 * install must run first, and refresh does nothing until a controller has been attached.
 */
package io.github.garsavan.mixflip2cover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

final class LiveIsland {
    private static final String TAG = "MF2C.Island";
    /**
     * Caps how many times fitFocusView reposts a measuring pass for one card root after a
     * non-measuring pass; the count lives in fitRetries and is cleared each time fitFocusCards
     * visits that root.
     */
    private static final int MAX_FIT_RETRIES = 3;
    /**
     * Flags that configure forces on; restoreOwnedParams copies back only these bits from the
     * saved params, so other flag changes made meanwhile are kept.
     */
    private static final int OWN_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    /**
     * Main-looper handler used for refresh hops, display callbacks and the deferred refits after
     * content-view updates.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Reflective handle to the hooked updateLayoutParams, set in install; refresh invokes it so
     * the interceptor's restore and configure steps run again.
     */
    private static Method updateLayout;
    private static Method transitionAlpha;
    /**
     * The one DecorWindowController whose root view was replaced by host; the hooks and
     * restoreOwnedParams ignore any other instance.
     */
    private static Object controller;
    private static Host host;
    /**
     * Copy of the window params taken in configure just before they are overridden; cleared when a
     * new controller is attached, and restoreOwnedParams needs it non-null.
     */
    private static WindowManager.LayoutParams original;
    /**
     * Island bounds after rotation to the display orientation; presentation tests them against the
     * on-screen keyboard.
     */
    private static LiveIslandGeometry.Box target;
    private static Context context;
    /**
     * Horizontal anchor reported by DesktopAlignment and passed to
     * SystemUiOrb.physicalPanelBounds; -1 until the first callback.
     */
    private static float iconCenter = -1f;
    /**
     * Clamped to 0..1; alpha is scaled by 1 - panelProgress, so the starting value 1 keeps the
     * card invisible until a progress value arrives.
     */
    private static float panelProgress = 1f;
    /**
     * True while the window params hold the island geometry; it gates restoreOwnedParams,
     * presentation and Host's source-size measuring.
     */
    private static boolean adapted;
    /**
     * Re-entrance guard for refresh, which invokes hooked methods and listeners that can call
     * refresh again.
     */
    private static boolean updating;
    private static boolean observing;
    /**
     * Set only when this code turned on FLAG_NOT_TOUCHABLE, so a flag the system set itself is
     * never cleared here.
     */
    private static boolean addedUntouchable;
    /**
     * Square-mode state last applied to the lengths; when it differs from SquareCards.active(),
     * refresh recomputes lengths and rebuilds the content.
     */
    private static boolean sizesSquare;
    /**
     * Reused by presentation to avoid an allocation on each call.
     */
    private static final Rect targetRect = new Rect();
    /**
     * Latest pager item size; layout listeners read this field rather than a captured value, so
     * they pick up later size changes.
     */
    private static int focusCardSize = CoverGeometry.CARD_SIZE;
    /**
     * Holds one listener per card root so none is added twice; weak keys let discarded roots be
     * collected.
     */
    private static final WeakHashMap<View, View.OnLayoutChangeListener> focusLayoutListeners =
            new WeakHashMap<>();

    /**
     * Per-root retry count held in a one-element array so it can be incremented in place.
     */
    private static final WeakHashMap<View, int[]> fitRetries = new WeakHashMap<>();

    // Resource entry names by package and view id; "" when the name could not be resolved.
    private static final ConcurrentHashMap<String, String> idNameCache =
            new ConcurrentHashMap<>(32);

    private LiveIsland() {
    }

    /**
     * Hooks the controller's layout update so native params are restored before the original runs
     * and the island layout is applied after it. If configure throws, the params are restored
     * again and the host falls back to native scale, so a failure leaves the stock card rather
     * than a half-applied layout.
     */
    static void install(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> controllerClass = loader.loadClass(
                "com.android.notification.decor.DecorWindowController");
        Class<?> decorManagerClass = loader.loadClass(
                "com.android.notification.decor.DecorWindowManagerImpl");
        updateLayout = controllerClass.getDeclaredMethod("updateLayoutParams");
        updateLayout.setAccessible(true);
        transitionAlpha = View.class.getDeclaredMethod("setTransitionAlpha", float.class);
        transitionAlpha.setAccessible(true);
        module.hook(updateLayout).intercept(chain -> {
            Object controllerInstance = chain.getThisObject();
            try {
                restoreOwnedParams(controllerInstance);
            } catch (Throwable t) {
                Log.w(TAG, "Native card params restore skipped", t);
            }
            Object result = chain.proceed();
            try {
                configure(controllerInstance);
            } catch (Throwable t) {
                try {
                    restoreOwnedParams(controllerInstance);
                    if (host != null) {
                        host.nativeSize();
                    }
                } catch (Throwable ignored) {
                }
                Log.w(TAG, "Native card layout retained", t);
            }
            return result;
        });
        // Host's own layout ignores its padding, so the top padding the original method puts on
        // the root (now the host) is moved onto the content, where it is scaled along with the
        // card.
        module.hook(controllerClass.getDeclaredMethod("updateLength")).intercept(chain -> {
            Object result = chain.proceed();
            try {
                if (host != null && chain.getThisObject() == controller) {
                    int top = host.getPaddingTop();
                    host.setPadding(0, 0, 0, 0);
                    host.content.setPadding(0, top, 0, 0);
                }
            } catch (RuntimeException t) {
                Log.w(TAG, "Native card padding skipped", t);
            }
            return result;
        });
        // Every constructor is hooked so that whichever one builds the manager, its window
        // controller gets a Host.
        for (Constructor<?> constructor : decorManagerClass.getDeclaredConstructors()) {
            module.hook(constructor).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object instance = chain.getThisObject();
                    attachController(CoverGeometry.field(instance, "mWindowController"));
                } catch (Throwable t) {
                    Log.w(TAG, "Native card attachment skipped", t);
                }
                return result;
            });
        }
        // Optional hook, skipped when the method is absent. Cards are refit at once and again on
        // the next main-loop pass, so views laid out later in the same update are covered too.
        try {
            Method updateContentView = decorManagerClass.getDeclaredMethod(
                    "updateContentView", boolean.class);
            updateContentView.setAccessible(true);
            module.hook(updateContentView).intercept(chain -> {
                Object result = chain.proceed();
                Object manager = chain.getThisObject();
                fitFocusCards(manager);
                main.post(() -> fitFocusCards(manager));
                return result;
            });
        } catch (NoSuchMethodException ignored) {
        }
        try {
            Method onlyUpdate = decorManagerClass.getDeclaredMethod(
                    "onlyUpdateContentView", ViewGroup.class, boolean.class);
            onlyUpdate.setAccessible(true);
            module.hook(onlyUpdate).intercept(chain -> {
                Object result = chain.proceed();
                Object manager = chain.getThisObject();
                fitFocusCards(manager);
                main.post(() -> fitFocusCards(manager));
                return result;
            });
        } catch (NoSuchMethodException ignored) {
        }
        // These two methods are deoptimized so hooked methods they call still pass through the
        // interceptors.
        for (Method m : controllerClass.getDeclaredMethods()) {
            if (m.getName().equals("showHideWindow") || m.getName().equals("refreshWindow")) {
                module.deoptimize(m);
            }
        }
        ModLog.i(TAG, "native focus-card hooks ready");
    }

    /**
     * Returns early if this controller already has a host. The root must have no parent, because
     * addView into Host would throw for a view that already has one. The field is then replaced,
     * and the per-controller state is reset so the new window starts with its native params.
     */
    private static void attachController(Object instance)
            throws ReflectiveOperationException {
        if (controller == instance && host != null) {
            return;
        }
        Object cardRoot = CoverGeometry.field(instance, "mWindowRootView");
        if (!(cardRoot instanceof View root) || root.getParent() != null) {
            return;
        }
        Field field = CoverGeometry.findField(instance.getClass(), "mWindowRootView");
        if (field == null) {
            throw new NoSuchFieldException("mWindowRootView");
        }
        Host newHost = new Host(root.getContext(), root);
        field.set(instance, newHost);
        controller = instance;
        host = newHost;
        original = null;
        addedUntouchable = false;
        adapted = false;
        ModLog.i(TAG, "native focus-card host attached");
    }

    /**
     * Runs once; later calls return at the observing check. Every registered source ends in
     * refresh, and screen on, off and unlock broadcasts also invalidate cached device state first.
     */
    static void start(Context moduleContext) {
        if (observing) {
            return;
        }
        observing = true;
        context = moduleContext;
        DesktopAlignment.listen(moduleContext, center -> {
            iconCenter = center;
            refresh();
        });
        ModuleConfig.addListener(LiveIsland::refresh);
        DisplayManager displays = moduleContext.getSystemService(DisplayManager.class);
        if (displays != null) {
            displays.registerDisplayListener(new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    refresh();
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    refresh();
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    refresh();
                }
            }, main);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        moduleContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CoverGeometry.invalidateDeviceState();
                refresh();
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        refresh();
    }

    /**
     * Clamps before storing, so 1.3 is kept as 1 and -0.2 as 0.
     */
    static void setPanelProgress(float value) {
        panelProgress = Math.max(0f, Math.min(1f, value));
        presentation();
    }

    /**
     * Alpha is (1 - panelProgress) times the unlock-animation alpha when the card should be
     * visible, else 0. For example, progress 0.4 without an unlock animation gives 0.6, and
     * progress 0.97 gives 0.03, which is below 0.05 and makes the window untouchable. The flag is
     * removed again only if this code added it.
     */
    static void presentation() {
        if (host == null || !host.isAttachedToWindow() || !adapted) {
            return;
        }
        try {
            boolean visible = visibleOnCover();
            if (visible && target != null) {
                targetRect.set(target.left(), target.top(),
                        target.right(), target.bottom());
                // The card is hidden while the keyboard covers any part of the island box.
                visible = !ImeAvoidance.overlaps(host.getDisplay(), targetRect);
            }
            float alpha = visible ? (1f - panelProgress)
                    * (UnlockMotion.active() ? UnlockMotion.alpha : 1f) : 0f;
            // Skips the reflective call when alpha has changed by 0.001 or less.
            if (Math.abs(host.getTransitionAlpha() - alpha) > 0.001f) {
                transitionAlpha.invoke(host, alpha);
            }
            WindowManager.LayoutParams params = params(controller);
            boolean shouldBeUntouchable = alpha < 0.05f;
            boolean currentlyUntouchable = (params.flags
                    & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
            if (shouldBeUntouchable && !currentlyUntouchable) {
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                addedUntouchable = true;
                updateAttached(params);
            } else if (!shouldBeUntouchable && addedUntouchable) {
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                addedUntouchable = false;
                updateAttached(params);
            }
        } catch (ReflectiveOperationException | RuntimeException t) {
            Log.w(TAG, "Card presentation skipped", t);
        }
    }

    /**
     * Requires start to have set context, the feature to be enabled, the device to be interactive
     * and unlocked, the outer display to be on, and the app policy to leave the panel shown.
     */
    private static boolean visibleOnCover() {
        if (context == null || !ModuleConfig.liveIslandEnabled()
                || !CoverGeometry.interactive(context)
                || CoverGeometry.keyguardLocked(context)) {
            return false;
        }
        Display display = CoverGeometry.outerDisplay(context);
        return display != null && display.getState() == Display.STATE_ON
                && !CoverAppPolicy.hidePanel(display.getDisplayId());
    }

    private static WindowManager.LayoutParams params(Object instance)
            throws ReflectiveOperationException {
        return (WindowManager.LayoutParams) CoverGeometry.field(
                instance, "mLayoutParams");
    }

    /**
     * Puts the geometry and owned flags back to the copy taken by configure, so the original
     * updateLayoutParams computes from native values rather than the island's. It acts only for
     * the attached controller while adapted, and it clears adapted, so configure must succeed
     * again before the island layout returns.
     */
    private static void restoreOwnedParams(Object instance)
            throws ReflectiveOperationException {
        if (instance != controller || original == null || !adapted) {
            return;
        }
        WindowManager.LayoutParams params = params(instance);
        if (params == null) {
            return;
        }
        params.width = original.width;
        params.height = original.height;
        params.x = original.x;
        params.y = original.y;
        params.gravity = original.gravity;
        params.horizontalMargin = original.horizontalMargin;
        params.verticalMargin = original.verticalMargin;
        params.layoutInDisplayCutoutMode = original.layoutInDisplayCutoutMode;
        params.setFitInsetsTypes(original.getFitInsetsTypes());
        // FLAG_NOT_TOUCHABLE is outside OWN_FLAGS, so it is cleared separately, and only when this
        // code set it.
        if (addedUntouchable) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        params.flags = (params.flags & ~OWN_FLAGS) | (original.flags & OWN_FLAGS);
        addedUntouchable = false;
        adapted = false;
    }

    /**
     * Records the native card size from the params before they are overwritten, so Host can
     * measure the content at that size and scale it. Any missing precondition, a window on a
     * display other than the outer one, or a failed box computation falls back to native scale at
     * full alpha. Otherwise the window is moved to the rotated island box.
     */
    private static void configure(Object instance)
            throws ReflectiveOperationException {
        if (instance != controller || host == null) {
            return;
        }
        WindowManager.LayoutParams params = params(instance);
        int shortLength = ((Number) CoverGeometry.field(
                instance, "mLengthShort")).intValue();
        int longLength = ((Number) CoverGeometry.field(
                instance, "mLengthLonger")).intValue();
        host.sourceWidth = params.width;
        host.sourceHeight = params.height;
        Object decorManager = CoverGeometry.field(instance, "mDecorWindowManager");
        // In square mode the pager item width is used for both dimensions; for example, an item
        // width of 300 gives a 300 x 300 source size.
        if (SquareCards.active()) {
            Object pagerView = CoverGeometry.field(decorManager, "mPagerView");
            if (pagerView instanceof View) {
                int itemWidth = ((Number) CoverGeometry.field(
                        pagerView, "mItemViewWidth")).intValue();
                if (itemWidth > 0) {
                    host.sourceWidth = itemWidth;
                    host.sourceHeight = itemWidth;
                }
                host.content.setPadding(0, 0, 0, 0);
            }
        }
        fitFocusCards(decorManager);
        Display display = CoverGeometry.outerDisplay(context);
        WindowManager wm = (WindowManager) CoverGeometry.field(instance, "mWindowManager");
        Display windowDisplay = wm != null ? wm.getDefaultDisplay() : null;
        if (!ModuleConfig.liveIslandEnabled()
                || display == null
                || display.getState() != Display.STATE_ON
                || windowDisplay == null
                || windowDisplay.getDisplayId() != display.getDisplayId()
                || Math.min(shortLength, longLength) <= 0
                || host.sourceWidth <= 0
                || host.sourceHeight <= 0) {
            host.nativeSize();
            transitionAlpha.invoke(host, 1f);
            return;
        }
        float density = host.getResources().getDisplayMetrics().density;
        Rect physical = SystemUiOrb.physicalPanelBounds(density, iconCenter);
        // The second argument is at least 12 px: density 2.75 gives round(16.5) = 17, while
        // density 1.5 gives 9, which is raised to 12. The shorter and longer lengths are passed in
        // that order whatever the fields hold.
        LiveIslandGeometry.Box box = LiveIslandGeometry.compact(physical.bottom,
                Math.max(12, Math.round(6f * density)),
                Math.min(shortLength, longLength), Math.max(shortLength, longLength));
        if (box == null) {
            host.nativeSize();
            transitionAlpha.invoke(host, 1f);
            return;
        }
        // Taken only once a box exists, so a failed compaction leaves the previous copy in place.
        original = CoverGeometry.copy(params);
        target = LiveIslandGeometry.rotated(box, display.getRotation());
        if (target == null) {
            host.nativeSize();
            transitionAlpha.invoke(host, 1f);
            return;
        }
        // TOP | LEFT gravity makes x and y absolute offsets from the display's top-left corner.
        // The cutout mode and empty inset types below keep the window from being shifted by
        // cutouts or system bars.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = target.left();
        params.y = target.top();
        params.width = target.width();
        params.height = target.height();
        params.verticalMargin = 0f;
        params.horizontalMargin = 0f;
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        params.setFitInsetsTypes(0);
        params.flags |= OWN_FLAGS;
        // Start untouchable while the card is hidden or the panel is (nearly) open.
        if ((!visibleOnCover() || panelProgress > 0.95f)
                && (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            addedUntouchable = true;
        }
        // Set only after the params are final; Host.onMeasure then switches to the source size,
        // and the pulse starts periodic presentation updates.
        adapted = true;
        host.ensurePulse();
        host.requestLayout();
    }

    /**
     * Always runs on the main thread. If square mode has flipped, controller and pager lengths are
     * recomputed and the content is rebuilt. Then cards are refit, the hooked layout update
     * reruns, and the resulting params are pushed to the live window. updating is reset in finally
     * so an exception cannot block later refreshes.
     */
    static void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(LiveIsland::refresh);
            return;
        }
        if (controller == null || host == null || updating) {
            return;
        }
        updating = true;
        try {
            boolean square = SquareCards.active();
            Object decorManager = CoverGeometry.field(controller, "mDecorWindowManager");
            if (sizesSquare != square) {
                Method updateLength = controller.getClass().getDeclaredMethod("updateLength");
                updateLength.setAccessible(true);
                updateLength.invoke(controller);
                Object pagerView = CoverGeometry.field(decorManager, "mPagerView");
                Method pagerUpdate = pagerView.getClass().getDeclaredMethod("updateLength");
                pagerUpdate.setAccessible(true);
                pagerUpdate.invoke(pagerView);
                sizesSquare = square;
                Method updateContentView = decorManager.getClass().getDeclaredMethod(
                        "updateContentView", boolean.class);
                updateContentView.setAccessible(true);
                updateContentView.invoke(decorManager, false);
            }
            fitFocusCards(decorManager);
            updateLayout.invoke(controller);
            if (host.isAttachedToWindow()) {
                // The hooked update only edits the params fields; updateViewLayout is what makes
                // the window use them.
                updateAttached(params(controller));
            }
            presentation();
        } catch (ReflectiveOperationException | RuntimeException t) {
            Log.w(TAG, "Native card refresh skipped", t);
        } finally {
            updating = false;
        }
    }

    /**
     * Wraps the native card root. While adapted, the content is measured at its source size and
     * then scaled uniformly and centered inside the smaller window.
     */
    private static final class Host extends ViewGroup {
        final View content;
        int sourceWidth = 1;
        int sourceHeight = 1;
        /**
         * Reruns presentation once a second while attached, adapted and interactive; when any of
         * these fails the chain stops until ensurePulse or a reattach posts it again.
         */
        final Runnable pulse = new Runnable() {
            @Override
            public void run() {
                if (isAttachedToWindow()) {
                    presentation();
                    if (adapted && CoverGeometry.interactive(getContext())) {
                        postDelayed(this, 1_000L);
                    }
                }
            }
        };

        Host(Context context, View content) {
            super(context);
            this.content = content;
            setClipChildren(true);
            setClipToPadding(true);
            addView(content, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * Never intercepts, so every touch reaches the card content.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return false;
        }

        /**
         * Removing before posting keeps a single pulse chain running.
         */
        void ensurePulse() {
            if (isAttachedToWindow()) {
                removeCallbacks(pulse);
                post(pulse);
            }
        }

        void nativeSize() {
            content.setScaleX(1f);
            content.setScaleY(1f);
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // When not adapted the content simply fills the host. Math.max(1, …) keeps an exact
            // spec from being zero.
            int contentWidth = adapted ? sourceWidth : width;
            int contentHeight = adapted ? sourceHeight : height;
            content.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, contentWidth),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, contentHeight),
                            MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        /**
         * Example: a 200 x 100 host with 400 x 400 content gives scale min(0.5, 0.25) = 0.25, a
         * 100 x 100 visual size, x offset (200 - 100) / 2 = 50 and y offset 0. The pivot at 0, 0
         * makes the translation the only offset.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = content.getMeasuredWidth();
            int height = content.getMeasuredHeight();
            content.layout(0, 0, width, height);
            if (width <= 0 || height <= 0) {
                return;
            }
            float scale = Math.min((float) getWidth() / width,
                    (float) getHeight() / height);
            content.setPivotX(0f);
            content.setPivotY(0f);
            content.setScaleX(scale);
            content.setScaleY(scale);
            content.setTranslationX((getWidth() - width * scale) / 2f);
            content.setTranslationY((getHeight() - height * scale) / 2f);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Deferred so the refresh runs after attachment completes; the pulse then restarts
            // from a clean state.
            post(() -> {
                refresh();
                removeCallbacks(pulse);
                post(pulse);
            });
            ModLog.i(TAG, "native focus card window attached");
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(pulse);
            super.onDetachedFromWindow();
        }

    }

    /**
     * Reads the pager item size, falling back to CoverGeometry.CARD_SIZE when it is missing or not
     * positive. Each child ViewGroup's first child is treated as a card root: its retry count is
     * reset, it gets a measuring fit, and it receives one layout listener that refits without
     * measuring. Any error ends the pass silently.
     */
    private static void fitFocusCards(Object decorManager) {
        if (decorManager == null) return;
        try {
            Object pagerView = CoverGeometry.field(decorManager, "mPagerView");
            int itemSize = pagerView != null ? ((Number) CoverGeometry.field(pagerView, "mItemViewWidth")).intValue() : 0;
            if (itemSize <= 0) itemSize = CoverGeometry.CARD_SIZE;
            focusCardSize = itemSize;
            Object children = CoverGeometry.field(decorManager, "mChildrenViews");
            if (!(children instanceof List<?> list)) return;
            for (Object item : list) {
                if (!(item instanceof ViewGroup parent) || parent.getChildCount() <= 0) continue;
                View root = parent.getChildAt(0);
                if (root == null) continue;
                fitRetries.remove(root);
                fitFocusView(parent, root, itemSize, true);
                WeakHashMap<View, View.OnLayoutChangeListener> listeners = focusLayoutListeners;
                if (!listeners.containsKey(root)) {
                    View.OnLayoutChangeListener listener = (view, l, t, r, b, ol, ot, or, ob) -> {
                        ViewParent viewParent = view.getParent();
                        if (viewParent instanceof ViewGroup group) {
                            fitFocusView(group, view, focusCardSize, false);
                        }
                    };
                    listeners.put(root, listener);
                    root.addOnLayoutChangeListener(listener);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Outside square mode it undoes scaling and offsets and restores match-parent size. In square
     * mode the measuring pass measures the top and action sections at the item width, sizes the
     * root as a square of its natural height, and scales it back to itemSize. The non-measuring
     * pass, run from layout listeners, only trims margins and schedules a measuring retry when
     * needed.
     */
    private static void fitFocusView(ViewGroup parent, View root, int itemSize, boolean measure) {
        if (parent == null || root == null) return;
        try {
            if (!SquareCards.active() || itemSize <= 0) {
                root.setScaleX(1f);
                root.setScaleY(1f);
                root.setTranslationX(0f);
                root.setTranslationY(0f);
                ViewGroup.LayoutParams params = root.getLayoutParams();
                if (params == null || params.width != ViewGroup.LayoutParams.MATCH_PARENT
                        || params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    root.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                }
                return;
            }
            float density = root.getResources().getDisplayMetrics().density;
            // Each section is found by resource entry name, with a fallback name for the top and
            // action areas; without both, the card is left as it is.
            View container = findByIdName(root, "area_container");
            View top = findByIdName(root, "area_top");
            if (top == null) top = findByIdName(root, "content_container");
            View actions = findByIdName(root, "area_bottom");
            if (actions == null) actions = findByIdName(root, "action_list");
            if (top == null || actions == null) return;

            int fixedH;
            int fixedV;
            // Container top and bottom margins are capped at 6 dp, for example 18 px at density 3.
            int maxContainerGap = Math.round(6f * density);
            boolean layoutChanged = false;
            ViewGroup.LayoutParams containerParams = container != null ? container.getLayoutParams() : null;
            if (containerParams instanceof ViewGroup.MarginLayoutParams margins) {
                if (margins.topMargin > maxContainerGap || margins.bottomMargin > maxContainerGap) {
                    margins.topMargin = Math.min(margins.topMargin, maxContainerGap);
                    margins.bottomMargin = Math.min(margins.bottomMargin, maxContainerGap);
                    container.setLayoutParams(margins);
                    layoutChanged = true;
                }
                // Horizontal and vertical space taken by the container's margins and padding; it
                // is subtracted from the width given to the sections and added to the measured
                // height.
                fixedH = margins.leftMargin + margins.rightMargin
                        + container.getPaddingLeft() + container.getPaddingRight();
                fixedV = margins.topMargin + margins.bottomMargin
                        + container.getPaddingTop() + container.getPaddingBottom();
            } else {
                fixedH = root.getPaddingLeft() + root.getPaddingRight();
                fixedV = root.getPaddingTop() + root.getPaddingBottom();
            }
            // Action button top and bottom margins are capped at 4 dp; rows are looked up under
            // several ids, and ids not found are skipped.
            int maxActionGap = Math.round(4f * density);
            for (String childId : new String[]{"focus_notify_action_layout",
                    "focus_container_module_button_4", "action_list"}) {
                View child = findByIdName(actions, childId);
                if (!(child instanceof ViewGroup actionRow)) continue;
                for (int i = 0; i < actionRow.getChildCount(); i++) {
                    View button = actionRow.getChildAt(i);
                    if (button == null) continue;
                    ViewGroup.LayoutParams params = button.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams margins
                            && (margins.topMargin > maxActionGap || margins.bottomMargin > maxActionGap)) {
                        margins.topMargin = Math.min(margins.topMargin, maxActionGap);
                        margins.bottomMargin = Math.min(margins.bottomMargin, maxActionGap);
                        button.setLayoutParams(margins);
                        layoutChanged = true;
                    }
                }
            }

            if (measure) {
                // Width is at most itemSize minus fixedH, and at least 1; height is bounded at
                // 1200 px so wrap-content sections report their natural height.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(
                        Math.max(1, itemSize - fixedH), View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(
                        1200, View.MeasureSpec.AT_MOST);
                int topHeight = 0;
                int bottomHeight = 0;
                if (top.getVisibility() != View.GONE) {
                    top.measure(widthSpec, heightSpec);
                    topHeight = top.getMeasuredHeight();
                    ViewGroup.LayoutParams params = top.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams margins) {
                        topHeight += margins.topMargin + margins.bottomMargin;
                    }
                    top.requestLayout();
                }
                if (actions.getVisibility() != View.GONE) {
                    actions.measure(widthSpec, heightSpec);
                    bottomHeight = actions.getMeasuredHeight();
                    ViewGroup.LayoutParams params = actions.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams margins) {
                        bottomHeight += margins.topMargin + margins.bottomMargin;
                    }
                    actions.requestLayout();
                }
                // A 10 dp spacing is added only when both sections take height.
                int measuredHeight = topHeight + bottomHeight
                        + (topHeight > 0 && bottomHeight > 0 ? Math.round(10f * density) : 0)
                        + fixedV;
                if (parent instanceof LinearLayout linear) {
                    linear.setGravity(Gravity.TOP | Gravity.LEFT);
                }
                // Before scaling, the root's layout size can exceed itemSize, so clipping by the
                // parent, its padding and the root's outline is turned off.
                parent.setClipChildren(false);
                parent.setClipToPadding(false);
                root.setClipToOutline(false);
                // Example with itemSize 300: a natural height of 420 gives focusSize 420 and scale
                // about 0.714; 500 is capped at round(465) = 465, giving about 0.645; 250 keeps
                // 300 and scale 1.
                int focusSize = measuredHeight > itemSize
                        ? Math.min(measuredHeight, Math.round(itemSize * 1.55f))
                        : itemSize;
                float scale = (float) itemSize / focusSize;
                ViewGroup.LayoutParams rootParams = root.getLayoutParams();
                // New params are set only when the size differs; otherwise a plain relayout is
                // requested.
                if (rootParams == null || rootParams.width != focusSize || rootParams.height != focusSize) {
                    root.setLayoutParams(new LinearLayout.LayoutParams(focusSize, focusSize));
                } else {
                    root.requestLayout();
                }
                root.setPivotX(0f);
                root.setPivotY(0f);
                root.setScaleX(scale);
                root.setScaleY(scale);
                root.setTranslationX(0f);
                root.setTranslationY(0f);
                return;
            }

            // Counts as crowded when both sections are visible, the actions have been laid out,
            // and the top section is shorter than 38 dp.
            boolean actionsCrowded = top.getVisibility() == View.VISIBLE
                    && actions.getVisibility() == View.VISIBLE
                    && actions.getHeight() > 0
                    && top.getHeight() < Math.round(38f * density);
            if (!layoutChanged && !actionsCrowded) return;
            // Retries at most MAX_FIT_RETRIES times per root between fitFocusCards passes, each
            // one a posted measuring fit using the latest focusCardSize.
            int[] retries = fitRetries.computeIfAbsent(root, ignored -> new int[1]);
            if (retries[0]++ >= MAX_FIT_RETRIES) return;
            parent.post(() -> fitFocusView(parent, root, focusCardSize, true));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Depth-first search returning the first view whose resource entry name matches. Names are
     * cached by package and id, since apps reuse ids, and "" caches a failed lookup so it is not
     * repeated.
     */
    private static View findByIdName(View root, String name) {
        if (root == null || name == null) return null;
        int id = root.getId();
        if (id != View.NO_ID) {
            // The key pairs the package with the numeric id, so one id number used by two packages
            // gets two cache entries.
            String key = root.getContext().getPackageName() + ":" + id;
            String idName = idNameCache.get(key);
            if (idName == null) {
                try {
                    // getResourceEntryName throws for ids the resources cannot resolve; that
                    // failure is cached as "" so the lookup is not repeated.
                    idName = root.getResources().getResourceEntryName(id);
                } catch (Throwable ignored) {
                    idName = "";
                }
                idNameCache.put(key, idName != null ? idName : "");
            }
            if (name.equals(idName)) return root;
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = findByIdName(group.getChildAt(i), name);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Does nothing unless the host is in a window; otherwise it hands the params to the
     * controller's own window manager.
     */
    private static void updateAttached(WindowManager.LayoutParams params)
            throws ReflectiveOperationException {
        if (host == null || !host.isAttachedToWindow()) {
            return;
        }
        WindowManager manager = (WindowManager) CoverGeometry.field(
                controller, "mWindowManager");
        manager.updateViewLayout(host, params);
    }
}
