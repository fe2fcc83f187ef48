/*
 * Checks, inside the example app's process on a 604 by 696 dp cover at density 2, that a top
 * status-bar placeholder shrinks when an activity resumes. It also checks that the placeholder
 * returns to its own height when the app's compat setting is turned off or when the display
 * changes. Each test first starts a fresh module process with AppProcess.start, then builds its
 * views with AppProcess.add, and only then resumes through the hooked Instrumentation path. The
 * second test pins down which views qualify: views that differ from the placeholder in id, top
 * margin, height or by having children are left alone.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.add;
import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(AppProcessRunner.class)
@Config(manifest = "apps/com.example.app.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class ActivityLayoutTest {
    @Test
    public void activityLayoutFollowsItsDisplayAndTheSettings() throws Throwable {
        AppProcess.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        View placeholder = add(content, new View(activity), "status_bar_view", 110, 0);
        AppProcess.resume(activity);
        // The 110 px placeholder collapses to 30 px once the activity has resumed on the cover.
        assertEquals(30, placeholder.getLayoutParams().height);

        // Turning the per-package compat key off gives back the app's own 110 px, and turning it
        // on again collapses it, with no new resume; settings() idles the main looper so the
        // module's listeners have run before each assert.
        AppProcess.settings("compat_com.example.app", false);
        assertEquals(110, placeholder.getLayoutParams().height);
        AppProcess.settings("compat_com.example.app", true);
        assertEquals(30, placeholder.getLayoutParams().height);

        // Moves the default display to 392 by 873 dp at xxhdpi, then delivers the new
        // configuration through the hooked onConfigurationChanged; on that display the placeholder
        // must be back at 110.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w392dp-h873dp-xxhdpi");
        call(method(Activity.class, "onConfigurationChanged", Configuration.class), activity,
                activity.getResources().getConfiguration());
        // Runs whatever the configuration change posted to the main looper before the height is
        // read.
        AppProcess.idle();
        assertEquals(110, placeholder.getLayoutParams().height);
    }

    @Test
    public void onlyNamedLeafPlaceholdersAtTheTopCollapse() throws Throwable {
        AppProcess.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        View placeholder = add(content, new View(activity), "status_bar_view", 110, 0);
        // Each of these differs from the placeholder in one respect: no id, a 50 px top margin, a
        // 300 px height, or being a group with a child; none of them may shrink.
        View unnamed = add(content, new View(activity), null, 110, 0);
        View lower = add(content, new View(activity), "status_bar_view", 110, 50);
        View tall = add(content, new View(activity), "status_bar_view", 300, 0);
        FrameLayout group =
                add(content, new FrameLayout(activity), "status_bar_view", 110, 0);
        add(group, new View(activity), null, 10, 0);
        AppProcess.resume(activity);
        assertEquals(30, placeholder.getLayoutParams().height);
        assertEquals(110, unnamed.getLayoutParams().height);
        assertEquals(110, lower.getLayoutParams().height);
        assertEquals(300, tall.getLayoutParams().height);
        assertEquals(110, group.getLayoutParams().height);
    }
}
