/*
 * Tracks how far the notification shade and the control center are pulled open, and shifts
 * pull-down touches on the outer display toward one of those panels. Hooks on the two expansion
 * controllers capture their instances and call wake, which samples both fractions once per
 * Choreographer frame for 700 ms after the last change. Each frame passes the larger fraction to
 * the listener from start and scales the alpha of registered header views, whose own
 * setTransitionAlpha writes are intercepted so they get the same scaling. A second path rewrites
 * MotionEvents in the shade window and in the control-center handler. Gesture state lives in
 * volatile fields keyed by downTime. The panel state is kept in plain statics that wake reaches
 * only on the main thread.
 */
package io.github.garsavan.mixflip2cover;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * A holder of static state and hooks only; the private constructor below stops instances.
 */
final class PanelMotion {
    private static final String TAG = "MF2C.Panel";

    private PanelMotion() {
    }

    /**
     * The latest controller instances seen by the hooks in install; index 0 of the class list
     * fills notification and index 1 fills control.
     */
    static Object notification;
    static Object control;
    /**
     * While this is null, fadeNative skips the container lookup and relies on the views already
     * registered.
     */
    static Object controlCenter;
    /**
     * These flags are set by expanded and are used as the fallback when a controller's fraction
     * cannot be read.
     */
    static boolean notificationOpen;
    static boolean controlOpen;
    static float notificationFraction;
    static float controlFraction;
    static Context context;
    static Consumer<Float> listener;
    /**
     * True while a frame callback is posted, so repeated wake calls post at most one.
     */
    static boolean queued;
    /**
     * Uptime in milliseconds until which frame keeps rescheduling itself.
     */
    static long keepSamplingUntil;
    /**
     * Counts the fraction log lines; frame stops logging after 70.
     */
    static int logged;
    /**
     * The gesture being shifted, keyed by downTime, where -1 means none. The fields are volatile
     * so that a write made in one hook is visible to the other hook.
     */
    private static volatile long activeRemapDownTime = -1L;
    private static volatile float activeRemapDeltaX = 0f;
    private static volatile int activeRemapWidth = CoverDisplay.WIDTH;
    /**
     * Keeps the shift of the last gesture after its UP or CANCEL, so that a later UP or CANCEL
     * with the same downTime is shifted the same way.
     */
    private static volatile long finishedRemapDownTime = -1L;
    private static volatile float finishedRemapDeltaX = 0f;
    private static volatile int finishedRemapWidth = CoverDisplay.WIDTH;
    static int lastBucket = -1;
    /**
     * A single callback instance, so the posts from wake and frame always refer to the same
     * object.
     */
    private static final Choreographer.FrameCallback FRAME = frameTimeNanos -> frame();

    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let detached header views be collected without explicit removal.
     */
    static final WeakHashMap<View, Header> headers = new WeakHashMap<>();
    /**
     * Roots already searched by scanRoot; weak, like headers.
     */
    static final Set<View> scanned =
            Collections.newSetFromMap(new WeakHashMap<>());
    static Method transitionAlpha;
    /**
     * Set only around alpha's own reflective write, so the setTransitionAlpha hook passes that
     * value through unscaled.
     */
    static final ThreadLocal<Boolean> ownAlpha = new ThreadLocal<>();
    /**
     * Set on the current thread while a shifted event runs through the hooked method, so that
     * nested hooked calls do not shift it a second time.
     */
    private static final ThreadLocal<Boolean> inTouchRemap = new ThreadLocal<>(); // reentrancy guard
    /**
     * scanRoot registers the view for index 0 as kind 1 (notification) and the views for every
     * other index as kind 2 (control center).
     */
    private static final String[] HEADER_IDS = {
            "normal_notification_header_view",
            "normal_control_center_header_view",
            "control_center_header_view",
            "normal_control_center_status_bar",
            "normal_fake_control_center_status_bar",
            "control_center_status_bar",
    };
    /**
     * Resolved once, from the first root that scanRoot sees. A value of 0 marks an id that was not
     * found.
     */
    private static int[] headerIds;
    /**
     * Reflection cache keyed by the runtime class; an owner is reset to null on failure, so the
     * next call looks the method up again.
     */
    private static Class<?> expansionOwner;
    private static Method getExpansionState;
    private static Class<?> valueOwner;
    private static Method getValue;
    private static Class<?> containerOwner;
    private static Method getContainer;

