/*
 * Moves the SystemUI privacy-dot window and its capsule view to fixed corners while the framework
 * fullscreen option is on and the view is on the outer display in portrait, and puts them back
 * otherwise. An Xposed hook on WindowManagerGlobal's addView and updateViewLayout records each
 * privacy window's first layout params and swaps in the result of anchored(). After the call it
 * posts fixContent and refresh. refresh re-applies placement to every recorded window, setting the
 * own flag so the hook lets its update through unchanged. observe runs refresh again on config
 * changes and display events.
 */
package io.github.garsavan.mixflip2cover;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

final class PrivacyAnchor {
    private static final String TAG = "MF2C.Privacy";
    /**
     * First layout params seen for each privacy window, recorded with putIfAbsent, so they hold
     * the placement from before any change; weak keys let detached views be collected.
     */
    static final WeakHashMap<View, LayoutParams> windows = new WeakHashMap<>();
    /**
     * Original capsule gravity, leftMargin and rightMargin, in that index order, captured just
     * before the capsule is first moved.
     */
    static final WeakHashMap<View, int[]> capsuleLayouts = new WeakHashMap<>();
    // Set while this class updates a window itself, so the window hook lets the call through.
    static final ThreadLocal<Boolean> own = new ThreadLocal<>();
    /**
     * Set by the first observe call, so the listeners are registered only once.
     */
    static boolean observing;

    private PrivacyAnchor() {
    }

