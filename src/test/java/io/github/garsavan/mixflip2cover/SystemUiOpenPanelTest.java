package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.systemui.shade.NotificationPanelExpandController;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

/**
 * The launcher's pull-down requests open SystemUI's own shade or control centre, and its unlock
 * frames move the orb with the launcher's unlock animation.
 */
public class SystemUiOpenPanelTest extends SystemUiRun {
    @Test
    public void launcherOpensThePanelsAndMovesTheOrb() throws Throwable {
        // A frame of the launcher's unlock animation.
        host.sendBroadcast(new Intent(UnlockMotion.ACTION)
                .putExtra("alpha", 0.5f).putExtra("sx", 0.9f).putExtra("sy", 0.8f));
        idle();
        StatusOrb orb = orb();
        assertEquals(0.5f, orb.getAlpha(), 0.01f);
        assertEquals(0.9f, orb.getScaleX(), 0.01f);
        assertEquals(0.8f, orb.getScaleY(), 0.01f);

        NotificationPanelExpandController shade = new NotificationPanelExpandController();
        XposedModule.callHooked(NotificationPanelExpandController.class.getDeclaredConstructor(), shade);
        host.sendBroadcast(new Intent(LauncherPullDown.ACTION).putExtra("control", false));
        idle();
        assertEquals(1f, shade.getExpansionState().getValue(), 0f);
        host.sendBroadcast(new Intent(LauncherPullDown.ACTION).putExtra("control", true));
        idle();
        assertTrue(controlCenter.getExpanded());
    }
}