    /**
     * Throws if either controller class or setTransitionAlpha cannot be found. The header classes
     * are optional, and each touch hook catches its own failure and logs it.
     */
    static void install(XposedModule module, ClassLoader loader) throws ReflectiveOperationException {
        String[] names = {
                "com.android.systemui.shade.NotificationPanelExpandController",
                "com.miui.systemui.controlcenter.container.ControlCenterExpandControllerDelegate",
        };
        for (int index = 0; index < names.length; index++) {
            boolean isNotification = index == 0;
            Class<?> owner = loader.loadClass(names[index]);
            for (Constructor<?> constructor : owner.getDeclaredConstructors()) {
                // Records the instance only after the constructor has returned, then starts
                // sampling.
                module.hook(constructor).intercept(chain -> {
                    Object result = chain.proceed();
                    if (isNotification) notification = chain.getThisObject();
                    else control = chain.getThisObject();
                    wake();
                    return result;
                });
            }
            for (Method method : owner.getDeclaredMethods()) {
                String name = method.getName();
                // Every declared overload with one of these names is hooked; each call refreshes
                // the instance and extends sampling.
                if (name.equals("notifyExpandHeightChanged") || name.equals("onExpansionChanged")
                        || name.equals("notifyAppearanceChanged") || name.equals("onAppearanceChanged")) {
                    module.hook(method).intercept(chain -> {
                        Object result = chain.proceed();
                        if (isNotification) notification = chain.getThisObject();
                        else control = chain.getThisObject();
                        wake();
                        return result;
                    });
                }
            }
        }

        transitionAlpha = View.class.getDeclaredMethod("setTransitionAlpha", float.class);
        // setAccessible lets alpha invoke the method reflectively as well.
        transitionAlpha.setAccessible(true);
        module.hook(transitionAlpha).intercept(chain -> {
            // Fast path: nothing is mapped yet, or the write comes from alpha itself.
            if (headers.isEmpty() || Boolean.TRUE.equals(ownAlpha.get())) return chain.proceed();
            Object receiver = chain.getThisObject();
            if (!(receiver instanceof View)) return chain.proceed();
            View view = (View) receiver;
            Object entry = headers.get(view);
            if (!(entry instanceof Header)) return chain.proceed();
            Header header = (Header) entry;
            Float alpha;
            try {
                // Remember SystemUI's own alpha and scale it by the panel factor.
                header.nativeAlpha = (Float) chain.getArg(0);
                // Example: SystemUI sets 0.8 on a kind 1 header while notificationFraction is 0.5,
                // so 0.4 is applied. Outside fullscreen on the outer portrait display, the factor
                // is 1 and 0.8 passes through.
                alpha = header.nativeAlpha * headerFactor(view, header);
            } catch (RuntimeException e) {
                Log.w(TAG, "header alpha skipped", e);
                alpha = null;
            }
            // If the argument could not be read, the original value is used unchanged.
            return alpha == null ? chain.proceed() : chain.proceed(new Object[]{alpha});
        });

        String[] headerViews = {
                "com.android.systemui.qs.MiuiNotificationHeaderView",
                "com.android.systemui.qs.MiuiQSHeaderView",
                "com.android.systemui.statusbar.views.MiuiNotificationHeaderClock",
        };
        for (String headerName : headerViews) {
            try {
                Class<?> owner = loader.loadClass(headerName);
                for (Method method : owner.getDeclaredMethods()) {
                    if (method.getName().equals("onAttachedToWindow")
                            || method.getName().equals("onFinishInflate")) {
                        module.hook(method).intercept(chain -> {
                            Object result = chain.proceed();
                            try {
                                // MiuiQSHeaderView is registered as kind 2 and the other two
                                // classes as kind 1.
                                register((View) chain.getThisObject(),
                                        headerName.contains("QSHeader") ? 2 : 1);
                            } catch (RuntimeException ignored) {
                                // scanRoot remains the fallback.
                            }
                            return result;
                        });
                    }
                }
            } catch (ClassNotFoundException ignored) {
                // Optional header class; header ids are still scanned.
            }
        }

        // Shift pull-down touches that start in the cover display's top band so that
        // SystemUI sees them at the notification or control-center split position.
        // The whole gesture, up to its UP or CANCEL, keeps the shift chosen on DOWN.
        try {
            Class<?> windowClass = loader.loadClass(
                    "com.android.systemui.shade.NotificationShadeWindowView");
            Method dispatch = windowClass.getDeclaredMethod(
                    "dispatchTouchEvent", MotionEvent.class);
            // A shifted copy is passed on in place of the original event and then recycled, since
            // handlePullDownTouchStream obtained it for this call.
            module.hook(dispatch).intercept(chain -> {
                Object arg = chain.getArg(0);
                if (!(arg instanceof MotionEvent)) return chain.proceed();
                Object self = chain.getThisObject();
                View view = self instanceof View ? (View) self : null;
                MotionEvent remapped = handlePullDownTouchStream(
                        (MotionEvent) arg, view, "shade_dispatch");
                // Identity means no shift applies to this event.
                if (remapped == arg) return chain.proceed();
                inTouchRemap.set(Boolean.TRUE);
                try {
                    return chain.proceed(new Object[]{remapped});
                } finally {
                    inTouchRemap.remove();
                    remapped.recycle();
                }
            });
        } catch (Throwable throwable) {
            Log.w(TAG, "NotificationShadeWindowView hook unavailable", throwable);
        }
        // The same remap for events handed to the control-center handler.
        try {
            Class<?> handlerClass = loader.loadClass(
                    "com.miui.systemui.controlcenter.container.ControlCenterEventHandlerImpl");
            Method handleExpand = handlerClass.getDeclaredMethod("handleExpandEvent",
                    MotionEvent.class, String.class);
            module.hook(handleExpand).intercept(chain -> {
                Object arg = chain.getArg(0);
                if (!(arg instanceof MotionEvent)) return chain.proceed();
                MotionEvent remapped = handlePullDownTouchStream(
                        (MotionEvent) arg, null, String.valueOf(chain.getArg(1)));
                if (remapped == arg) return chain.proceed();
                inTouchRemap.set(Boolean.TRUE);
                try {
                    // The String argument is passed on unchanged; String.valueOf above only turns
                    // it into a log label, and a null becomes "null".
                    return chain.proceed(new Object[]{remapped, chain.getArg(1)});
                } finally {
                    inTouchRemap.remove();
                    remapped.recycle();
                }
            });
        } catch (Throwable throwable) {
            Log.w(TAG, "ControlCenterEventHandlerImpl hook unavailable", throwable);
        }
    }


