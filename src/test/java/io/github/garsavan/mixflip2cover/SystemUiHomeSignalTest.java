package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The launcher's home resume reaches CoverAppPolicy.homeTransition in SystemUI. */
public class SystemUiHomeSignalTest extends SystemUiRun {
    @Test
    public void homeResumeFromTheLauncherStartsTheHomeTransition() {
        reportWindowState(0, true, "com.tencent.mm");
        assertNull(orb());

        launcherHome(true);
        assertTrue(NativeStatusStyle.rightPaneIsDesk);
        // For the home transition the panel shows though the app's fullscreen report stands.
        assertNotNull(orb());
    }
}
