/*
 * Hides SystemUI's status bar window on the outer display while framework fullscreen is on: the
 * root view's alpha is forced to zero, and its touch region shrinks to a thin top strip plus, in
 * portrait, the panel span. install hooks WindowManagerGlobal.addView and updateViewLayout to
 * capture status-bar-type root views into the weak map bars. It also hooks View.setAlpha,
 * ViewRootImpl.setTouchableRegion, the window session's setInsets and clearTouchableRegion, and
 * the internal insets dispatch, so SystemUI's own writes are recorded and rewritten while masked.
 * apply sets the state of one captured root, and refresh re-applies it for every root when
 * observe's config or display listeners fire. The thread-local flags ownChange and ownRegionChange
 * mark writes made here, so the hooks let those writes pass unchanged.
 */
package io.github.garsavan.mixflip2cover;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static-only holder: all state lives in static fields and the per-root Bar records, and the
 * private constructor prevents instances.
 */
final class SystemBarMask {
    private static final String TAG = "MF2C.Mask";
    /**
     * These mirror the InternalInsetsInfo touchable modes. 0 makes the whole window frame
     * touchable; 3 makes only the supplied touchable region count.
     */
    private static final int TOUCHABLE_INSETS_FRAME = 0;
    private static final int TOUCHABLE_INSETS_REGION = 3;
    /**
     * Height of the top strip that stays touchable while masked. In rotation 0 the strip is the
     * rectangle from (0,0) to (CoverDisplay.WIDTH,18).
     */
    private static final int TOP_PULL_EDGE_PX = 18;

    /**
     * Weak keys let a discarded root and its Bar drop out without explicit removal. Hooks,
     * listeners and refresh all read this map.
     */
    static final WeakHashMap<View, Bar> bars = new WeakHashMap<>();
    /**
     * Raised only around apply's own setAlpha call, so the setAlpha hook neither records the value
     * as SystemUI's alpha nor rewrites it.
     */
    static final ThreadLocal<Boolean> ownChange = new ThreadLocal<>();
    /**
     * Raised while this class pushes a touch region itself. The setTouchableRegion, setInsets and
     * clearTouchableRegion hooks then pass the call through instead of recording or replacing it.
     */
    private static final ThreadLocal<Boolean> ownRegionChange = new ThreadLocal<>();
    /**
     * Both are set by install from the SystemUI class loader and stay null if that lookup fails.
     * The tree search then matches by simple class name only, and region expansion does nothing.
     */
    private static Class<?> phoneStatusBarViewClass;
    private static Field phoneStatusBarTouchableRegionField;
    /**
     * Guards observe so its listeners are registered at most once.
     */
    static boolean observing;

    /**
     * Set before the first lookup, so failed lookups are not retried. Each member below stays null
     * if its group failed.
     */
    private static boolean reflectionResolved;
    private static Method addInsetsListener;
    private static Method removeInsetsListener;
    private static Method setTouchableInsets;
    private static Field touchableRegionField;
    private static Class<?> listenerInterface;
    private static Class<?> infoClass;
    private static Method getViewRootImpl;
    private static Field vriWindowField;
    private static Method vriSetTouchableRegion;
    private static Method sessionSetInsets;
    private static Method sessionClearTouchableRegion;
    /**
     * Session object from WindowManagerGlobal. It is the receiver for direct setInsets and
     * clearTouchableRegion calls, and its runtime class supplies the methods install hooks.
     */
    private static Object windowSession;

    /**
     * Mutable per-root state for one captured status bar root view.
     */
    static final class Bar {
        /**
         * Last alpha SystemUI asked for. apply restores it when the root is not masked.
         */
        float alpha;
        /**
         * Display given at capture time, used when view.getDisplay() returns null because the root
         * is not attached.
         */
        Display display;
        /**
         * Copy of the last region SystemUI set, restored on unmask. Null means SystemUI cleared it
         * or never set one.
         */
        Region nativeRegion;
        /**
         * Weak cache of the found PhoneStatusBarView, so the tree is not searched on every touch.
         */
        WeakReference<View> phoneStatusBarViewRef;
        /**
         * Makes computeTouchableRegion log the narrowed region only once per Bar.
         */
        boolean regionLogged;
        /**
         * Ensures the touch forwarder is installed once, even though capture, apply and the posted
         * task all request it.
         */
        boolean touchForwarderAttached;
        /**
         * Proxy listener created once per Bar and reused, so the remove and add calls on the
         * observer act on the same object.
         */
        Object insetsListener;
        /**
         * Inputs of the last region sync. Setting lastMasked to null forces the next apply to sync
         * again even if the inputs match.
         */
        Boolean lastMasked;
        Boolean lastHidePanel;
        Integer lastRotation;

