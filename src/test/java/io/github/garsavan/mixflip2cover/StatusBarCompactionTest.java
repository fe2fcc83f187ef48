/*
 * Checks that inside an ordinary app the status bar height is cut to 30 px on the cover, through
 * resources, window insets and fitSystemWindows. Calls go through AppProcess.call so they run the
 * hooked methods. The second test shows the real height comes back when the framework's ready
 * property lacks the expected version. It also comes back when any one of immersive, universal
 * compat or the app's own compat key is off, and after a landscape configuration change.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(AppProcessRunner.class)
@Config(manifest = "apps/com.example.app.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class StatusBarCompactionTest {
    @Test
    public void statusBarIsThirtyPixelsOnTheCover() throws Throwable {
        AppProcess.start();
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // All three resource paths agree on 30: the pixel size, the float dimension, and the raw
        // TypedValue converted back to pixels.
        assertEquals(30, call(method(Resources.class, "getDimensionPixelSize", int.class),
                resources, id));
        assertEquals(30f, call(method(Resources.class, "getDimension", int.class), resources, id));
        TypedValue value = new TypedValue();
        call(method(Resources.class, "getValue", int.class, TypedValue.class, boolean.class),
                resources, id, value, true);
        assertEquals(30, TypedValue.complexToDimensionPixelSize(value.data,
                resources.getDisplayMetrics()));

        // The status bar and cutout each report a 110 px top, and the IME reports a 600 px bottom.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 110, 0, 0))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 110, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600))
                .build();
        Method getInsets = method(WindowInsets.class, "getInsets", int.class);
        // A status-bar-only query returns top 30, and the cutout's top reads 0.
        assertEquals(30, ((Insets) call(getInsets, insets, WindowInsets.Type.statusBars())).top);
        assertEquals(0, ((Insets) call(getInsets, insets, WindowInsets.Type.displayCutout())).top);
        // A mask that also includes the IME returns the unchanged 110.
        assertEquals(110, ((Insets) call(getInsets, insets,
                WindowInsets.Type.statusBars() | WindowInsets.Type.ime())).top);
        assertEquals(30, call(method(WindowInsets.class, "getSystemWindowInsetTop"), insets));
        // The legacy system-window top also reads 30, and the cutout object is removed entirely.
        assertNull(call(method(WindowInsets.class, "getDisplayCutout"), insets));

        View view = new FrameLayout(RuntimeEnvironment.getApplication());
        view.setFitsSystemWindows(true);
        Rect rect = new Rect(0, 110, 0, 0);
        // The view is given a 110 px rect but pads itself by 30, and the caller's rect keeps its
        // 110.
        call(method(View.class, "fitSystemWindows", Rect.class), view, rect);
        assertEquals(30, view.getPaddingTop());
        assertEquals(110, rect.top);
    }

    @Test
    public void eachSettingAndTheDisplayGateIt() throws Throwable {
        AppProcess.start();
        // The framework's system_server side not ready (yet).
        ShadowSystemProperties.override(FrameworkRuntime.READY, "");
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        int real = resources.getDimensionPixelSize(id);
        Method size = method(Resources.class, "getDimensionPixelSize", int.class);
        assertEquals(real, call(size, resources, id));

        ShadowSystemProperties.override(FrameworkRuntime.READY, FrameworkRuntime.VERSION);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(30, call(size, resources, id));
        // Each key is turned off alone and then restored, so each pass shows that key by itself
        // brings back the real height; the key names the failing assertion.
        for (String key : new String[]{ModuleConfig.KEY_IMMERSIVE,
                ModuleConfig.KEY_UNIVERSAL_COMPAT, "compat_com.example.app"}) {
            AppProcess.settings(key, false);
            assertEquals(key, real, call(size, resources, id));
            AppProcess.settings(key, true);
        }
        // With all three keys back on, the cover height of 30 returns.
        assertEquals(30, call(size, resources, id));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Switching to landscape and delivering the configuration change brings back the real
        // height.
        RuntimeEnvironment.setQualifiers("+land");
        call(method(Activity.class, "onConfigurationChanged", Configuration.class), activity,
                activity.getResources().getConfiguration());
        assertEquals(real, call(size, resources, id));
    }
}
