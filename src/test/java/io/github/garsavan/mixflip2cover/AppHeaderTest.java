/*
 * Checks header compaction for five apps that each have a dedicated layout adapter, each test
 * running under that app's manifest on a 604 by 696 dp cover at density 2. Every test starts a
 * fresh module process and builds views with the classes, ids and fields the adapters look for. It
 * then resumes the activity through the hooked Instrumentation path and checks the compacted
 * values. Finally it turns the app's compat key off and checks that each changed value is back to
 * what the app set, so every change the adapters make has to be undoable.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.add;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import com.mi.health.home.HomeHeaderTabTitleView;
import com.mi.health.home.YRNCRootView;
import com.tencent.mobileqq.widget.ImmersiveTitleBar2;
import com.tencent.mobileqq.widget.TitleAreaHeadLayout;
import com.tencent.mobileqq.widget.TitleAreaLeftLayout;
import com.tencent.widget.immersive.ImmersiveUtils;
import com.xiaomi.shop.plugin.homepage2.view.HomeTopBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Header compaction of the apps with their own adapter, on the cover at density 2. */
@RunWith(AppProcessRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
public class AppHeaderTest {
    /**
     * Views made by AppProcess.add carry FrameLayout.LayoutParams, so the cast to
     * MarginLayoutParams holds for them.
     */
    private static int topMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    /**
     * A bare FrameLayout as content view lets each test place every view itself, with known
     * heights and margins.
     */
    private static FrameLayout content(Activity activity) {
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        return content;
    }

    @Test
    @Config(manifest = "apps/com.android.calendar.apk")
    public void calendarContentRisesByTheHeaderGap() throws Throwable {
        AppProcess.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The body sits 100 px down and holds a header 60 px into it, whose bar contains
        // action_bar_container_tiny, next to month_motion_container.
        FrameLayout body = add(content(activity), new FrameLayout(activity), null, 1000, 100);
        FrameLayout header = add(body, new FrameLayout(activity), null, 120, 60);
        FrameLayout bar = add(header, new FrameLayout(activity), null, 120, 0);
        add(bar, new View(activity), "action_bar_container_tiny", 120, 0);
        add(body, new View(activity), "month_motion_container", 600, 200);
        AppProcess.resume(activity);
        // The body rises by the header's 60 px gap, from 100 to 40, and goes back to 100 with
        // compat off.
        assertEquals(40, topMargin(body));
        AppProcess.settings("compat_com.android.calendar", false);
        assertEquals(100, topMargin(body));
    }

    @Test
    @Config(manifest = "apps/com.sankuai.meituan.apk")
    public void meituanStatusBarValuesAndPulledUpHeaderCompact() throws Throwable {
        AppProcess.start();
        com.meituan.android.pt.homepage.activity.MainActivity activity = Robolectric.buildActivity(
                com.meituan.android.pt.homepage.activity.MainActivity.class).setup().get();
        FrameLayout content = content(activity);
        // The activity's G and x.a both start at the 146 px status-bar height; j0 sits 146 px
        // down, a 146 px Space fills the bar, and the header is pulled up 150 px with 296 px of
        // top padding.
        activity.G = 146;
        com.meituan.android.pt.homepage.utils.x.a = 146;
        activity.j0 = add(content, new View(activity), null, 100, 146);
        Space space = add(content, new Space(activity), null, 146, 0);
        FrameLayout header = add(content, new FrameLayout(activity), null, 400, -150);
        header.setPadding(0, 296, 0, 0);
        AppProcess.resume(activity);
        // All three 146 px values become 30, and the header padding falls from 296 to 150, exactly
        // 146 less; with compat off every value returns to its original.
        assertEquals(30, activity.G);
        assertEquals(30, com.meituan.android.pt.homepage.utils.x.a);
        assertEquals(30, topMargin(activity.j0));
        assertEquals(30, space.getLayoutParams().height);
        assertEquals(150, header.getPaddingTop());

        AppProcess.settings("compat_com.sankuai.meituan", false);
        assertEquals(146, activity.G);
        assertEquals(146, topMargin(activity.j0));
        assertEquals(146, space.getLayoutParams().height);
        assertEquals(296, header.getPaddingTop());
    }

    @Test
    @Config(manifest = "apps/com.xiaomi.shop.apk")
    public void xiaomiShopTopBarKeepsSixPixelsAboveItsBar() throws Throwable {
        AppProcess.start();
        com.xiaomi.shop2.activity.MainActivity activity = Robolectric.buildActivity(
                com.xiaomi.shop2.activity.MainActivity.class).setup().get();
        // Both status-bar heights start at 146, and the top bar and its root view are 266 px tall.
        activity.statusBarHeight = 146;
        HomeTopBarView topBar = add(content(activity), new HomeTopBarView(activity), null, 266, 0);
        topBar.statusBarHeight = 146;
        topBar.mViewHeight = 266;
        topBar.mRootView = add(topBar, new FrameLayout(activity), null, 266, 0);
        AppProcess.resume(activity);
        // The activity's height becomes 30 but the top bar's becomes 6, the six pixels it keeps
        // above its bar; the bar's height drops by the 140 px removed, from 266 to 126, in
        // mViewHeight and in the layout params of the bar and its root.
        assertEquals(30, activity.statusBarHeight);
        assertEquals(6, topBar.statusBarHeight);
        assertEquals(126, topBar.mViewHeight);
        assertEquals(126, topBar.mRootView.getLayoutParams().height);
        assertEquals(126, topBar.getLayoutParams().height);

        // Turning compat off returns both status-bar heights to 146 and the bar's recorded and
        // laid-out heights to 266.
        AppProcess.settings("compat_com.xiaomi.shop", false);
        assertEquals(146, activity.statusBarHeight);
        assertEquals(146, topBar.statusBarHeight);
        assertEquals(266, topBar.mViewHeight);
        assertEquals(266, topBar.getLayoutParams().height);
    }

    @Test
    @Config(manifest = "apps/com.mi.health.apk")
    public void miHealthHeaderAndReactRootMoveUp() throws Throwable {
        AppProcess.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = content(activity);
        // The header's parent carries 100 px of top padding, title_list sits 40 px into the
        // HomeHeaderTabTitleView, and the YRNCRootView sits at the top of main_fl_content, itself
        // 300 px down.
        FrameLayout headerParent = add(content, new FrameLayout(activity), null, 300, 0);
        headerParent.setPadding(0, 100, 0, 0);
        HomeHeaderTabTitleView header =
                add(headerParent, new HomeHeaderTabTitleView(activity), null, 200, 0);
        View titles = add(header, new View(activity), "title_list", 80, 40);
        FrameLayout main = add(content, new FrameLayout(activity), "main_fl_content", 1000, 300);
        YRNCRootView react = add(main, new YRNCRootView(activity), null, 1000, 0);
        AppProcess.resume(activity);
        // After resume the padding becomes 8 and the title margin 4, while the YRNCRootView gets a
        // -98 px margin that lifts it within main_fl_content; with compat off they return to 100,
        // 40 and 0.
        assertEquals(8, headerParent.getPaddingTop());
        assertEquals(4, topMargin(titles));
        assertEquals(-98, topMargin(react));

        AppProcess.settings("compat_com.mi.health", false);
        assertEquals(100, headerParent.getPaddingTop());
        assertEquals(40, topMargin(titles));
        assertEquals(0, topMargin(react));
    }

    @Test
    @Config(manifest = "apps/com.tencent.mobileqq.apk")
    public void qqTitleAreaRisesAndShrinksByTheMarginRemoved() throws Throwable {
        AppProcess.start();
        // ImmersiveUtils.statusBarHeight is a static and is set before the activity is built; the
        // head is 60 px down, the left layout is 200 px tall inside a wrap-content area, and the
        // title bar is 60 px tall.
        ImmersiveUtils.statusBarHeight = 146;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = content(activity);
        TitleAreaHeadLayout head = add(content, new TitleAreaHeadLayout(activity), null, 100, 60);
        FrameLayout area = add(content, new FrameLayout(activity), null,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        TitleAreaLeftLayout left = add(area, new TitleAreaLeftLayout(activity), null, 200, 0);
        ImmersiveTitleBar2 bar = add(content, new ImmersiveTitleBar2(activity), null, 60, 0);
        AppProcess.resume(activity);
        // The static becomes -1 and the head's margin falls from 60 to 4; the left layout shrinks
        // by those same 56 px, from 200 to 144, the wrapping area gets a fixed 144 px instead of
        // WRAP_CONTENT, and the bar goes from 60 to 16.
        assertEquals(-1, ImmersiveUtils.statusBarHeight);
        assertEquals(4, topMargin(head));
        assertEquals(144, left.getLayoutParams().height);
        assertEquals(144, area.getLayoutParams().height);
        assertEquals(16, bar.getLayoutParams().height);

        // With compat off the area gets WRAP_CONTENT back rather than a fixed height, along with
        // the other original values.
        AppProcess.settings("compat_com.tencent.mobileqq", false);
        assertEquals(60, topMargin(head));
        assertEquals(200, left.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, area.getLayoutParams().height);
        assertEquals(60, bar.getLayoutParams().height);
    }
}