    // Horizontal shift for a split pull-down. A notification pull right of 42% of
    // the width is moved back to that point; a control-center pull left of
    // max(700, 58% of the width) is moved right to it. Otherwise no shift.
    static float computePullDownDeltaX(float outerX, int width) {
        // A zero or negative width means no shift.
        if (width <= 0) return 0f;
        if (!CoverDisplay.isControlCenterPull(outerX, width)) {
            float notifEnd = width * 0.42f;
            // Example for a notification pull with width 1000: notifEnd is 420, so x 600 gives
            // -180 and x 400 gives 0.
            return outerX <= notifEnd ? 0f : (notifEnd - outerX);
        }
        // Example with width 1000: round(580) is 580, so middle becomes 700, and a control-center
        // pull at x 650 gives +50. With width 1392, middle is round(807.36), which is 807.
        float middle = Math.max(700f, Math.round(width * 0.58f));
        return outerX < middle ? (middle - outerX) : 0f;
    }

    // Whether the touch comes from the outer (cover) display; falls back to the
    // system bar and geometry heuristics when no display can be read.
    private static boolean isLiveOuterDisplay(View view) {
        try {
            if (view != null) {
                Display d = view.getDisplay();
                if (d != null) return CoverDisplay.isOuterDisplay(d);
            }
            Context c = context;
            if (c != null) {
                DisplayManager dm = c.getSystemService(DisplayManager.class);
                Display d = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
                if (d == null) {
                    try {
                        d = c.getDisplay();
                    } catch (Throwable ignored) {
                        // No display context available in this component.
                    }
                }
                if (d != null) return CoverDisplay.isOuterDisplay(d);
            }
        } catch (Throwable ignored) {
            // Display lookup failed; fall through to the heuristics.
        }
        return SystemBarMask.anyOuterBar() || Boolean.TRUE.equals(CoverGeometry.defaultDisplayOuter());
    }

