package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.InputMethodService;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A third-party keyboard (an app whose service needs BIND_INPUT_METHOD) on the cover. */
@RunWith(AppProcessRunner.class)
@Config(manifest = "apps/com.example.keyboard.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class CoverKeyboardTest {
    @Test
    public void keyboardTakesTheCoverWidthByRotationAndIsRestoredWhenOff() throws Throwable {
        AppProcess.start();
        AppProcess.settings(ModuleConfig.KEY_THIRD_PARTY_IME, true);
        InputMethodService keyboard = Robolectric.buildService(InputMethodService.class).create().get();
        call(method(InputMethodService.class, "onWindowShown"), keyboard);
        assertEquals(810, keyboard.getResources().getDisplayMetrics().widthPixels);
        assertEquals(340, keyboard.getResources().getDisplayMetrics().densityDpi);
        assertEquals(372, keyboard.getResources().getConfiguration().screenWidthDp);
        WindowManager.LayoutParams window = keyboard.getWindow().getWindow().getAttributes();
        assertEquals(810, window.width);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, window.gravity);

        shadowOf(keyboard.getSystemService(android.hardware.display.DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90);
        call(method(InputMethodService.class, "onWindowShown"), keyboard);
        assertEquals(1392, keyboard.getWindow().getWindow().getAttributes().width);

        AppProcess.settings(ModuleConfig.KEY_THIRD_PARTY_IME, false);
        call(method(InputMethodService.class, "onWindowShown"), keyboard);
        assertEquals(320, keyboard.getResources().getDisplayMetrics().densityDpi);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT,
                keyboard.getWindow().getWindow().getAttributes().width);
    }
}
