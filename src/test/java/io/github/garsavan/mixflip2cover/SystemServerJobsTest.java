/*
 * Checks system_server behaviour for app windows on the cover. Status-bar insets given to an app
 * window through several paths are cut to 30 px, the launcher gets none, and the display's raw
 * state keeps 114. The status bar stays at 114 when compat for the app is off, immersive is off,
 * or the app declares its own cover layout. Other tests cover the status bar dropped from the
 * window's requested types, broadcasts to System UI when the focused window's fullscreen state
 * changes, relayout after a settings change, and fold state following device-state changes.
 * windowStates() collects the sent broadcasts by FrameworkRuntime.ACTION.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.InsetsState;
import android.view.WindowInsets;

import io.github.libxposed.api.XposedModule;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SystemServerJobsTest extends SystemServerHost {

    @Test
    public void appWindowsGetA30PxStatusBarAndTheLauncherNone() throws Throwable {
        // Each path an app can read insets through is checked, since any one left out would still
        // hand the app the 114 px height.
        assertEquals(30, statusHeight(call(window, "getInsetsState", false)));
        assertEquals(30, statusHeight(call(window, "getInsetsState")));
        assertEquals(30, statusHeight(call(window, "getInsetsStateWithVisibilityOverride")));
        InsetsState filled = new InsetsState();
        call(window, "fillInsetsState", filled, true);
        assertEquals(30, statusHeight(filled));
        InsetsState metrics = new InsetsState();
        call(call(display, "getInsetsPolicy"), "getInsetsForWindowMetrics", activity, metrics);
        assertEquals(30, statusHeight(metrics));
        // The binder query getWindowInsets runs with the app's uid as caller.
        ShadowBinder.setCallingUid(APP_UID);
        InsetsState queried = new InsetsState();
        call(wms, "getWindowInsets", 0, get(activity, "token"), queried);
        assertEquals(30, statusHeight(queried));
        // The launcher's window gets no status-bar height at all, where an ordinary app gets 30.
        Object launcher = window(activity("com.miui.fliphome", ".Launcher"), "com.miui.fliphome", 10100);
        assertEquals(0, statusHeight(call(launcher, "getInsetsState", false)));
        // The framework's own state is left as it is.
        assertEquals(114, statusHeight(call(call(display, "getInsetsStateController"),
                "getRawInsetsState")));
    }

    @Test
    public void statusBarKeptWhenCompatOffImmersiveOffOrNativeCoverLayout() throws Throwable {
        declareCoverLayout("com.example.flip", 10300, "com.example.flip.CoverActivity");
        Object nativeWindow = window(activity("com.example.flip", ".CoverActivity"),
                "com.example.flip", 10300);
        assertEquals(114, statusHeight(call(nativeWindow, "getInsetsState", false)));
        // Keys are "compat_" plus the package, here "compat_com.example.app". No idle follows the
        // commit, so each change must show on the very next read.
        prefs.edit().putBoolean("compat_" + APP, false).commit();
        assertEquals(114, statusHeight(call(window, "getInsetsState", false)));
        prefs.edit().putBoolean("compat_" + APP, true)
                .putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        assertEquals(114, statusHeight(call(window, "getInsetsState", false)));
    }

    @Test
    public void statusBarHiddenFromTheAppsRequestedTypes() throws Throwable {
        int types = (Integer) call(window, "getRequestedVisibleTypes");
        assertEquals(0, types & WindowInsets.Type.statusBars());
        assertTrue((types & WindowInsets.Type.navigationBars()) != 0);
        assertFalse((Boolean) call(window, "isRequestedVisible", WindowInsets.Type.statusBars()));
        assertTrue((Boolean) call(window, "isRequestedVisible", WindowInsets.Type.navigationBars()));
        prefs.edit().putBoolean("compat_" + APP, false).commit();
        assertTrue((Boolean) call(window, "isRequestedVisible", WindowInsets.Type.statusBars()));
    }

    @Test
    public void foregroundReportedToSystemUiOncePerChange() throws Throwable {
        set(display, "mCurrentFocus", window);
        // Two reads with the same requested types must give one broadcast, and the change below a
        // second: two in all.
        call(window, "getRequestedVisibleTypes");
        call(window, "getRequestedVisibleTypes");
        idle(0);
        set(window, "mRequestedVisibleTypes", WindowInsets.Type.navigationBars());
        call(window, "getRequestedVisibleTypes");
        idle(0);
        List<Intent> sent = windowStates();
        assertEquals(2, sent.size());
        assertEquals("com.android.systemui", sent.get(0).getPackage());
        assertEquals(APP, sent.get(0).getStringExtra("package"));
        assertEquals(0, sent.get(0).getIntExtra("display", -1));
        assertFalse(sent.get(0).getBooleanExtra("fullscreen", true));
        assertTrue(sent.get(1).getBooleanExtra("fullscreen", false));
    }

    @Test
    public void settingsChangeReappliesToTheWindows() throws Throwable {
        set(display, "mCurrentFocus", window);
        call(window, "getRequestedVisibleTypes");
        idle(0);
        set(display, "mLayoutNeeded", false);
        set(wms, "mTraversalRequested", false);
        prefs.edit().putBoolean(ModuleConfig.KEY_HIDE_APP_NAMES, true).commit();
        idle(0);
        assertTrue((Boolean) get(display, "mLayoutNeeded"));
        assertTrue((Boolean) get(wms, "mTraversalRequested"));
        call(window, "getRequestedVisibleTypes");
        idle(0);
        // The window state is unchanged, yet a second broadcast is sent, so the settings change
        // makes the focused window be reported again.
        assertEquals(2, windowStates().size());
    }

    @Test
    public void foldStateFollowsTheDeviceStateAndTheGuardKeepsNativeHeights() throws Throwable {
        // Device state 3 gives lastFoldedState false and state 1 gives true; idle(300) lets the
        // posted update run.
        call(wms, "onDisplayDeviceStateChange", 3);
        idle(300);
        assertFalse((Boolean) staticField(CoverResourceOverlay.class, "lastFoldedState").get(null));
        call(wms, "onDisplayDeviceStateChange", 1);
        idle(300);
        assertTrue((Boolean) staticField(CoverResourceOverlay.class, "lastFoldedState").get(null));
        Resources resources = app.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Through the hooked getDimensionPixelSize, status_bar_height stays 114, the framework's
        // native height, while app windows get 30.
        assertEquals(114, XposedModule.callHooked(
                Resources.class.getDeclaredMethod("getDimensionPixelSize", int.class), resources, id));
    }

    private List<Intent> windowStates() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> FrameworkRuntime.ACTION.equals(intent.getAction()))
                .collect(Collectors.toList());
    }
}
