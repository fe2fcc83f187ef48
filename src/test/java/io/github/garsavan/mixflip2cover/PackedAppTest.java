/*
 * Checks how the in-app hooks treat apps recognised as packed or protected. For such an app, a
 * reflective call to the status bar height gives the same value as the plain call. The launcher
 * package still gets its container's top margin and desktop's top padding zeroed on resume. A
 * final test shows that AppCompatibility detects packing either by the app component factory class
 * or by a native library file, while one excluded package never counts.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** An app packed by 360 Jiagu: its Application is the packer's com.stub.StubApp. */
@RunWith(AppProcessRunner.class)
@Config(manifest = "apps/com.example.packed.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class PackedAppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packedAppGetsNoInProcessHooks() throws Throwable {
        AppProcess.start();
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // The reflective call through AppProcess must equal the plain call, so no cover height
        // replaces the real status bar height.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(resources.getDimensionPixelSize(id),
                call(method(Resources.class, "getDimensionPixelSize", int.class), resources, id));
    }

    @Test
    @Config(manifest = "apps/com.miui.fliphome.apk")
    public void packedLauncherStillGetsItsLayout() throws Throwable {
        AppProcess.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout desktop = new FrameLayout(activity);
        // Non-zero top padding and margin are set first, so their reset to 0 after resume can be
        // seen.
        desktop.setPadding(0, 40, 0, 0);
        activity.setContentView(desktop);
        FrameLayout container = new FrameLayout(activity);
        // The container id is resolved by name in the launcher's package, matching the view the
        // hooks look up.
        container.setId(activity.getResources()
                .getIdentifier("launcher_container", "id", "com.miui.fliphome"));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = 80;
        desktop.addView(container, params);
        AppProcess.resume(activity);
        assertEquals(0, params.topMargin);
        assertEquals(0, desktop.getPaddingTop());
    }

    @Test
    public void packersAreKnownByClassOrNativeLibraryButAdaptedAppsNeverCount() throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.example.other";
        // A known packer's component factory class alone marks the app as packed.
        info.appComponentFactory = "com.secneo.apkwrapper.AppComponentFactory";
        assertTrue(AppCompatibility.isPackedOrProtectedApp(info));
        // The same factory under this package returns false, since adapted apps never count.
        info.packageName = "com.tencent.mm";
        assertFalse(AppCompatibility.isPackedOrProtectedApp(info));

        ApplicationInfo shielded = new ApplicationInfo();
        shielded.packageName = "com.example.other";
        shielded.nativeLibraryDir = folder.getRoot().getPath();
        // An empty native library directory gives false. Creating the library file there flips the
        // answer, so the check depends on that file existing.
        assertFalse(AppCompatibility.isPackedOrProtectedApp(shielded));
        assertTrue(new File(folder.getRoot(), "libDexHelper.so").createNewFile());
        assertTrue(AppCompatibility.isPackedOrProtectedApp(shielded));
    }
}
