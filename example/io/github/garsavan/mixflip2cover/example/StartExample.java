package io.github.garsavan.mixflip2cover.example;

import android.app.Application;
import android.content.Context;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import io.github.garsavan.mixflip2cover.MainActivity;
import io.github.garsavan.mixflip2cover.SystemServerEntry;
import io.github.garsavan.mixflip2cover.SystemUiEntry;
import io.github.libxposed.api.XposedModule;

import com.android.systemui.application.impl.SystemUIApplicationImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import stub.Framework;
import stub.HostClassLoader;

/**
 * The module's starts, played as the Xposed framework plays them on the cover phone, with the
 * host stand-ins of stubs/host. Run with
 * {@code mvn -q test-compile surefire:test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
public class StartExample {

    /** The cover phone: MIX Flip 2 ("bixi") on an OS4 build, 1208x1392 px cover display. */
    private static void playCoverDevice() {
        ShadowBuild.setDevice("bixi");
        ShadowBuild.setVersionIncremental("OS4.0.1.0.VOBCNXM");
    }

    /**
     * The starts in the order the phone boots: system_server, SystemUI, the flip launcher, a
     * supported app, then the module app opened. On the phone each is its own process; here they
     * share one.
     */
    @Test
    public void start() throws Throwable {
        playCoverDevice();
        systemServer();
        systemUi();
        packageReady("com.miui.fliphome");
        packageReady("com.tencent.mm");
        moduleApp();
    }

    private static void systemServer() throws Exception {
        System.out.println("java_init.list: " + Framework.entryNames());
        SystemServerEntry entry = Framework.loadModule(SystemServerEntry.class);
        Framework.startSystemServer(entry, new HostClassLoader(StartExample.class.getClassLoader()));
        Field hooks = SystemServerEntry.class.getDeclaredField("hooks");
        hooks.setAccessible(true);
        System.out.println("system_server: " + ((List<?>) hooks.get(entry)).size()
                + " hooks installed, debug.mixflip2cover.fw_ready="
                + SystemProperties.get("debug.mixflip2cover.fw_ready", ""));
    }

    /** SystemUI: the entry's package start, then SystemUI creating its Application. */
    private static void systemUi() throws Throwable {
        int before = hookCount();
        SystemUiEntry entry = Framework.loadModule(SystemUiEntry.class);
        Framework.packageReady(entry, "com.android.systemui",
                new HostClassLoader(StartExample.class.getClassLoader()), true);
        SystemUIApplicationImpl systemUi = new SystemUIApplicationImpl();
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(systemUi, RuntimeEnvironment.getApplication());
        XposedModule.callHooked(SystemUIApplicationImpl.class.getDeclaredMethod("onCreate"), systemUi);
        System.out.println("com.android.systemui: " + (hookCount() - before) + " hooks installed");
    }

    /** A package the module's scope names, started as the framework starts it. */
    private static void packageReady(String packageName) throws Exception {
        int before = hookCount();
        Framework.packageReady(Framework.loadModule(SystemUiEntry.class), packageName,
                StartExample.class.getClassLoader(), true);
        System.out.println(packageName + ": " + (hookCount() - before) + " hooks installed");
    }

    /** How many hookers the framework holds in this process. */
    private static int hookCount() throws Exception {
        Field hooks = XposedModule.class.getDeclaredField("HOOKS");
        hooks.setAccessible(true);
        return ((Map<?, List<?>>) hooks.get(null)).values().stream().mapToInt(List::size).sum();
    }

    /** The module app, opened from the launcher as Android opens it, and what its screen shows. */
    private static void moduleApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof Switch toggle) {
            System.out.println((toggle.isChecked() ? "[x] " : "[ ] ") + toggle.getText());
        } else if (view instanceof TextView text) {
            System.out.println(text.getText());
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