    /**
     * Compares class names up the superclass chain, so subclasses of the privacy-dot view also
     * match.
     */
    static boolean isPrivacy(View view) {
        Class<?> type = view.getClass();
        while (type != null) {
            if ("com.android.systemui.statusbar.privacy.PrivacyDotWindowView"
                    .equals(type.getName())) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }

    static boolean outer(View view) {
        return CoverGeometry.isOuterPortrait(view);
    }

    static LayoutParams copy(LayoutParams params) {
        return CoverGeometry.copy(params);
    }

    /**
     * Always works on a copy, so the caller's params are never changed. Under the mode, rotation 0
     * gives top-right at the edge inset, 180 gives top-left with y counted down from 1376, and any
     * other rotation returns an untouched copy.
     */
    static LayoutParams anchored(View view, LayoutParams incoming) {
        LayoutParams prepared = copy(incoming);
        if (ModuleConfig.frameworkFullscreen() && outer(view)) {
            int rotation = view.getDisplay().getRotation();
            // Non-positive heights such as MATCH_PARENT or WRAP_CONTENT fall back to the status
            // bar height. With a height of 100, rotation 180 gives y = 1376 - 100 = 1276.
            int height = prepared.height > 0 ? prepared.height : CoverGeometry.STATUS_BAR_HEIGHT;
            prepared.gravity = Gravity.TOP | Gravity.RIGHT;
            prepared.x = CoverGeometry.EDGE_INSET;
            prepared.y = CoverGeometry.EDGE_INSET;
            if (rotation == Surface.ROTATION_180) {
                prepared.gravity = Gravity.TOP | Gravity.LEFT;
                prepared.x = CoverGeometry.EDGE_INSET;
                prepared.y = 1376 - height;
            } else if (rotation != Surface.ROTATION_0) {
                // For 90 and 270 degrees nothing is moved, not even by the inset.
                return copy(incoming);
            }
            // Clearing the fit-insets types stops system bar insets from shifting the window, and
            // ALWAYS lets it lie over the display cutout.
            prepared.setFitInsetsTypes(0);
            prepared.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            return prepared;
        }
        // Outside the mode, only the placement fields are restored from the recorded params; size
        // and flags still come from the incoming params. With no record, the result is a plain
        // copy.
        LayoutParams previous = view != null ? windows.get(view) : null;
        if (previous != null) {
            prepared.x = previous.x;
            prepared.y = previous.y;
            prepared.gravity = previous.gravity;
            prepared.setFitInsetsTypes(previous.getFitInsetsTypes());
            prepared.layoutInDisplayCutoutMode = previous.layoutInDisplayCutoutMode;
        }
        return prepared;
    }

    /**
     * In mode and portrait, clears horizontal padding and centers the capsule vertically on the
     * right edge (rotation 0) or the left edge (180) with zero margins; otherwise it restores the
     * capsule snapshot. A missing field is ignored.
     */
    static void fixContent(View root) {
        if (ModuleConfig.frameworkFullscreen() && outer(root)) {
            int rotation = root.getDisplay().getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                root.setPadding(0, root.getPaddingTop(), 0, root.getPaddingBottom());
                try {
                    Object field = CoverGeometry.field(root, "mPrivacyCapsule");
                    if (field instanceof View capsule) {
                        ViewGroup.LayoutParams raw = capsule.getLayoutParams();
                        if (raw instanceof FrameLayout.LayoutParams capsuleParams) {
                            // putIfAbsent keeps the very first values, so later calls never
                            // overwrite the originals with the module's own values.
                            capsuleLayouts.putIfAbsent(capsule,
                                    new int[]{capsuleParams.gravity, capsuleParams.leftMargin, capsuleParams.rightMargin});
                            int gravity = Gravity.CENTER_VERTICAL
                                    | (rotation == Surface.ROTATION_180 ? Gravity.LEFT : Gravity.RIGHT);
                            // setLayoutParams requests a new layout, so it is only called when a
                            // value actually differs.
                            if (capsuleParams.gravity != gravity || capsuleParams.leftMargin != 0
                                    || capsuleParams.rightMargin != 0) {
                                capsuleParams.gravity = gravity;
                                capsuleParams.leftMargin = 0;
                                capsuleParams.rightMargin = 0;
                                capsule.setLayoutParams(capsuleParams);
                            }
                        }
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
        } else {
            try {
                Object field = CoverGeometry.field(root, "mPrivacyCapsule");
                if (field instanceof View capsule) {
                    // A snapshot exists only if the capsule was moved once; a capsule that was
                    // never moved is left alone.
                    Object snapshot = capsuleLayouts.get(capsule);
                    if (snapshot instanceof int[] values) {
                        ViewGroup.LayoutParams raw = capsule.getLayoutParams();
                        if (raw instanceof FrameLayout.LayoutParams capsuleParams
                                && (capsuleParams.gravity != values[0] || capsuleParams.leftMargin != values[1]
                                || capsuleParams.rightMargin != values[2])) {
                            capsuleParams.gravity = values[0];
                            capsuleParams.leftMargin = values[1];
                            capsuleParams.rightMargin = values[2];
                            capsule.setLayoutParams(capsuleParams);
                        }
                    }
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    static void refresh() {
        // Iterates a copy of the keys so the loop is not affected if the weak map changes during
        // the updates.
        for (View view : new ArrayList<>(windows.keySet())) {
            if (view == null || !view.isAttachedToWindow()) {
                continue;
            }
            try {
                WindowManager manager = view.getContext().getSystemService(WindowManager.class);
                if (manager == null) {
                    continue;
                }
                ViewGroup.LayoutParams raw = view.getLayoutParams();
                if (!(raw instanceof LayoutParams)) {
                    continue;
                }
                LayoutParams params = anchored(view, (LayoutParams) raw);
                // The flag makes the window hook pass this already anchored update through;
                // removing it in finally lets later calls on this thread be intercepted again.
                own.set(true);
                try {
                    manager.updateViewLayout(view, params);
                } finally {
                    own.remove();
                }
                // getMethod finds only a public updateLayout. For the classes hooked in install,
                // that call also runs fixContent after the original. An exception skips only this
                // view.
                view.getClass().getMethod("updateLayout").invoke(view);
                fixContent(view);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Display events are delivered on the main looper, the same thread the posted hook work uses.
     */
    static void observe(Context context) {
        if (observing) {
            return;
        }
        observing = true;
        ModuleConfig.addListener(PrivacyAnchor::refresh);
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
    }

    /**
     * Missing privacy classes or methods are skipped silently, but a failure to load
     * WindowManagerGlobal is thrown to the caller.
     */
    static void install(XposedModule module, ClassLoader classLoader) throws Exception {
        String[] core = {
                "com.android.systemui.statusbar.privacy.PrivacyDotWindowView",
                "com.android.systemui.statusbar.privacy.PrivacyFlaresView"
        };
        for (String className : core) {
            try {
                Class<?> type = classLoader.loadClass(className);
                Method update = type.getDeclaredMethod("updateLayout");
                // Runs the original first, then fixes content. Errors are only logged, so the
                // original result is always returned.
                module.hook(update).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        fixContent((View) chain.getThisObject());
                    } catch (RuntimeException ex) {
                        Log.w(TAG, "privacy content layout skipped", ex);
                    }
                    return result;
                });
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            }
        }
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        // Hooks every overload of addView or updateViewLayout whose first parameter is a View and
        // that has at least two parameters; the second argument's type is checked at call time.
        for (Method method : global.getDeclaredMethods()) {
            if (!(method.getName().equals("addView") || method.getName().equals("updateViewLayout"))) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length < 2 || parameters[0] != View.class) {
                continue;
            }
            module.hook(method).intercept(chain -> {
                // Unchanged calls: the module's own update, a view that is not a privacy window,
                // or a second argument that is not WindowManager.LayoutParams.
                if (Boolean.TRUE.equals(own.get()) || !(chain.getArg(0) instanceof View view)
                        || !isPrivacy(view) || !(chain.getArg(1) instanceof LayoutParams params)) {
                    return chain.proceed();
                }
                Object[] arguments = null;
                try {
                    windows.putIfAbsent(view, copy(params));
                    arguments = chain.getArgs().toArray();
                    arguments[1] = anchored(view, params);
                } catch (RuntimeException ex) {
                    Log.w(TAG, "privacy window anchor skipped", ex);
                }
                // If preparing the arguments failed, the call goes ahead with the original
                // arguments and nothing is posted.
                Object result = arguments != null ? chain.proceed(arguments) : chain.proceed();
                if (arguments != null) {
                    // Posted so the content fix and the full refresh run after the window add or
                    // update has taken effect.
                    view.post(() -> {
                        try {
                            fixContent(view);
                            refresh();
                        } catch (RuntimeException ex) {
                            Log.w(TAG, "privacy refresh skipped", ex);
                        }
                    });
                }
                return result;
            });
        }
    }
}
