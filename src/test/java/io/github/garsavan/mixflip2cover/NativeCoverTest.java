/*
 * Runs the in-app hooks through AppProcessRunner with an app's manifest and checks what resources
 * an activity sees while resumed and after it leaves the cover state. Each test calls
 * AppProcess.start before building the activity and AppProcess.resume after setup. The test then
 * checks that the metrics go back to the xhdpi defaults when the activity stops or when its compat
 * key is turned off.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.res.Resources;

import com.netease.cloudmusic.activity.MiMiniPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Apps with their own cover layout get the cover's own metrics (520 dpi) while on the cover. */
@RunWith(AppProcessRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
public class NativeCoverTest {
    @Test
    @Config(manifest = "apps/com.example.cover.apk")
    public void activityDeclaringItsOwnCoverLayoutGetsCoverMetricsUntilItStops() throws Throwable {
        AppProcess.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppProcess.resume(activity);
        Resources resources = activity.getResources();
        // 520 dpi gives density 520 / 160 = 3.25.
        assertEquals(520, resources.getDisplayMetrics().densityDpi);
        assertEquals(3.25f, resources.getDisplayMetrics().density, 0f);
        // Width and height are rescaled from the 604 by 696 dp screen: 604 × 2 = 1208 px, and 1208
        // / 3.25 ≈ 372 dp; 696 × 2 = 1392 px, and 1392 / 3.25 ≈ 428 dp.
        assertEquals(372, resources.getConfiguration().screenWidthDp);
        assertEquals(428, resources.getConfiguration().screenHeightDp);

        // Stopping goes through Instrumentation by reflection so the hooked path runs. Afterwards
        // the same Resources object reports 320 dpi and 604 dp again.
        call(method(Instrumentation.class, "callActivityOnStop", Activity.class),
                new Instrumentation(), activity);
        assertEquals(320, resources.getDisplayMetrics().densityDpi);
        assertEquals(604, resources.getConfiguration().screenWidthDp);
    }

    @Test
    @Config(manifest = "apps/com.netease.cloudmusic.apk")
    public void musicMiniPlayerGetsCoverMetricsAndItsCutoutCallback() throws Throwable {
        AppProcess.start();
        MiMiniPlayerActivity activity =
                Robolectric.buildActivity(MiMiniPlayerActivity.class).setup().get();
        AppProcess.resume(activity);
        assertEquals(520, activity.getResources().getDisplayMetrics().densityDpi);
        // The resume delivers the cutout callback exactly once.
        assertEquals(1, activity.cutoutCallbacks);

        // Turning this app's compat key off restores the default density without another resume.
        AppProcess.settings("compat_com.netease.cloudmusic", false);
        assertEquals(320, activity.getResources().getDisplayMetrics().densityDpi);
    }
}
