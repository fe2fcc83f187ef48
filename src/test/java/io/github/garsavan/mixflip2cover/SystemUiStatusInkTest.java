package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.WindowManager;

import com.android.systemui.statusbar.CommandQueue;
import com.android.systemui.statusbar.views.MiuiClock;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 5: the orb's ink follows the native status-bar clock on the desk and the app's tone off it,
 * and an app transition back to the launcher lets the panel show through a fullscreen app's report.
 */
public class SystemUiStatusInkTest extends SystemUiRun {
    @Test
    public void inkFollowsTheNativeStatusBarAndTheHomeTransitions() throws Throwable {
        MiuiClock clock = new MiuiClock(systemUi);
        clock.setText("12:00");
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(200, 60,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 40;
        params.y = 40;
        windowManager().addView(clock, params);
        XposedModule.callHooked(MiuiClock.class.getDeclaredMethod("onAttachedToWindow"), clock);
        idle();
        XposedModule.callHooked(MiuiClock.class.getDeclaredMethod("onDarkChanged",
                ArrayList.class, float.class, int.class), clock, new ArrayList<Rect>(), 1f, 0xFF202020);
        assertEquals(0xFF202020, NativeStatusStyle.inkColor());

        // The launcher pauses for an app with no known bar colour: dark ink for a light app.
        launcherHome(false);
        assertEquals(0xBF000000, NativeStatusStyle.inkColor());

        // A fullscreen app hides the panel, until a transition brings the launcher back on top.
        reportWindowState(0, true, "com.tencent.mm");
        assertNull(orb());
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.displayId = 0;
        launcher.topActivity = new ComponentName(CoverGeometry.FLIPHOME,
                "com.miui.fliphome.FlipLauncher");
        shadowOf(host.getSystemService(ActivityManager.class)).setTasks(List.of(launcher));
        XposedModule.callHooked(CommandQueue.class.getDeclaredMethod("appTransitionStarting",
                int.class, long.class, long.class, boolean.class), new CommandQueue(), 0, 0L, 300L, false);
        idle();
        assertNotNull(orb());
    }
}
