/*
 * Hooks SystemUI classes in the host process so that, when fullscreen mode is configured and the
 * context resolves to the outer portrait display, the combined shade header is shortened and
 * heads-up top offsets are capped. install wires the header hooks, the heads-up hooks and a config
 * listener. The hooks record live header controllers, height animators and stack scroll layouts in
 * weak sets, so refreshAllControllers can reapply sizes on the main thread after a config or
 * display change. A thread-local flag marks the control center header layout pass so the height
 * hook leaves that pass untouched. The heads-up layout hook caps several offset fields for a
 * single resetViewStates call and restores them afterwards.
 */
package io.github.garsavan.mixflip2cover;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Fixes MIUI's large fullscreen shade/QS header inset and aligns heads-up to its top. */
final class CoverNotificationTop {
    private static final String TAG = "MF2C.NotifTop";
    /**
     * Pixels taken off the header height. Together with the 168 px floor, a 300 px header becomes
     * 235, while a 200 px header becomes 168 rather than 135.
     */
    static final float COVER_HEADER_TOP_TRIM_PX = 65.0f;
    /**
     * Floor for the trimmed header. Heights at or below this value are returned unchanged by
     * adjustCombinedHeaderHeight.
     */
    static final float COVER_HEADER_MIN_HEIGHT_PX = 168.0f;
    /**
     * Upper bound applied to each heads-up offset field and to the heads-up inset while the cover
     * layout is active.
     */
    static final int COVER_HEADS_UP_TOP_INSET_PX = 16;

    /** True while CombinedHeaderController.updateControlCenterHeaderLayout runs on this thread. */
    private static final ThreadLocal<Boolean> IN_CONTROL_CENTER_HEADER =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * The hooks record the objects they see in these sets. Weak keys let SystemUI drop its objects
     * freely. Because iterating a synchronizedSet needs the set's own lock, refreshAllControllers
     * synchronizes on each set before looping.
     */
    private static final Set<Object> COMBINED_CONTROLLERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Set<Object> HEIGHT_ANIMATORS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Set<View> STACK_SCROLL_LAYOUTS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Both fields are filled by installHeadsUpHooks. If either lookup failed, the value stays null
     * and refreshAllControllers skips its stack-layout stage.
     */
    private static volatile Method miuiHeadsUpInsetMethod;
    private static volatile Field cachedNsslHeadsUpInsetField;
    private static volatile Handler mainHandler;
    private static volatile WeakReference<Runnable> configListenerRef;
    /**
     * Read once without the lock and again inside it. volatile makes a write from one thread
     * visible to the unlocked check on another.
     */
    private static volatile boolean displayObserverRegistered;
    /**
     * Tags every posted display refresh so a new display event can remove all pending ones at
     * once.
     */
    private static final Object DISPLAY_REFRESH_TOKEN = new Object();

    private CoverNotificationTop() {}

    /** Trims the combined shade header height on the outer portrait display in fullscreen mode. */
    static float adjustCombinedHeaderHeight(float miuiHeight,
                                            boolean fullscreen,
                                            boolean outerPortrait,
                                            boolean qsOrCollapsedHeader) {
        // Returns the host value for non-fullscreen mode, a non-outer display, the control center
        // pass, or a height already at the floor. For example, 240 with every condition met gives
        // max(168, 175) = 175.
        if (!fullscreen || !outerPortrait || qsOrCollapsedHeader || miuiHeight <= COVER_HEADER_MIN_HEIGHT_PX) {
            return miuiHeight;
        }
        return Math.max(COVER_HEADER_MIN_HEIGHT_PX, miuiHeight - COVER_HEADER_TOP_TRIM_PX);
    }

