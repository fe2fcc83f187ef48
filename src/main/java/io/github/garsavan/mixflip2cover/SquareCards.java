/*
 * Hooks the three Resources dimension getters so that reading one of four card-height dimensions
 * of the installed package returns the paired width dimension instead. This makes those cards as
 * tall as they are wide when the live island option is on and the process counts as outer. On the
 * first hooked call the resource ids are looked up by name and cached in volatile arrays. A
 * thread-local flag stops the replacement read of the width from being swapped again.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

final class SquareCards {
    private static final String TAG = "MF2C.Cards";
    // Set while the width resource is read, so the hook does not replace that call too.
    private static final ThreadLocal<Boolean> own = new ThreadLocal<>();
    /**
     * HEIGHTS[i] is paired with WIDTHS[i], so the two arrays must keep the same order and length.
     */
    private static final String[] HEIGHTS = {
            "decor_loop_view_height", "decor_window_height",
            "launcher_widget_stack_loop_view_height", "watch_height"};
    private static final String[] WIDTHS = {
            "decor_loop_view_width", "decor_window_width",
            "launcher_widget_stack_loop_view_width", "watch_width"};
    private static volatile String ownerPackage;
    /**
     * Null until resolve succeeds; an entry of 0 means that dimension name was not found.
     */
    private static volatile int[] heightIds;
    private static volatile int[] widthIds;
    private static volatile boolean resolveFailedLogged;

    private SquareCards() {
    }

    /**
     * When the default display state is unknown, the process flag decides. Otherwise, since &&
     * binds tighter than ||, the result is true for one hard-coded package or whenever the default
     * display is outer.
     */
    static boolean outer() {
        Boolean defaultOuter = CoverGeometry.defaultDisplayOuter();
        if (defaultOuter == null) {
            return AppCompatibility.outerProcess;
        }
        Application application = CoverGeometry.application();
        return application != null && "com.miui.fliphome".equals(application.getPackageName()) || defaultOuter;
    }

    static boolean active() {
        return ModuleConfig.liveIslandEnabled() && outer();
    }

    static void install(XposedModule module, String packageName)
            throws ReflectiveOperationException {
        ownerPackage = packageName;
        // Each getter takes an int id. The Method is passed along so the width is read through the
        // same getter, and the return type (float or int) matches.
        for (String name : new String[]{"getDimension", "getDimensionPixelSize", "getDimensionPixelOffset"}) {
            Method method = Resources.class.getDeclaredMethod(name, int.class);
            module.hook(method).intercept(chain -> {
                if (Boolean.TRUE.equals(own.get())) {
                    return chain.proceed();
                }
                Object result = null;
                try {
                    // Any failure or null result falls back to the original call.
                    result = replacement(method, chain.getThisObject(), chain.getArg(0));
                } catch (Throwable ignored) {
                }
                return result != null ? result : chain.proceed();
            });
        }
    }

    private static Object replacement(Method method, Object receiver, Object argument) throws Throwable {
        if (!(argument instanceof Integer rawId) || !(receiver instanceof Resources resources)) {
            return null;
        }
        int id = rawId;
        int[] heights = heightIds;
        // Ids are resolved lazily; heightIds stays null only until resolve caches arrays.
        if (heights == null && (heights = resolve()) == null) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < heights.length; i++) {
            // The id != 0 test keeps names that were not found (stored as 0) from matching id 0.
            if (heights[i] == id && id != 0) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        int widthId = widthIds[index];
        if (widthId == 0 || !ModuleConfig.liveIslandEnabled()) {
            return null;
        }
        String scope = ownerPackage;
        // The id must belong to the owner package and carry the expected entry name, because the
        // same id number can also occur in another package's resources.
        if (!scope.equals(resources.getResourcePackageName(id))
                || !HEIGHTS[index].equals(resources.getResourceEntryName(id))) {
            return null;
        }
        // In the hard-coded package the swap ignores the display check; elsewhere it needs
        // outer().
        if (!"com.miui.fliphome".equals(scope) && !outer()) {
            return null;
        }
        own.set(true);
        try {
            // For example, getDimensionPixelSize on decor_window_height returns
            // getDimensionPixelSize on decor_window_width.
            return method.invoke(resources, widthId);
        } finally {
            own.remove();
        }
    }

    private static int[] resolve() {
        String packageName = ownerPackage;
        Application application = CoverGeometry.application();
        // Returns null without caching, so a later call tries again.
        if (packageName == null || application == null) {
            return null;
        }
        try {
            Resources resources = application.getResources();
            int[] heights = new int[HEIGHTS.length];
            int[] widths = new int[WIDTHS.length];
            for (int i = 0; i < HEIGHTS.length; i++) {
                heights[i] = resources.getIdentifier(HEIGHTS[i], "dimen", packageName);
                widths[i] = resources.getIdentifier(WIDTHS[i], "dimen", packageName);
            }
            // Widths are published before heights. A thread that reads the new volatile heightIds
            // is then guaranteed to see widthIds as well.
            widthIds = widths;
            heightIds = heights;
            return heights;
        } catch (RuntimeException ex) {
            if (!resolveFailedLogged) {
                resolveFailedLogged = true;
                Log.w(TAG, "card size resources unavailable", ex);
            }
            // After a failure, zero-filled arrays are cached so no id matches and the lookup is
            // not retried.
            int[] heights = new int[HEIGHTS.length];
            widthIds = new int[WIDTHS.length];
            heightIds = heights;
            return heights;
        }
    }
}