    // Display width used for the pull-down split: 1392 when the display is not in a
    // portrait rotation, 1208 otherwise.
    private static int coverPullDisplayWidth(View view) {
        try {
            Display d = view != null ? view.getDisplay() : null;
            Context c = context;
            if (d == null && c != null) {
                DisplayManager dm = c.getSystemService(DisplayManager.class);
                // When DisplayManager is unavailable, the context's own display is used instead.
                d = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : c.getDisplay();
            }
            if (d != null && !CoverDisplay.isPortraitRotation(d.getRotation())) return CoverDisplay.HEIGHT;
        } catch (Throwable ignored) {
            // Display lookup failed; use the portrait width.
        }
        return CoverDisplay.WIDTH;
    }

    /**
     * Returns the same event when no shift applies, or a newly obtained copy that the caller must
     * recycle. The shift is chosen on DOWN and reused for every later event with the same
     * downTime.
     */
    private static MotionEvent handlePullDownTouchStream(
            MotionEvent event, View originView, String source) {
        // While a shifted event is being passed on, this thread returns nested calls untouched.
        if (event == null || Boolean.TRUE.equals(inTouchRemap.get())) return event;
        try {
            int action = event.getActionMasked();
            long downTime = event.getDownTime();
            if (action == MotionEvent.ACTION_DOWN) {
                // A DOWN for the gesture already being shifted, as seen by the other hook, reuses
                // the stored shift instead of choosing again.
                if (downTime == activeRemapDownTime && Math.abs(activeRemapDeltaX) >= 0.5f) {
                    return obtainShiftedEvent(event, activeRemapDeltaX, activeRemapWidth);
                }
                // Any other DOWN starts a new gesture and clears both records.
                activeRemapDownTime = -1L;
                activeRemapDeltaX = 0f;
                finishedRemapDownTime = -1L;
                finishedRemapDeltaX = 0f;

                boolean outer = isLiveOuterDisplay(originView);
                // When a controller is known, its live fraction above 0.05 counts as open.
                // Otherwise the flag decides, and the shade counts as closed while the keyguard is
                // locked.
                boolean shadeOpen = notification != null ? fraction(notification, false) > 0.05f
                        : notificationOpen && !(context != null
                                && CoverGeometry.keyguardLocked(context));
                boolean qsOpen = control != null ? fraction(control, false) > 0.05f : controlOpen;
                // Example: a DOWN at rawY 120 is below the top band, so the whole gesture passes
                // unchanged.
                if (!shouldStartPullDownSplit(ModuleConfig.frameworkFullscreen(), outer,
                        shadeOpen, qsOpen, event.getRawY())) return event;

                // Prefer the display metrics over the view width.
                int width = coverPullDisplayWidth(originView);
                float outerX = event.getRawX();
                boolean controlAnchor = CoverDisplay.isControlCenterPull(outerX, width);
                float deltaX = computePullDownDeltaX(outerX, width);
                ModLog.i(TAG, "pull-down split (" + source + ")"
                        + " x=" + Math.round(outerX)
                        + " deltaX=" + Math.round(deltaX)
                        + " -> " + (controlAnchor ? "control_center" : "notifications"));
                // A shift under half a pixel is not stored, so the rest of the gesture also passes
                // unchanged.
                if (Math.abs(deltaX) < 0.5f) return event;
                activeRemapDownTime = downTime;
                activeRemapDeltaX = deltaX;
                activeRemapWidth = width;
                return obtainShiftedEvent(event, deltaX, width);
            }

            // MOVE and pointer events of the active gesture; on UP or CANCEL its record moves to
            // the finished fields.
            if (downTime == activeRemapDownTime && Math.abs(activeRemapDeltaX) >= 0.5f) {
                float deltaX = activeRemapDeltaX;
                int width = activeRemapWidth;
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    finishedRemapDownTime = downTime;
                    finishedRemapDeltaX = deltaX;
                    finishedRemapWidth = width;
                    activeRemapDownTime = -1L;
                    activeRemapDeltaX = 0f;
                }
                return obtainShiftedEvent(event, deltaX, width);
            }
            // A repeated UP or CANCEL for a gesture that has already ended still receives that
            // gesture's shift.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    && downTime == finishedRemapDownTime && Math.abs(finishedRemapDeltaX) >= 0.5f) {
                return obtainShiftedEvent(event, finishedRemapDeltaX, finishedRemapWidth);
            }
            return event;
        } catch (Throwable throwable) {
            Log.w(TAG, "handlePullDownTouchStream skipped", throwable);
            return event;
        }
    }
    // Copies the event with every x shifted by adjustX (clamped to the width),
    // keeping the downTime and the historical points.
    private static MotionEvent obtainShiftedEvent(
            MotionEvent source, float adjustX, int width) {
        int pointerCount = source.getPointerCount();
        float maxX = Math.max(1f, width - 1f);
        MotionEvent.PointerProperties[] properties =
                new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] coordinates =
                new MotionEvent.PointerCoords[pointerCount];
        for (int index = 0; index < pointerCount; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            source.getPointerProperties(index, properties[index]);
            coordinates[index] = new MotionEvent.PointerCoords();
        }

        // Work in raw screen coordinates; the view offset is restored at the end.
        float offsetX = source.getX() - source.getRawX();
        float offsetY = source.getY() - source.getRawY();
        int historyCount = source.getHistorySize();
        MotionEvent shifted;
        // The oldest historical sample becomes the base event, the later samples are appended in
        // order, and the current sample is added last, so the copy ends at the source's event
        // time.
        if (historyCount > 0) {
            for (int index = 0; index < pointerCount; index++) {
                source.getHistoricalPointerCoords(index, 0, coordinates[index]);
                coordinates[index].x = Math.max(0f,
                        Math.min(maxX, coordinates[index].x - offsetX + adjustX));
                coordinates[index].y -= offsetY;
            }
            shifted = MotionEvent.obtain(
                    source.getDownTime(), source.getHistoricalEventTime(0),
                    source.getAction(), pointerCount, properties, coordinates,
                    source.getMetaState(), source.getButtonState(),
                    source.getXPrecision(), source.getYPrecision(),
                    source.getDeviceId(), source.getEdgeFlags(), source.getSource(),
                    source.getFlags());
            for (int historyIndex = 1; historyIndex < historyCount; historyIndex++) {
                for (int index = 0; index < pointerCount; index++) {
                    source.getHistoricalPointerCoords(index, historyIndex,
                            coordinates[index]);
                    coordinates[index].x = Math.max(0f,
                            Math.min(maxX, coordinates[index].x - offsetX + adjustX));
                    coordinates[index].y -= offsetY;
                }
                shifted.addBatch(source.getHistoricalEventTime(historyIndex),
                        coordinates, source.getMetaState());
            }
            for (int index = 0; index < pointerCount; index++) {
                source.getPointerCoords(index, coordinates[index]);
                coordinates[index].x = Math.max(0f,
                        Math.min(maxX, coordinates[index].x - offsetX + adjustX));
                coordinates[index].y -= offsetY;
            }
            shifted.addBatch(source.getEventTime(), coordinates, source.getMetaState());
        } else {
            for (int index = 0; index < pointerCount; index++) {
                source.getPointerCoords(index, coordinates[index]);
                coordinates[index].x = Math.max(0f,
                        Math.min(maxX, coordinates[index].x - offsetX + adjustX));
                coordinates[index].y -= offsetY;
            }
            shifted = MotionEvent.obtain(
                    source.getDownTime(), source.getEventTime(), source.getAction(),
                    pointerCount, properties, coordinates, source.getMetaState(),
                    source.getButtonState(), source.getXPrecision(),
                    source.getYPrecision(), source.getDeviceId(), source.getEdgeFlags(),
                    source.getSource(), source.getFlags());
        }
        // Restore the original view-relative offset.
        if (Math.abs(offsetX) > 0.01f || Math.abs(offsetY) > 0.01f) {
            shifted.offsetLocation(offsetX, offsetY);
        }
        return shifted;
    }

    /**
     * Example: in fullscreen on the unlocked outer portrait display, a kind 2 header with
     * controlFraction 0.3 gets the factor 0.3. Without a context from start, the factor is always
     * 1.
     */
    static float headerFactor(View view, Header header) {
        // Only in fullscreen mode on the unlocked outer portrait display is the
        // native header faded; otherwise it keeps its own alpha.
        if (context == null
                || !ModuleConfig.frameworkFullscreen()
                || !CoverGeometry.isOuterPortrait(view)
                || CoverGeometry.keyguardLocked(context)) {
            return 1f;
        }
        // Notification headers follow the shade, control-center headers the control center.
        if (header.kind == 1) return notificationFraction;
        if (header.kind == 2) return controlFraction;
        return Math.max(notificationFraction, controlFraction);
    }
    /**
     * Supplies the context used by the keyguard and display checks and the listener that frame
     * feeds, then begins sampling.
     */
    static void start(Context targetContext, Consumer<Float> frameListener) {
        context = targetContext;
        listener = frameListener;
        wake();
    }

    static void expanded(boolean shade, boolean qs) {
        notificationOpen = shade;
        controlOpen = qs;
        // A closed panel drops its fraction to 0 at once, so headerFactor does not use a stale
        // value before the next frame.
        if (!shade) notificationFraction = 0f;
        if (!qs) controlFraction = 0f;
        wake();
    }

    /**
     * Panel state is read and written without locks, so calls from other threads are reposted to
     * the main thread. Each call pushes the deadline to 700 ms from now.
     */
    static void wake() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(PanelMotion::wake);
            return;
        }
        // Keep sampling for a short while after the last change.
        keepSamplingUntil = SystemClock.uptimeMillis() + 700L;
        if (!queued) {
            queued = true;
            Choreographer.getInstance().postFrameCallback(FRAME);
        }
    }

    // Reads the controller's expansion state by reflection; when it is unavailable
    // the panel's open flag decides.
    static float fraction(Object controller, boolean expanded) {
        if (controller == null) return expanded ? 1f : 0f;
        try {
            Class<?> owner = controller.getClass();
            if (owner != expansionOwner) {
                getExpansionState = owner.getMethod("getExpansionState");
                expansionOwner = owner;
            }
            Object state = getExpansionState.invoke(controller);
            if (state == null) return expanded ? 1f : 0f;
            Class<?> stateOwner = state.getClass();
            if (stateOwner != valueOwner) {
                getValue = stateOwner.getMethod("getValue");
                valueOwner = stateOwner;
            }
            Object value = getValue.invoke(state);
            if (value instanceof Number) {
                return Math.max(0f, Math.min(1f, ((Number) value).floatValue()));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            expansionOwner = null;
            valueOwner = null;
        }
        return expanded ? 1f : 0f;
    }

    /**
     * queued is cleared first, so a wake from inside the listener can post again.
     */
    static void frame() {
        queued = false;
        try {
            notificationFraction = fraction(notification, notificationOpen);
            controlFraction = fraction(control, controlOpen);
            // Example: fractions 0.46 and 0.12 give 5 * 20 + 1, which is 101. A log line is
            // written only when the bucket changes; logged grows only in that case, and lastBucket
            // stops updating after 70 lines.
            int bucket = Math.round(notificationFraction * 10f) * 20
                    + Math.round(controlFraction * 10f);
            if (bucket != lastBucket && logged++ < 70) {
                lastBucket = bucket;
                ModLog.i(TAG, "notification=" + notificationFraction + " control=" + controlFraction);
            }
            Consumer<Float> current = listener;
            if (current != null) {
                current.accept(Math.max(notificationFraction, controlFraction));
            }
            fadeNative();
        } catch (RuntimeException failure) {
            Log.w(TAG, "panel frame skipped", failure);
        }
        // Sampling ends on the first frame after the deadline, until the next wake.
        if (SystemClock.uptimeMillis() < keepSamplingUntil) {
            queued = true;
            Choreographer.getInstance().postFrameCallback(FRAME);
        }
    }

    /**
     * Does nothing until install has resolved setTransitionAlpha; a failed write is skipped.
     */
    static void alpha(View view, float value) {
        if (transitionAlpha == null) return;
        // Mark the write as our own so the setTransitionAlpha hook leaves it alone.
        ownAlpha.set(Boolean.TRUE);
        try {
            transitionAlpha.invoke(view, value);
        } catch (ReflectiveOperationException ignored) {
            // Failed writes are skipped.
        } finally {
            ownAlpha.remove();
        }
    }

    /**
     * putIfAbsent keeps the first kind registered for a view and logs only new entries.
     */
    static void register(View view, int kind) {
        if (view == null) return;
        if (headers.putIfAbsent(view, new Header(kind)) == null) {
            ModLog.i(TAG, "native header mapped: " + view.getClass().getSimpleName() + " kind=" + kind);
        }
    }

    /**
     * Each root is searched once for as long as it lives. The ids resolved with the first root's
     * resources are reused for later roots.
     */
    static void scanRoot(View root) {
        if (root == null || !scanned.add(root)) return;
        int[] ids = headerIds;
        if (ids == null) {
            ids = new int[HEADER_IDS.length];
            for (int index = 0; index < HEADER_IDS.length; index++) {
                ids[index] = root.getResources().getIdentifier(
                        HEADER_IDS[index], "id", "com.android.systemui");
            }
            headerIds = ids;
        }
        for (int index = 0; index < ids.length; index++) {
            int id = ids[index];
            View found = id != 0 ? root.findViewById(id) : null;
            if (found != null) register(found, index == 0 ? 1 : 2);
        }
    }

    /**
     * Registers any headers found under the control-center container, then applies the current
     * factor to every attached header.
     */
    static void fadeNative() {
        try {
            if (controlCenter != null) {
                Class<?> owner = controlCenter.getClass();
                if (owner != containerOwner) {
                    getContainer = owner.getMethod("getContainer");
                    containerOwner = owner;
                }
                Object view = getContainer.invoke(controlCenter);
                if (view instanceof View) scanRoot(((View) view).getRootView());
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            containerOwner = null;
        }
        // The entries are copied first, because scanRoot can add to headers during the loop.
        for (Map.Entry<View, Header> entry : new ArrayList<>(headers.entrySet())) {
            View view = entry.getKey();
            Header header = entry.getValue();
            if (view == null || !view.isAttachedToWindow()) continue;
            scanRoot(view.getRootView());
            // Reapplies SystemUI's last requested alpha with the current factor. Example: 1 times
            // a notificationFraction of 0.25 gives 0.25.
            alpha(view, header.nativeAlpha * headerFactor(view, header));
        }
    }

    // A split starts only in fullscreen mode on the outer display, with both panels
    // closed and the finger in the top band.
    static boolean shouldStartPullDownSplit(boolean fullscreen, boolean outer,
                                            boolean notificationOpen, boolean controlCenterOpen,
                                            float outerY) {
        return fullscreen && outer
                && !notificationOpen && !controlCenterOpen
                && outerY >= 0f && outerY <= 114f;
    }

    /**
     * kind is 1 for notification headers and 2 for control-center headers. nativeAlpha is the last
     * value SystemUI passed to setTransitionAlpha, and stays 1 until the hook sees one.
     */
    static final class Header {
        final int kind;
        float nativeAlpha = 1f;

        Header(int kind) {
            this.kind = kind;
        }
    }

}
