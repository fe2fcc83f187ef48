/*
 * Checks, in the app's process on a cover-sized display, that the module's hooks bring the app's
 * status-bar height to 30 px and push its contacts and "me" lists below the tab bar. The first
 * test also clears WeChatInsets.supported and raises the installed version to 3240, then expects
 * the helpers to give the app's own values. The second test turns the per-app compat setting off
 * and expects the lists' own paddings to return.
 */
package io.github.garsavan.mixflip2cover;

import static io.github.garsavan.mixflip2cover.AppProcess.call;
import static io.github.garsavan.mixflip2cover.AppProcess.method;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mm.ui.FrostedContentView;
import com.tencent.mm.ui.HomeUI;
import com.tencent.mm.ui.LauncherUI;
import com.tencent.mm.ui.ol;
import com.tencent.mm.ui.widget.listview.PullDownListView;
import com.tencent.mm.view.recyclerview.WxRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** WeChat 3220, inside the verified version range, on the cover. */
@RunWith(AppProcessRunner.class)
@Config(manifest = "apps/com.tencent.mm.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class WeChatTest {
    @Test
    public void statusBarHelpersAndHomeInsetCacheGiveThirty() throws Throwable {
        AppProcess.start();
        Application application = RuntimeEnvironment.getApplication();
        // ol.h and ol.k are invoked with a null receiver, so both are static methods. Both must
        // come back as 30.
        assertEquals(30, call(method(ol.class, "h", Context.class), null, application));
        assertEquals(30, call(method(ol.class, "k", Context.class, int.class), null,
                application, 0));
        HomeUI.FitSystemWindowLayoutView home = new HomeUI.FitSystemWindowLayoutView(application);
        Rect insets = new Rect(0, 110, 0, 0);
        Class<?> homeLayout = HomeUI.FitSystemWindowLayoutView.class;
        // The hooked fitSystemWindows gets a 110 px top inset. The cache must then read 30 while
        // the caller's Rect still holds 110, so the cached value changes and the argument does
        // not.
        call(method(homeLayout, "fitSystemWindows", Rect.class), home, insets);
        assertEquals(30, call(method(homeLayout, "getCacheInsetsTop"), home));
        assertEquals(110, insets.top);

        // Outside the verified range the helpers keep WeChat's own values.
        WeChatInsets.supported = null;
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo("com.tencent.mm")
                .setLongVersionCode(3240);
        assertEquals(ol.i(application, 0),
                call(method(ol.class, "h", Context.class), null, application));
    }

    @Test
    public void contactsListStartsBelowTheTabBar() throws Throwable {
        AppProcess.start();
        LauncherUI activity = Robolectric.buildActivity(LauncherUI.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        View bar = new View(activity);
        // Views get the app's own resource ids by name. Here a 150 px bar with id ei sits over a
        // pager with id kod.
        bar.setId(id(activity, "ei"));
        content.addView(bar,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        FrameLayout pager = new FrameLayout(activity);
        pager.setId(id(activity, "kod"));
        content.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrostedContentView contactsPage = new FrostedContentView(activity);
        FrameLayout.LayoutParams page =
                new FrameLayout.LayoutParams(1208, ViewGroup.LayoutParams.MATCH_PARENT);
        // A left margin of one page width, 1208 px, places this page second in the pager. The "me"
        // page below sits at 2 x 1208.
        page.leftMargin = 1208;
        pager.addView(contactsPage, page);
        WxRecyclerView list = new WxRecyclerView(activity);
        list.setId(id(activity, "mg"));
        contactsPage.addView(list);
        // The "me" page (tab 2) holds its list, with a top padding of its own.
        FrostedContentView mePage = new FrostedContentView(activity);
        FrameLayout.LayoutParams meParams =
                new FrameLayout.LayoutParams(1208, ViewGroup.LayoutParams.MATCH_PARENT);
        meParams.leftMargin = 2 * 1208;
        pager.addView(mePage, meParams);
        PullDownListView meList = new PullDownListView(activity);
        meList.setId(android.R.id.list);
        meList.setPadding(0, 30, 0, 0);
        mePage.addView(meList);
        AppProcess.resume(activity);
        // Both lists take the bar's 150 px height as their top padding. For meList that replaces
        // its own 30.
        assertEquals(150, list.getPaddingTop());
        assertEquals(150, meList.getPaddingTop());

        // setPadding goes through the hooked path with a top of 20. The top stays at 150 while the
        // compat setting is on.
        call(method(View.class, "setPadding", int.class, int.class, int.class, int.class),
                list, 0, 20, 0, 0);
        assertEquals(150, list.getPaddingTop());
        // With the app's compat setting off, the lists go back to the paddings set on them: 20 for
        // list and 30 for meList.
        AppProcess.settings("compat_com.tencent.mm", false);
        assertEquals(20, list.getPaddingTop());
        assertEquals(30, meList.getPaddingTop());
    }

    /**
     * Ids are looked up in the app's package, not the test's. getIdentifier returns 0 for a name
     * it doesn't find, and the view then gets id 0.
     */
    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", "com.tencent.mm");
    }
}
