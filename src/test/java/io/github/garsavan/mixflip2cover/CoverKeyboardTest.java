/*
 * Checks a third-party input method service on the cover, which is adapted only while
 * KEY_THIRD_PARTY_IME is on. It must take the cover's width and density, follow rotation and get a
 * minimum content top. Only the service itself is created, so the test calls its hooked methods
 * through AppProcess.call and supplies the window token and views itself. Turning the setting off
 * must bring back the default 320 dpi and a MATCH_PARENT window.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Space;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;

/** A third-party keyboard (an app whose service needs BIND_INPUT_METHOD) on the cover. */
@RunWith(AppProcessRunner.class)
@Config(manifest = "apps/com.example.keyboard.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class CoverKeyboardTest {
    @Test
    public void keyboardTakesTheCoverWidthAndMinimumTopByRotationUntilTurnedOff() throws Throwable {
        AppProcess.start();
        // The setting is written after start, so the module's listeners see it before
        // onWindowShown runs.
        AppProcess.settings(ModuleConfig.KEY_THIRD_PARTY_IME, true);
        InputMethodService keyboard =
                Robolectric.buildService(InputMethodService.class).create().get();
        // With the display unrotated, the keyboard's resources report 810 px at 340 dpi and 372
        // dp, and its window is 810 px wide, anchored bottom-left.
        call(method(InputMethodService.class, "onWindowShown"), keyboard);
        assertEquals(810, keyboard.getResources().getDisplayMetrics().widthPixels);
        assertEquals(340, keyboard.getResources().getDisplayMetrics().densityDpi);
        assertEquals(372, keyboard.getResources().getConfiguration().screenWidthDp);
        WindowManager.LayoutParams window = keyboard.getWindow().getWindow().getAttributes();
        assertEquals(810, window.width);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, window.gravity);

        // Rotating the default display by 90 degrees and showing the window again widens it to
        // 1392 px, the cover's 696 dp at density 2.
        shadowOf(keyboard.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90);
        call(method(InputMethodService.class, "onWindowShown"), keyboard);
        assertEquals(1392, keyboard.getWindow().getWindow().getAttributes().width);
        // Keys below a 300 px candidates strip: the content starts 300 px down the keyboard window,
        // above the cover's minimum top of 398 at this rotation; the strip's own top, 0, stays.
        // The window token the system hands the keyboard.
        Method setToken = keyboard.getWindow().getClass()
                .getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(keyboard.getWindow(), new Binder());
        // A 300 px candidates strip above 500 px of keys, so the unadapted content top would be
        // 300.
        Space candidates = new Space(keyboard);
        candidates.setMinimumHeight(300);
        keyboard.setCandidatesView(candidates);
        Space keys = new Space(keyboard);
        keys.setMinimumHeight(500);
        keyboard.setInputView(keys);
        keyboard.setCandidatesViewShown(true);
        keyboard.showWindow(true);
        // The keys' frame shows once an editor has started input, which nothing starts here.
        ((View) keys.getParent()).setVisibility(View.VISIBLE);
        // Lets the work posted by showWindow run on the main looper before the insets are
        // computed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The fresh Insets is filled by the hooked onComputeInsets, so the asserted values are
        // what the module leaves after the service's own computation.
        InputMethodService.Insets insets = new InputMethodService.Insets();
        call(method(InputMethodService.class, "onComputeInsets", InputMethodService.Insets.class),
                keyboard, insets);
        assertEquals(398, insets.contentTopInsets);
        assertEquals(0, insets.visibleTopInsets);

        // Once the setting is off, a new onWindowShown returns the resources to 320 dpi, the xhdpi
        // default, and the window width to MATCH_PARENT.
        AppProcess.settings(ModuleConfig.KEY_THIRD_PARTY_IME, false);
        call(method(InputMethodService.class, "onWindowShown"), keyboard);
        assertEquals(320, keyboard.getResources().getDisplayMetrics().densityDpi);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT,
                keyboard.getWindow().getWindow().getAttributes().width);
    }
}