    /**
     * Accepts a non-landscape orientation with both sides positive, the longer side under 2000 px
     * and width not above height. So 1080x1920 passes, 1080x2000 fails, 1920x1080 fails, and a
     * square 900x900 passes.
     */
    static boolean isOuterPortraitMetrics(int widthPx, int heightPx, int orientation) {
        return orientation != Configuration.ORIENTATION_LANDSCAPE
                && widthPx > 0
                && heightPx > 0
                && Math.max(widthPx, heightPx) < 2000
                && widthPx <= heightPx;
    }

    /**
     * mainHandler is assigned before anything else because the config listener posts to it and
     * ensureDisplayObserver prefers it. Each hook group is installed independently and logs its
     * own failure.
     */
    static void install(XposedModule module, ClassLoader classLoader) {
        mainHandler = new Handler(Looper.getMainLooper());
        installShadeHeaderHooks(module, classLoader);
        installHeadsUpHooks(module, classLoader);
        // Config changes are turned into a posted refreshAllControllers, so the view and field
        // updates run on the main looper.
        Runnable listener = () -> mainHandler.post(CoverNotificationTop::refreshAllControllers);
        configListenerRef = new WeakReference<>(listener);
        ModuleConfig.addListener(listener);
    }

    /**
     * Registers a one-time display listener that re-applies header and heads-up sizes
     * whenever a display is added, removed or changed.
     */
    private static void ensureDisplayObserver(Context context) {
        // The unlocked check keeps the common already-registered case cheap on every hook call. A
        // null context cannot reach DisplayManager, so registration simply waits for a later call
        // that has a context.
        if (displayObserverRegistered || context == null) return;
        synchronized (CoverNotificationTop.class) {
            if (displayObserverRegistered) return;
            try {
                DisplayManager displayManager = context.getSystemService(DisplayManager.class);
                // Falls back to a fresh main-looper handler if install has not yet set
                // mainHandler.
                final Handler handler = mainHandler != null ? mainHandler : new Handler(Looper.getMainLooper());
                if (displayManager != null) {
                    android.hardware.display.DisplayManager.DisplayListener listener = new android.hardware.display.DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayAdded(int displayId) {
                            scheduleRefresh();
                        }

                        @Override
                        public void onDisplayRemoved(int displayId) {
                            scheduleRefresh();
                        }

                        @Override
                        public void onDisplayChanged(int displayId) {
                            scheduleRefresh();
                        }

                        private void scheduleRefresh() {
                            // Removing every token-tagged callback first means a burst of display
                            // events leaves only the newest pair queued. That pair is one
                            // immediate refresh and one 180 ms later.
                            handler.removeCallbacksAndMessages(DISPLAY_REFRESH_TOKEN);
                            handler.postDelayed(() -> refreshAllControllers(), DISPLAY_REFRESH_TOKEN, 0L);
                            handler.postDelayed(() -> refreshAllControllers(), DISPLAY_REFRESH_TOKEN, 180L);
                        }
                    };
                    // Events are delivered on the main-looper handler. The flag is set only after
                    // a successful registration, so a null DisplayManager or a thrown error leaves
                    // it false and a later hook call tries again.
                    displayManager.registerDisplayListener(listener, handler);
                    displayObserverRegistered = true;
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Three independent try blocks, one per host class, so a missing class or method disables only
     * its own hooks. The field lookups may yield null, and syncNotificationHeaderLayout then
     * returns early.
     */
    private static void installShadeHeaderHooks(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> controller = classLoader.loadClass(
                    "com.android.systemui.controlcenter.shade.CombinedHeaderController");
            Field contextField = findField(controller, "context");
            Field notificationHeaderViewField = findField(controller, "notificationHeaderView");
            Field shadeHeaderControllerField = findField(controller, "shadeHeaderController");
            Field expandProgressField = findField(controller, "notificationExpandProgressController");

            // Mark the control center header layout pass, then resync the notification header.
            try {
                module.hook(controller.getDeclaredMethod("updateControlCenterHeaderLayout"))
                        .intercept(chain -> {
                            Object controllerObject = chain.getThisObject();
                            if (controllerObject != null) COMBINED_CONTROLLERS.add(controllerObject);
                            // Set before proceed so any getCombinedHeaderHeight call made during
                            // this pass on this thread sees the flag and keeps the host height.
                            IN_CONTROL_CENTER_HEADER.set(Boolean.TRUE);
                            Object result;
                            try {
                                result = chain.proceed();
                            } catch (Throwable t) {
                                // Cleared on the failure path too; otherwise every later height
                                // query on this thread would keep skipping the trim. The sync runs
                                // after clearing, so its own height query gets the trimmed value.
                                IN_CONTROL_CENTER_HEADER.set(Boolean.FALSE);
                                if (controllerObject != null) {
                                    syncNotificationHeaderLayout(controllerObject, contextField,
                                            notificationHeaderViewField, shadeHeaderControllerField,
                                            expandProgressField);
                                }
                                throw t;
                            }
                            IN_CONTROL_CENTER_HEADER.set(Boolean.FALSE);
                            if (controllerObject != null) {
                                syncNotificationHeaderLayout(controllerObject, contextField,
                                        notificationHeaderViewField, shadeHeaderControllerField,
                                        expandProgressField);
                            }
                            return result;
                        });
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "CombinedHeaderController.updateControlCenterHeaderLayout not found", e);
            }

            // These three methods only add the controller to the refresh set. getHeight proceeds
            // without a resync, while the other two resync the notification header after the host
            // code runs.
            for (String methodName : new String[] { "start", "getHeight", "updateNormalHeaderLocation" }) {
                try {
                    // A method absent from this class is skipped silently, leaving the others
                    // hooked.
                    Method target = controller.getDeclaredMethod(methodName);
                    module.hook(target).intercept(chain -> {
                        Object controllerObject = chain.getThisObject();
                        if (controllerObject != null) COMBINED_CONTROLLERS.add(controllerObject);
                        Object result = chain.proceed();
                        if (controllerObject != null && !"getHeight".equals(methodName)) {
                            syncNotificationHeaderLayout(controllerObject, contextField,
                                    notificationHeaderViewField, shadeHeaderControllerField,
                                    expandProgressField);
                        }
                        return result;
                    });
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "CombinedHeaderController hooks unavailable", t);
        }

        try {
            Class<?> headerController = classLoader.loadClass(
                    "com.miui.systemui.shade.header.ShadeHeaderControllerImpl");
            Field contextField = findField(headerController, "context");
            module.hook(headerController.getDeclaredMethod("getCombinedHeaderHeight"))
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        // Non-Float results pass through untouched.
                        if (!(result instanceof Float)) return result;
                        float miuiHeight = (Float) result;
                        Context context = getContext(chain.getThisObject(), contextField);
                        // Any hook call with a usable context can trigger the one-time display
                        // listener registration.
                        ensureDisplayObserver(context);
                        // The thread-local flag fills the qsOrCollapsedHeader argument, so queries
                        // made inside updateControlCenterHeaderLayout return the host height
                        // unchanged.
                        return adjustCombinedHeaderHeight(miuiHeight,
                                ModuleConfig.frameworkFullscreen(),
                                isOuterPortrait(context),
                                Boolean.TRUE.equals(IN_CONTROL_CENTER_HEADER.get()));
                    });
        } catch (Throwable t) {
            Log.w(TAG, "ShadeHeaderControllerImpl hooks unavailable", t);
        }

        try {
            Class<?> animatorClass = classLoader.loadClass(
                    "com.miui.systemui.shade.header.ShadeHeaderHeightAnimator");
            Method updateAnimateHeight = animatorClass.getDeclaredMethod(
                    "updateAnimateHeight", boolean.class, boolean.class);
            // The animator is only recorded here; refreshAllControllers later calls its
            // updateAnimateHeight again so a new header height takes effect.
            module.hook(updateAnimateHeight).intercept(chain -> {
                Object animator = chain.getThisObject();
                if (animator != null) HEIGHT_ANIMATORS.add(animator);
                return chain.proceed();
            });
        } catch (Throwable t) {
            Log.w(TAG, "ShadeHeaderHeightAnimator hook unavailable", t);
        }
    }

