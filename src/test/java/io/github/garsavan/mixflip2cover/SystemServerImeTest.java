/*
 * Tests two module behaviours on the host built by SystemServerHost: leaving the vendor
 * fixed-aspect compat state, and moving the cover onto a third-party keyboard. The first test
 * gives a process the vendor state before and after the module acts, and checks that only the app
 * declaring its own cover layout drops it. The second turns KEY_THIRD_PARTY_IME on and then off
 * through prefs. It follows the change through secure settings, the stock keyboard's enabled
 * state, the keyboard process's reported configuration and compat state, its IME window frames,
 * and the display info different calling uids see.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Binder;
import android.provider.Settings;
import android.util.MergedConfiguration;
import android.view.DisplayInfo;
import android.view.WindowManager;
import android.window.ActivityWindowInfo;
import android.window.ClientWindowFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The cover's fixed-aspect compat state and the third-party keyboard on the cover. */
@RunWith(RobolectricTestRunner.class)
public class SystemServerImeTest extends SystemServerHost {
    private static final String SOGOU = "com.sohu.inputmethod.sogou.xiaomi";
    /**
     * Ids in the "package/.Class" form the secure input-method settings hold.
     */
    private static final String SOGOU_ID = SOGOU + "/.SogouIME";
    private static final String WETYPE = "com.tencent.wetype";
    private static final String WETYPE_ID = WETYPE + "/.plugin.hld.WxHldService";
    private static final int WETYPE_UID = 10400;
    /**
     * Bounds the keyboard is held to; the same rect is expected as configuration bounds, compat
     * bounds and IME display frame.
     */
    private static final Rect SAFE = new Rect(0, 0, 810, 1392);

    @Test
    public void appsWithTheirOwnCoverLayoutLeaveTheFixedAspectState() throws Throwable {
        declareCoverLayout("com.example.flip", 10300, "com.example.flip.CoverActivity");
        Object own = process("com.example.flip", 10300);
        call(own, "addActivityIfNeeded", activity("com.example.flip", ".CoverActivity"));
        Object ownCompat = fixedAspect(get(own, "mCompatController"));
        assertTrue((Boolean) call(ownCompat, "shouldNotUseFixedAspectRatio"));
        // Read after the module has acted: the 0.8 scales set by fixedAspect are expected back at
        // 1 and -1.
        assertEquals(0x04, get(ownCompat, "mState"));
        assertEquals(1F, get(ownCompat, "mCurrentScale"));
        assertEquals(-1F, get(ownCompat, "mGlobalScale"));
        // The vendor state is put back first, so mLastState still reading 0x04 shows the module's
        // state is what sendCompatState records.
        call(fixedAspect(ownCompat), "sendCompatState");
        assertEquals(0x04, get(ownCompat, "mLastState"));
        Object plain = process(APP, APP_UID);
        call(plain, "addActivityIfNeeded", activity);
        Object plainCompat = fixedAspect(get(plain, "mCompatController"));
        // An app without its own cover layout keeps the vendor values unchanged.
        assertFalse((Boolean) call(plainCompat, "shouldNotUseFixedAspectRatio"));
        assertEquals(0x0C, get(plainCompat, "mState"));
    }