        Bar(float alpha, Display display) {
            this.alpha = alpha;
            this.display = display;
        }
    }

    /**
     * Looks up hidden framework members in three independent groups, each in its own try, so a
     * failure in one group leaves the others usable. It is synchronized so that concurrent first
     * callers resolve only once.
     */
    private static synchronized void resolveInsetsReflection() {
        if (reflectionResolved) return;
        reflectionResolved = true;
        try {
            getViewRootImpl = View.class.getDeclaredMethod("getViewRootImpl");
            getViewRootImpl.setAccessible(true);
            Class<?> viewRootImplClass = Class.forName("android.view.ViewRootImpl");
            vriWindowField = viewRootImplClass.getDeclaredField("mWindow");
            vriWindowField.setAccessible(true);
            vriSetTouchableRegion = viewRootImplClass.getDeclaredMethod("setTouchableRegion", Region.class);
            vriSetTouchableRegion.setAccessible(true);
        } catch (Throwable error) {
            Log.w(TAG, "ViewRootImpl reflection unavailable", error);
        }
        try {
            Method getWindowSession = Class.forName("android.view.WindowManagerGlobal").getDeclaredMethod("getWindowSession");
            getWindowSession.setAccessible(true);
            // Static method, hence the null receiver.
            windowSession = getWindowSession.invoke(null);
            if (windowSession != null) {
                Class<?> iWindowClass = Class.forName("android.view.IWindow");
                // The lookup is on the session's runtime class, so getDeclaredMethod finds that
                // class's concrete implementation, which install later hooks.
                Class<?> sessionClass = windowSession.getClass();
                sessionSetInsets = sessionClass.getDeclaredMethod("setInsets",
                        iWindowClass, int.class, Rect.class, Rect.class, Region.class);
                sessionSetInsets.setAccessible(true);
                sessionClearTouchableRegion = sessionClass.getDeclaredMethod("clearTouchableRegion", iWindowClass);
                sessionClearTouchableRegion.setAccessible(true);
            }
        } catch (Throwable error) {
            Log.w(TAG, "IWindowSession reflection unavailable", error);
        }
        try {
            listenerInterface = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
            infoClass = Class.forName("android.view.ViewTreeObserver$InternalInsetsInfo");
            addInsetsListener = ViewTreeObserver.class
                    .getDeclaredMethod("addOnComputeInternalInsetsListener", listenerInterface);
            addInsetsListener.setAccessible(true);
            removeInsetsListener = ViewTreeObserver.class
                    .getDeclaredMethod("removeOnComputeInternalInsetsListener", listenerInterface);
            removeInsetsListener.setAccessible(true);
            setTouchableInsets = infoClass.getDeclaredMethod("setTouchableInsets", int.class);
            setTouchableInsets.setAccessible(true);
            touchableRegionField = infoClass.getDeclaredField("touchableRegion");
            touchableRegionField.setAccessible(true);
        } catch (Throwable error) {
            Log.w(TAG, "internal insets reflection unavailable", error);
        }
    }

