/*
 * Checks rules that ModuleConfig derives from stored preferences, using a real Robolectric
 * SharedPreferences. It covers per-app compat depending on both the immersive and universal-compat
 * keys, live island depending on the panel, pinned-app parsing and serializing, and overrides that
 * give way once their key is written again. reset() installs the preferences before each test, and
 * every test then commits values and reads them back through ModuleConfig.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleConfigTest {
    private SharedPreferences prefs;

    @Before
    public void reset() {
        // The static prefs field is cleared before initLocal so no instance from an earlier test
        // stays in place.
        ModuleConfig.prefs = null;
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(ModuleConfig.PREFS_NAME, Context.MODE_PRIVATE);
        ModuleConfig.initLocal(prefs);
    }

    @Test
    public void compatNeedsUniversalCompatWhichNeedsImmersive() {
        // By default compat is on for any named package and off for an empty name.
        assertTrue(ModuleConfig.compatEnabled("com.example.app"));
        assertFalse(ModuleConfig.compatEnabled(""));
        // The per-app key is "compat_" followed by the package, and it turns off only that
        // package.
        prefs.edit().putBoolean("compat_com.example.app", false).commit();
        assertFalse(ModuleConfig.compatEnabled("com.example.app"));
        assertTrue(ModuleConfig.compatEnabled("com.example.other"));
        // Universal compat set on still reads off while immersive is off, and per-app compat
        // follows it.
        prefs.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false)
                .putBoolean(ModuleConfig.KEY_UNIVERSAL_COMPAT, true).commit();
        assertFalse(ModuleConfig.universalCompatEnabled());
        assertFalse(ModuleConfig.compatEnabled("com.example.other"));
        // With immersive back on but universal compat off, apps stay off, so both keys are needed.
        prefs.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, true)
                .putBoolean(ModuleConfig.KEY_UNIVERSAL_COMPAT, false).commit();
        assertFalse(ModuleConfig.compatEnabled("com.example.other"));
    }

    @Test
    public void liveIslandFollowsThePanelFirst() {
        // While the panel is on, live island reads true even with its own key false. With the
        // panel off, the island key decides, and its default when removed is true.
        prefs.edit().putBoolean(ModuleConfig.KEY_LIVE_ISLAND, false).commit();
        assertTrue(ModuleConfig.liveIslandEnabled());
        prefs.edit().putBoolean(ModuleConfig.KEY_PANEL, false).commit();
        assertFalse(ModuleConfig.liveIslandEnabled());
        prefs.edit().remove(ModuleConfig.KEY_LIVE_ISLAND).commit();
        assertTrue(ModuleConfig.liveIslandEnabled());
    }

    @Test
    public void pinnedAppsParseAndSerializeAlike() {
        // Entries are trimmed, and empty entries, repeats and the launcher's own package are
        // dropped, keeping at most four: " a,b,,a,…,c,d,e" gives a, b, c, d.
        assertEquals(Arrays.asList("a", "b", "c", "d"),
                ModuleConfig.parsePinnedApps(" a,b,,a,com.miui.fliphome,c,d,e"));
        assertEquals(List.of(), ModuleConfig.parsePinnedApps(",com.miui.fliphome, "));
        // Serializing drops null entries and entries that repeat once trimmed: "a", null, " a",
        // "b" gives "a,b".
        assertEquals("a,b", ModuleConfig.serializePinnedApps(Arrays.asList("a", null, " a", "b")));
        List<String> many = Arrays.asList("e", "com.miui.fliphome", "f", "g", "h", "i");
        // Parsing the serialized list gives the same result as parsing the raw joined list, so the
        // launcher entry and the cap are handled alike on both paths.
        assertEquals(ModuleConfig.parsePinnedApps(String.join(",", many)),
                ModuleConfig.parsePinnedApps(ModuleConfig.serializePinnedApps(many)));
    }

    @Test
    public void overridesHoldUntilTheirKeyChanges() {
        prefs.edit().putString(ModuleConfig.KEY_PINNED_WIDGET_APPS, "x").commit();
        // The override beats the stored "x" until the key is written again. After that the newly
        // stored "y" is read.
        ModuleConfig.overridePinnedWidget(true, "a,b");
        assertTrue(ModuleConfig.hasPinnedWidgetApps());
        assertEquals(Arrays.asList("a", "b"), ModuleConfig.pinnedWidgetApps());
        prefs.edit().putString(ModuleConfig.KEY_PINNED_WIDGET_APPS, "y").commit();
        assertEquals(List.of("y"), ModuleConfig.pinnedWidgetApps());
        // The override's enabled flag holds until its own key is written, and then the stored
        // false is read.
        assertTrue(ModuleConfig.pinnedWidgetEnabled());
        prefs.edit().putBoolean(ModuleConfig.KEY_PINNED_WIDGET_ENABLED, false).commit();
        assertFalse(ModuleConfig.pinnedWidgetEnabled());
    }
}
