/*
 * Checks the orb's window and what turns it on and off: its overlay type, touch flag and position
 * on the cover, the SIM2 label and battery text behind their switches, the panel switch, keyguard
 * lock, screen off and the cover display's state. Each change is made through preferences,
 * broadcasts or Robolectric shadows. idle() then lets the main looper handle it before orb() looks
 * for an attached StatusOrb. drawnTexts reads back the strings drawn on a canvas.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

/** Job 1: the status orb on the cover display, what it shows, and when it must leave. */
public class SystemUiOrbTest extends SystemUiRun {
    @Test
    public void orbShowsOnTheUnlockedCoverOnly() {
        StatusOrb orb = orb();
        assertNotNull(orb);
        // At xhdpi (2 px per dp) the 54x81 dp orb is 108x162 px and the 8 dp offset is 16 px, so
        // the window spans x 955 to 1063 and y 16 to 178.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) orb.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // Not touchable, so touches on the cover pass through the orb to the windows beneath it.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // 54x81 dp at the top of the camera column, 8 dp down.
        assertEquals(new Rect(955, 16, 1063, 178),
                new Rect(params.x, params.y, params.x + params.width, params.y + params.height));
        // The battery number and the second SIM's signal only with their switches on.
        assertFalse(orb.getContentDescription().toString().contains("SIM2"));
        // A sticky broadcast stays available to receivers that register later. A level of 80 on a
        // scale of 100 gives the 80 the orb may draw.
        host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        // With KEY_BATTERY_NUMBER still off, the level is not drawn as text.
        assertFalse(drawnTexts(orb).contains("80"));
        panel.edit().putBoolean(ModuleConfig.KEY_DUAL_SIM, true)
                .putBoolean(ModuleConfig.KEY_BATTERY_NUMBER, true).commit();
        idle();
        assertTrue(orb.getContentDescription().toString().contains("SIM2"));
        assertTrue(drawnTexts(orb).contains("80"));

        // Switching KEY_PANEL off removes the orb's window, and switching it back on shows one
        // again.
        panel.edit().putBoolean(ModuleConfig.KEY_PANEL, false).commit();
        idle();
        assertNull(orb());
        panel.edit().putBoolean(ModuleConfig.KEY_PANEL, true).commit();
        idle();
        assertNotNull(orb());

        // The shadow's keyguard flag is set before the broadcast, so the lock state is already in
        // place when SCREEN_ON arrives. USER_PRESENT after unlocking brings the orb back.
        shadowOf(host.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(orb());
        shadowOf(host.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        host.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertNotNull(orb());

        // Same order for power: the interactive state first, then the screen broadcast.
        shadowOf(host.getSystemService(PowerManager.class)).setIsInteractive(false);
        host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(orb());
        shadowOf(host.getSystemService(PowerManager.class)).setIsInteractive(true);
        host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNotNull(orb());

        ((ShadowDisplay) Shadow.extract(cover())).setState(Display.STATE_OFF);
        // A display state change with no broadcast at all also removes the orb.
        idle();
        assertNull(orb());
    }

    /** The texts the orb draws. */
    private static List<String> drawnTexts(StatusOrb orb) {
        // The bitmap takes the orb's laid-out size. Robolectric's legacy canvas records each drawn
        // text, and the loop reads the records back in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(orb.getWidth(), orb.getHeight(),
                Bitmap.Config.ARGB_8888));
        orb.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int index = 0; index < drawn.getTextHistoryCount(); index++) {
            texts.add(drawn.getDrawnTextEvent(index).text);
        }
        return texts;
    }
}