    /**
     * Resolves a display in this order: the view's own display, then the Bar's captured display,
     * then the default display from DisplayManager. View and Bar may both be null, in which case
     * null reaches CoverDisplay.isOuterDisplay. Any RuntimeException counts as not outer.
     */
    static boolean outer(View view, Bar bar) {
        try {
            Display display = view != null ? view.getDisplay() : null;
            if (display == null && bar != null) display = bar.display;
            if (display == null && view != null && view.getContext() != null) {
                DisplayManager manager = view.getContext().getSystemService(DisplayManager.class);
                if (manager != null) display = manager.getDisplay(Display.DEFAULT_DISPLAY);
            }
            return CoverDisplay.isOuterDisplay(display);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * True when some captured root is attached and on the outer display. The PhoneStatusBarView
     * touch hook uses this because it has no Bar of its own.
     */
    static boolean anyOuterBar() {
        for (Map.Entry<View, Bar> entry : bars.entrySet()) {
            View view = entry.getKey();
            Bar bar = entry.getValue();
            if (view != null && bar != null && view.isAttachedToWindow() && outer(view, bar)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached view while it is still attached; otherwise it searches the tree and
     * caches a hit. A miss is not cached, so the search repeats on each call until something is
     * found.
     */
    private static View findPhoneStatusBarView(View statusRoot, Bar bar) {
        if (bar != null && bar.phoneStatusBarViewRef != null) {
            View cached = bar.phoneStatusBarViewRef.get();
            if (cached != null && cached.isAttachedToWindow()) return cached;
        }
        View found = searchPhoneStatusBarView(statusRoot);
        if (bar != null && found != null) {
            bar.phoneStatusBarViewRef = new WeakReference<>(found);
        }
        return found;
    }

    /**
     * Depth-first, pre-order search returning the first match. isInstance also accepts subclasses,
     * and the simple-name test covers the case where the class could not be loaded.
     */
    private static View searchPhoneStatusBarView(View node) {
        if (node == null) return null;
        if ((phoneStatusBarViewClass != null && phoneStatusBarViewClass.isInstance(node))
                || "PhoneStatusBarView".equals(node.getClass().getSimpleName())) {
            return node;
        }
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View found = searchPhoneStatusBarView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Writes into the view's own mTouchableRegion object in place. Non-Region values and
     * reflection errors are silently ignored.
     */
    private static void expandPhoneStatusBarTouchableRegion(View phoneStatusBar) {
        if (phoneStatusBar == null || phoneStatusBarTouchableRegionField == null) return;
        try {
            Object value = phoneStatusBarTouchableRegionField.get(phoneStatusBar);
            if (!(value instanceof Region)) return;
            // Grow the region well beyond the screen bounds in every rotation.
            ((Region) value).set(-1208, -1392, 2416, 2784);
        } catch (Throwable ignored) {}
    }

    /**
     * Sets one OnTouchListener per Bar, which replaces any listener set earlier on the root. When
     * masked on the outer display, touches on the root go to PhoneStatusBarView after its region
     * is widened, and its onTouchEvent result decides whether the touch is consumed. In every
     * other case it returns false, so normal dispatch runs.
     */
    private static void attachCutoutTouchForwarder(View statusRoot, Bar bar) {
        if (statusRoot == null || bar == null || bar.touchForwarderAttached) return;
        bar.touchForwarderAttached = true;
        statusRoot.setOnTouchListener((view, event) -> {
            // The Bar is looked up on each event instead of being captured by the lambda.
            Bar current = bars.get(view);
            if (event == null || !ModuleConfig.frameworkFullscreen()
                    || !outer(view, current)) {
                return false;
            }
            View phoneStatusBar = findPhoneStatusBarView(view, current);
            if (phoneStatusBar == null) return false;
            expandPhoneStatusBarTouchableRegion(phoneStatusBar);
            return phoneStatusBar.onTouchEvent(event);
        });
    }

    /**
     * Registers a proxy for the hidden OnComputeInternalInsetsListener on the root's current
     * ViewTreeObserver. The proxy holds the view and Bar weakly, so it does not keep them in the
     * weak map. Removing before adding leaves a single registration despite repeated calls from
     * capture, apply, the attach handler and the posted task. It silently does nothing if any
     * required member failed to resolve.
     */
    private static void attachInsetsComputer(View statusRoot, Bar bar) {
        resolveInsetsReflection();
        if (listenerInterface == null || addInsetsListener == null
                || setTouchableInsets == null || touchableRegionField == null) {
            return;
        }
        try {
            if (bar.insetsListener == null) {
                WeakReference<View> viewRef = new WeakReference<>(statusRoot);
                WeakReference<Bar> barRef = new WeakReference<>(bar);
                // The listener interface is hidden, so implement it through a dynamic proxy.
                bar.insetsListener = Proxy.newProxyInstance(listenerInterface.getClassLoader(),
                        new Class<?>[]{listenerInterface}, (proxy, method, args) -> {
                            String name = method.getName();
                            // Only onComputeInternalInsets does work. hashCode and equals use
                            // identity, so the observer's remove call can find this exact proxy.
                            if ("onComputeInternalInsets".equals(name)
                                    && args != null && args.length == 1
                                    && args[0] != null) {
                                View view = viewRef.get();
                                Bar current = barRef.get();
                                if (view != null && current != null) {
                                    computeTouchableRegion(view, current, args[0]);
                                }
                                return null;
                            }
                            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                            if ("equals".equals(name)) {
                                return args != null && args.length == 1 && proxy == args[0];
                            }
                            if ("toString".equals(name)) return "MF2CStatusBarInsetsComputer";
                            return null;
                        });
            }
            ViewTreeObserver observer = statusRoot.getViewTreeObserver();
            // A dead observer is skipped; the attach handler registers again on the live observer.
            if (observer == null || !observer.isAlive()) return;
            if (removeInsetsListener != null) {
                removeInsetsListener.invoke(observer, bar.insetsListener);
            }
            addInsetsListener.invoke(observer, bar.insetsListener);
        } catch (Throwable error) {
            Log.w(TAG, "status bar insets listener attach failed", error);
        }
    }

    /**
     * Runs on detach. The proxy stays in Bar and is reused after reattach.
     */
    private static void detachInsetsComputer(View statusRoot, Bar bar) {
        if (statusRoot == null || bar == null || bar.insetsListener == null
                || removeInsetsListener == null) {
            return;
        }
        try {
            ViewTreeObserver observer = statusRoot.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                removeInsetsListener.invoke(observer, bar.insetsListener);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Length of the top edge in this rotation: the cover width in portrait rotations and the cover
     * height otherwise, because the long and short sides swap.
     */
    static int coverTouchableTopWidth(int rotation) {
        return CoverDisplay.isPortraitRotation(rotation) ? CoverDisplay.WIDTH : CoverDisplay.HEIGHT;
    }

    // A thin strip along the top edge, plus the panel area in portrait unless the panel is hidden.
    private static Region buildCoverTouchableRegion(View statusRoot, Bar bar) {
        // Falls back to the captured display, then to the default display id and rotation 0. An
        // unattached root with no known display therefore gets the rotation-0 region.
        Display display = statusRoot != null ? statusRoot.getDisplay() : null;
        if (display == null && bar != null) display = bar.display;
        int displayId = display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
        int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;
        boolean portrait = CoverDisplay.isPortraitRotation(rotation);
        // Example: in rotation 0 this is the rectangle from (0,0) to (CoverDisplay.WIDTH,18). In a
        // landscape rotation the right edge is CoverDisplay.HEIGHT, and no panel span is added.
        Region region = new Region(0, 0, coverTouchableTopWidth(rotation), TOP_PULL_EDGE_PX);
        if (portrait && !CoverAppPolicy.hidePanel(displayId)) {
            // In rotation 180 the panel span runs from 0 to CAMERA_CUTOUT_INSET; in other portrait
            // rotations it runs from CAMERA_LEFT to WIDTH. UNION joins it with the top strip, down
            // to STATUS_BAR_HEIGHT.
            int left = rotation == Surface.ROTATION_180 ? 0 : CoverDisplay.CAMERA_LEFT;
            int right = rotation == Surface.ROTATION_180
                    ? CoverDisplay.CAMERA_CUTOUT_INSET : CoverDisplay.WIDTH;
            region.op(left, 0, right, CoverGeometry.STATUS_BAR_HEIGHT, Region.Op.UNION);
        }
        return region;
    }

    /**
     * Maps a root view to its IWindow through ViewRootImpl.mWindow, so the session hooks can match
     * calls to captured roots by identity. It returns null on any failure or when the root has no
     * ViewRootImpl.
     */
    private static Object getIWindow(View statusRoot) {
        if (statusRoot == null || getViewRootImpl == null || vriWindowField == null) return null;
        try {
            Object vri = getViewRootImpl.invoke(statusRoot);
            if (vri == null) return null;
            return vriWindowField.get(vri);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Pushes the wanted region at once instead of waiting for SystemUI's next update. Masked uses
     * the cover region; unmasked uses a copy of nativeRegion, or null. The region goes both to
     * ViewRootImpl and directly to the window session, while ownRegionChange is raised so the
     * hooks pass these calls through.
     */
    private static void syncVriTouchableRegion(View statusRoot, Bar bar, boolean masked) {
        resolveInsetsReflection();
        try {
            Object vri = getViewRootImpl != null ? getViewRootImpl.invoke(statusRoot) : null;
            if (vri == null) return;
            Region target = masked ? buildCoverTouchableRegion(statusRoot, bar)
                    : (bar.nativeRegion != null ? new Region(bar.nativeRegion) : null);
            ownRegionChange.set(true);
            try {
                if (vriSetTouchableRegion != null) {
                    vriSetTouchableRegion.invoke(vri, target);
                }
                if (windowSession != null && vriWindowField != null) {
                    Object iWindow = vriWindowField.get(vri);
                    if (iWindow != null) {
                        // A non-null target is sent in REGION mode with empty content and visible
                        // insets. A null target prefers clearTouchableRegion; without it,
                        // setInsets is called in FRAME mode with an empty region, so the whole
                        // frame is touchable again.
                        if (target != null) {
                            if (sessionSetInsets != null) {
                                Rect empty = new Rect();
                                sessionSetInsets.invoke(windowSession, iWindow,
                                        TOUCHABLE_INSETS_REGION, empty, empty, target);
                            }
                        } else if (sessionClearTouchableRegion != null) {
                            sessionClearTouchableRegion.invoke(windowSession, iWindow);
                        } else if (sessionSetInsets != null) {
                            Rect empty = new Rect();
                            sessionSetInsets.invoke(windowSession, iWindow,
                                    TOUCHABLE_INSETS_FRAME, empty, empty, new Region());
                        }
                    }
                }
                ModLog.i(TAG, "syncVriTouchableRegion masked=" + masked
                        + " target=" + target);
            } finally {
                // Cleared in finally so a failing invoke cannot leave the hooks bypassed on this
                // thread.
                ownRegionChange.remove();
            }
        } catch (Throwable error) {
            Log.w(TAG, "syncVriTouchableRegion skipped", error);
        }
    }

    /**
     * Runs during insets computation, called by the proxy listener and by the dispatch hook. It
     * overwrites the info's own touchableRegion object in place instead of replacing it. When not
     * masked it leaves SystemUI's values untouched.
     */
    private static void computeTouchableRegion(View statusRoot, Bar bar, Object info) {
        try {
            if (!ModuleConfig.frameworkFullscreen() || !outer(statusRoot, bar)) return;
            Region region = (Region) touchableRegionField.get(info);
            if (region == null) return;
            // REGION mode makes the touchableRegion filled in below the one in effect.
            setTouchableInsets.invoke(info, TOUCHABLE_INSETS_REGION);
            region.set(buildCoverTouchableRegion(statusRoot, bar));
            if (!bar.regionLogged) {
                bar.regionLogged = true;
                ModLog.i(TAG, "status bar touchableRegion narrowed: " + region);
            }
        } catch (Throwable error) {
            Log.w(TAG, "computeTouchableRegion skipped", error);
        }
    }

    /**
     * Managed means fullscreen is enabled and the root is on the outer display. Alpha becomes 0
     * when managed and returns to SystemUI's last alpha otherwise. The touch region is synced
     * again only when managed, hidePanel or rotation differs from the previous sync. Roots that
     * were never captured are ignored.
     */
    static void apply(View statusRoot) {
        Bar bar = bars.get(statusRoot);
        if (bar == null) return;
        boolean managed = ModuleConfig.frameworkFullscreen() && outer(statusRoot, bar);
        Display display = statusRoot != null ? statusRoot.getDisplay() : null;
        if (display == null) display = bar.display;
        int displayId = display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
        boolean hidePanel = CoverAppPolicy.hidePanel(displayId);
        int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;
        float targetAlpha = managed ? 0f : bar.alpha;
        // The 0.001 tolerance skips redundant writes. Example: SystemUI's alpha 1 stays in
        // bar.alpha while the root is set to 0. ownChange keeps the setAlpha hook from overwriting
        // bar.alpha with that 0.
        if (Math.abs(statusRoot.getAlpha() - targetAlpha) >= 0.001f) {
            ownChange.set(true);
            try {
                statusRoot.setAlpha(targetAlpha);
            } finally {
                ownChange.remove();
            }
        }
        // Only re-sync the touch region when one of its inputs has changed.
        if (bar.lastMasked != null && bar.lastMasked == managed
                && bar.lastHidePanel != null && bar.lastHidePanel == hidePanel
                && bar.lastRotation != null && bar.lastRotation == rotation) {
            return;
        }
        // Inputs are stored before syncing, so the next sync happens only on a changed input or
        // when lastMasked is reset to null.
        bar.lastMasked = managed;
        bar.lastHidePanel = hidePanel;
        bar.lastRotation = rotation;
        // Both attach calls are repeated here because they tolerate being called again, and the
        // root's observer may have changed since capture.
        attachCutoutTouchForwarder(statusRoot, bar);
        attachInsetsComputer(statusRoot, bar);
        syncVriTouchableRegion(statusRoot, bar, managed);
        // The layout request triggers a new traversal, so the insets listener and dispatch hook
        // recompute with the new state.
        statusRoot.requestLayout();
        statusRoot.invalidate();
    }

    /**
     * Iterates over a snapshot of the keys, so changes to bars during apply cannot disturb the
     * loop.
     */
    static void refresh() {
        for (View view : new ArrayList<>(bars.keySet())) {
            if (view != null) apply(view);
        }
    }

    /**
     * Called after a status-bar-type window is added or updated. The first capture stores the
     * root's current alpha as SystemUI's alpha and adds an attach listener. Later captures only
     * replace the display, and only when one was passed. It then applies at once and again in a
     * posted task, where lastMasked is reset so the region is pushed even if the inputs match.
     */
    static void capture(View statusRoot, Display display) {
        Bar bar = bars.get(statusRoot);
        if (bar == null) {
            bar = new Bar(statusRoot.getAlpha(), display);
            bars.put(statusRoot, bar);
            statusRoot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    Bar current = bars.get(view);
                    if (current != null) {
                        attachInsetsComputer(view, current);
                        // Reset so apply syncs the region for the new window even though no input
                        // changed.
                        current.lastMasked = null;
                        apply(view);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    Bar current = bars.get(view);
                    if (current != null) {
                        detachInsetsComputer(view, current);
                    }
                }
            });
            ModLog.i(TAG, "native status window captured");
        } else if (display != null) {
            bar.display = display;
        }
        attachCutoutTouchForwarder(statusRoot, bar);
        attachInsetsComputer(statusRoot, bar);
        apply(statusRoot);
        // The posted task holds the root only weakly.
        WeakReference<View> viewRef = new WeakReference<>(statusRoot);
        statusRoot.post(() -> {
            View captured = viewRef.get();
            if (captured == null) return;
            Bar current = bars.get(captured);
            if (current != null) {
                attachCutoutTouchForwarder(captured, current);
                attachInsetsComputer(captured, current);
                current.lastMasked = null;
                apply(captured);
            }
        });
    }

    /**
     * Installs all hooks. Failures finding WindowManagerGlobal or View.setAlpha, or while hooking
     * the window methods or setAlpha, propagate to the caller. The PhoneStatusBarView, session,
     * setTouchableRegion and dispatch hooks are each wrapped and only logged on failure.
     */
    static void install(XposedModule module, ClassLoader classLoader) throws Exception {
        if (classLoader != null) {
            try {
                phoneStatusBarViewClass = classLoader.loadClass(
                        "com.android.systemui.statusbar.phone.PhoneStatusBarView");
                phoneStatusBarTouchableRegionField = phoneStatusBarViewClass
                        .getDeclaredField("mTouchableRegion");
                phoneStatusBarTouchableRegionField.setAccessible(true);
                Method method = phoneStatusBarViewClass.getDeclaredMethod("onTouchEvent", MotionEvent.class);
                // Before PhoneStatusBarView handles a touch, its region is widened when fullscreen
                // is on and any of three checks passes: the view's own display, any captured outer
                // root, or the default display reported as outer.
                module.hook(method).intercept(chain -> {
                    if (ModuleConfig.frameworkFullscreen()) {
                        Object target = chain.getThisObject();
                        if (target instanceof View) {
                            View phoneStatusBar = (View) target;
                            if (outer(phoneStatusBar, null)
                                    || anyOuterBar()
                                    || Boolean.TRUE.equals(CoverGeometry.defaultDisplayOuter())) {
                                expandPhoneStatusBarTouchableRegion(phoneStatusBar);
                            }
                        }
                    }
                    return chain.proceed();
                });
            } catch (Throwable error) {
                Log.w(TAG, "PhoneStatusBarView touchableRegion hook unavailable", error);
            }
        }
        Class<?> windowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
        // Hooks every addView or updateViewLayout overload whose first parameter is a View and
        // which has at least two parameters. The capture runs after the original call, so the
        // window already exists.
        for (Method method : windowManagerGlobal.getDeclaredMethods()) {
            if (!(method.getName().equals("addView") || method.getName().equals("updateViewLayout"))) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length < 2 || parameters[0] != View.class) continue;
            module.hook(method).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object viewObject = chain.getArg(0);
                    if (!(viewObject instanceof View)) return result;
                    View view = (View) viewObject;
                    Object layoutObject = chain.getArg(1);
                    if (!(layoutObject instanceof WindowManager.LayoutParams)
                            || ((WindowManager.LayoutParams) layoutObject).type
                            != WindowManager.LayoutParams.TYPE_STATUS_BAR) {
                        return result;
                    }
                    Display display = null;
                    // The last Display among the arguments wins. With none, a new Bar starts
                    // without a display and an existing Bar keeps its own.
                    for (Object arg : chain.getArgs()) {
                        if (arg instanceof Display) display = (Display) arg;
                    }
                    capture(view, display);
                } catch (RuntimeException error) {
                    Log.w(TAG, "window capture skipped", error);
                }
                return result;
            });
        }
        // Resolved here so the session and ViewRootImpl methods are known before hooking them.
        resolveInsetsReflection();
        if (sessionSetInsets != null) {
            try {
                // Matches the call to a captured root by IWindow identity and records SystemUI's
                // region, argument 4, as nativeRegion. When masked, it rewrites the mode, argument
                // 1, to REGION and the region to the cover region. Empty bars, calls made under
                // ownRegionChange, and other windows pass through.
                module.hook(sessionSetInsets).intercept(chain -> {
                    if (bars.isEmpty() || Boolean.TRUE.equals(ownRegionChange.get())) {
                        return chain.proceed();
                    }
                    Object iWindow = chain.getArg(0);
                    if (iWindow == null) return chain.proceed();
                    for (Map.Entry<View, Bar> entry : bars.entrySet()) {
                        View statusRoot = entry.getKey();
                        Bar bar = entry.getValue();
                        // The first root whose window matches decides the outcome; later entries
                        // are not checked.
                        if (statusRoot == null || bar == null || iWindow != getIWindow(statusRoot)) continue;
                        Object regionObject = chain.getArg(4);
                        if (regionObject instanceof Region) {
                            bar.nativeRegion = new Region((Region) regionObject);
                        }
                        if (ModuleConfig.frameworkFullscreen() && outer(statusRoot, bar)) {
                            Object[] args = chain.getArgs().toArray();
                            args[1] = TOUCHABLE_INSETS_REGION;
                            args[4] = buildCoverTouchableRegion(statusRoot, bar);
                            return chain.proceed(args);
                        }
                        return chain.proceed();
                    }
                    return chain.proceed();
                });
            } catch (Throwable error) {
                Log.w(TAG, "IWindowSession.setInsets hook unavailable", error);
            }
        }
        if (sessionClearTouchableRegion != null && sessionSetInsets != null && windowSession != null) {
            try {
                // While masked, SystemUI's clear is dropped and the cover region is sent through
                // setInsets instead, with ownRegionChange raised so the setInsets hook passes it
                // through. nativeRegion becomes null in both cases, so unmasking later restores
                // the cleared state.
                module.hook(sessionClearTouchableRegion).intercept(chain -> {
                    if (bars.isEmpty() || Boolean.TRUE.equals(ownRegionChange.get())) {
                        return chain.proceed();
                    }
                    Object iWindow = chain.getArg(0);
                    if (iWindow == null) return chain.proceed();
                    for (Map.Entry<View, Bar> entry : bars.entrySet()) {
                        View statusRoot = entry.getKey();
                        Bar bar = entry.getValue();
                        if (statusRoot == null || bar == null || iWindow != getIWindow(statusRoot)) continue;
                        bar.nativeRegion = null;
                        if (ModuleConfig.frameworkFullscreen() && outer(statusRoot, bar)) {
                            // Replace the clear with the narrowed cover region.
                            ownRegionChange.set(true);
                            try {
                                Rect empty = new Rect();
                                sessionSetInsets.invoke(windowSession, iWindow,
                                        TOUCHABLE_INSETS_REGION, empty, empty,
                                        buildCoverTouchableRegion(statusRoot, bar));
                            } finally {
                                ownRegionChange.remove();
                            }
                            // Null stands in for the void result of the skipped clear.
                            return null;
                        }
                        return chain.proceed();
                    }
                    return chain.proceed();
                });
            } catch (Throwable error) {
                Log.w(TAG, "IWindowSession.clearTouchableRegion hook unavailable", error);
            }
        }
        if (vriSetTouchableRegion != null && getViewRootImpl != null) {
            try {
                // Matches by ViewRootImpl identity. A Region argument is copied into nativeRegion,
                // and any other argument clears it. When masked, the cover region is passed
                // instead.
                module.hook(vriSetTouchableRegion).intercept(chain -> {
                    if (bars.isEmpty() || Boolean.TRUE.equals(ownRegionChange.get())) {
                        return chain.proceed();
                    }
                    Object vri = chain.getThisObject();
                    for (Map.Entry<View, Bar> entry : bars.entrySet()) {
                        View statusRoot = entry.getKey();
                        Bar bar = entry.getValue();
                        if (statusRoot == null || bar == null
                                || vri != getViewRootImpl.invoke(statusRoot)) {
                            continue;
                        }
                        Object regionObject = chain.getArg(0);
                        if (regionObject instanceof Region) {
                            bar.nativeRegion = new Region((Region) regionObject);
                        } else {
                            bar.nativeRegion = null;
                        }
                        if (ModuleConfig.frameworkFullscreen() && outer(statusRoot, bar)) {
                            return chain.proceed(new Object[]{buildCoverTouchableRegion(statusRoot, bar)});
                        }
                        return chain.proceed();
                    }
                    return chain.proceed();
                });
            } catch (Throwable error) {
                Log.w(TAG, "setTouchableRegion hook unavailable", error);
            }
        }
        if (infoClass != null) {
            try {
                Method dispatch = ViewTreeObserver.class.getDeclaredMethod(
                        "dispatchOnComputeInternalInsets", infoClass);
                // Runs after all listeners have filled the info. For a root matched by its
                // observer it overwrites the region last, so listeners that ran after the proxy
                // cannot widen it again.
                module.hook(dispatch).intercept(chain -> {
                    Object result = chain.proceed();
                    if (bars.isEmpty()) return result;
                    Object observerObject = chain.getThisObject();
                    if (!(observerObject instanceof ViewTreeObserver)) return result;
                    ViewTreeObserver observer = (ViewTreeObserver) observerObject;
                    Object info = chain.getArg(0);
                    if (info == null) return result;
                    for (Map.Entry<View, Bar> entry : bars.entrySet()) {
                        View statusRoot = entry.getKey();
                        Bar bar = entry.getValue();
                        if (statusRoot == null || bar == null
                                || statusRoot.getViewTreeObserver() != observer) continue;
                        computeTouchableRegion(statusRoot, bar, info);
                        return result;
                    }
                    return result;
                });
            } catch (Throwable error) {
                Log.w(TAG, "dispatchOnComputeInternalInsets hook unavailable", error);
            }
        }
        // Remember alpha set by SystemUI on captured root views and force it to zero while masked.
        Method setAlpha = View.class.getDeclaredMethod("setAlpha", float.class);
        // The hook intercepts setAlpha on every View.
        module.hook(setAlpha).intercept(chain -> {
            Object target = chain.getThisObject();
            if (!(target instanceof View)) return chain.proceed();
            View view = (View) target;
            // Captured roots have no View parent, so child views, which are never captured, skip
            // the map lookup.
            if (view.getParent() instanceof View || bars.isEmpty()
                    || Boolean.TRUE.equals(ownChange.get())) {
                return chain.proceed();
            }
            try {
                Bar bar = bars.get(view);
                if (bar == null) return chain.proceed();
                // SystemUI's value is recorded even while masked so unmasking can restore it; when
                // masked, the call then proceeds with 0 instead. A cast failure falls back to the
                // unchanged call.
                bar.alpha = (Float) chain.getArg(0);
                if (!ModuleConfig.frameworkFullscreen() || !outer(view, bar)) {
                    return chain.proceed();
                }
            } catch (RuntimeException ignored) {
                return chain.proceed();
            }
            return chain.proceed(new Object[]{0f});
        });
    }

    /**
     * Registers a config listener and a main-looper display listener, each refreshing all bars,
     * then refreshes once. The observing flag is set before registration, so later calls do
     * nothing.
     */
    static void observe(Context context) {
        if (observing) return;
        observing = true;
        ModuleConfig.addListener(SystemBarMask::refresh);
        DisplayManager manager = context.getSystemService(DisplayManager.class);
        if (manager != null) {
            manager.registerDisplayListener(new DisplayManager.DisplayListener() {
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
            }, new Handler(Looper.getMainLooper()));
        }
        refresh();
    }

    private SystemBarMask() {}
}
