/*
 * Drives the orb through reportWindowState broadcasts and checks what each report does to the orb
 * window and to NativeStatusStyle.rightPaneIsDesk.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: system_server's report of a fullscreen app in front hides the panel on that display. */
public class SystemUiForegroundReportTest extends SystemUiRun {
    @Test
    public void fullscreenReportHidesThePanel() {
        // Display 1 is not the cover, because cover() is Display.DEFAULT_DISPLAY, id 0. A
        // fullscreen app reported there leaves the orb in place.
        reportWindowState(1, true, "com.tencent.mm");
        assertNotNull(orb());

        reportWindowState(0, true, "com.tencent.mm");
        assertNull(orb());
        assertFalse(NativeStatusStyle.rightPaneIsDesk);

        reportWindowState(0, false, CoverGeometry.FLIPHOME);
        assertNotNull(orb());
        assertTrue(NativeStatusStyle.rightPaneIsDesk);
    }
}
