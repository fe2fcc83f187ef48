/*
 * Simulates the cover keyboard showing and hiding through the hooked
 * CommandQueue.setImeWindowStatus. Meanwhile the shared imeFrame rect feeds the keyboard's frame
 * into the insets that SystemUiRun's proxied window manager reports. A receiver registered with
 * the status-bar permission collects the visibility broadcasts, so the test can check the extras
 * of the last one and count the reply to a query. The display is first rotated 180 degrees so the
 * orb and the island lie under the keyboard's frame.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.view.Surface;
import android.view.View;

import com.android.systemui.statusbar.CommandQueue;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 9: SystemUI publishes the cover keyboard's visibility and frame to the launcher, answers its
 * query, and takes the orb and the island away while the keyboard lies over it.
 */
public class SystemUiImeAvoidanceTest extends SystemUiRun {
    /**
     * The receiver below filters on this action. Each broadcast carries a boolean "visible" extra
     * and a Rect "frame" extra.
     */
    private static final String VISIBILITY = "io.github.garsavan.mixflip2cover.IME_VISIBILITY";
    /**
     * Sent to SystemUI's package to ask for the current state; the answer arrives as one more
     * VISIBILITY broadcast.
     */
    private static final String QUERY = "io.github.garsavan.mixflip2cover.IME_QUERY";

    @Test
    public void keyboardIsPublishedAndKeepsTheOrbOffIt() throws Throwable {
        List<Intent> launcher = new ArrayList<>();
        // STATUS_BAR_SERVICE is passed as the required sender permission, so only broadcasts from
        // holders of it reach the list; host was granted it in SystemUiRun.
        host.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                launcher.add(intent);
            }
        }, new IntentFilter(VISIBILITY), STATUS_BAR_SERVICE, null, Context.RECEIVER_EXPORTED);
        // Upside down, the orb and the island sit at the bottom-left, where the keyboard comes up.
        ((ShadowDisplay) Shadow.extract(cover())).setRotation(Surface.ROTATION_180);
        idle();
        assertNotNull(orb());
        View island = showCard(systemUi.createDisplayContext(cover()));
        assertEquals(1f, island.getTransitionAlpha(), 0f);
        Method imeStatus = CommandQueue.class.getDeclaredMethod("setImeWindowStatus",
                int.class, int.class, int.class, boolean.class);
        CommandQueue commandQueue = new CommandQueue();

        // The proxy's getWindowInsets reads imeFrame, so the frame is set before the status change
        // is reported. The rect spans the full 1208 px width from y 662 to 1392.
        imeFrame.set(0, 662, 1208, 1392);
        XposedModule.callHooked(imeStatus, commandQueue, 0, InputMethodService.IME_VISIBLE, 0, false);
        idle();
        assertNull(orb());
        assertEquals(0f, island.getTransitionAlpha(), 0f);
        Intent shown = launcher.get(launcher.size() - 1);
        assertTrue(shown.getBooleanExtra("visible", false));
        assertEquals(new Rect(0, 662, 1208, 1392), shown.getParcelableExtra("frame", Rect.class));

        // Records the count so the query's answer is checked as exactly one more broadcast.
        int sent = launcher.size();
        host.sendBroadcast(new Intent(QUERY).setPackage(CoverGeometry.SYSTEMUI));
        idle();
        assertEquals(sent + 1, launcher.size());

        // Emptied before the hidden status, so the insets carry no keyboard source and the orb and
        // the island come back.
        imeFrame.setEmpty();
        XposedModule.callHooked(imeStatus, commandQueue, 0, 0, 0, false);
        idle();
        assertNotNull(orb());
        assertEquals(1f, island.getTransitionAlpha(), 0f);
        assertFalse(launcher.get(launcher.size() - 1).getBooleanExtra("visible", true));
    }
}