    private static void installHeadsUpHooks(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> injector = classLoader.loadClass(
                    "com.android.systemui.statusbar.notification.policy.HeadsUpManagerInjectorImplKt");
            // Cached after being made accessible, so refreshAllControllers can invoke this static
            // method with a layout's context to get a fresh inset.
            Method miuiHeadsUpInset = injector.getDeclaredMethod("miuiHeadsUpInset", Context.class);
            miuiHeadsUpInset.setAccessible(true);
            miuiHeadsUpInsetMethod = miuiHeadsUpInset;
            module.hook(miuiHeadsUpInset).intercept(chain -> {
                Object result = chain.proceed();
                if (!(result instanceof Integer)) return result;
                Object contextObject = chain.getArg(0);
                Context context = contextObject instanceof Context ? (Context) contextObject : null;
                ensureDisplayObserver(context);
                // With fullscreen mode on and an outer portrait context, a host inset of 60
                // becomes 16; an inset of 10 stays 10.
                return adjustHeadsUpInset((int) result, ModuleConfig.frameworkFullscreen(),
                        isOuterPortrait(context));
            });
        } catch (Throwable t) {
            Log.w(TAG, "HeadsUpManagerInjectorImplKt hook unavailable", t);
        }

        try {
            Class<?> algorithm = classLoader.loadClass(
                    "com.android.systemui.statusbar.notification.stack.StackScrollAlgorithm");
            Class<?> ambientState = classLoader.loadClass(
                    "com.android.systemui.statusbar.notification.stack.AmbientState");
            // Any of these lookups may be null. getFloat then yields 0 and setFloat does nothing,
            // so a missing field leaves the rest of the pass working.
            Field hostViewField = findField(algorithm, "mHostView");
            Field headsUpInsetField = findField(algorithm, "mHeadsUpInset");
            Field headsUpTopPadField = findField(algorithm, "mHeadsUpTopPad");
            Field headsUpTopPadVerticalField = findField(algorithm, "mHeadsUpTopPadVertical");
            Field headsUpTopWithDynamicIslandField = findField(algorithm, "mHeadsUpTopWithDynamicIsland");
            Field tinyScreenOffsetField = findField(algorithm, "mFlipTinyScreenHeadsUpOffset");
            Class<?> nssl = classLoader.loadClass(
                    "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout");
            Field nsslInsetField = findField(nssl, "mHeadsUpInset");
            cachedNsslHeadsUpInsetField = nsslInsetField;

            Method resetViewStates = algorithm.getDeclaredMethod("resetViewStates", ambientState, int.class);
            module.hook(resetViewStates).intercept(chain -> {
                Object self = chain.getThisObject();
                // Without a receiver there are no fields to adjust, so the host call runs as is.
                if (self == null) return chain.proceed();
                View host = getView(self, hostViewField);
                if (host != null) {
                    // The layout is recorded before the mode and display checks, so later
                    // refreshes can reach layouts first seen while fullscreen mode was off.
                    STACK_SCROLL_LAYOUTS.add(host);
                    ensureDisplayObserver(host.getContext());
                }
                if (!ModuleConfig.frameworkFullscreen()) return chain.proceed();
                Context hostContext = host != null ? host.getContext() : null;
                if (!isOuterPortrait(hostContext)) return chain.proceed();

                // Values are captured before any write so the finally block can put back exactly
                // what the host had. getInt returns null when the host view or field is missing,
                // and that null skips both the write and the restore.
                float savedHeadsUpInset = getFloat(self, headsUpInsetField);
                float savedHeadsUpTopPad = getFloat(self, headsUpTopPadField);
                float savedHeadsUpTopPadVertical = getFloat(self, headsUpTopPadVerticalField);
                float savedHeadsUpTopWithDynamicIsland = getFloat(self, headsUpTopWithDynamicIslandField);
                float savedTinyScreenOffset = getFloat(self, tinyScreenOffsetField);
                Integer savedNsslHeadsUpInset = getInt(host, nsslInsetField);

                // Temporarily cap the heads-up offsets for this layout pass, then restore them.
                setFloat(self, headsUpInsetField,
                        Math.min(savedHeadsUpInset, COVER_HEADS_UP_TOP_INSET_PX));
                setFloat(self, headsUpTopPadField, Math.min(savedHeadsUpTopPad, COVER_HEADS_UP_TOP_INSET_PX));
                setFloat(self, headsUpTopPadVerticalField,
                        Math.min(savedHeadsUpTopPadVertical, COVER_HEADS_UP_TOP_INSET_PX));
                setFloat(self, headsUpTopWithDynamicIslandField,
                        Math.min(savedHeadsUpTopWithDynamicIsland, COVER_HEADS_UP_TOP_INSET_PX));
                // The tiny-screen offset is zeroed rather than capped for this pass.
                setFloat(self, tinyScreenOffsetField, 0f);
                if (savedNsslHeadsUpInset != null) {
                    // true, true is passed because both checks already held above, so this yields
                    // min(saved, 16); for example, 48 becomes 16.
                    setInt(host, nsslInsetField,
                            adjustHeadsUpInset(savedNsslHeadsUpInset, true, true));
                }
                // The finally block restores every field even if the host layout throws, so the
                // capped values affect this resetViewStates call only.
                try {
                    return chain.proceed();
                } finally {
                    setFloat(self, headsUpInsetField, savedHeadsUpInset);
                    setFloat(self, headsUpTopPadField, savedHeadsUpTopPad);
                    setFloat(self, headsUpTopPadVerticalField, savedHeadsUpTopPadVertical);
                    setFloat(self, headsUpTopWithDynamicIslandField, savedHeadsUpTopWithDynamicIsland);
                    setFloat(self, tinyScreenOffsetField, savedTinyScreenOffset);
                    if (savedNsslHeadsUpInset != null) {
                        setInt(host, nsslInsetField, savedNsslHeadsUpInset);
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "StackScrollAlgorithm hook unavailable", t);
        }
    }

    /**
     * Reads the header view and the shade header controller from the combined controller, then
     * asks getCombinedHeaderHeight for the height. That call goes to the hooked method, so it
     * returns the trimmed value when the conditions hold. The result is rounded and written into
     * the header's layout params. Any reflection failure is swallowed and leaves the view as it
     * was.
     */
    private static void syncNotificationHeaderLayout(Object controller,
                                                    Field contextField,
                                                    Field headerViewField,
                                                    Field shadeHeaderControllerField,
                                                    Field expandProgressField) {
        if (headerViewField == null || shadeHeaderControllerField == null) return;
        try {
            Object headerObject = headerViewField.get(controller);
            if (!(headerObject instanceof View)) return;
            View headerView = (View) headerObject;
            Object shadeHeaderController = shadeHeaderControllerField.get(controller);
            if (shadeHeaderController == null) return;
            Method getCombinedHeaderHeight = shadeHeaderController.getClass()
                    .getDeclaredMethod("getCombinedHeaderHeight");
            getCombinedHeaderHeight.setAccessible(true);
            Object heightObject = getCombinedHeaderHeight.invoke(shadeHeaderController);
            if (!(heightObject instanceof Float)) return;
            // Rounds to whole pixels; for example, 235.4 becomes 235 and 235.5 becomes 236.
            int targetHeight = Math.round((Float) heightObject);
            ViewGroup.LayoutParams params = headerView.getLayoutParams();
            // An equal height returns before setLayoutParams, so repeated syncs trigger no
            // relayout and no reset of the field below.
            if (params == null || params.height == targetHeight) return;
            params.height = targetHeight;
            headerView.setLayoutParams(params);
            headerView.requestLayout();
            if (expandProgressField != null) {
                Object expandControllerObject = expandProgressField.get(controller);
                if (expandControllerObject != null) {
                    // findField walks superclasses, so the field is found even when declared on a
                    // parent of the runtime class.
                    Field yField = findField(expandControllerObject.getClass(),
                            "flipBigTimeHeaderLocationY");
                    if (yField != null) yField.setInt(expandControllerObject, -1);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the main looper through posts from the config listener and the display listener. It
     * resyncs each recorded header controller, re-runs each recorded height animator, then
     * recomputes the heads-up inset of each attached stack scroll layout.
     */
    private static void refreshAllControllers() {
        synchronized (COMBINED_CONTROLLERS) {
            for (Object controller : COMBINED_CONTROLLERS) {
                if (controller == null) continue;
                Class<?> type = controller.getClass();
                // Fields are looked up by name from each controller's runtime class, since the
                // Field objects held by the hook lambdas are not reachable here.
                syncNotificationHeaderLayout(controller, findField(type, "context"),
                        findField(type, "notificationHeaderView"),
                        findField(type, "shadeHeaderController"),
                        findField(type, "notificationExpandProgressController"));
            }
        }
        synchronized (HEIGHT_ANIMATORS) {
            for (Object animator : HEIGHT_ANIMATORS) {
                if (animator == null) continue;
                // Each animator has its own try block, so one failing entry does not stop the rest
                // of the loop.
                try {
                    Method update = animator.getClass().getDeclaredMethod(
                            "updateAnimateHeight", boolean.class, boolean.class);
                    update.setAccessible(true);
                    update.invoke(animator, false, false);
                } catch (Throwable ignored) {
                }
            }
        }
        Method miuiHeadsUpInset = miuiHeadsUpInsetMethod;
        Field nsslInsetField = cachedNsslHeadsUpInsetField;
        // Without both cached members, the stack-layout stage cannot compute or write an inset, so
        // refresh ends here.
        if (miuiHeadsUpInset == null || nsslInsetField == null) return;
        synchronized (STACK_SCROLL_LAYOUTS) {
            for (View layout : STACK_SCROLL_LAYOUTS) {
                // Detached layouts are skipped. Weakly held entries may linger in the set until
                // they are collected.
                if (layout == null || !layout.isAttachedToWindow()) continue;
                try {
                    // A null receiver is used because the method is static. The context argument
                    // lets the hook decide for that layout's own display.
                    Object insetObject = miuiHeadsUpInset.invoke(null, layout.getContext());
                    if (!(insetObject instanceof Integer)) continue;
                    int inset = (Integer) insetObject;
                    // Writes and requests layout only when the value differs, avoiding redundant
                    // layout passes.
                    if (nsslInsetField.getInt(layout) != inset) {
                        nsslInsetField.setInt(layout, inset);
                        layout.requestLayout();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Uses the context's display, falling back to the default display. Large or non-portrait
     * metrics then return false unless that display itself reports the outer portrait panel. With
     * a display in hand, the display check decides. Without a context or display, it tries
     * CoverGeometry, treating a null answer as false.
     */
    private static boolean isOuterPortrait(Context context) {
        if (context != null) {
            Display contextDisplay = null;
            try {
                contextDisplay = context.getDisplay();
            } catch (Throwable ignored) {
            }
            if (contextDisplay == null) {
                try {
                    DisplayManager displayManager = context.getSystemService(DisplayManager.class);
                    if (displayManager != null) {
                        contextDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                    }
                } catch (Throwable ignored) {
                }
            }

            try {
                Configuration configuration = context.getResources().getConfiguration();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // When the configuration or metrics are missing or have zero sizes, both metric
                // vetoes are skipped and the display check alone decides.
                if (configuration != null
                        && metrics != null
                        && metrics.widthPixels > 0
                        && metrics.heightPixels > 0) {
                    // Large metrics mean the inner screen unless the display itself reports
                    // the outer portrait panel.
                    if (Math.max(metrics.widthPixels, metrics.heightPixels) >= 2000
                            && (contextDisplay == null
                            || !CoverDisplay.isOuterPortraitDisplay(contextDisplay))) {
                        return false;
                    }

                    // For example, landscape 1920x1080 on a display that does not report the outer
                    // portrait panel returns false here.
                    if (!isOuterPortraitMetrics(metrics.widthPixels, metrics.heightPixels,
                            configuration.orientation)
                            && (contextDisplay == null
                            || !CoverDisplay.isOuterPortraitDisplay(contextDisplay))) {
                        return false;
                    }
                }
            } catch (Throwable ignored) {
            }

            if (contextDisplay != null) {
                return CoverDisplay.isOuterPortraitDisplay(contextDisplay);
            }
        }

        // Also reached with a non-null context whose display could not be resolved.
        Display outer = context != null ? CoverGeometry.outerDisplay(context) : null;
        if (outer != null) return CoverDisplay.isOuterPortraitDisplay(outer);
        Boolean fallback = CoverGeometry.defaultDisplayOuter();
        return Boolean.TRUE.equals(fallback);
    }

    /**
     * Returns null for a missing receiver or field, a non-View value, or any reflective failure.
     */
    private static View getView(Object self, Field field) {
        try {
            if (self == null || field == null) return null;
            Object value = field.get(self);
            return value instanceof View ? (View) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null for a missing receiver or field, a non-Context value, or any reflective
     * failure; callers treat null as not outer portrait unless CoverGeometry decides otherwise.
     */
    private static Context getContext(Object self, Field contextField) {
        try {
            if (self == null || contextField == null) return null;
            Object value = contextField.get(self);
            return value instanceof Context ? (Context) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks from the given class up through its superclasses, stopping before Object, and returns
     * the first match made accessible. It returns null when no class declares the name, which
     * callers treat as "skip".
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * float fields are read and rounded, so 24.6 gives 25. null signals failure and is kept
     * distinct from a stored 0.
     */
    private static Integer getInt(Object self, Field field) {
        try {
            if (self == null || field == null) return null;
            if (field.getType() == float.class) {
                return Math.round(field.getFloat(self));
            }
            return field.getInt(self);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Lets the same Field work whether the host stores the inset as int or float; for a float
     * field, 16 is written as 16.0.
     */
    private static void setInt(Object self, Field field, int value) {
        try {
            if (self == null || field == null) return;
            if (field.getType() == float.class) {
                field.setFloat(self, value);
                return;
            }
            field.setInt(self, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * int fields are widened to float. Failure returns 0f, which cannot be told apart from a
     * stored zero.
     */
    private static float getFloat(Object self, Field field) {
        try {
            if (self == null || field == null) return 0f;
            if (field.getType() == int.class) {
                return field.getInt(self);
            }
            return field.getFloat(self);
        } catch (Throwable ignored) {
        }
        return 0f;
    }

    /**
     * int fields get a rounded value, so 16.4 is stored as 16. A null receiver or field, or a
     * failed write, leaves the field unchanged.
     */
    private static void setFloat(Object self, Field field, float value) {
        try {
            if (self == null || field == null) return;
            if (field.getType() == int.class) {
                field.setInt(self, Math.round(value));
                return;
            }
            field.setFloat(self, value);
        } catch (Throwable ignored) {
        }
    }

    /** Caps the heads-up top inset on the outer portrait display in fullscreen mode. */
    static int adjustHeadsUpInset(int miuiInset, boolean fullscreen, boolean outerPortrait) {
        // With both flags true, 60 becomes 16 and 12 stays 12; if either flag is false, the host
        // value is returned as is.
        return fullscreen && outerPortrait
                ? Math.min(miuiInset, COVER_HEADS_UP_TOP_INSET_PX)
                : miuiInset;
    }
}
