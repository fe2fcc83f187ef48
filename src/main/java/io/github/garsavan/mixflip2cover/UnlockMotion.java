/*
 * On the sending side, install hooks the launcher's unlock animation to track one launcher icon.
 * Through View setter hooks, it then publishes that icon's alpha and scale as broadcasts addressed
 * to SystemUI, at most one per 32 ms and skipping unchanged values. On the receiving side, start
 * registers a receiver that clamps the values into the static fields and opens an 1800 ms window
 * in which active() returns true. SystemUiOrb.applyPresentation reads these fields to scale and
 * fade the orb.
 */
package io.github.garsavan.mixflip2cover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/** Mirrors the launcher's unlock icon animation to SystemUI. */
final class UnlockMotion {
    private static final String TAG = "MF2C.Unlock";

    /**
     * Action shared by sender and receiver; the extras are alpha, sx and sy.
     */
    static final String ACTION =
            "io.github.garsavan.mixflip2cover.UNLOCK_FRAME";
    private static final long MIN_INTERVAL_MS = 32;
    static final long HOLD_MS = 1800;
    private static final String LAUNCHER_APP_ITEM =
            "com.miui.fliphome.view.LauncherAppItem";

    /**
     * Written by the receiver and read by SystemUiOrb.applyPresentation.
     */
    static volatile float alpha = 1f;
    static volatile float scaleX = 1f;
    static volatile float scaleY = 1f;
    static volatile long frameUntil;
    static Runnable changed;
    static final Handler main = new Handler(Looper.getMainLooper());
    static WeakReference<View> icon = new WeakReference<>(null);
    /**
     * True while an animation-frame publish is posted, so setter calls within one frame cause a
     * single publish.
     */
    static boolean queued;
    private static long lastSentAt;
    private static boolean trailingPending;
    /**
     * NaN never equals a float, so the first frame is always sent.
     */
    private static float sentAlpha = Float.NaN;
    private static float sentScaleX = Float.NaN;
    private static float sentScaleY = Float.NaN;
    private static final Runnable TRAILING = () -> {
        trailingPending = false;
        send();
    };

    private UnlockMotion() {}

    static void install(XposedModule module, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> impl = loader.loadClass(
                "com.miui.fliphome.animator.UserPresentAnimationCompatN8");
        Method prepare = impl.getDeclaredMethod("prepareAnimation");
        module.hook(prepare).intercept(chain -> {
            // Forget the previous icon when a new animation is prepared.
            icon.clear();
            return chain.proceed();
        });
        Method prepareUserPresent = impl.getDeclaredMethod(
                "prepareUserPresentAnimation", View.class);
        module.hook(prepareUserPresent).intercept(chain -> {
            // The original runs first, and capture failures are only logged, never changing the
            // returned result.
            Object result = chain.proceed();
            try {
                View view = (View) chain.getArg(0);
                View old = icon.get();
                // Track the topmost, then rightmost, launcher item.
                if (view != null
                        && LAUNCHER_APP_ITEM.equals(view.getClass().getName())
                        && (old == null || view.getTop() < old.getTop()
                        || view.getTop() == old.getTop()
                        && view.getLeft() > old.getLeft())) {
                    icon = new WeakReference<>(view);
                    // Send the initial frame right away.
                    publish();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "unlock icon capture skipped", e);
            }
            return result;
        });
        for (String method : new String[]{
                "setAlpha", "setScaleX", "setScaleY"}) {
            // These hooks fire for every View; the identity check against the tracked icon filters
            // out all others.
            module.hook(View.class.getDeclaredMethod(method, float.class))
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Object target = chain.getThisObject();
                        if (!queued && target != null && target == icon.get()) {
                            queued = true;
                            try {
                                ((View) target).postOnAnimation(() -> {
                                    queued = false;
                                    publish();
                                });
                            } catch (RuntimeException e) {
                                // If posting fails, the flag is reset so a later setter call can
                                // try again.
                                queued = false;
                            }
                        }
                        return result;
                    });
        }
    }

    static void publish() {
        long now = SystemClock.uptimeMillis();
        // With the last send at 100 ms and a call at 110 ms, elapsed is 10, so TRAILING runs 22 ms
        // later. Further calls before then are dropped, since TRAILING reads the latest values.
        long elapsed = now - lastSentAt;
        if (elapsed < MIN_INTERVAL_MS) {
            // Throttle sends; one trailing send picks up the latest state.
            if (!trailingPending) {
                trailingPending = true;
                main.postDelayed(TRAILING, MIN_INTERVAL_MS - elapsed);
            }
            return;
        }
        send();
    }

    private static void send() {
        try {
            View view = icon.get();
            // Nothing is sent without a live icon, with the panel disabled, or when the icon is
            // not on the outer portrait display.
            if (view == null || !ModuleConfig.panelEnabled()
                    || !CoverDisplay.isOuterPortraitDisplay(view.getDisplay())) return;
            float currentAlpha = view.getAlpha();
            float currentScaleX = view.getScaleX();
            float currentScaleY = view.getScaleY();
            long now = SystemClock.uptimeMillis();
            // Unchanged values are resent only after 1000 ms, which keeps the receiver's 1800 ms
            // hold alive while the icon is still.
            if (currentAlpha == sentAlpha && currentScaleX == sentScaleX
                    && currentScaleY == sentScaleY && now - lastSentAt < 1000) return;
            sentAlpha = currentAlpha; sentScaleX = currentScaleX;
            sentScaleY = currentScaleY; lastSentAt = SystemClock.uptimeMillis();
            Intent intent = new Intent(ACTION)
                    .setPackage("com.android.systemui")
                    .putExtra("alpha", currentAlpha).putExtra("sx", currentScaleX)
                    .putExtra("sy", currentScaleY);
            view.getContext().sendBroadcast(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "unlock frame skipped", e);
        }
    }

    static void start(Context context, Runnable afterChange) {
        changed = afterChange;
        // The receiver is exported but only accepts senders holding STATUS_BAR_SERVICE. Missing
        // extras default to 1. Clamping keeps alpha within 0..1 and scale within 0.1..1.2, so sx
        // 0.05 becomes 0.1.
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context receiverContext, Intent data) {
                alpha = Math.max(0f, Math.min(1f,
                        data.getFloatExtra("alpha", 1f)));
                scaleX = Math.max(0.1f, Math.min(1.2f,
                        data.getFloatExtra("sx", 1f)));
                scaleY = Math.max(0.1f, Math.min(1.2f,
                        data.getFloatExtra("sy", 1f)));
                // Keep the mirrored state active briefly after each frame.
                frameUntil = SystemClock.uptimeMillis() + HOLD_MS;
                // Runs on the main thread, as no scheduler handler is given to registerReceiver.
                afterChange.run();
            }
        }, new IntentFilter(ACTION), "android.permission.STATUS_BAR_SERVICE",
                null, Context.RECEIVER_EXPORTED);
    }

    static boolean active() {
        // True for HOLD_MS after the last received frame.
        return SystemClock.uptimeMillis() < frameUntil;
    }
}
