package io.github.garsavan.mixflip2cover;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric 4.18 answers getActivityInfo(ComponentName, int) but not its ComponentInfoFlags
 * form, which system_server's code calls; this serves the second from the first.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ComponentInfoFlagsShadow extends ShadowApplicationPackageManager {
    @Implementation
    protected ActivityInfo getActivityInfo(ComponentName component, PackageManager.ComponentInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        return getActivityInfo(component, (int) flags.getValue());
    }
}
