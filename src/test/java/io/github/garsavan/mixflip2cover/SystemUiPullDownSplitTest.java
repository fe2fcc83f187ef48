package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.systemui.shade.NotificationShadeWindowView;
import com.miui.systemui.controlcenter.container.ControlCenterEventHandlerImpl;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

import java.lang.reflect.Method;

/**
 * Job 4: a pull-down from the cover's top band is moved to the control centre's side of the
 * split for the whole gesture, for both the shade window and the control centre's handler.
 */
public class SystemUiPullDownSplitTest extends SystemUiRun {
    private final float[] seen = new float[1];

    @Test
    public void controlCentrePullIsShiftedToItsSplit() throws Throwable {
        NotificationShadeWindowView shadeWindow = new NotificationShadeWindowView(systemUi);
        shadeWindow.setOnTouchListener((view, event) -> {
            seen[0] = event.getRawX();
            return true;
        });
        ControlCenterEventHandlerImpl handler = new ControlCenterEventHandlerImpl();
        Method handleExpand = ControlCenterEventHandlerImpl.class
                .getDeclaredMethod("handleExpandEvent", MotionEvent.class, String.class);

        long down = SystemClock.uptimeMillis();
        // Right of the one-third split but left of the control centre's 58 % line (701 px).
        dispatch(shadeWindow, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 600f, 50f, 0));
        assertEquals(701f, seen[0], 0.5f);
        XposedModule.callHooked(handleExpand, handler,
                MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 600f, 50f, 0), "cover");
        assertEquals(701f, handler.mDownX, 0.5f);
        dispatch(shadeWindow, MotionEvent.obtain(down, down + 16, MotionEvent.ACTION_MOVE, 620f, 300f, 0));
        assertEquals(721f, seen[0], 0.5f);
        dispatch(shadeWindow, MotionEvent.obtain(down, down + 32, MotionEvent.ACTION_UP, 620f, 400f, 0));
        assertEquals(721f, seen[0], 0.5f);

        // Already past the line, or below the top band: untouched.
        long next = down + 100;
        dispatch(shadeWindow, MotionEvent.obtain(next, next, MotionEvent.ACTION_DOWN, 900f, 50f, 0));
        assertEquals(900f, seen[0], 0.5f);
        dispatch(shadeWindow, MotionEvent.obtain(next + 1, next + 1, MotionEvent.ACTION_DOWN, 600f, 300f, 0));
        assertEquals(600f, seen[0], 0.5f);
    }

    private static void dispatch(NotificationShadeWindowView view, MotionEvent event) throws Throwable {
        XposedModule.callHooked(NotificationShadeWindowView.class
                .getDeclaredMethod("dispatchTouchEvent", MotionEvent.class), view, event);
    }
}
