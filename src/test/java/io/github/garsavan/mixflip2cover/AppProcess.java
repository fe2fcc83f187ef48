package io.github.garsavan.mixflip2cover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.github.libxposed.api.XposedModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import stub.Framework;

/**
 * The supported app's process as the framework starts it on the cover display: the device and
 * the ready framework are played through Robolectric, the module's process-wide state is reset,
 * and SystemUiEntry gets onPackageReady for the app under test (see AppProcessRunner).
 */
final class AppProcess {
    private AppProcess() {
    }

    /**
     * Starts the module in this app's process, with the framework ready and default settings: the
     * framework's onPackageReady, then the app creating its Application through Instrumentation.
     */
    static void start() throws Throwable {
        reset();
        ShadowBuild.setDevice("bixi");
        ShadowBuild.setVersionIncremental("OS4.0.1.0.WNFCNXM");
        ShadowSystemProperties.override(FrameworkRuntime.READY, FrameworkRuntime.VERSION);
        SystemUiEntry entry = Framework.loadModule(SystemUiEntry.class);
        Framework.packageReady(entry, RuntimeEnvironment.getApplication().getPackageName(),
                AppProcess.class.getClassLoader(), true);
        call(method(Instrumentation.class, "callApplicationOnCreate", Application.class),
                new Instrumentation(), RuntimeEnvironment.getApplication());
    }

    /** Writes a setting as the module's settings app does, then lets its listeners run. */
    static void settings(String key, boolean value) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(ModuleConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).commit();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app calling a hooked method: through the module's hooks, then the original. */
    static Object call(Method method, Object self, Object... args) throws Throwable {
        return XposedModule.callHooked(method, self, args);
    }

    static Method method(Class<?> owner, String name, Class<?>... parameters) throws Exception {
        return owner.getDeclaredMethod(name, parameters);
    }

    /** The activity thread resuming an activity through Instrumentation, as the app's does. */
    static void resume(Activity activity) throws Throwable {
        call(method(Instrumentation.class, "callActivityOnResume", Activity.class),
                new Instrumentation(), activity);
        idle();
    }

    /**
     * Adds a full-width view of the given height and top margin, with the app's view id of that
     * name (none for null).
     */
    static <T extends View> T add(ViewGroup parent, T view, String id, int height, int top) {
        if (id != null) {
            view.setId(view.getResources().getIdentifier(id, "id",
                    view.getContext().getPackageName()));
        }
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = top;
        parent.addView(view, params);
        return view;
    }

    /**
     * Puts the module's process-wide state back to how a fresh process holds it: hooks, settings,
     * the framework-ready cache and the app-side classes' statics.
     */
    static void reset() throws Exception {
        XposedModule.clearHooks();
        resetStatics(FrameworkRuntime.class);
        resetStatics(ModuleConfig.class, "listeners");
        resetStatics(AppCompatibility.class, "compatActivityResources", "startedActivities",
                "hookedWeTypeClassLoaders", "states", "overriddenOriginals", "statusHeightIdCache",
                "nativeCoverActivityCache", "savedCandidateBackgrounds", "windowInsetsCompatTag");
        set(AppCompatibility.class, "packageName", "");
        for (String name : new String[]{"packageVersionCode", "lastImeAdaptedWidth",
                "lastImeBoundsRotation", "cachedCoverImePathW", "cachedCoverImePathH"}) {
            Field field = AppCompatibility.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.getType() == long.class) field.setLong(null, -1L);
            else field.setInt(null, -1);
        }
        resetStatics(AppLayoutAdapters.class, "calendars", "meituans", "xiaomiShops", "miHealths",
                "qqs", "placeholders", "layoutListeners");
        resetStatics(AppLayoutAdapters.MeituanLayout.class);
        resetStatics(AppLayoutAdapters.XiaomiShopLayout.class);
        resetStatics(WeChatInsets.class, "installed", "fitInstalled", "deoptimized");
        WeChatInsets.logged.set(0);
        resetStatics(WeChatTabLayout.class, "activities", "lists", "trackedClasses");
    }

    /** Sets every non-final static of the class to its type's zero, and empties the named ones. */
    private static void resetStatics(Class<?> type, String... emptied) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || field.isSynthetic()) continue;
            field.setAccessible(true);
            if (!Modifier.isFinal(modifiers)) {
                Class<?> kind = field.getType();
                if (kind == boolean.class) field.setBoolean(null, false);
                else if (kind == int.class) field.setInt(null, 0);
                else if (kind == long.class) field.setLong(null, 0L);
                else if (!kind.isPrimitive()) field.set(null, null);
                continue;
            }
            for (String name : emptied) {
                if (!name.equals(field.getName())) continue;
                Object value = field.get(null);
                if (value instanceof Collection<?> collection) collection.clear();
                else if (value instanceof Map<?, ?> map) map.clear();
                else {
                    Method clear = value.getClass().getDeclaredMethod("clear");
                    clear.setAccessible(true);
                    clear.invoke(value);
                }
            }
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
