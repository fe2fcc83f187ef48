/*
 * Holds process-wide caches: the Application, found by reflecting on ActivityThread; whether the
 * default display is outer; the outer display; keyguard and interactive state; and reflected
 * fields and methods. The display caches are trusted only once a display listener is registered,
 * and any display being added, removed or changed clears them and forces a device-state refresh.
 * Device state is queried at most once per 500 ms, and screen on, screen off and user-present
 * broadcasts force the next query. The field and method caches store misses as well as hits, so
 * each missing member of a class is searched for only once.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

final class CoverGeometry {
    static final String SYSTEMUI = "com.android.systemui";
    static final String FLIPHOME = "com.miui.fliphome";
    static final String STATUS_BAR_PERMISSION = "android.permission.STATUS_BAR_SERVICE";
    static final int STATUS_BAR_HEIGHT = 114;
    static final int CARD_SIZE = 356;
    static final int PANEL_CENTER_X = 1009;
    static final int EDGE_INSET = 16;
    static final int NATIVE_STATUS_TOP = 150;
    static final int NATIVE_STATUS_BOTTOM = 170;

    static final float PANEL_DESIGN_WIDTH = 100f;
    static final float PANEL_DESIGN_HEIGHT = 150f;
    static final float PANEL_DESIGN_ANCHOR_Y = 88f;

    /**
     * A sentinel stored to record failed lookups, because ConcurrentHashMap cannot hold null
     * values.
     */
    private static final Object MISSING = new Object();
    /**
     * Per class, maps a field name to its Field or to MISSING.
     */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Object>> FIELDS =
            new ConcurrentHashMap<>();
    /**
     * Per class, keyed by the method name plus the parameter count, not the parameter types.
     */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Object>> METHODS =
            new ConcurrentHashMap<>();
    private static final long STATE_TTL_MS = 500L;
    /**
     * Display-listener and screen-receiver callbacks are delivered on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile Application application;
    private static volatile Method currentApplication;
    private static volatile boolean displayListenerRegistered;
    private static volatile boolean screenReceiverRegistered;
    private static volatile Boolean defaultDisplayOuter;
    private static volatile Display outerDisplay;
    /**
     * The cached outerDisplay, including a null result, is returned only while this is true.
     */
    private static volatile boolean outerDisplayValid;
    private static volatile boolean keyguardLocked;
    private static volatile boolean interactive = true;
    /**
     * 0 marks the device state as stale.
     */
    private static volatile long stateCheckedAt;

    private CoverGeometry() {
    }

    /**
     * The first successful lookup is kept and also registers the display listener. A failed lookup
     * leaves the field null, so the next call retries.
     */
    static Application application() {
        Application cached = application;
        if (cached != null) {
            return cached;
        }
        try {
            Method method = currentApplication;
            if (method == null) {
                method = Class.forName("android.app.ActivityThread")
                        .getDeclaredMethod("currentApplication");
                method.setAccessible(true);
                currentApplication = method;
            }
            cached = (Application) method.invoke(null);
        } catch (Throwable ignored) {
        }
        if (cached != null) {
            application = cached;
            ensureDisplayListener(cached);
        }
        return cached;
    }

    /**
     * Returns null when no Application is available. A RuntimeException is cached as FALSE until
     * the next display event clears it.
     */
    static Boolean defaultDisplayOuter() {
        Boolean cached = defaultDisplayOuter;
        if (cached != null) {
            return cached;
        }
        Application app = application();
        if (app == null) {
            return null;
        }
        try {
            DisplayManager displayManager = app.getSystemService(DisplayManager.class);
            cached = CoverDisplay.isOuterDisplay(displayManager != null
                    ? displayManager.getDisplay(Display.DEFAULT_DISPLAY)
                    : null);
        } catch (RuntimeException ignored) {
            cached = Boolean.FALSE;
        }
        defaultDisplayOuter = cached;
        return cached;
    }

    /**
     * If the listener could not be registered, outerDisplayValid stays false and every call
     * queries DisplayManager again.
     */
    static Display outerDisplay(Context context) {
        if (outerDisplayValid) {
            return outerDisplay;
        }
        if (context == null) {
            context = application();
        }
        if (context == null) {
            return null;
        }
        ensureDisplayListener(context);
        Display display = null;
        try {
            DisplayManager manager = context.getSystemService(DisplayManager.class);
            display = CoverDisplay.findOuterDisplay(manager);
        } catch (RuntimeException ignored) {
        }
        outerDisplay = display;
        // The display is stored before the flag is set, so a reader that sees the flag as true
        // also sees the display written by this call.
        outerDisplayValid = displayListenerRegistered;
        return display;
    }

    static boolean isOuterPortrait(View view) {
        return view != null && CoverDisplay.isOuterPortraitDisplay(view.getDisplay());
    }

    /**
     * May return state that is up to 500 ms old, unless a screen broadcast has invalidated it.
     */
    static boolean keyguardLocked(Context context) {
        refreshDeviceState(context);
        return keyguardLocked;
    }

    static boolean interactive(Context context) {
        refreshDeviceState(context);
        return interactive;
    }

    static void invalidateDeviceState() {
        stateCheckedAt = 0L;
    }

    private static void refreshDeviceState(Context context) {
        long now = SystemClock.uptimeMillis();
        // Example: after a check at uptime 1000, a call at 1400 returns early, while a call at
        // 1500 queries again.
        if (stateCheckedAt != 0L && now - stateCheckedAt < STATE_TTL_MS) {
            return;
        }
        if (context == null) {
            context = application();
        }
        if (context == null) {
            return;
        }
        // The receiver is registered before the timestamp is set, so screen events after this
        // point can invalidate the result.
        ensureScreenReceiver(context);
        // The timestamp is set before the queries, so a query that throws keeps the previous value
        // for the next 500 ms.
        stateCheckedAt = now;
        try {
            KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
            // A missing KeyguardManager is treated as unlocked.
            keyguardLocked = keyguard != null && keyguard.isKeyguardLocked();
        } catch (RuntimeException ignored) {
        }
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            // A missing PowerManager is treated as interactive.
            interactive = power == null || power.isInteractive();
        } catch (RuntimeException ignored) {
        }
    }

    private static void ensureScreenReceiver(Context context) {
        if (screenReceiverRegistered) {
            return;
        }
        // The volatile flag is checked again under the class lock, so concurrent callers register
        // only one receiver.
        synchronized (CoverGeometry.class) {
            if (screenReceiverRegistered) {
                return;
            }
            try {
                // Registers on the application context when one exists, otherwise on the context
                // given.
                Context app = context.getApplicationContext() != null
                        ? context.getApplicationContext()
                        : context;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ignored, Intent intent) {
                        invalidateDeviceState();
                    }
                }, filter, null, MAIN, Context.RECEIVER_NOT_EXPORTED);
                // Set only after registration succeeds, so a failure is retried on the next
                // refresh.
                screenReceiverRegistered = true;
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void ensureDisplayListener(Context context) {
        if (displayListenerRegistered || context == null) {
            return;
        }
        synchronized (CoverGeometry.class) {
            if (displayListenerRegistered) {
                return;
            }
            try {
                DisplayManager manager = context.getSystemService(DisplayManager.class);
                if (manager == null) {
                    // Returning here leaves the flag false, so a later call tries again.
                    return;
                }
                manager.registerDisplayListener(new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {
                        invalidateDisplays();
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {
                        invalidateDisplays();
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                        invalidateDisplays();
                    }
                }, MAIN);
                displayListenerRegistered = true;
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Clears both display caches and marks the device state stale, so the next reads query
     * everything again.
     */
    private static void invalidateDisplays() {
        outerDisplayValid = false;
        outerDisplay = null;
        defaultDisplayOuter = null;
        invalidateDeviceState();
    }

    /**
     * A null target gives null. A field absent from the whole class chain throws
     * NoSuchFieldException.
     */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        return field.get(target);
    }

    static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        if (target == null) {
            return;
        }
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.set(target, value);
    }

    /**
     * Walks from the given class up through its superclasses and takes the first declared field
     * with the name, whatever its visibility.
     */
    static Field findField(Class<?> type, String name) {
        ConcurrentHashMap<String, Object> cache = FIELDS.computeIfAbsent(type,
                ignored -> new ConcurrentHashMap<>());
        Object cached = cache.get(name);
        if (cached != null) {
            return cached instanceof Field ? (Field) cached : null;
        }
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                cache.put(name, field);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException ignored) {
                break;
            }
        }
        cache.put(name, MISSING);
        return null;
    }

    static WindowManager.LayoutParams copy(WindowManager.LayoutParams params) {
        WindowManager.LayoutParams copied = new WindowManager.LayoutParams();
        copied.copyFrom(params);
        return copied;
    }

    static final Class<?>[] NO_PARAMS = {};
    static final Class<?>[] STRING_PARAM = {String.class};

    /**
     * getMethod finds only public methods, inherited ones included. Overloads with the same
     * parameter count share one cache entry, so the first lookup decides what later lookups with
     * that count get.
     */
    static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        ConcurrentHashMap<String, Object> cache = METHODS.computeIfAbsent(type,
                ignored -> new ConcurrentHashMap<>());
        String key = name + "/" + parameters.length;
        Object cached = cache.get(key);
        if (cached != null) {
            return cached instanceof Method ? (Method) cached : null;
        }
        Object found;
        try {
            Method method = type.getMethod(name, parameters);
            method.setAccessible(true);
            found = method;
        } catch (NoSuchMethodException | RuntimeException ignored) {
            found = MISSING;
        }
        cache.put(key, found);
        return found instanceof Method ? (Method) found : null;
    }

    /**
     * A null target gives null without any lookup. A method that is not found throws
     * NoSuchMethodException.
     */
    static Object invoke(Object target, String name, Class<?>[] parameters, Object... arguments)
            throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Method method = findMethod(target.getClass(), name, parameters);
        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        return method.invoke(target, arguments);
    }
}
