/*
 * Checks where a PrivacyDotWindowView added on the cover through WindowManagerGlobal.addView is
 * placed. While fullscreen mode is on, it moves to the top-right corner with its capsule child
 * aligned right. Switching KEY_IMMERSIVE off puts back the gravity and offsets it was added with.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.systemui.statusbar.privacy.PrivacyDotWindowView;

import org.junit.Test;

/** Job 7: the privacy indicator window is anchored to the cover's top-right corner. */
public class SystemUiPrivacyAnchorTest extends SystemUiRun {
    @Test
    public void privacyWindowIsAnchoredOnTheCover() throws Throwable {
        PrivacyDotWindowView dot = new PrivacyDotWindowView(systemUi);
        // The width of 200, the status-bar height, TOP|LEFT gravity and x of 0 are the placement
        // the window is added with, and the placement expected back later.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(200,
                CoverGeometry.STATUS_BAR_HEIGHT, WindowManager.LayoutParams.TYPE_STATUS_BAR_ADDITIONAL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // addWindow goes through the hooked WindowManagerGlobal.addView, where the placement is
        // changed.
        addWindow(dot, params);

        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) dot.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.RIGHT, placed.gravity);
        // With RIGHT gravity, x is measured from the right edge, so the window sits 16 px in from
        // the cover's top-right corner.
        assertEquals(16, placed.x);
        assertEquals(16, placed.y);
        View capsule = dot.getChildAt(0);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                ((FrameLayout.LayoutParams) capsule.getLayoutParams()).gravity);

        // Outside fullscreen mode the window and its capsule go back where SystemUI put them.
        panel.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        idle();
        placed = (WindowManager.LayoutParams) dot.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, placed.gravity);
        assertEquals(0, placed.x);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) capsule.getLayoutParams()).gravity);
    }
}
