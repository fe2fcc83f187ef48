package io.github.garsavan.mixflip2cover;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Launcher side of the native widget region: fits the launcher's widget pager into the compact
 * island box under the orb, and joins the launcher parts that feed it (pinned apps, keyboard
 * state, icon centre, right-pane answer).
 */
final class WidgetAnchor {
    private static final String TAG = "MF2C.Widget";
    private static final String OVERLAY_CLASS =
            "com.miui.fliphome.widget.ui.WatchOverlayGroupView";
    private static final String LAUNCHER_ACTIVITY = "com.miui.fliphome.FlipLauncher";
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Widget overlays seen by the constructor hook. Weak keys let a dropped overlay be collected.
     */
    private static final Set<View> overlays =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Each fitted pager's own scaleX, scaleY, translationX, translationY, pivotX and pivotY, taken
     * before the first fit and put back on restore.
     */
    private static final WeakHashMap<View, float[]> placements = new WeakHashMap<>();
    // Pagers this class made INVISIBLE, so only a pager hidden here is shown again.
    private static final Set<View> hidden = Collections.newSetFromMap(new WeakHashMap<>());
    private static float iconCenter = -1f;
    private static boolean deskShowing;
    static boolean observing;

    private WidgetAnchor() {
    }

    static void install(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> overlayClass = loader.loadClass(OVERLAY_CLASS);
        // Every overlay re-fits its pager after each of its layouts.
        for (Constructor<?> constructor : overlayClass.getDeclaredConstructors()) {
            module.hook(constructor).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    if (chain.getThisObject() instanceof View overlay && overlays.add(overlay)) {
                        overlay.addOnLayoutChangeListener((view, left, top, right, bottom,
                                oldLeft, oldTop, oldRight, oldBottom) -> fit(view));
                    }
                } catch (RuntimeException error) {
                    Log.w(TAG, "widget overlay tracking skipped", error);
                }
                return result;
            });
        }
        PinnedAppsWidget.install(module, loader);
        // submitList belongs to the adapter's superclass, which other adapters share, so only the
        // recent-task adapter's lists are filtered.
        Method submitList = PinnedAppsWidget.submitListMethod;
        if (submitList != null) {
            Class<?> adapterClass = loader.loadClass(PinnedAppsWidget.RECENT_ADAPTER_CLASS);
            module.hook(submitList).intercept(chain -> {
                Object adapter = chain.getThisObject();
                if (!adapterClass.isInstance(adapter)) {
                    return chain.proceed();
                }
                return chain.proceed(new Object[]{
                        PinnedAppsWidget.filterSubmitList(adapter, (List<?>) chain.getArg(0))});
            });
        }
        ModLog.i(TAG, "native widget region hooks ready");
    }

    static void observe(Context context) {
        if (observing) {
            return;
        }
        observing = true;
        try {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            ImeAvoidance.start(appContext, WidgetAnchor::refresh, false);
            DesktopAlignment.listenLocal(center -> {
                iconCenter = center;
                refresh();
            });
            ModuleConfig.addListener(WidgetAnchor::refresh);
            DisplayManager manager = appContext.getSystemService(DisplayManager.class);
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
                }, main);
            }
            if (appContext instanceof Application application) {
                application.registerActivityLifecycleCallbacks(new DeskTracker());
            }
            // SystemUI asks for the right-pane state when its tint receiver starts. Only senders
            // holding STATUS_BAR_SERVICE are answered.
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context received, Intent intent) {
                    answerRightPane(appContext);
                }
            }, new IntentFilter(NativeStatusStyle.ACTION_QUERY_RIGHT_PANE_BG),
                    "android.permission.STATUS_BAR_SERVICE", main, Context.RECEIVER_EXPORTED);
            refresh();
        } catch (RuntimeException error) {
            Log.w(TAG, "native widget region observer unavailable", error);
        }
    }

    /**
     * Replies with whether the launcher's desk is showing and whether the wallpaper on the cover
     * display is dark. appColor is 0, since the launcher has no app color; SystemUI keeps its own.
     * Unknown wallpaper darkness leaves wallpaperDark out, so SystemUI keeps its last reading.
     */
    private static void answerRightPane(Context context) {
        try {
            Intent reply = new Intent(NativeStatusStyle.ACTION_RIGHT_PANE_BG)
                    .setPackage("com.android.systemui")
                    .putExtra("isDesk", deskShowing)
                    .putExtra("appColor", 0);
            Boolean dark = wallpaperDark(context);
            if (dark != null) {
                reply.putExtra("wallpaperDark", dark.booleanValue());
            }
            context.sendBroadcast(reply);
        } catch (RuntimeException error) {
            Log.w(TAG, "right pane answer skipped", error);
        }
    }

    /**
     * HINT_SUPPORTS_DARK_TEXT marks a light wallpaper, as in NativeStatusStyle.wallpaperInk. Null
     * when the colors of the cover display's wallpaper cannot be read.
     */
    private static Boolean wallpaperDark(Context context) {
        try {
            Display display = CoverGeometry.outerDisplay(context);
            // A display context makes WallpaperManager read that display's wallpaper colors.
            Context wallpaperContext = display != null
                    ? context.createDisplayContext(display) : context;
            WallpaperManager wallpapers = wallpaperContext.getSystemService(WallpaperManager.class);
            WallpaperColors colors = wallpapers != null
                    ? wallpapers.getWallpaperColors(WallpaperManager.FLAG_SYSTEM) : null;
            return colors != null
                    ? (colors.getColorHints() & WallpaperColors.HINT_SUPPORTS_DARK_TEXT) == 0
                    : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    static void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(WidgetAnchor::refresh);
            return;
        }
        // Iterates a copy, because a weak set can lose entries at any time.
        for (View overlay : new ArrayList<>(overlays)) {
            if (overlay != null) {
                fit(overlay);
            }
        }
    }

    /**
     * Scales the pager uniformly into the island box for its own size, centred as LiveIsland's
     * Host centres the card, and hides it while the keyboard covers the box. Outside square cards,
     * off the cover display, or where no box fits, the pager gets its own placement back.
     */
    private static void fit(View overlay) {
        try {
            if (!(CoverGeometry.field(overlay, "mPagerView") instanceof View pager)) {
                return;
            }
            Display display = pager.getDisplay();
            int width = pager.getWidth();
            int height = pager.getHeight();
            LiveIslandGeometry.Box target = null;
            if (SquareCards.active() && CoverDisplay.isOuter(display) && width > 0 && height > 0) {
                float density = pager.getResources().getDisplayMetrics().density;
                Rect physical = SystemUiOrb.physicalPanelBounds(density, iconCenter);
                target = LiveIslandGeometry.rotated(LiveIslandGeometry.compact(physical.bottom,
                        Math.max(12, Math.round(6f * density)),
                        Math.min(width, height), Math.max(width, height)),
                        display.getRotation());
            }
            if (target == null) {
                restore(pager);
                return;
            }
            placements.computeIfAbsent(pager, view -> new float[]{view.getScaleX(),
                    view.getScaleY(), view.getTranslationX(), view.getTranslationY(),
                    view.getPivotX(), view.getPivotY()});
            // With the pivot at 0,0 the pager's top-left moves only by its translation, so the
            // untranslated screen position is the current one minus the translation.
            int[] location = new int[2];
            pager.getLocationOnScreen(location);
            float baseX = location[0] - pager.getTranslationX();
            float baseY = location[1] - pager.getTranslationY();
            float scale = Math.min((float) target.width() / width,
                    (float) target.height() / height);
            pager.setPivotX(0f);
            pager.setPivotY(0f);
            pager.setScaleX(scale);
            pager.setScaleY(scale);
            pager.setTranslationX(target.left() + (target.width() - width * scale) / 2f - baseX);
            pager.setTranslationY(target.top() + (target.height() - height * scale) / 2f - baseY);
            boolean covered = ImeAvoidance.overlaps(display, new Rect(target.left(), target.top(),
                    target.right(), target.bottom()));
            if (covered && pager.getVisibility() == View.VISIBLE) {
                pager.setVisibility(View.INVISIBLE);
                hidden.add(pager);
            } else if (!covered && hidden.remove(pager)) {
                pager.setVisibility(View.VISIBLE);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w(TAG, "native widget region skipped", error);
        }
    }

    private static void restore(View pager) {
        float[] own = placements.remove(pager);
        if (own != null) {
            pager.setScaleX(own[0]);
            pager.setScaleY(own[1]);
            pager.setTranslationX(own[2]);
            pager.setTranslationY(own[3]);
            pager.setPivotX(own[4]);
            pager.setPivotY(own[5]);
        }
        if (hidden.remove(pager)) {
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The desk shows while the launcher activity is resumed.
     */
    private static final class DeskTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            if (LAUNCHER_ACTIVITY.equals(activity.getClass().getName())) {
                deskShowing = true;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (LAUNCHER_ACTIVITY.equals(activity.getClass().getName())) {
                deskShowing = false;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
