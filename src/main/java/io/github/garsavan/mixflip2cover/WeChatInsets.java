/*
 * Makes several WeChat internals report CoverResourceOverlay.COVER_APP_STATUS_BAR_PX as the top
 * inset, but only for contexts that pass active. These are a verified WeChat version, the outer
 * portrait process, a context not on the inner screen, and the module's WeChat settings switched
 * on. isVerifiedVersion reads and caches the version result, and safeActive wraps active so a hook
 * never throws into WeChat. install loads classes through WeChat's class loader. It hooks four
 * static int methods of ol and two methods of HomeUI$FitSystemWindowLayoutView, then deoptimizes
 * every concrete method of a fixed class list. The three class sets stop a repeated install from
 * hooking or deoptimizing the same class twice.
 */
package io.github.garsavan.mixflip2cover;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class WeChatInsets {
    private static final String TAG = "MF2C.WeChat";

    /**
     * Upper bound of the accepted versionCode range. A version equal to it is rejected, so the
     * range is MIN_VERIFIED_VERSION inclusive to this value exclusive.
     */
    static final long MAX_VERIFIED_VERSION_EXCLUSIVE = 3240;

    static final long MIN_VERIFIED_VERSION = 3200;

    /**
     * Cached version result: null until a non-null Context has been checked, then fixed for the
     * rest of the process.
     */
    static volatile Boolean supported;

    /**
     * Classes already handled by each section of install; a false result from Set.add is what
     * makes a repeated install skip that class.
     */
    static final Set<Class<?>> installed = ConcurrentHashMap.newKeySet();

    static final Set<Class<?>> fitInstalled = ConcurrentHashMap.newKeySet();

    static final Set<Class<?>> deoptimized = ConcurrentHashMap.newKeySet();

    /**
     * Counts activations of the ol hooks so that only the first 8 are written to ModLog.
     */
    static final AtomicInteger logged = new AtomicInteger();

    private WeChatInsets() {
    }

    static boolean isVerifiedVersion(Context context) {
        Boolean value = supported;
        // With a null Context and nothing cached, the method returns false without caching, so a
        // later call with a real Context still does the lookup.
        if (value == null && context != null) {
            long version = -1;
            try {
                version = context.getPackageManager()
                        .getPackageInfo("com.tencent.mm", 0)
                        .getLongVersionCode();
                value = version >= MIN_VERIFIED_VERSION && version < MAX_VERIFIED_VERSION_EXCLUSIVE;
            } catch (Throwable ignored) {
                // Any failure, including WeChat not being installed, is cached as unsupported, and
                // the warning then shows version -1.
                value = false;
            }
            supported = value;
            if (!value) {
                Log.w(TAG, "WeChat versionCode " + version
                        + " outside verified range [" + MIN_VERIFIED_VERSION + ", "
                        + MAX_VERIFIED_VERSION_EXCLUSIVE + "); WeChat adaptation skipped");
            }
        }
        return Boolean.TRUE.equals(value);
    }

    static boolean active(Context context) {
        // isVerifiedVersion runs first, so the version lookup and its cache happen before any
        // runtime or config check, and the chain stops at the first false.
        return isVerifiedVersion(context)
                && FrameworkRuntime.active()
                && AppCompatibility.outerProcess
                && AppCompatibility.portraitProcess
                && !AppCompatibility.isInnerScreenContext(context)
                && ModuleConfig.immersiveEnabled()
                && ModuleConfig.compatEnabled("com.tencent.mm");
    }

    private static boolean safeActive(Object target) {
        try {
            // Non-Context targets and any exception from the checks both give false, so the hook
            // falls back to chain.proceed.
            return target instanceof Context && active((Context) target);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Forces WeChat's status bar height helpers and the HomeUI inset cache to 30 in
     * verified contexts, then deoptimizes the affected classes so the hooks are reached.
     */
    static void install(XposedModule module, ClassLoader cl) {
        try {
            Class<?> clazz = cl.loadClass("com.tencent.mm.ui.ol");
            // The class is marked before hooking. If a later name is missing or has the wrong
            // shape, the exception abandons the remaining names, hooks already placed stay, and
            // repeated calls do not retry.
            if (installed.add(clazz)) {
                String[] names = {"h", "i", "j", "k"};
                for (String methodName : names) {
                    // i and k are looked up with (Context, int) parameters, h and j with (Context)
                    // alone; any other signature throws into the outer catch.
                    Method method = clazz.getDeclaredMethod(methodName,
                            methodName.equals("i") || methodName.equals("k")
                                    ? new Class<?>[]{Context.class, int.class}
                                    : new Class<?>[]{Context.class});
                    if (method.getReturnType() != int.class
                            || !Modifier.isStatic(method.getModifiers())) {
                        throw new NoSuchMethodException(methodName);
                    }
                    module.hook(method).intercept(chain -> {
                        boolean active = false;
                        try {
                            // Argument 0 is the Context parameter that all four signatures share.
                            active = safeActive(chain.getArg(0));
                        } catch (Throwable ignored) {
                        }
                        if (active) {
                            if (logged.getAndIncrement() < 8) {
                                ModLog.i(TAG, "verified status height "
                                        + methodName + " -> 30");
                            }
                            return CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                        }
                        return chain.proceed();
                    });
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }

        try {
            Class<?> host = cl.loadClass("com.tencent.mm.ui.HomeUI$FitSystemWindowLayoutView");
            Field cache = host.getDeclaredField("d");
            cache.setAccessible(true);
            // The field type is checked before fitInstalled.add, so a mismatch leaves the class
            // both unmarked and unhooked.
            if (cache.getType() != int.class) {
                throw new NoSuchFieldException("cache type");
            }
            if (fitInstalled.add(host)) {
                Method getter = host.getDeclaredMethod("getCacheInsetsTop");
                module.hook(getter).intercept(chain -> {
                    try {
                        Object target = chain.getThisObject();
                        if (target instanceof View && safeActive(((View) target).getContext())) {
                            return CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                        }
                    } catch (Throwable ignored) {
                    }
                    return chain.proceed();
                });

                Method fit = host.getDeclaredMethod("fitSystemWindows", Rect.class);
                module.hook(fit).intercept(chain -> {
                    Object[] changed = null;
                    try {
                        Object target = chain.getThisObject();
                        if (target instanceof View
                                && safeActive(((View) target).getContext())
                                && chain.getArg(0) instanceof Rect) {
                            View view = (View) target;
                            Rect old = (Rect) chain.getArg(0);
                            // The view's int field d is overwritten as well as the inset passed
                            // on, so later reads of d through getCacheInsetsTop's original body
                            // see the same value.
                            cache.setInt(view, CoverResourceOverlay.COVER_APP_STATUS_BAR_PX);
                            // A copy is passed on so the caller's Rect stays unchanged; only top
                            // is replaced, and the other edges keep their values.
                            Rect copy = new Rect(old);
                            copy.top = CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                            changed = new Object[]{copy};
                        }
                    } catch (Throwable ignored) {
                    }
                    // changed stays null for inactive contexts or after any exception, and then
                    // the original argument is used.
                    return changed != null ? chain.proceed(changed) : chain.proceed();
                });
                ModLog.i(TAG, "verified HomeUI cache hooks installed");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }

        String[] deopt = {
                "com.tencent.mm.ui.ol",
                "com.tencent.mm.ui.HomeUI",
                "com.tencent.mm.ui.HomeUI$FitSystemWindowLayoutView",
                "com.tencent.mm.plugin.taskbar.ui.b0",
                "com.tencent.mm.plugin.taskbar.ui.TaskBarContainer"
        };
        for (String className : deopt) {
            try {
                Class<?> clazz = cl.loadClass(className);
                if (deoptimized.add(clazz)) {
                    // Abstract and native methods have no bytecode body, so only the other
                    // declared methods are deoptimized.
                    for (Method method : clazz.getDeclaredMethods()) {
                        if (!Modifier.isAbstract(method.getModifiers())
                                && !Modifier.isNative(method.getModifiers())) {
                            module.deoptimize(method);
                        }
                    }
                }
            } catch (ClassNotFoundException | RuntimeException | LinkageError ignored) {
            }
        }
    }
}
