package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import stub.Framework;
import stub.HostClassLoader;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
public class SystemServerStartTest {
    @Before
    public void reset() {
        XposedModule.clearHooks();
        ModuleConfig.prefs = null;
    }

    @Test
    public void installsOnTheCoverPhone() throws Exception {
        ShadowBuild.setDevice("bixi");
        ShadowBuild.setVersionIncremental("OS4.0.1.0.VOBCNXM");
        SystemServerEntry entry = Framework.loadModule(SystemServerEntry.class);
        Framework.startSystemServer(entry, new HostClassLoader(getClass().getClassLoader()));
        assertEquals("100", SystemProperties.get(FrameworkRuntime.READY, ""));
    }

    @Test
    public void refusesOnAnotherDevice() throws Exception {
        ShadowBuild.setDevice("generic");
        SystemServerEntry entry = Framework.loadModule(SystemServerEntry.class);
        Framework.startSystemServer(entry, new HostClassLoader(getClass().getClassLoader()));
        assertEquals("", SystemProperties.get(FrameworkRuntime.READY, ""));
    }
}
