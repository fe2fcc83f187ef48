/*
 * Checks that the orb's alpha and the island's transition alpha fall to one minus the expansion as
 * the notification shade or the control centre opens. Both controllers are built through their
 * hooked constructors. The island is a live card shown on the cover through showCard.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.android.systemui.shade.NotificationPanelExpandController;
import com.android.systemui.shade.NotificationShadeWindowControllerImpl;
import com.miui.systemui.controlcenter.container.ControlCenterExpandControllerDelegate;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

import java.lang.reflect.Method;

/** Job 2: the orb and the island fade as the notification shade or the control centre opens. */
public class SystemUiPanelFadeTest extends SystemUiRun {
    @Test
    public void orbAndIslandFadeWithTheShadeAndTheControlCentre() throws Throwable {
        NotificationPanelExpandController shade = new NotificationPanelExpandController();
        XposedModule.callHooked(NotificationPanelExpandController.class.getDeclaredConstructor(), shade);
        ControlCenterExpandControllerDelegate control = new ControlCenterExpandControllerDelegate();
        XposedModule.callHooked(ControlCenterExpandControllerDelegate.class.getDeclaredConstructor(),
                control);
        Method shadeExpansion = NotificationPanelExpandController.class
                .getDeclaredMethod("onExpansionChanged", float.class);
        Method controlExpansion = ControlCenterExpandControllerDelegate.class
                .getDeclaredMethod("onExpansionChanged", float.class);
        Method shadeOrQsExpanded = NotificationShadeWindowControllerImpl.class
                .getDeclaredMethod("onShadeOrQsExpanded", Boolean.class);
        NotificationShadeWindowControllerImpl window = new NotificationShadeWindowControllerImpl();
        // showCard gets a cover display context, so the card's window is added on the cover
        // display.
        View island = showCard(systemUi.createDisplayContext(cover()));
        assertEquals(1f, orb().getAlpha(), 0.01f);
        assertEquals(1f, island.getTransitionAlpha(), 0.01f);

        // The window controller is told the shade is expanded before the 0.25 expansion arrives; 1
        // − 0.25 gives 0.75 for both views.
        XposedModule.callHooked(shadeOrQsExpanded, window, Boolean.TRUE);
        XposedModule.callHooked(shadeExpansion, shade, 0.25f);
        idle();
        assertEquals(0.75f, orb().getAlpha(), 0.01f);
        assertEquals(0.75f, island.getTransitionAlpha(), 0.01f);
        // Reporting zero and then collapsed brings the orb back to full alpha.
        XposedModule.callHooked(shadeExpansion, shade, 0f);
        XposedModule.callHooked(shadeOrQsExpanded, window, Boolean.FALSE);
        idle();
        assertEquals(1f, orb().getAlpha(), 0.01f);

        // The control centre opens: its expand listener fires, and SystemUI reports its expansion.
        controlCenter.expand(true);
        // After controlCenter.expand(true), a 0.6 expansion from the delegate gives 1 − 0.6 = 0.4
        // for both the orb and the island.
        XposedModule.callHooked(controlExpansion, control, 0.6f);
        idle();
        // The orb stays attached while the control centre is open; it is faded, not removed.
        assertNotNull(orb());
        assertEquals(0.4f, orb().getAlpha(), 0.01f);
        assertEquals(0.4f, island.getTransitionAlpha(), 0.01f);
    }
}