    @Test
    public void thirdPartyKeyboardSizedForTheCoverAndPutBack() throws Throwable {
        install(SOGOU, 10050);
        install(WETYPE, WETYPE_UID);
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putString(resolver, "default_input_method", SOGOU_ID);
        Settings.Secure.putString(resolver, "enabled_input_methods", SOGOU_ID + ":" + WETYPE_ID);
        ComponentName sogouIme = new ComponentName(SOGOU, SOGOU + ".SogouIME");
        // commit() writes synchronously; idle(100) then lets the work the change posts to the main
        // looper run.
        prefs.edit().putBoolean(ModuleConfig.KEY_THIRD_PARTY_IME, true).commit();
        idle(100);
        // Turning the setting on makes the enabled third-party keyboard the default and the
        // cover's keyboard, and disables the stock one.
        assertEquals(WETYPE_ID, Settings.Secure.getString(resolver, "default_input_method"));
        assertEquals(WETYPE_ID, Settings.Secure.getString(resolver, "internal_screen_input_method_in_flip"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(sogouIme));

        Object keyboard = process(WETYPE, WETYPE_UID);
        ServiceInfo service = new ServiceInfo();
        service.packageName = WETYPE;
        // The bind permission marks this service as an input method for onServiceStarted.
        service.permission = Manifest.permission.BIND_INPUT_METHOD;
        call(keyboard, "onServiceStarted", service);
        // This Configuration object is kept and checked again at the end, so the test needs it
        // updated in place rather than replaced.
        Configuration reported = (Configuration) get(keyboard, "mLastReportedConfiguration");
        assertEquals(340, reported.densityDpi);
        assertEquals(SAFE, reported.windowConfiguration.getBounds());
        Object compat = get(keyboard, "mCompatController");
        assertEquals(0x08, get(compat, "mState"));
        assertEquals(SAFE, get(compat, "mBounds"));

        WindowManager.LayoutParams attrs =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_INPUT_METHOD);
        attrs.packageName = WETYPE;
        Object token = host("WindowToken", new Binder(), attrs.type, display);
        Object imeWindow = host("WindowState", host("Session", keyboard), token, attrs, WETYPE_UID);
        ClientWindowFrames frames = new ClientWindowFrames();
        // The frame is 1392 - 662 = 730 px tall, matching the 1208 x 730 size passed to setFrames.
        frames.frame.set(0, 662, 1208, 1392);
        frames.displayFrame.set(0, 0, 1208, 1392);
        frames.parentFrame.set(0, 0, 1208, 1392);
        call(imeWindow, "setFrames", frames, 1208, 730);
        ClientWindowFrames outFrames = new ClientWindowFrames();
        MergedConfiguration outConfig = new MergedConfiguration();
        call(imeWindow, "fillClientWindowFramesAndConfiguration", outFrames, outConfig,
                new ActivityWindowInfo(), false, true);
        // Only the width is cut to SAFE: the right edge moves from 1208 to 810 while the top stays
        // at 662.
        assertEquals(new Rect(0, 662, 810, 1392), outFrames.frame);
        assertEquals(SAFE, outFrames.displayFrame);
        assertEquals(340, outConfig.getMergedConfiguration().densityDpi);

        DisplayInfo info = (DisplayInfo) call(display, "getDisplayInfo");
        Object displays = host("com.android.server.display.DisplayManagerService", info);
        Object binderService = get(displays, "mBinderService");
        // The display info is answered by calling uid: the keyboard's uid sees 810 x 1392 at 340
        // dpi, and the app's uid, set below, sees the full 1208 width.
        ShadowBinder.setCallingPid(4321);
        ShadowBinder.setCallingUid(WETYPE_UID);
        DisplayInfo seen = (DisplayInfo) call(binderService, "getDisplayInfo", 0);
        assertEquals(810, seen.logicalWidth);
        assertEquals(1392, seen.logicalHeight);
        assertEquals(340, seen.logicalDensityDpi);
        ShadowBinder.setCallingUid(APP_UID);
        assertEquals(1208, ((DisplayInfo) call(binderService, "getDisplayInfo", 0)).logicalWidth);

        prefs.edit().putBoolean(ModuleConfig.KEY_THIRD_PARTY_IME, false).commit();
        // Turning the setting off puts back the stock keyboard and its enabled state, and clears
        // the keyboard process's density and compat state.
        idle(300);
        assertEquals(SOGOU_ID, Settings.Secure.getString(resolver, "default_input_method"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(sogouIme));
        assertNotEquals(340, reported.densityDpi);
        assertEquals(0, get(compat, "mState"));
    }

    private Object process(String packageName, int uid) throws Throwable {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.uid = uid;
        Object process = host("WindowProcessController", info, uid);
        // Hands the process display 0's configuration through the hooked method, as a process on
        // the cover display would get it.
        call(process, "onConfigurationChanged", call(display, "getConfiguration"));
        return process;
    }

    /** The vendor's fixed-aspect compat as it puts it on a process on the cover. */
    private static Object fixedAspect(Object compat) throws ReflectiveOperationException {
        set(compat, "mState", 0x0C);
        set(compat, "mCurrentScale", 0.8F);
        set(compat, "mGlobalScale", 0.8F);
        set(compat, "mBounds", new Rect(0, 0, 604, 696));
        return compat;
    }
}
