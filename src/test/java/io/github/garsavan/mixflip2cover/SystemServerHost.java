/*
 * Base for the system_server tests. Before every test it clears recorded hooks and module statics,
 * installs the module package, loads SystemServerEntry and starts it against a HostClassLoader. It
 * then builds a window manager, display 0 with a status-bar source in its raw insets, and one app
 * activity and window, and idles the main looper. Subclasses reach host classes only by name and
 * reflection: host() picks a constructor by argument types, call() finds a method up the class
 * chain and runs it through XposedModule.callHooked so the module's hooks apply, and get/set read
 * and write fields up the class chain. Order matters: hooks and statics are cleared before the
 * entry loads, and the window manager's constructor goes through callHooked only after
 * startSystemServer has let the entry install its hooks.
 */
package io.github.garsavan.mixflip2cover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.DisplayInfo;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.WindowInsets;
import android.view.WindowManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

import stub.Framework;
import stub.HostClassLoader;

/**
 * system_server as the framework starts it on the cover phone: the entry installed through the
 * stand-in host loader, the window manager created through its hooked constructor, display 0 the
 * cover display with a 114 px status bar, and one app window. Host objects are reached by
 * reflection through the host loader; host methods are called through XposedModule.callHooked.
 */
@Config(qualifiers = "w604dp-h696dp-xhdpi", shadows = ComponentInfoFlagsShadow.class)
abstract class SystemServerHost {
    static final String MODULE = "io.github.garsavan.mixflip2cover";
    /**
     * Uids used when installing the module and when owning the app window; tests pass them as
     * broadcast senders and binder callers to check who the module answers.
     */
    static final int MODULE_UID = 10123;
    static final int APP_UID = 10234;
    static final String APP = "com.example.app";

    /**
     * Assigned anew by startSystemServer before each test. wms, display, activity and window are
     * instances of classes loaded by loader, so they are typed Object and used only through call,
     * get and set.
     */
    Application app;
    SharedPreferences prefs;
    ClassLoader loader;
    SystemServerEntry entry;
    Object wms, display, activity, window;

