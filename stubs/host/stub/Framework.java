// Stand-in for the Xposed framework's loader (the part of the framework that is not its API): it
// reads the module's META-INF/xposed/java_init.list, creates each entry class as the framework
// would, and hands them the start of system_server or of a package. Compiled for the example and
// the tests only.
package stub;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Framework {
    private Framework() {
    }

    /** The class names that the module's java_init.list holds, in its order. */
    public static List<String> entryNames() throws Exception {
        List<String> names = new ArrayList<>();
        try (InputStream in = Framework.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IllegalStateException("no META-INF/xposed/java_init.list");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) names.add(line);
            }
        }
        return names;
    }

    /** Creates the named entry as the framework does: by its no-argument constructor. */
    public static XposedModule create(String name) throws Exception {
        return (XposedModule) Framework.class.getClassLoader().loadClass(name)
                .getDeclaredConstructor().newInstance();
    }

    /** The entry of the given class, created only if java_init.list names it. */
    public static <T extends XposedModule> T loadModule(Class<T> type) throws Exception {
        if (!entryNames().contains(type.getName())) {
            throw new IllegalStateException(type.getName() + " is not in java_init.list");
        }
        return type.cast(create(type.getName()));
    }

    public static void startSystemServer(XposedModule module, ClassLoader hostLoader) {
        module.onSystemServerStarting(() -> hostLoader);
    }

    public static void packageReady(XposedModule module, String packageName, ClassLoader hostLoader,
                                    boolean firstPackage) {
        ApplicationInfo installed = null;
        try {
            // The framework hands an installed package's own ApplicationInfo.
            installed = ActivityThread.currentApplication().getPackageManager()
                    .getApplicationInfo(packageName, 0);
        } catch (Exception notInstalled) {
        }
        ApplicationInfo info = installed != null ? installed : new ApplicationInfo();
        if (installed == null) {
            info.packageName = packageName;
            info.processName = packageName;
        }
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public ApplicationInfo getApplicationInfo() { return info; }
            @Override public ClassLoader getClassLoader() { return hostLoader; }
            @Override public boolean isFirstPackage() { return firstPackage; }
        });
    }
}
