/*
 * Tests the entry's start on its own, without the SystemServerHost fixture. On the right device
 * and firmware, a full install sets FrameworkRuntime.READY to "100". If the host lacks
 * DisplayPolicy the property is "0" and no hooks remain, and on another device it is never set.
 * reset() clears recorded hooks and the cached prefs before each test.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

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
    public void failedInstallLeavesNoHookOnTheHost() throws Exception {
        ShadowBuild.setDevice("bixi");
        ShadowBuild.setVersionIncremental("OS4.0.1.0.VOBCNXM");
        // A firmware whose window manager has no DisplayPolicy: found only after the hooks are in.
        ClassLoader lacking = new ClassLoader(new HostClassLoader(getClass().getClassLoader())) {
            @Override protected Class<?> loadClass(String name, boolean resolve)
                    throws ClassNotFoundException {
                if (name.equals("com.android.server.wm.DisplayPolicy")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        SystemServerEntry entry = Framework.loadModule(SystemServerEntry.class);
        Framework.startSystemServer(entry, lacking);
        assertEquals("0", SystemProperties.get(FrameworkRuntime.READY, ""));
        assertTrue(SystemServerHost.hooks(entry).isEmpty());
        // Reads the library's static record of hooks by hooked method.
        Field recorded = XposedModule.class.getDeclaredField("HOOKS");
        recorded.setAccessible(true);
        int hostMethods = 0;
        for (Map.Entry<?, ?> hooked : ((Map<?, ?>) recorded.get(null)).entrySet()) {
            Executable executable = (Executable) hooked.getKey();
            // Only methods of com.android.server.* classes are counted; each must have an empty
            // hook list.
            if (!executable.getDeclaringClass().getName().startsWith("com.android.server.")) continue;
            hostMethods++;
            assertTrue(executable.toString(), ((List<?>) hooked.getValue()).isEmpty());
        }
        // A count above zero shows host methods were hooked and then emptied, not left unhooked
        // from the start.
        assertTrue(hostMethods > 0);
    }

    @Test
    public void refusesOnAnotherDevice() throws Exception {
        ShadowBuild.setDevice("generic");
        SystemServerEntry entry = Framework.loadModule(SystemServerEntry.class);
        Framework.startSystemServer(entry, new HostClassLoader(getClass().getClassLoader()));
        // An empty string is get's default here, so the property was never set.
        assertEquals("", SystemProperties.get(FrameworkRuntime.READY, ""));
    }
}
