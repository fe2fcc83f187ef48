/*
 * Checks that LauncherPullDown broadcasts open neither panel while KeyguardManager reports the
 * keyguard locked, and that a shade pull works again once it reports unlocked.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;

import com.android.systemui.shade.NotificationPanelExpandController;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

/** The launcher's pull-down requests open no panel while the keyguard is locked. */
public class SystemUiLockedPullTest extends SystemUiRun {
    @Test
    public void lockedKeyguardRefusesTheLauncherPull() throws Throwable {
        NotificationPanelExpandController shade = new NotificationPanelExpandController();
        // The shade is built through its hooked constructor so the pull-down broadcast has a shade
        // instance whose expansion can be read.
        XposedModule.callHooked(NotificationPanelExpandController.class.getDeclaredConstructor(), shade);
        shadowOf(host.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Both kinds of pull are sent while locked: "control" false asks for the notification
        // shade, and true asks for the control centre.
        host.sendBroadcast(new Intent(LauncherPullDown.ACTION).putExtra("control", false));
        host.sendBroadcast(new Intent(LauncherPullDown.ACTION).putExtra("control", true));
        idle();
        assertEquals(0f, shade.getExpansionState().getValue(), 0f);
        assertFalse(controlCenter.getExpanded());

        shadowOf(host.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        host.sendBroadcast(new Intent(LauncherPullDown.ACTION).putExtra("control", false));
        idle();
        // An expansion of 1 means the shade opened fully once the keyguard reported unlocked.
        assertEquals(1f, shade.getExpansionState().getValue(), 0f);
    }
}
