/*
 * Exercises system-server hooks on framework classes provided by SystemServerHost. host(...) gives
 * an instance of a named class, call runs one of its methods through the hooks, and prefs holds
 * the module preferences the hooks read. The tests cover the cover-app intercept check,
 * continuity-policy answers for compat apps, and the voice-assist package's compat mode and
 * full-screen value. They also check that when compat is turned off again, the framework's
 * letterbox-hide list and aspect-ratio blacklist return to their earlier contents and sizes.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemServerCompatTest extends SystemServerHost {
    private static final String CONTINUITY = "miui.continuity.policy";
    private static final String VOICE = "com.miui.voiceassist";

    @Test
    public void allAppsAllowedOnTheCover() throws Throwable {
        // APP is in the intercept set, yet with allow-all on by default it is not intercepted.
        // Turning allow-all off gives back the original answer.
        Object controller = host("InterceptActivityController", Set.of(APP), false);
        assertFalse((Boolean) call(controller, "isInterceptList", APP));
        prefs.edit().putBoolean(ModuleConfig.KEY_ALLOW_ALL_COVER_APPS, false).commit();
        assertTrue((Boolean) call(controller, "isInterceptList", APP));
    }

    @Test
    public void continuityPolicyAnsweredForCompatApps() throws Throwable {
        Object manager = host("ApplicationCompatManager");
        Object controller = host("InterceptActivityController", Set.of(), false);
        // For a compat app the continuity property is reported present and read as 5. Other
        // properties and other packages are not claimed.
        assertTrue((Boolean) call(manager, "hasPropertyByApplication", info(APP), CONTINUITY));
        assertEquals(5, call(manager, "getPropertyIntByApplication", info(APP), CONTINUITY, 0));
        assertTrue((Boolean) call(controller, "isFlipContinuityEnabledFromSetting"));
        assertFalse((Boolean) call(manager, "hasPropertyByApplication", info(APP), "other.property"));
        assertFalse((Boolean) call(manager, "hasPropertyByApplication", info("com.miui.notes"), CONTINUITY));
        // With the app's compat off, the property read falls back to the default passed in, 0.
        prefs.edit().putBoolean("compat_" + APP, false).commit();
        assertEquals(0, call(manager, "getPropertyIntByApplication", info(APP), CONTINUITY, 0));
        // Turning universal compat off turns the continuity setting off as well.
        prefs.edit().putBoolean(ModuleConfig.KEY_UNIVERSAL_COMPAT, false).commit();
        assertFalse((Boolean) call(controller, "isFlipContinuityEnabledFromSetting"));
    }

    @Test
    public void voiceAssistFullScreenAndTheListsPutBackExactly() throws Throwable {
        // Copies of both static framework lists are taken before any hook changes them, so they
        // can be compared afterwards.
        Collection<?> hidden = (Collection<?>) get(host("ActivityRecordImpl"), "FLIP_SCF_HIDE_LETTERBOX_LIST");
        Collection<?> blacklist = (Collection<?>) get(host("ActivityTaskManagerServiceImpl"),
                "BLACK_LIST_SHOULD_NOT_APPLY_ASPECT_RATIO");
        List<Object> hiddenBefore = new ArrayList<>(hidden);
        List<Object> blacklistBefore = new ArrayList<>(blacklist);
        Object utils = host("BoundsCompatUtils");
        Object impl = host("WindowManagerServiceImpl");
        Object voice = activity(VOICE, ".MainActivity");
        prefs.edit().putBoolean("compat_" + VOICE, false).commit();
        // The activity's compat mode is 1 with compat off and 2 with it on. The by-app query still
        // returns 0.
        assertEquals(1, call(utils, "getFlipCompatModeByActivity", voice));
        prefs.edit().putBoolean("compat_" + VOICE, true).commit();
        assertEquals(2, call(utils, "getFlipCompatModeByActivity", voice));
        assertEquals(0, call(utils, "getFlipCompatModeByApp", 0, VOICE));
        // While compat is on, the package gets full-screen value 2, and enableFullScreen reports
        // false. The package is also absent from the letterbox-hide list and has no blacklist
        // entry.
        assertEquals(2, call(impl, "getFullScreenValue", info(VOICE)));
        assertFalse((Boolean) call(impl, "enableFullScreen", voice));
        assertFalse(hidden.contains(VOICE));
        assertTrue(blacklist.stream().noneMatch(entry -> ((String) entry).startsWith(VOICE)));
        prefs.edit().putBoolean("compat_" + VOICE, false).commit();
        // Idling lets the posted work that puts the lists back run before they are compared.
        idle(0);
        // Comparing both sets and sizes catches missing entries as well as duplicates.
        assertEquals(Set.copyOf(hiddenBefore), Set.copyOf(hidden));
        assertEquals(hiddenBefore.size(), hidden.size());
        assertEquals(Set.copyOf(blacklistBefore), Set.copyOf(blacklist));
        assertEquals(blacklistBefore.size(), blacklist.size());
        // With compat off again, the mode, full-screen value and enableFullScreen answer return to
        // their non-compat results.
        assertEquals(1, call(utils, "getFlipCompatModeByActivity", voice));
        assertEquals(1, call(impl, "getFullScreenValue", info(VOICE)));
        assertTrue((Boolean) call(impl, "enableFullScreen", voice));
    }

    /**
     * Builds an ApplicationInfo with only the package name set, which is all these hooks are
     * given.
     */
    private static ApplicationInfo info(String packageName) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        return info;
    }
}
