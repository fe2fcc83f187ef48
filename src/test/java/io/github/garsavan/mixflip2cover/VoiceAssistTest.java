/*
 * Runs the voice assistant's process on a cover-sized Robolectric display and checks what the
 * module's hooks report to it. The first test checks display metrics and the cutout at the cover's
 * own density. The second checks that status-bar insets are clamped only for windows the app owns.
 * Each test calls AppProcess.start first and reaches framework methods through AppProcess.call and
 * AppProcess.method. dispatchedStatusTop and window together build the inset probe that the second
 * test applies to four kinds of window.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Insets;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** The voice assistant's overlay on the cover (its app is com.miui.voiceassist). */
@RunWith(AppProcessRunner.class)
@Config(manifest = "apps/com.miui.voiceassist.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class VoiceAssistTest {
    @Test
    public void displayReportsTheCoverAtItsOwnDensity() throws Throwable {
        AppProcess.start();
        Application application = RuntimeEnvironment.getApplication();
        // The qualifiers give 604 dp at xhdpi, which is 1208 px. At 520 dpi that width is 1208 /
        // (520 / 160) = 371.7 dp, hence the 372 below.
        assertEquals(520, application.getResources().getDisplayMetrics().densityDpi);
        assertEquals(372, application.getResources().getConfiguration().screenWidthDp);
        Display display = application.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        DisplayMetrics real = new DisplayMetrics();
        call(method(Display.class, "getRealMetrics", DisplayMetrics.class), display, real);
        // The real size stays the full 1208 x 1392 px panel, which is 604 x 696 dp at xhdpi; only
        // the density is reported differently.
        assertEquals(1208, real.widthPixels);
        assertEquals(1392, real.heightPixels);
        assertEquals(520, real.densityDpi);
        DisplayCutout cutout = (DisplayCutout) call(method(Display.class, "getCutout"), display);
        // Expects a cutout with at least one bounding rect. A null cutout would end the test with
        // an exception rather than a failed assertion.
        assertFalse(cutout.getBoundingRects().isEmpty());
    }

    /** The status-bar top that a view's window gets when insets are dispatched to it. */
    private static int dispatchedStatusTop(View root) throws Throwable {
        // Every probe starts from a 110 px status-bar top. A result of 30 means the window was
        // clamped, and 110 means it was left alone.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 110, 0, 0)).build();
        // The status-bar top is read back from the same insets object after dispatch, through
        // AppProcess.call.
        call(method(View.class, "dispatchApplyWindowInsets", WindowInsets.class), root, insets);
        Method getInsets = method(WindowInsets.class, "getInsets", int.class);
        return ((Insets) call(getInsets, insets, WindowInsets.Type.statusBars())).top;
    }

    private static View window(Context context, int type) {
        // The context passed in decides whose window this is, an Activity or the Application, and
        // the layout params carry the window type.
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new WindowManager.LayoutParams(type));
        return root;
    }

    @Test
    public void insetsAreClampedOnlyForTheAppsOwnWindows() throws Throwable {
        AppProcess.start();
        Application application = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppProcess.resume(activity);
        // The activity's decor view is the app's own window and is clamped from 110 to 30. An
        // overlay created from the application keeps 110.
        assertEquals(30, dispatchedStatusTop(activity.getWindow().getDecorView()));
        assertEquals(110, dispatchedStatusTop(
                window(application, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)));
        // Sub-windows are decided by whose they are: an activity's panel is clamped, a panel the
        // overlay makes from the application is not.
        assertEquals(30, dispatchedStatusTop(
                window(activity, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)));
        assertEquals(110, dispatchedStatusTop(
                window(application, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)));
    }
}
