/*
 * Turns a downward drag on the fliphome cover launcher into a request for SystemUI's notification
 * panel or control center. install hooks dispatchTouchEvent on both the launcher activity and the
 * widget overlay group. Each keeps a Gesture per instance in gestures and marks it eligible on
 * ACTION_DOWN according to where the touch starts. On a mostly downward move past the touch slop,
 * the hook sends the launcher or overlay a cancel, consumes the rest of the gesture and broadcasts
 * ACTION with a control flag. In fullscreen mode the overlay's input monitor handler is skipped as
 * well. start runs in SystemUI and opens the matching panel. All of this applies only when
 * ModuleConfig.frameworkFullscreen() holds and the touch is on the outer display.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;

import io.github.libxposed.api.XposedModule;

import java.util.WeakHashMap;

final class LauncherPullDown {
    static final String ACTION = "io.github.garsavan.mixflip2cover.OPEN_PANEL";
    private static final String TAG = "MF2C.Gesture";
    /**
     * Keys are weak, so a launcher activity or overlay view that is garbage-collected drops its
     * gesture state.
     */
    static final WeakHashMap<Object, Gesture> gestures = new WeakHashMap<>();

    private LauncherPullDown() {
    }

    static boolean outer(Activity activity) {
        return CoverDisplay.isOuterDisplay(activity != null ? activity.getDisplay() : null);
    }

    /**
     * Takes the display from the view, then from its activity context. With no display, or a
     * display without a mode, the process-wide outerProcess flag decides; otherwise the physical
     * mode size decides.
     */
    static boolean outerView(View view) {
        if (view == null) return false;
        Display display = view.getDisplay();
        if (display == null) {
            Context context = view.getContext();
            if (context instanceof Activity) display = ((Activity) context).getDisplay();
        }
        if (display == null) return AppCompatibility.outerProcess;
        Display.Mode mode = display.getMode();
        if (mode == null) return AppCompatibility.outerProcess;
        return CoverDisplay.isOuterDimensions(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }

    /**
     * Portrait rotations keep the cover's WIDTH by HEIGHT and the other rotations swap them, so
     * bounds checks use the size seen in the current orientation.
     */
    static int logicalDisplayWidth(int rotation) {
        return CoverDisplay.isPortraitRotation(rotation) ? CoverDisplay.WIDTH : CoverDisplay.HEIGHT;
    }

    static int logicalDisplayHeight(int rotation) {
        return CoverDisplay.isPortraitRotation(rotation) ? CoverDisplay.HEIGHT : CoverDisplay.WIDTH;
    }

    /**
     * With no display available, the rotation is taken as ROTATION_0.
     */
    private static int rotationOf(View view) {
        Display display = view != null ? view.getDisplay() : null;
        if (display == null && view != null) {
            Context context = view.getContext();
            if (context instanceof Activity) display = ((Activity) context).getDisplay();
        }
        return display != null ? display.getRotation() : Surface.ROTATION_0;
    }

    private static int rotationOf(Activity activity) {
        Display display = activity != null ? activity.getDisplay() : null;
        return display != null ? display.getRotation() : Surface.ROTATION_0;
    }

    /**
     * Prefers the raw screen x and falls back to the plain x when RawX is zero
     * while x is not.
     */
    private static float eventRawX(MotionEvent event) {
        float raw = event.getRawX();
        float x = event.getX();
        // Example: a raw value of 0 with x at 120 gives 120, while a raw value of 0 with x at 0
        // stays 0.
        return (raw == 0 && x != 0) ? x : raw;
    }

    /** Companion of {@link #eventRawX}: fallback to the plain y when its RawY is 0. */
    private static float eventRawY(MotionEvent event) {
        float raw = event.getRawY();
        float y = event.getY();
        return (raw == 0 && y != 0) ? y : raw;
    }

    /**
     * Whether ({@code x}, {@code y}) — raw screen coordinates — lies inside a
     * visible, multi-item widget pager. A downward swipe there must not open
     * a panel. Single-item pagers stay transparent. Reflection is used to
     * reach the pager view and its item count.
     */
    private static boolean isMultiItemWidgetPagerTouch(View overlay, float x, float y) {
        if (overlay == null) return false;
        try {
            // A missing field or method, or a failed call, is caught below and counts as not being
            // on a pager.
            Object pager = CoverGeometry.field(overlay, "mPagerView");
            if (!(pager instanceof View)) return false;
            View pagerView = (View) pager;
            // A hidden or mostly transparent pager (alpha below 0.5) does not block the pull.
            if (pagerView.getVisibility() != View.VISIBLE
                    || pagerView.getAlpha() < 0.5f) return false;
            Object single = pagerView.getClass().getMethod("isSingleItem").invoke(pagerView);
            if (Boolean.TRUE.equals(single)) return false;
            int[] location = new int[2];
            pagerView.getLocationOnScreen(location);
            // Bounds use the scaled size from the on-screen origin and include the edges; an
            // origin of (100, 200) with width 300 at scale 1 accepts x from 100 to 400.
            float width = pagerView.getWidth() * pagerView.getScaleX();
            float height = pagerView.getHeight() * pagerView.getScaleY();
            // A pager without a laid-out size yet is reported as a hit.
            if (width <= 0 || height <= 0) return true;
            return x >= location[0] && x <= location[0] + width
                    && y >= location[1] && y <= location[1] + height;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void install(io.github.libxposed.api.XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        // Each overlay hook is optional: a missing class or method is logged, and the remaining
        // hooks still install.
        try {
            // In fullscreen mode the overlay's input monitor does not observe
            // the event, so it reaches the gesture hooks below.
            module.hook(loader.loadClass("com.miui.fliphome.widget.WatchOverlayWindow")
                            .getDeclaredMethod("onInputMonitorEvent", MotionEvent.class))
                    .intercept(chain -> {
                        try {
                            // Returning false skips the stock handler entirely.
                            if (ModuleConfig.frameworkFullscreen()) return false;
                        } catch (RuntimeException ignored) {
                            // Fall back to the stock behaviour.
                        }
                        return chain.proceed();
                    });
        } catch (ReflectiveOperationException error) {
            Log.w(TAG, "watch overlay input monitor hook skipped", error);
        }
        try {
            // Downward pulls on the widget overlay open a panel as well;
            // multi-item widget pagers keep their own swipes.
            module.hook(loader.loadClass("com.miui.fliphome.widget.ui.WatchOverlayGroupView")
                            .getDeclaredMethod("dispatchTouchEvent", MotionEvent.class))
                    .intercept(chain -> {
                        // An unexpected receiver or argument type, or a view without a context,
                        // passes straight through untouched.
                        Object instance = chain.getThisObject();
                        if (!(instance instanceof View)) return chain.proceed();
                        View group = (View) instance;
                        Object argument = chain.getArg(0);
                        if (!(argument instanceof MotionEvent)) return chain.proceed();
                        MotionEvent event = (MotionEvent) argument;
                        Context context = group.getContext();
                        if (context == null) return chain.proceed();
                        Gesture state = gestures.computeIfAbsent(group, ignored -> new Gesture());
                        boolean applies;
                        try {
                            applies = ModuleConfig.frameworkFullscreen() && outerView(group);
                        } catch (RuntimeException error) {
                            applies = false;
                        }
                        // Outside fullscreen mode, or off the outer display, the state is cleared
                        // so that an earlier interception cannot swallow these events.
                        if (!applies) {
                            state.intercepted = false;
                            state.eligible = false;
                            return chain.proceed();
                        }
                        int action = event.getActionMasked();
                        // The down event always reaches the overlay. It only records the start
                        // point and the panel chosen by x, and decides eligibility: the start must
                        // lie inside the logical bounds for the current rotation and not on a
                        // multi-item pager.
                        if (action == MotionEvent.ACTION_DOWN) {
                            int rotation = rotationOf(group);
                            int width = logicalDisplayWidth(rotation);
                            int height = logicalDisplayHeight(rotation);
                            state.x = eventRawX(event);
                            state.y = eventRawY(event);
                            state.downTime = event.getDownTime();
                            state.intercepted = false;
                            state.control = CoverDisplay.isControlCenterPull(state.x, width);
                            state.eligible = state.x >= 0 && state.x < width
                                    && state.y >= 0 && state.y < height
                                    && !isMultiItemWidgetPagerTouch(group, state.x, state.y);
                            return chain.proceed();
                        }
                        // Once a pull has fired, every later event of the gesture is consumed; UP
                        // or CANCEL ends the interception.
                        if (state.intercepted) {
                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                                state.intercepted = false;
                            }
                            return true;
                        }
                        // A second finger disqualifies the gesture until the next DOWN.
                        if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1) {
                            state.eligible = false;
                        }
                        if (action == MotionEvent.ACTION_MOVE && state.eligible) {
                            if (state.downTime > 0
                                    && event.getEventTime() - state.downTime >= ViewConfiguration.getLongPressTimeout()) {
                                // Held past the long-press timeout: the touch
                                // belongs to the widget, not to a panel pull.
                                state.eligible = false;
                                return chain.proceed();
                            }
                            // Both deltas are measured from the raw down position.
                            float deltaX = eventRawX(event) - state.x;
                            float deltaY = eventRawY(event) - state.y;
                            float slop = ViewConfiguration.get(context).getScaledTouchSlop();
                            // Moves within the slop on both axes keep waiting. With a slop of 8,
                            // dy 20 and dx 10 fires, since 20 > 8 and 20 > 12. dy 20 and dx 17
                            // neither fires nor disqualifies, since 20 is not above 20.4 and 17 is
                            // not above 20.
                            if (deltaY < -slop || (Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(deltaY))) {
                                state.eligible = false;
                            } else if (deltaY > slop && deltaY > Math.abs(deltaX) * 1.2f) {
                                // Hand the overlay a cancel, then consume the
                                // rest of the gesture as a panel pull.
                                MotionEvent cancel = MotionEvent.obtain(event);
                                cancel.setAction(MotionEvent.ACTION_CANCEL);
                                try {
                                    // The cancel goes through the original method so the overlay
                                    // resets its own touch handling, and the copy is recycled even
                                    // if that call throws.
                                    chain.proceed(new Object[]{cancel});
                                } finally {
                                    cancel.recycle();
                                }
                                // Set after the cancel, so the rest of the gesture up to UP or
                                // CANCEL is consumed by the check above.
                                state.intercepted = true;
                                state.eligible = false;
                                try {
                                    // Sent to SystemUI, where start's receiver opens the panel; a
                                    // failed send is logged, but the gesture stays consumed.
                                    context.sendBroadcast(new Intent(ACTION)
                                            .setPackage("com.android.systemui")
                                            .putExtra("control", state.control));
                                } catch (RuntimeException error) {
                                    Log.w(TAG, "panel request not sent", error);
                                }
                                ModLog.i(TAG, state.control
                                        ? "widget pull routed to control center"
                                        : "widget pull routed to notifications");
                                return true;
                            }
                        }
                        // A finished gesture stays ineligible until a new DOWN sets it again.
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            state.eligible = false;
                        }
                        return chain.proceed();
                    });
        } catch (ReflectiveOperationException error) {
            Log.w(TAG, "watch overlay group touch hook skipped", error);
        }
        // Unlike the overlay hooks, this one is not wrapped: if FlipLauncher or its method is
        // missing, install throws.
        module.hook(loader.loadClass("com.miui.fliphome.FlipLauncher")
                        .getDeclaredMethod("dispatchTouchEvent", MotionEvent.class))
                .intercept(chain -> {
                    // The casts assume the hooked receiver is an Activity and the argument a
                    // MotionEvent.
                    Activity activity = (Activity) chain.getThisObject();
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    Gesture state = gestures.computeIfAbsent(activity, ignored -> new Gesture());
                    boolean applies;
                    try {
                        applies = ModuleConfig.frameworkFullscreen() && outer(activity);
                    } catch (RuntimeException error) {
                        applies = false;
                    }
                    // Same reset as in the overlay hook, for when fullscreen mode is off or the
                    // launcher is not on the outer display.
                    if (!applies) {
                        state.intercepted = false;
                        state.eligible = false;
                        return chain.proceed();
                    }
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        int rotation = rotationOf(activity);
                        int width = logicalDisplayWidth(rotation);
                        int height = logicalDisplayHeight(rotation);
                        state.x = eventRawX(event);
                        state.y = eventRawY(event);
                        state.downTime = event.getDownTime();
                        state.intercepted = false;
                        float density = activity.getResources().getDisplayMetrics().density;
                        state.control = CoverDisplay.isControlCenterPull(state.x, width);
                        // The top band is 114 px under the camera column and
                        // otherwise reaches the desktop's first row, at least
                        // 32 dp. Under the camera column, or when the desktop
                        // cannot scroll up, the whole height counts.
                        boolean cameraColumn = isInPortraitCameraColumn(state.x, rotation);
                        // Example at density 2.75 outside the camera column: 32 dp is 88 px, so a
                        // firstRowTop of 150 gives a 150 px band, and a non-finite firstRowTop
                        // leaves the band at 88 px.
                        float edge = cameraColumn ? 114f
                                : Float.isFinite(DesktopAlignment.firstRowTop)
                                ? Math.max(32 * density, DesktopAlignment.firstRowTop) : 32 * density;
                        boolean inTopEdge = state.y >= 0 && state.y <= edge;
                        boolean inOpenArea = state.y >= 0 && state.y < height
                                && (cameraColumn || !DesktopAlignment.canScrollUp(activity));
                        // The start must also lie inside the logical width; the vertical check
                        // comes from inTopEdge or inOpenArea.
                        state.eligible = (inTopEdge || inOpenArea)
                                && state.x >= 0 && state.x < width;
                        return chain.proceed();
                    }
                    // From here on, the interception, multi-touch, long-press and direction rules
                    // match the overlay hook.
                    if (state.intercepted) {
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            state.intercepted = false;
                        }
                        return true;
                    }
                    if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1) {
                        state.eligible = false;
                    }
                    if (action == MotionEvent.ACTION_MOVE && state.eligible) {
                        if (state.downTime > 0
                                && event.getEventTime() - state.downTime >= ViewConfiguration.getLongPressTimeout()) {
                            // Held past the long-press timeout: a panel must
                            // not open from underneath.
                            state.eligible = false;
                            return chain.proceed();
                        }
                        float deltaX = eventRawX(event) - state.x;
                        float deltaY = eventRawY(event) - state.y;
                        // The slop is scaled using the activity's own display configuration.
                        float slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                        if (deltaY < -slop || (Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(deltaY))) {
                            // Upward or mostly horizontal moves are not panel pulls.
                            state.eligible = false;
                        } else if (deltaY > slop && deltaY > Math.abs(deltaX) * 1.2f) {
                            // Convert the pending launcher touch to a
                            // cancel so FlipLauncher finishes the gesture,
                            // then consume the rest of it.
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            try {
                                chain.proceed(new Object[]{cancel});
                            } finally {
                                cancel.recycle();
                            }
                            state.intercepted = true;
                            state.eligible = false;
                            try {
                                // The request is sent from the launcher activity's context to
                                // SystemUI, as in the overlay hook.
                                activity.sendBroadcast(new Intent(ACTION)
                                        .setPackage("com.android.systemui")
                                        .putExtra("control", state.control));
                            } catch (RuntimeException error) {
                                Log.w(TAG, "panel request not sent", error);
                            }
                            ModLog.i(TAG, state.control
                                    ? "top-edge pull routed to control center"
                                    : "top-edge pull routed to notifications");
                            return true;
                        }
                    }
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        state.eligible = false;
                    }
                    return chain.proceed();
                });
    }

    /**
     * A missing KeyguardManager counts as unlocked.
     */
    private static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /**
     * SystemUI-side handler of {@link #ACTION}: opens the native control
     * center or notification panel.
     */
    static void start(Context context) {
        // With a null scheduler, onReceive runs on the process's main thread; only broadcasts from
        // senders holding STATUS_BAR_SERVICE are delivered.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context received, Intent intent) {
                // Requests are dropped while fullscreen mode is off or the keyguard is locked.
                if (!ModuleConfig.frameworkFullscreen() || isKeyguardLocked(context)) return;
                try {
                    boolean control = intent.getBooleanExtra("control", false);
                    // A control request calls expand(true) on PanelMotion.controlCenter, and any
                    // other request calls show(true) on PanelMotion.notification; if the holder is
                    // not yet set, nothing opens.
                    Object panel = control ? PanelMotion.controlCenter : PanelMotion.notification;
                    if (panel == null) return;
                    panel.getClass().getMethod(control ? "expand" : "show", boolean.class)
                            .invoke(panel, true);
                    // wake runs only after the panel call has succeeded.
                    PanelMotion.wake();
                    ModLog.i(TAG, control
                            ? "native control center requested"
                            : "native notification panel requested");
                } catch (ReflectiveOperationException | RuntimeException error) {
                    Log.w(TAG, "panel request unavailable", error);
                }
            }
        }, new IntentFilter(ACTION),
                "android.permission.STATUS_BAR_SERVICE", null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Whether the gesture starts in the camera column: x at or beyond 810 at
     * rotation 0, or below 398 at rotation 180. Other rotations have none.
     */
    static boolean isInPortraitCameraColumn(float x, int rotation) {
        if (rotation == Surface.ROTATION_0) return x >= CoverDisplay.CAMERA_LEFT;
        if (rotation == Surface.ROTATION_180) return x < CoverDisplay.CAMERA_CUTOUT_INSET;
        return false;
    }

    /**
     * Touch state for one gesture on one launcher activity or overlay view, reset on each
     * ACTION_DOWN.
     */
    static final class Gesture {
        /**
         * Raw x and y of the down event, the origin for the move deltas.
         */
        float x;
        float y;
        /**
         * True while the gesture may still become a pull; cleared by a disqualifying move, a
         * second finger, a long press or the end of the gesture.
         */
        boolean eligible;
        /**
         * True routes the pull to the control center, false to the notification panel.
         */
        boolean control;
        /**
         * True while the rest of the gesture is being consumed after a pull has fired.
         */
        boolean intercepted;
        /**
         * Down time of the gesture; a value of 0 disables the long-press check.
         */
        long downTime;
    }
}
