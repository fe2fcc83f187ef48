package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.graphics.Region;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.systemui.statusbar.phone.PhoneStatusBarView;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6: in fullscreen mode the native status bar window on the cover is see-through and takes
 * touches only along the top edge and over the panel. Native graphics: the legacy Region's op
 * does nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemUiStatusBarMaskTest extends SystemUiRun {
    @Test
    public void statusBarIsMaskedAndItsTouchNarrowed() throws Throwable {
        FrameLayout statusBar = new FrameLayout(systemUi);
        statusBar.addView(new PhoneStatusBarView(systemUi));
        addWindow(statusBar, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                CoverGeometry.STATUS_BAR_HEIGHT, WindowManager.LayoutParams.TYPE_STATUS_BAR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        assertEquals(0f, statusBar.getAlpha(), 0f);
        // SystemUI fades its bar in; the mask keeps it see-through.
        XposedModule.callHooked(View.class.getDeclaredMethod("setAlpha", float.class), statusBar, 1f);
        assertEquals(0f, statusBar.getAlpha(), 0f);

        // The top edge and the orb's column take touches; the bar beside the column does not.
        Region touchable = touchableRegion(statusBar);
        assertTrue(touchable.contains(500, 10));
        assertTrue(touchable.contains(1000, 100));
        assertFalse(touchable.contains(500, 100));
        // A pull on the see-through bar reaches SystemUI's status bar view wherever it starts.
        long now = SystemClock.uptimeMillis();
        assertTrue(statusBar.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1000f, 60f, 0)));

        // A fullscreen app hides the panel, so only the top edge stays touchable.
        reportWindowState(0, true, "com.tencent.mm");
        assertEquals(new Region(0, 0, 1208, 18), touchableRegion(statusBar));

        // Outside fullscreen mode SystemUI's own alpha comes back.
        panel.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        idle();
        assertEquals(1f, statusBar.getAlpha(), 0f);
    }

    private static Region touchableRegion(View statusBar) throws Throwable {
        ViewTreeObserver.InternalInsetsInfo info = new ViewTreeObserver.InternalInsetsInfo();
        XposedModule.callHooked(ViewTreeObserver.class.getDeclaredMethod(
                "dispatchOnComputeInternalInsets", ViewTreeObserver.InternalInsetsInfo.class),
                statusBar.getViewTreeObserver(), info);
        return info.touchableRegion;
    }
}
