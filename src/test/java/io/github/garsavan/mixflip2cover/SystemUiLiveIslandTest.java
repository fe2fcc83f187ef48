package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;

import com.android.notification.decor.DecorWindowController;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Method;

/**
 * Issue 3: the live card's window takes the compact box under the orb on the cover display, in
 * each portrait rotation, and keeps its native size where no compact box applies.
 */
public class SystemUiLiveIslandTest extends SystemUiRun {
    @Test
    public void cardWindowTakesTheCompactBox() throws Throwable {
        DecorWindowController card = showCard(systemUi.createDisplayContext(cover()));
        // 356 x 400 px card, centred on the orb's line, 12 px under the orb (bottom 178).
        assertEquals(new Rect(831, 190, 1187, 590), window(card));

        ((ShadowDisplay) Shadow.extract(cover())).setRotation(Surface.ROTATION_180);
        idle();
        layOut(card);
        assertEquals(new Rect(21, 802, 377, 1202), window(card));

        // On the inner display the card keeps SystemUI's own placement and size.
        int inner = ShadowDisplayManager.addDisplay("w400dp-h880dp-xhdpi");
        DecorWindowController innerCard = showCard(systemUi.createDisplayContext(
                host.getSystemService(DisplayManager.class).getDisplay(inner)));
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) innerCard.mWindowRootView.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(400, params.width);
        assertEquals(356, params.height);
    }

    private static void layOut(DecorWindowController card) throws Throwable {
        Method updateLayoutParams = DecorWindowController.class.getDeclaredMethod("updateLayoutParams");
        XposedModule.callHooked(updateLayoutParams, card);
        card.refreshWindow();
        idle();
    }

    private static Rect window(DecorWindowController card) {
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) card.mWindowRootView.getLayoutParams();
        return new Rect(params.x, params.y, params.x + params.width, params.y + params.height);
    }
}
