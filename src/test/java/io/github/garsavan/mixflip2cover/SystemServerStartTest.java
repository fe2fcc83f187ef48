package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stub.Framework;
import stub.HostClassLoader;

@RunWith(RobolectricTestRunner.class)
public class SystemServerStartTest {
    @Test
    public void refusesOnAnotherDevice() throws Exception {
        ShadowBuild.setDevice("generic");
        SystemServerEntry entry = Framework.loadModule(SystemServerEntry.class);
        Framework.startSystemServer(entry, new HostClassLoader(getClass().getClassLoader()));
        assertEquals("", SystemProperties.get(FrameworkRuntime.READY, ""));
    }
}