    @Before
    public void startSystemServer() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        // Device and incremental version are set before the entry loads, since
        // SystemServerStartTest shows the entry installs nothing on another device.
        ShadowBuild.setDevice("bixi");
        ShadowBuild.setVersionIncremental("OS4.0.1.0.VOBCNXM");
        // 1000 is Android's system uid, the uid system_server runs as.
        ShadowProcess.setUid(1000);
        // Hook records and module statics are static and can carry over from an earlier test in
        // the same sandbox, so both are cleared before a new entry is loaded.
        XposedModule.clearHooks();
        resetStatics();
        // The same preference store the tests edit to change module settings, such as the compat_
        // keys or KEY_THIRD_PARTY_IME.
        prefs = app.getSharedPreferences(ModuleConfig.PREFS_NAME, Context.MODE_PRIVATE);
        install(MODULE, MODULE_UID);
        entry = Framework.loadModule(SystemServerEntry.class);
        loader = new HostClassLoader(getClass().getClassLoader());
        // Hooks are installed here, so every host object below that needs them must be created
        // after this call.
        Framework.startSystemServer(entry, loader);
        wms = host("WindowManagerService", app);
        // The instance already exists, so its Context constructor is passed to callHooked with
        // that instance, which lets constructor hooks recorded by the entry see it.
        XposedModule.callHooked(wms.getClass().getDeclaredConstructor(Context.class), wms, app);
        DisplayInfo info = new DisplayInfo();
        info.uniqueId = "local:4619827259835644672";
        // 1208 x 1392 px is the w604dp-h696dp qualifier at xhdpi, where one dp is two pixels: 604
        // x 2 = 1208 and 696 x 2 = 1392.
        info.logicalWidth = 1208;
        info.logicalHeight = 1392;
        display = host("DisplayContent", 0, info, get(wms, "mRoot"));
        InsetsState raw = (InsetsState) call(call(display, "getInsetsStateController"),
                "getRawInsetsState");
        // The raw state keeps this 114 px source; tests that expect 114 check that the framework's
        // own height is left alone.
        raw.addSource(new InsetsSource(1, WindowInsets.Type.statusBars())
                .setFrame(0, 0, 1208, 114).setVisible(true));
        activity = activity(APP, ".MainActivity");
        window = window(activity, APP, APP_UID);
        // Advances the clock by 3 s so work posted to the main looper during start, including
        // delayed work, has run before any test asserts.
        idle(3_000);
    }

    /** Static state of the module classes that these runs rely on, as a fresh process has it. */
    private static void resetStatics() throws ReflectiveOperationException {
        ModuleConfig.prefs = null;
        ((Collection<?>) staticField(ModuleConfig.class, "listeners").get(null)).clear();
        staticField(FrameworkRuntime.class, "readyCached").set(null, false);
        staticField(FrameworkRuntime.class, "lastCheck").set(null, 0L);
        for (String name : new String[]{"observing", "valueRegisteredThisBoot", "legacyCleaned",
                "syncedOnce", "lastFoldedState", "shuttingDown", "uninstalled"}) {
            staticField(CoverResourceOverlay.class, name).set(null, false);
        }
        for (String name : new String[]{"observing", "uninstalled", "shuttingDown"}) {
            staticField(CoverImeGuard.class, name).set(null, false);
        }
        staticField(CoverImeGuard.class, "lastAllowThirdParty").set(null, null);
        staticField(CoverImeGuard.class, "lastKnownThirdPartyIme").set(null, null);
        staticField(CoverImeGuard.class, "imePlaceholderOrganizer").set(null, null);
        ((Map<?, ?>) staticField(CoverImeGuard.class, "imeTokensByDisplay").get(null)).clear();
        // These two keys go back to Long.MIN_VALUE rather than 0, the value the javadoc above
        // takes as a fresh process's.
        staticField(CoverImeGuard.class, "lastAppliedImeConfigKey").set(null, Long.MIN_VALUE);
        staticField(CoverImeGuard.class, "lastDisplayKey").set(null, Long.MIN_VALUE);
        ((Collection<?>) staticField(ModLog.class, "REGISTERED_PROCESSES").get(null)).clear();
    }

    /**
     * Finds fields declared on that exact class only; field() below also searches superclasses.
     */
    static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Only the package name and uid are filled in, enough for the package manager shadow to report
     * the package and its uid.
     */
    void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Installs an app whose activity declares its own cover layout (miui.supportFlipFullScreen 0). */
    void declareCoverLayout(String packageName, int uid, String className) {
        install(packageName, uid);
        ActivityInfo declared = new ActivityInfo();
        declared.packageName = packageName;
        declared.name = className;
        declared.metaData = new Bundle();
        declared.metaData.putInt("miui.supportFlipFullScreen", 0);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(declared);
    }

    /**
     * Moves the main looper clock forward and runs the tasks that fall due; idle(0) runs only what
     * is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Object activity(String packageName, String className) throws Throwable {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        // A leading dot is expanded against the package: ".MainActivity" with "com.example.app"
        // gives "com.example.app.MainActivity"; a full name is kept.
        info.name = className.startsWith(".") ? packageName + className : className;
        // Each activity gets a fresh Binder token and is placed on the fixture's display.
        return host("ActivityRecord", new Binder(), info, display);
    }

    Object window(Object token, String packageName, int ownerUid) throws Throwable {
        return window(token, packageName, ownerUid, WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
    }

    /**
     * The window is made with a null session; the keyboard test builds one through host("Session",
     * ...) when the window needs its process.
     */
    Object window(Object token, String packageName, int ownerUid, int type) throws Throwable {
        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams(type);
        attrs.packageName = packageName;
        return host("WindowState", null, token, attrs, ownerUid);
    }

    /** Height of the status-bar source in a state, 0 when it is empty or absent. */
    static int statusHeight(Object state) {
        InsetsState insets = (InsetsState) state;
        // Only the first statusBars source counts; a later one of the same type is never read.
        for (int i = 0; i < insets.sourceSize(); i++) {
            InsetsSource source = insets.sourceAt(i);
            if (source.getType() == WindowInsets.Type.statusBars()) {
                Rect frame = source.getFrame();
                return frame.isEmpty() ? 0 : frame.height();
            }
        }
        return 0;
    }

    /** Delivers a broadcast to the registered receivers with the sender's identity, as Android does. */
    void deliver(Intent intent, int senderUid, String senderPackage) {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            // The sender uid and package go into the pending result, where the receiver reads who
            // sent the broadcast.
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(Activity.RESULT_OK, null,
                    null, 1, false, false, false, null, 0, 0, senderUid, senderPackage));
            receiver.onReceive(app, intent);
        }
        // Runs any work the receivers posted to the main looper before the caller asserts.
        idle(0);
    }

    /** Creates a host object of com.android.server.* through the host loader. */
    Object host(String name, Object... args) throws Throwable {
        // A bare name is taken from com.android.server.wm: "WindowState" becomes
        // "com.android.server.wm.WindowState", while
        // "com.android.server.display.DisplayManagerService" is used as given.
        String className = name.contains(".") ? name : "com.android.server.wm." + name;
        // The first declared constructor whose parameters accept the arguments wins. Reflection
        // does not fix the order of getDeclaredConstructors, so arguments that fit two
        // constructors may pick either one.
        for (Constructor<?> constructor : loader.loadClass(className).getDeclaredConstructors()) {
            if (accepts(constructor, args)) {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    /** Calls a host method as the host would: through the hooks recorded for it. */
    static Object call(Object target, String name, Object... args) throws Throwable {
        // The method is found from the target's runtime class, so a method declared on a
        // superclass is also reached.
        return XposedModule.callHooked(find(target.getClass(), name, args), target, args);
    }

    /**
     * Walks from the class up through its superclasses, public or not, and returns the first
     * method matching name and arguments; interfaces are not searched.
     */
    static Method find(Class<?> type, String name, Object... args) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method, args)) return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + '.' + name);
    }

    /**
     * A null argument fits any reference parameter but no primitive one. A non-null argument must
     * be an instance of the boxed parameter type: call(binderService, "getDisplayInfo", 0) passes
     * an Integer, which matches an int parameter through box().
     */
    private static boolean accepts(Executable executable, Object[] args) {
        Class<?>[] types = executable.getParameterTypes();
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only int, boolean, float and long are mapped. For any other primitive, isInstance on the
     * primitive class is false, so a non-null argument never matches it.
     */
    private static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == long.class) return Long.class;
        return type;
    }

    static Object get(Object target, String name) throws ReflectiveOperationException {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        field(target.getClass(), name).set(target, value);
    }

    /**
     * The nearest declaration wins, so a subclass field hides a superclass field of the same name.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(type.getName() + '.' + name);
    }

    /**
     * Reads the entry's private hooks list; SystemServerStartTest checks it is empty after a
     * failed install.
     */
    static List<?> hooks(SystemServerEntry entry) throws ReflectiveOperationException {
        Field hooks = SystemServerEntry.class.getDeclaredField("hooks");
        hooks.setAccessible(true);
        return (List<?>) hooks.get(entry);
    }
}
