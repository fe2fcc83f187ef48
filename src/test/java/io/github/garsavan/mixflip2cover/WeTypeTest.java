/*
 * Runs the keyboard app's process on a cover-sized display and checks the module's keyboard hooks
 * with KEY_THIRD_PARTY_IME on and off. The first test builds a small ImeRootView tree by hand,
 * calls onWindowShown and measures the tree. It checks width, logo alpha and the candidate
 * background, then turns the setting off and checks they come back. The second test switches the
 * default display to the inner screen's size and checks the service's metrics follow it through
 * onConfigurationChanged.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.wetype.HldApplicationLike;
import com.tencent.wetype.plugin.hld.view.ImeCandidateView;
import com.tencent.wetype.plugin.hld.view.ImeRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Method;

/** WeType 58100, inside the supported version range, as the keyboard on the cover. */
@RunWith(AppProcessRunner.class)
@Config(manifest = "apps/com.tencent.wetype.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class WeTypeTest {
    @Test
    public void keyboardRootTakesTheCoverWidthWithoutLogoOrCandidateBackground() throws Throwable {
        AppProcess.start();
        // The setting is switched on before onWindowShown runs. The second half turns it off and
        // calls onWindowShown again before measuring again.
        AppProcess.settings(ModuleConfig.KEY_THIRD_PARTY_IME, true);
        InputMethodService service =
                Robolectric.buildService(InputMethodService.class).create().get();
        Method shown = method(InputMethodService.class, "onWindowShown");
        call(shown, service);

        // The tree is a top bar whose first child is the logo, a 600 px content frame, and a strip
        // holding a 500 x 144 px candidate view with a grey background.
        ImeRootView root = new ImeRootView(service);
        FrameLayout topBar = new FrameLayout(service);
        View logo = new View(service);
        topBar.addView(logo);
        topBar.addView(new View(service));
        root.addView(topBar);
        FrameLayout content = new FrameLayout(service);
        root.addView(content,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        LinearLayout strip = new LinearLayout(service);
        content.addView(strip);
        ImeCandidateView candidates = new ImeCandidateView(service);
        ColorDrawable background = new ColorDrawable(0xFFEBEBEB);
        candidates.setBackground(background);
        strip.addView(candidates, new LinearLayout.LayoutParams(500, 144));

        // FrameLayout.onMeasure is invoked on root with exact specs of 1208 x 744 px, the cover's
        // full width.
        Method measure = method(FrameLayout.class, "onMeasure", int.class, int.class);
        int width = View.MeasureSpec.makeMeasureSpec(1208, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(744, View.MeasureSpec.EXACTLY);
        call(measure, root, width, height);
        // With the setting on, root is measured at 810 px instead of 1208 and content's layout
        // width is set to 810. The logo is faded to alpha 0, and the candidate view loses its
        // background and widens to MATCH_PARENT.
        assertEquals(810, root.getMeasuredWidth());
        assertEquals(810, content.getLayoutParams().width);
        assertEquals(0f, logo.getAlpha(), 0f);
        assertNull(candidates.getBackground());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, candidates.getLayoutParams().width);

        AppProcess.settings(ModuleConfig.KEY_THIRD_PARTY_IME, false);
        call(shown, service);
        call(measure, root, width, height);
        // After the setting is turned off, the measured width and the logo alpha return, and so
        // does the very same background object.
        assertEquals(1208, root.getMeasuredWidth());
        assertEquals(1f, logo.getAlpha(), 0f);
        assertSame(background, candidates.getBackground());
    }

    @Test
    public void unfoldingGivesTheKeyboardBackItsInnerMetricsAndConfiguration() throws Throwable {
        AppProcess.start();
        AppProcess.settings(ModuleConfig.KEY_THIRD_PARTY_IME, true);
        InputMethodService service =
                Robolectric.buildService(InputMethodService.class).create().get();
        call(method(InputMethodService.class, "onWindowShown"), service);
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        // On the cover, the width in the service's display metrics equals
        // CoverDisplay.coverImeWidth for display 0.
        assertEquals(CoverDisplay.coverImeWidth(0), metrics.widthPixels);

        // Unfolding switches the default display to 392 dp at xxhdpi, which is 392 x 3 = 1176 px
        // wide.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w392dp-h873dp-xxhdpi");
        Configuration inner = new Configuration(service.getResources().getConfiguration());
        inner.screenWidthDp = 392;
        call(method(HldApplicationLike.class, "onConfigurationChanged", Configuration.class),
                new HldApplicationLike(RuntimeEnvironment.getApplication()), inner);
        // The configuration given to onConfigurationChanged keeps its 392 dp. The DisplayMetrics
        // object fetched before the change now reports 1176 px, so it was updated in place.
        assertEquals(392, inner.screenWidthDp);
        assertEquals(1176, metrics.widthPixels);
    }
}
