package io.github.garsavan.mixflip2cover;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.IWindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManagerGlobal;

import com.android.notification.decor.DecorWindowController;
import com.android.notification.decor.DecorWindowManagerImpl;
import com.android.systemui.application.impl.SystemUIApplicationImpl;
import com.miui.systemui.controlcenter.ControlCenterImpl;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import stub.Framework;
import stub.HostClassLoader;

/**
 * SystemUI on the cover phone, as the framework starts it: the entry's onPackageReady for
 * com.android.systemui, then SystemUI creating its Application and its control centre. The
 * module's static state lives for the whole JVM, so each test class runs in its own fork (pom).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
abstract class SystemUiRun {
    static final String STATUS_BAR_SERVICE = Manifest.permission.STATUS_BAR_SERVICE;

    /** The keyboard's frame on the cover display as the window manager reports it; empty when hidden. */
    final Rect imeFrame = new Rect();
    Application host;
    SharedPreferences panel;
    SystemUIApplicationImpl systemUi;
    ControlCenterImpl controlCenter;

    @Before
    public void startSystemUi() throws Throwable {
        XposedModule.clearHooks();
        ShadowBuild.setDevice(CoverDisplay.DEVICE);
        ShadowBuild.setVersionIncremental("OS4.0.2.0.VOBCNXM");
        // system_server's half of the module has started and published its readiness.
        SystemProperties.set(FrameworkRuntime.READY, FrameworkRuntime.VERSION);
        host = RuntimeEnvironment.getApplication();
        // SystemUI, system_server and the launcher hold the status-bar permission.
        shadowOf(host).grantPermissions(STATUS_BAR_SERVICE);
        panel = host.getSharedPreferences(ModuleConfig.PREFS_NAME, Context.MODE_PRIVATE);
        coverWindowManager();

        SystemUiEntry entry = Framework.loadModule(SystemUiEntry.class);
        Framework.packageReady(entry, CoverGeometry.SYSTEMUI,
                new HostClassLoader(getClass().getClassLoader()), true);
        systemUi = new SystemUIApplicationImpl();
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(systemUi, host);
        XposedModule.callHooked(SystemUIApplicationImpl.class.getDeclaredMethod("onCreate"), systemUi);
        // SystemUI creates its control centre; the hooks see the new instance.
        controlCenter = new ControlCenterImpl();
        XposedModule.callHooked(ControlCenterImpl.class.getDeclaredConstructor(), controlCenter);
        idle();
    }

    /**
     * Robolectric's window manager reports no display cutout; this one reports the cover's camera
     * cutout for the display's rotation, and the keyboard's frame while it is shown.
     */
    private void coverWindowManager() {
        IWindowManager stock = WindowManagerGlobal.getWindowManagerService();
        IWindowManager cover = (IWindowManager) Proxy.newProxyInstance(
                IWindowManager.class.getClassLoader(), new Class<?>[]{IWindowManager.class},
                (proxy, method, args) -> {
                    if ("getWindowInsets".equals(method.getName())) {
                        InsetsState state = (InsetsState) args[2];
                        int rotation = host.getSystemService(DisplayManager.class)
                                .getDisplay((Integer) args[0]).getRotation();
                        state.setDisplayFrame(CoverDisplay.isPortraitRotation(rotation)
                                ? new Rect(0, 0, CoverDisplay.WIDTH, CoverDisplay.HEIGHT)
                                : new Rect(0, 0, CoverDisplay.HEIGHT, CoverDisplay.WIDTH));
                        state.setDisplayCutout(CoverDisplay.buildOuterDisplayCutout(rotation));
                        if (!imeFrame.isEmpty()) {
                            state.addSource(new InsetsSource(InsetsSource.ID_IME,
                                    WindowInsets.Type.ime()).setFrame(imeFrame).setVisible(true));
                        }
                        return false;
                    }
                    try {
                        return method.invoke(stock, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        WindowManagerGlobal.setWindowManagerServiceForSystemProcess(cover);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Display cover() {
        return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
    }

    /** Adds a SystemUI window on the cover display as SystemUI does, through WindowManagerGlobal. */
    void addWindow(View view, WindowManager.LayoutParams params) throws Throwable {
        XposedModule.callHooked(WindowManagerGlobal.class.getDeclaredMethod("addView", View.class,
                        ViewGroup.LayoutParams.class, Display.class, Window.class, int.class),
                WindowManagerGlobal.getInstance(), view, params, cover(), null, 0);
        idle();
    }

    /** A window manager of SystemUI's on the cover display. */
    WindowManager windowManager() {
        return systemUi.createDisplayContext(cover()).getSystemService(WindowManager.class);
    }

    /** system_server's report of the window in front on a display (SystemServerEntry). */
    void reportWindowState(int display, boolean fullscreen, String packageName) {
        host.sendBroadcast(new Intent("io.github.garsavan.mixflip2cover.FW_WINDOW_STATE")
                .setPackage(CoverGeometry.SYSTEMUI)
                .putExtra("package", packageName)
                .putExtra("display", display)
                .putExtra("fullscreen", fullscreen));
        idle();
    }

    /** The launcher's home signal, as AppCompatibility.homeEvent sends it on resume or pause. */
    void launcherHome(boolean resumed) {
        host.sendBroadcast(new Intent("io.github.garsavan.mixflip2cover.HOME")
                .setPackage(CoverGeometry.SYSTEMUI)
                .putExtra("resumed", resumed));
        idle();
    }

    /**
     * SystemUI creates the live card's manager, lays the card out again and shows its window; the
     * card's window root (the module's host once the hooks have run) is returned.
     */
    static View showCard(Context context) throws Throwable {
        DecorWindowManagerImpl decor = new DecorWindowManagerImpl(context);
        XposedModule.callHooked(DecorWindowManagerImpl.class.getDeclaredConstructor(Context.class),
                decor, context);
        Object card = CoverGeometry.field(decor, "mWindowController");
        XposedModule.callHooked(DecorWindowController.class.getDeclaredMethod("updateLayoutParams"), card);
        View root = (View) CoverGeometry.field(card, "mWindowRootView");
        ((WindowManager) CoverGeometry.field(card, "mWindowManager")).addView(root,
                (WindowManager.LayoutParams) CoverGeometry.field(card, "mLayoutParams"));
        idle();
        return root;
    }

    /** The status orb's window on the cover display, or null when none is shown. */
    static StatusOrb orb() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof StatusOrb orb && orb.isAttachedToWindow()) return orb;
        }
        return null;
    }
}
