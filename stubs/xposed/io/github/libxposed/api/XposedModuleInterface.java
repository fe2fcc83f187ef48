// Stand-in for the Xposed framework's API (libxposed, io.github.libxposed.api), which no registry
// these machines reach serves. It holds only the members this module calls. It is compiled with the
// module but is the framework's part, not the module's.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {

    /** Handed to a module once a package's class loader is ready in a hooked process. */
    interface PackageReadyParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }

    /** Handed to a module when system_server starts. */
    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    default void onPackageReady(PackageReadyParam param) {
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }
}
