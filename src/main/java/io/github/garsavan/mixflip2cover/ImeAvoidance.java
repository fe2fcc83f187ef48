/*
 * Keeps a per-display record of whether the input method is showing and where its window sits, and
 * shares that record between SystemUI and the fliphome launcher process. In SystemUI, install
 * hooks CommandQueue.setImeWindowStatus. Each call is posted to the main looper, where update
 * stores the visibility, reads the IME frame through queryFrame, runs the change callback and
 * broadcasts ACTION. In the launcher, start registers for ACTION and stores what arrives without
 * rebroadcasting it; after one second it sends QUERY so SystemUI replays its state. overlaps then
 * tests a view rectangle against that state, and send does nothing until start has set the
 * context.
 */
package io.github.garsavan.mixflip2cover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowInsets;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class ImeAvoidance {
    private static final String ACTION = "io.github.garsavan.mixflip2cover.IME_VISIBILITY";
    private static final String QUERY = "io.github.garsavan.mixflip2cover.IME_QUERY";
    /**
     * Last known visibility per display id; a missing entry is read as hidden everywhere it is
     * checked.
     */
    private static final Map<Integer, Boolean> visible = new HashMap<>();
    /**
     * IME frame per display id; empty while the IME is hidden or when the frame query fails.
     */
    private static final Map<Integer, Rect> frames = new HashMap<>();
    /**
     * Hook updates, both receivers and the delayed query all run on this main-looper handler, so
     * the two maps are written from one thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Context context;
    /**
     * Run after every real change of visibility or frame, in whichever process records the change.
     */
    private static Runnable changed;

    private ImeAvoidance() {
    }

    static void install(io.github.libxposed.api.XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        module.hook(loader.loadClass("com.android.systemui.statusbar.CommandQueue")
                .getDeclaredMethod("setImeWindowStatus",
                        int.class, int.class, int.class, boolean.class))
                .intercept(chain -> {
                    // The original call runs first, so the recorded state follows what SystemUI
                    // has already applied.
                    Object result = chain.proceed();
                    int display = (int) chain.getArg(0);
                    // Bit 2 of the IME window state marks the IME as visible.
                    boolean shown = ((int) chain.getArg(1) & InputMethodService.IME_VISIBLE) != 0;
                    // Posted rather than run inline, so queryFrame runs after the original call
                    // has returned.
                    main.post(() -> update(display, shown, true));
                    // A second pass 100 ms later re-reads the frame while visibility is unchanged,
                    // which catches a frame that settled after the first query. If a later call
                    // flipped visibility in the meantime, this stale value is not reapplied.
                    main.postDelayed(() -> {
                        if (Boolean.TRUE.equals(visible.get(display)) == shown) {
                            update(display, shown, true);
                        }
                    }, 100);
                    return result;
                });
    }

    /**
     * systemUi selects one of two sides: the SystemUI side answers queries, and the launcher side
     * receives states.
     */
    static void start(Context current, Runnable affectedViews, boolean systemUi) {
        context = current;
        changed = affectedViews;
        if (systemUi) {
            current.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context received, Intent intent) {
                    // Replays every known display's state to any QUERY sender that holds
                    // STATUS_BAR_SERVICE.
                    for (Integer display : new ArrayList<>(visible.keySet()))
                        send(display);
                }
            }, new IntentFilter(QUERY), "android.permission.STATUS_BAR_SERVICE", main,
                    Context.RECEIVER_EXPORTED);
            // States recorded before start were never broadcast, because send returns early while
            // context is null; this flushes them.
            for (Integer display : new ArrayList<>(visible.keySet()))
                send(display);
            return;
        }
        current.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context received, Intent intent) {
                int display = intent.getIntExtra("display", -1);
                Rect frame = intent.getParcelableExtra("frame", Rect.class);
                // A changed frame drops the stored visibility, so update below sees a change even
                // when the flag is the same and the callback runs. An unchanged or null frame
                // leaves the visibility entry in place.
                if (frame != null && !Objects.equals(frames.put(display, frame), frame))
                    visible.remove(display);
                // Non-authoritative: the state is stored and the callback notified, but the frame
                // is not queried and nothing is rebroadcast, so states never bounce between
                // processes. A missing display extra (-1) is ignored by update.
                update(display, intent.getBooleanExtra("visible", false), false);
            }
        }, new IntentFilter(ACTION),
                "android.permission.STATUS_BAR_SERVICE", main, Context.RECEIVER_EXPORTED);
        // After one second, asks SystemUI for its current states, which covers IME changes that
        // happened before this receiver existed.
        main.postDelayed(() -> current.sendBroadcast(new Intent(QUERY)
                .setPackage("com.android.systemui")), 1_000);
    }

    private static void update(int display, boolean shown, boolean authoritative) {
        if (display < 0) return;
        // put returns the previous value, which is null the first time a display appears; null
        // never equals shown, so a display's first report always counts as a change.
        boolean unchanged = Objects.equals(visible.put(display, shown), shown);
        if (authoritative) {
            // A hidden IME stores an empty Rect, which overlaps treats as having no frame.
            Rect frame = shown ? queryFrame(display) : new Rect();
            unchanged &= Objects.equals(frames.put(display, frame), frame);
        }
        // The callback and broadcast are skipped only when visibility and, on the SystemUI side,
        // the frame both match their old values.
        if (unchanged) return;
        // Failures in the callback or the broadcast are logged, so they never escape the posted
        // runnable or the receiver.
        try {
            if (changed != null) changed.run();
            if (authoritative) send(display);
        } catch (RuntimeException error) {
            Log.w("MF2C.Ime", "IME visibility update skipped", error);
        }
    }

    private static void send(int display) {
        if (context == null) return;
        try {
            // Unknown visibility is sent as false. The frame may be null, in which case the
            // receiver keeps the frame it already stored.
            context.sendBroadcast(new Intent(ACTION)
                            .setPackage("com.miui.fliphome")
                            .putExtra("display", display)
                            .putExtra("visible", Boolean.TRUE.equals(visible.get(display)))
                            .putExtra("frame", frames.get(display)),
                    "android.permission.STATUS_BAR_SERVICE");
        } catch (RuntimeException error) {
            Log.w("MF2C.Ime", "IME visibility broadcast skipped", error);
        }
    }

    /**
     * Fills a fresh InsetsState from the window manager service for this display, then unions the
     * frames of every source whose type includes the IME bit. Any reflective or runtime failure
     * yields an empty Rect.
     */
    private static Rect queryFrame(int display) {
        try {
            Class<?> stateClass = Class.forName("android.view.InsetsState");
            Object state = stateClass.getDeclaredConstructor().newInstance();
            Object service = Class.forName("android.view.WindowManagerGlobal")
                    .getDeclaredMethod("getWindowManagerService").invoke(null);
            Class.forName("android.view.IWindowManager")
                    .getMethod("getWindowInsets", int.class, IBinder.class, stateClass)
                    .invoke(service, display, null, state);
            Method sizeMethod = stateClass.getMethod("sourceSize");
            Method sourceAt = stateClass.getMethod("sourceAt", int.class);
            // A union into an empty Rect simply copies the first frame, so a single IME source
            // comes out unchanged.
            Rect frame = new Rect();
            int sources = (int) sizeMethod.invoke(state);
            for (int index = 0; index < sources; index++) {
                Object source = sourceAt.invoke(state, index);
                int type = (int) source.getClass().getMethod("getType").invoke(source);
                if ((type & WindowInsets.Type.ime()) != 0)
                    frame.union((Rect) source.getClass().getMethod("getFrame").invoke(source));
            }
            return frame;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return new Rect();
        }
    }

    /**
     * Returns false when the display is null or its IME is not recorded as visible. A known
     * non-empty frame is tested exactly; otherwise the rotation decides.
     */
    static boolean overlaps(Display display, Rect rect) {
        if (display == null || !Boolean.TRUE.equals(visible.get(display.getDisplayId()))) return false;
        Rect frame = frames.get(display.getDisplayId());
        if (frame != null && !frame.isEmpty()) return Rect.intersects(rect, frame);
        // With no frame recorded, rotation 180 always counts as an overlap and rotation 0 never
        // does.
        if (display.getRotation() == Surface.ROTATION_180) return true;
        if (display.getRotation() == Surface.ROTATION_0) return false;
        // For the remaining rotations the IME is assumed to cover the lower 55% of the real
        // screen; a 1000 px tall screen gives the band from y 450 to 1000.
        Point screen = new Point();
        display.getRealSize(screen);
        return Rect.intersects(rect, new Rect(0, Math.round(screen.y * 0.45f),
                screen.x, screen.y));
    }
}
