/*
 * Tests the module's hooks inside the flip launcher process under Robolectric. Each test starts
 * from setup that clears the module's static caches and hooks, loads the module through the
 * framework stub, and hands it the launcher's package with a class loader that serves the
 * recent-tasks view. Tests then run launcher methods through XposedModule.callHooked, so the
 * module's hooks wrap each call. They check layout values, preference-driven visibility, and the
 * broadcasts the module sends to SystemUI. Shared helpers launch the home activity, replay drags,
 * install fake apps, and deliver broadcasts as if sent by the module app.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.android.systemui.shared.recents.model.Task;
import com.miui.fliphome.FlipLauncher;
import com.miui.fliphome.R;
import com.miui.fliphome.adapter.FlipLauncherAdapter;
import com.miui.fliphome.animator.UserPresentAnimationCompatN8;
import com.miui.fliphome.view.LauncherFadingView;
import com.miui.fliphome.widget.ShadowTextView;
import com.miui.fliphome.widget.WatchOverlayWindow;
import com.miui.fliphome.widget.ui.WatchOverlayGroupView;
import com.miui.fliphome.widget.ui.WatchPagerView;

import io.github.libxposed.api.XposedModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPaint;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.Framework;
import stub.LauncherClassLoader;

/** The flip launcher's jobs, started as the framework starts the module in com.miui.fliphome. */
@RunWith(AppProcessRunner.class)
@Config(manifest = "fliphome/fliphome.apk", qualifiers = "w604dp-h696dp-xhdpi")
public class FlipLauncherTest {
    /**
     * The module app's uid. installApp gives it to the module package, and sendFromModuleApp uses
     * it as the sender's uid, so the two agree.
     */
    private static final int MODULE_UID = 10_123;
    /**
     * Loaded only through launcherClasses, which was built naming this class, so tests see the
     * copy the module was handed.
     */
    private static final String RECENT_VIEW = "com.miui.fliphome.widget.ui.RecentTaskView";
    /**
     * A lambda on the recent-tasks view. launcherCall finds it by this name only, and tests pass
     * it the adapter and a task list, as the launcher's observer does when new tasks arrive.
     */
    private static final String NEW_TASKS =
            "lambda$initViews$3$com-miui-fliphome-widget-ui-RecentTaskView";
    /**
     * Three example apps that installApp gives distinct icon colours, so a bound icon shows which
     * app it came from.
     */
    private static final String MAIL = "com.example.mail";
    private static final String MAPS = "com.example.maps";
    private static final String CHAT = "com.example.chat";
    /**
     * The loader passed to packageReady in setup. Recent-view classes and their nested adapter
     * must come from it rather than from the test's own loader.
     */
    private ClassLoader launcherClasses;
    private Application app;
    /**
     * The module's preference file. Tests commit changes to it and then call idle() so work the
     * module posts on the main looper runs before the assertions.
     */
    private SharedPreferences panel;

    @Before
    public void startLauncherProcess() throws Exception {
        // Device and build values are set before the module is loaded further down, so loading
        // sees them.
        ShadowBuild.setDevice(CoverDisplay.DEVICE);
        ShadowBuild.setVersionIncremental("OS4.0.2.0.VOMCNXM");
        // system_server's part of the module has published that it runs.
        SystemProperties.set(FrameworkRuntime.READY, FrameworkRuntime.VERSION);
        // Hooks left from the previous test's module load are dropped, so callHooked runs only the
        // hooks registered below.
        XposedModule.clearHooks();
        // Drops any preference object an earlier test left in ModuleConfig.
        ModuleConfig.prefs = null;
        // Statics survive between tests in one JVM. These resets put each cache, timestamp and
        // registration flag back to its initial value before the module is loaded again.
        reset(FrameworkRuntime.class, "readyCached", false);
        reset(FrameworkRuntime.class, "lastCheck", 0L);
        reset(CoverGeometry.class, "application", null);
        reset(CoverGeometry.class, "defaultDisplayOuter", null);
        reset(SquareCards.class, "heightIds", null);
        reset(UnlockMotion.class, "lastSentAt", 0L);
        UnlockMotion.queued = false;
        reset(PinnedAppsWidget.class, "syncReceiverRegistered", false);
        reset(ModuleConfig.class, "pinnedEnabledOverride", null);
        reset(ModuleConfig.class, "pinnedAppsOverride", null);
        ((Map<?, ?>) WidgetAnchorTest.getStatic(PinnedAppsWidget.class, "resolvedAppCache")).clear();
        ((Set<?>) WidgetAnchorTest.getStatic(ModLog.class, "REGISTERED_PROCESSES")).clear();
        // The prefs handle must exist before the tests edit it. Module loading comes after every
        // reset above, so the module starts from clean statics.
        app = RuntimeEnvironment.getApplication();
        panel = app.getSharedPreferences(ModuleConfig.PREFS_NAME, Context.MODE_PRIVATE);
        // The module is loaded first and then told that com.miui.fliphome is ready, in that order,
        // as the framework does.
        SystemUiEntry entry = Framework.loadModule(SystemUiEntry.class);
        launcherClasses = new LauncherClassLoader(getClass().getClassLoader(), RECENT_VIEW);
        Framework.packageReady(entry, "com.miui.fliphome", launcherClasses, true);
    }

    /** The ready state that system_server's part published is cached: other tests run without it. */
    @After
    public void forgetFrameworkReady() throws Exception {
        // Clears the same two fields as setup, so the cached ready state does not leak into tests
        // that expect no ready framework.
        reset(FrameworkRuntime.class, "readyCached", false);
        reset(FrameworkRuntime.class, "lastCheck", 0L);
    }

    @Test
    public void desktopGridHasFiveRowsOnTheCoverDisplay() throws Throwable {
        FlipLauncher launcher = launch();
        ViewGroup recycler = launcher.findViewById(R.id.recycle_view);
        // 1392 px panel, 150 px icons, 40 px titles, no status bar in fullscreen: rows 257 px
        // apart from y 107, label gap 257 - 150 - 40 - 2 = 65.
        assertEquals(107, recycler.getPaddingTop());
        assertEquals(107, recycler.getPaddingBottom());
        // The first child of the grid is the first app item, whose height is the row pitch.
        View item = recycler.getChildAt(0);
        assertEquals(257, item.getLayoutParams().height);
        assertEquals(0, margins(item.findViewById(R.id.app_icon)).topMargin);
        assertEquals(65, margins(item.findViewById(R.id.app_title)).topMargin);
        // The hooked insets call returns a zero Rect, so no decoration adds space between rows.
        Rect rowGap = (Rect) XposedModule.callHooked(RecyclerView.class.getDeclaredMethod(
                "getItemDecorInsetsForChild", View.class), recycler, item);
        assertEquals(0, rowGap.top);
        assertEquals(0, rowGap.bottom);
        // The geometry broadcast goes only to SystemUI. Its icon centre is the top padding plus
        // half the 150 px icon: 107 + 75 = 182.
        Intent geometry = lastBroadcast(DesktopAlignment.GEOMETRY);
        assertEquals("com.android.systemui", geometry.getPackage());
        assertEquals(107 + 75f, geometry.getFloatExtra("iconCenter", 0f), 0f);

        // A 96 px header is added and then passed to the hooked HeaderViewHolder constructor,
        // which leaves it 0 px tall.
        View header = new View(launcher);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 96));
        recycler.addView(header, 0);
        XposedModule.callHooked(FlipLauncherAdapter.HeaderViewHolder.class
                .getDeclaredConstructor(View.class), null, header);
        assertEquals(0, header.getLayoutParams().height);
    }

    @Test
    public void appNamesHiddenThenRestored() throws Throwable {
        FlipLauncher launcher = launch();
        ShadowTextView title = launcher.findViewById(R.id.app_title);
        // Hiding names takes effect only after idle(), when the posted preference change has run.
        panel.edit().putBoolean(ModuleConfig.KEY_HIDE_APP_NAMES, true).commit();
        idle();
        assertEquals(View.INVISIBLE, title.getVisibility());
        // The launcher shows its title again and draws it: both stay suppressed.
        XposedModule.callHooked(View.class.getDeclaredMethod("setVisibility", int.class),
                title, View.VISIBLE);
        assertEquals(View.INVISIBLE, title.getVisibility());
        // The shadow layer is cleared first, so a radius above zero after the second onDraw can
        // only have been set during that call.
        title.getPaint().clearShadowLayer();
        Method onDraw = ShadowTextView.class.getDeclaredMethod("onDraw", Canvas.class);
        XposedModule.callHooked(onDraw, title, new Canvas());
        assertEquals(0f, shadowRadius(title), 0f);

        // With names shown again, the same hooked onDraw gives the title a shadow radius above
        // zero.
        panel.edit().putBoolean(ModuleConfig.KEY_HIDE_APP_NAMES, false).commit();
        idle();
        assertEquals(View.VISIBLE, title.getVisibility());
        XposedModule.callHooked(onDraw, title, new Canvas());
        assertTrue(shadowRadius(title) > 0f);
    }

    @Test
    public void pullDownOnLauncherOrOverlayAsksSystemUiForAPanel() throws Throwable {
        FlipLauncher launcher = launch();
        Method launcherTouch = FlipLauncher.class.getDeclaredMethod("dispatchTouchEvent",
                MotionEvent.class);
        // Left of the one-third split opens the notifications, right of it the control centre.
        assertTrue(pull(launcherTouch, launcher, 200f));
        // x 200 lies left of the split, so control is false. x 900 lies right of it, so control is
        // true. Both drags are taken by the hooked dispatch.
        assertFalse(lastBroadcast(LauncherPullDown.ACTION).getBooleanExtra("control", true));
        assertTrue(pull(launcherTouch, launcher, 900f));
        assertTrue(lastBroadcast(LauncherPullDown.ACTION).getBooleanExtra("control", false));

        // In fullscreen the overlay's input monitor leaves the drag to the overlay view.
        Method monitor = WatchOverlayWindow.class.getDeclaredMethod("onInputMonitorEvent",
                MotionEvent.class);
        // The monitor's hooked handler does not take the move, so no pull-down starts from the
        // input monitor.
        assertFalse(pull(monitor, new WatchOverlayWindow(16f), 300f));

        Method overlayTouch = WatchOverlayGroupView.class.getDeclaredMethod("dispatchTouchEvent",
                MotionEvent.class);
        WatchOverlayGroupView overlay = new WatchOverlayGroupView(launcher, null);
        WatchPagerView pager = (WatchPagerView) CoverGeometry.field(overlay, "mPagerView");
        pager.addCard(new View(launcher));
        // Counts earlier pull-down broadcasts, so each later check measures only the drags that
        // follow.
        int sent = broadcasts(LauncherPullDown.ACTION).size();
        // With one card the overlay takes the drag and sends exactly one pull-down.
        assertTrue(pull(overlayTouch, overlay, 300f));
        assertEquals(sent + 1, broadcasts(LauncherPullDown.ACTION).size());
        // A pager with several cards keeps the swipe.
        pager.addCard(new View(launcher));
        assertFalse(pull(overlayTouch, overlay, 300f));
        assertEquals(sent + 1, broadcasts(LauncherPullDown.ACTION).size());
    }

    @Test
    public void unlockAnimationIsMirroredToSystemUi() throws Throwable {
        FlipLauncher launcher = launch();
        int[] applied = {0};
        // The status bar permission is granted before UnlockMotion starts.
        shadowOf(app).grantPermissions("android.permission.STATUS_BAR_SERVICE");
        // The runnable counts each time UnlockMotion applies a received frame. The assertion below
        // needs at least one.
        UnlockMotion.start(app, () -> applied[0]++);
        View icon = ((ViewGroup) launcher.findViewById(R.id.recycle_view)).getChildAt(0);
        // prepareAnimation and then prepareUserPresentAnimation on the first grid icon make the
        // first frame. That frame is broadcast with alpha 0 and scale 0.8 once the looper runs.
        UserPresentAnimationCompatN8 animation = new UserPresentAnimationCompatN8();
        XposedModule.callHooked(UserPresentAnimationCompatN8.class
                .getDeclaredMethod("prepareAnimation"), animation);
        XposedModule.callHooked(UserPresentAnimationCompatN8.class
                .getDeclaredMethod("prepareUserPresentAnimation", View.class), animation, icon);
        // The time taken right after the first frame is prepared is the reference for the 32 ms
        // spacing checked below.
        long firstSent = SystemClock.uptimeMillis();
        idle();
        Intent first = lastBroadcast(UnlockMotion.ACTION);
        assertEquals(0f, first.getFloatExtra("alpha", -1f), 0f);
        assertEquals(0.8f, first.getFloatExtra("sx", -1f), 0f);
        assertEquals(0.8f, UnlockMotion.scaleY, 0f);
        assertTrue(UnlockMotion.active() && applied[0] > 0);

        // The next frame of the animation goes out once, and not within 32 ms of the first send.
        XposedModule.callHooked(View.class.getDeclaredMethod("setAlpha", float.class), icon, 0.5f);
        XposedModule.callHooked(View.class.getDeclaredMethod("setScaleX", float.class), icon, 0.9f);
        XposedModule.callHooked(View.class.getDeclaredMethod("setScaleY", float.class), icon, 0.9f);
        // The clock moves 1 ms at a time, for at most 100 ms, until a second unlock broadcast is
        // seen.
        for (int step = 0; step < 100 && broadcasts(UnlockMotion.ACTION).size() < 2; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // The second send came at least 32 ms after the first. The idle() that follows shows no
        // extra send was queued.
        assertTrue(SystemClock.uptimeMillis() - firstSent >= 32);
        idle();
        assertEquals(2, broadcasts(UnlockMotion.ACTION).size());
        assertEquals(0.5f, UnlockMotion.alpha, 0f);
        assertEquals(0.9f, UnlockMotion.scaleX, 0f);
    }

    @Test
    public void widgetCardHeightsAnswerTheirWidthsWhileLiveIslandIsOn() throws Throwable {
        Resources resources = app.getResources();
        Method pixelSize = Resources.class.getDeclaredMethod("getDimensionPixelSize", int.class);
        // Each row pairs a card's height id with its width id. The hooked getDimensionPixelSize
        // returns the width for the height, so each card comes out square.
        int[][] cards = {
                {R.dimen.decor_loop_view_height, R.dimen.decor_loop_view_width},
                {R.dimen.decor_window_height, R.dimen.decor_window_width},
                {R.dimen.launcher_widget_stack_loop_view_height,
                        R.dimen.launcher_widget_stack_loop_view_width},
                {R.dimen.watch_height, R.dimen.watch_width}};
        for (int[] card : cards) {
            assertEquals(resources.getDimensionPixelSize(card[1]),
                    XposedModule.callHooked(pixelSize, resources, card[0]));
        }
        // getDimension is hooked the same way for the watch card, giving its width as its height.
        assertEquals(resources.getDimension(R.dimen.watch_width), XposedModule.callHooked(
                Resources.class.getDeclaredMethod("getDimension", int.class), resources,
                R.dimen.watch_height));

        // With both the panel and live island off, the hook returns the resource's own height.
        panel.edit().putBoolean(ModuleConfig.KEY_PANEL, false)
                .putBoolean(ModuleConfig.KEY_LIVE_ISLAND, false).commit();
        assertEquals(resources.getDimensionPixelSize(R.dimen.watch_height),
                XposedModule.callHooked(pixelSize, resources, R.dimen.watch_height));
    }

    @Test
    public void desktopFadeIsNotDrawnInImmersiveMode() throws Throwable {
        // CountingCanvas records drawRect calls without drawing, so the count shows whether the
        // fade was painted.
        CountingCanvas canvas = new CountingCanvas();
        LauncherFadingView fading = new LauncherFadingView(app, null);
        Method onDraw = LauncherFadingView.class.getDeclaredMethod("onDraw", Canvas.class);
        // With the default preferences the hooked onDraw returns null and draws no rect.
        assertNull(XposedModule.callHooked(onDraw, fading, canvas));
        assertEquals(0, canvas.rects);
        // Turning immersive off lets the original onDraw paint its single fade rect.
        panel.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        XposedModule.callHooked(onDraw, fading, canvas);
        assertEquals(1, canvas.rects);
    }

    @Test
    public void launcherContainerLosesItsTopMarginInImmersiveModeAndHomeIsReported()
            throws Throwable {
        FlipLauncher launcher = launch();
        // Resuming the launcher through the hooked callActivityOnResume sends HOME with resumed
        // true.
        assertTrue(lastBroadcast("io.github.garsavan.mixflip2cover.HOME")
                .getBooleanExtra("resumed", false));
        View container = launcher.findViewById(R.id.launcher_container);
        // In immersive mode the container's top margin and its parent's top padding are both 0.
        assertEquals(0, margins(container).topMargin);
        assertEquals(0, ((View) container.getParent()).getPaddingTop());

        // The hooked callActivityOnPause sends HOME to SystemUI with resumed false.
        XposedModule.callHooked(Instrumentation.class.getDeclaredMethod(
                "callActivityOnPause", Activity.class), new Instrumentation(), launcher);
        Intent home = lastBroadcast("io.github.garsavan.mixflip2cover.HOME");
        assertEquals("com.android.systemui", home.getPackage());
        assertFalse(home.getBooleanExtra("resumed", true));

        // With immersive off, the launcher's own 60 px margin and 40 px parent padding come back
        // after idle().
        panel.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        idle();
        assertEquals(60, margins(container).topMargin);
        assertEquals(40, ((View) container.getParent()).getPaddingTop());
    }

    @Test
    public void launcherAnswersLogCollectionOnceThePinnedAppsWidgetStarts() throws Throwable {
        // A one-element array lets the anonymous receiver hand the result back to the test.
        Bundle[] reply = {null};
        Intent collect = new Intent(ModLog.ACTION_COLLECT_LOGS).putExtra(
                ModLog.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        reply[0] = resultData;
                    }
                });
        // Before the pinned-apps widget starts, nothing answers the collection request, so the
        // reply stays null.
        sendFromModuleApp(collect);
        assertNull(reply[0]);

        // The recent-tasks card shows its tasks: the pinned-apps widget starts.
        View recents = (View) launcherClasses.loadClass(RECENT_VIEW)
                .getConstructor(Context.class, AttributeSet.class).newInstance(app, null);
        Class<?> adapterClass = launcherClasses.loadClass(RECENT_VIEW + "$RecentTaskAdapter");
        Constructor<?> adapter = adapterClass.getDeclaredConstructor(recents.getClass());
        adapter.setAccessible(true);
        // Running the view's lambda with the adapter through its hooks starts the pinned-apps
        // widget. The widget's log line then appears in the next reply.
        XposedModule.callHooked(recents.getClass().getDeclaredMethod(
                "lambda$initViews$2$com-miui-fliphome-widget-ui-RecentTaskView", adapterClass),
                recents, adapter.newInstance(recents));
        sendFromModuleApp(collect);
        assertEquals("com.miui.fliphome", reply[0].getString(ModLog.EXTRA_PROCESS_LABEL));
        assertTrue(String.join("\n", reply[0].getStringArrayList(ModLog.EXTRA_LOG_LINES))
                .contains("pinned apps widget hooks ready"));
    }

    @Test
    public void pinnedAppsLeadTheBoundCardsAndATapStartsAPinnedApp() throws Throwable {
        // Pinned Mail and Maps lead the list. Chat follows as the only recent task not already
        // pinned, and Maps appears once, in its pinned place.
        View widget = pinMailAndMapsThenObserveChatAndMaps();
        ListAdapter<Task> adapter = adapter(widget);
        assertEquals(Arrays.asList(MAIL, MAPS, CHAT),
                WidgetAnchorTest.packages(adapter.getCurrentList()));

        // The recycler binds the first card, whose click listener runs the click lambda.
        Object card = launcherCall(adapter, "onCreateViewHolder", widget, 0);
        launcherCall(adapter, "onBindViewHolder", card, 0);
        assertEquals("Mail", ((TextView) CoverGeometry.field(card, "tvTitle")).getText());
        assertEquals(Color.RED, ((ColorDrawable) ((ImageView) CoverGeometry.field(card, "ivIcon"))
                .getDrawable()).getColor());
        // The click lambda gets the first task and the card's itemView, and the started activity
        // belongs to Mail.
        launcherCall(adapter, "lambda$onBindViewHolder$0", adapter.getCurrentList().get(0),
                CoverGeometry.field(card, "itemView"));
        assertEquals(MAIL, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A recent task bound without an icon gets its app's.
        launcherCall(adapter, "onBindViewHolder", card, 2);
        assertEquals(Color.GREEN, ((ColorDrawable) ((ImageView) CoverGeometry.field(card, "ivIcon"))
                .getDrawable()).getColor());
    }

    @Test
    public void unpinningAnAppThatIsAlsoARecentTaskKeepsThatTask() throws Throwable {
        // The module app is installed under MODULE_UID, matching the sender that sendFromModuleApp
        // reports.
        installApp(BuildConfig.APPLICATION_ID, MODULE_UID, "Module", Color.BLACK);
        String bank = "com.example.bank";
        installApp(bank, 10_204, "Bank", Color.YELLOW);
        View widget = pinMailAndMapsThenObserveChatAndMaps();
        ListAdapter<Task> adapter = adapter(widget);

        // The sync replaces the pins with Bank and Mail. Maps, no longer pinned but still a recent
        // task, moves behind Chat: Bank, Mail, Chat, Maps.
        sendFromModuleApp(pinnedSync(true).putExtra(ModuleConfig.KEY_PINNED_WIDGET_APPS,
                bank + "," + MAIL));
        idle();
        assertEquals(Arrays.asList(bank, MAIL, CHAT, MAPS),
                WidgetAnchorTest.packages(adapter.getCurrentList()));
    }

    @Test
    public void syncFromTheModuleAppShowsOnTheWidgetAtOnce() throws Throwable {
        installApp(BuildConfig.APPLICATION_ID, MODULE_UID, "Module", Color.BLACK);
        installApp(MAIL, 10_201, "Mail", Color.RED);
        View widget = recentView();
        ListAdapter<Task> adapter = adapter(widget);
        // Only Chat is a recent task. Nothing is pinned until the sync arrives.
        launcherCall(widget, NEW_TASKS, adapter, new ArrayList<>(WidgetAnchorTest.tasks(CHAT)));

        // The sync enables pinning with Mail. After idle() Mail leads Chat without the view being
        // rebuilt.
        sendFromModuleApp(pinnedSync(true));
        idle();
        assertEquals(Arrays.asList(MAIL, CHAT), WidgetAnchorTest.packages(adapter.getCurrentList()));
    }

    @Test
    public void pinningTurnedOffWithNoRecentTasksShowsTheNoDataContainer() throws Throwable {
        installApp(BuildConfig.APPLICATION_ID, MODULE_UID, "Module", Color.BLACK);
        installApp(MAIL, 10_201, "Mail", Color.RED);
        panel.edit().putBoolean(ModuleConfig.KEY_PINNED_WIDGET_ENABLED, true)
                .putString(ModuleConfig.KEY_PINNED_WIDGET_APPS, MAIL).commit();
        View widget = recentView();
        // The hooked onAttachedToWindow reads the enabled pin, so the recycler is shown.
        launcherCall(widget, "onAttachedToWindow");
        assertTrue((boolean) CoverGeometry.field(widget, "mIsShowRecycler"));

        // Pinning off with no recent tasks leaves nothing to list: the recycler flag clears and
        // the no-data container becomes visible.
        sendFromModuleApp(pinnedSync(false));
        idle();
        assertFalse((boolean) CoverGeometry.field(widget, "mIsShowRecycler"));
        assertEquals(View.VISIBLE,
                ((View) CoverGeometry.field(widget, "mNoDataContainer")).getVisibility());
    }

    /** Mail and Maps pinned with the widget on; the launcher's observer then gets Chat and Maps. */
    private View pinMailAndMapsThenObserveChatAndMaps() throws Throwable {
        // Mail, Maps and Chat get red, blue and green icons. The assertions on bound icons depend
        // on these colours.
        installApp(MAIL, 10_201, "Mail", Color.RED);
        installApp(MAPS, 10_202, "Maps", Color.BLUE);
        installApp(CHAT, 10_203, "Chat", Color.GREEN);
        panel.edit().putBoolean(ModuleConfig.KEY_PINNED_WIDGET_ENABLED, true)
                .putString(ModuleConfig.KEY_PINNED_WIDGET_APPS, MAIL + "," + MAPS).commit();
        View widget = recentView();
        ListAdapter<Task> adapter = adapter(widget);
        launcherCall(widget, NEW_TASKS, adapter, new ArrayList<>(WidgetAnchorTest.tasks(CHAT, MAPS)));
        return widget;
    }

    private static Intent pinnedSync(boolean enabled) {
        // Always names Mail as the pinned app. A caller may overwrite that extra, as the unpin
        // test does.
        return new Intent(PinnedAppsWidget.ACTION_PINNED_WIDGET_SYNC)
                .putExtra(ModuleConfig.KEY_PINNED_WIDGET_ENABLED, enabled)
                .putExtra(ModuleConfig.KEY_PINNED_WIDGET_APPS, MAIL);
    }

    /** An app with a launcher activity, its label and a one-colour icon. */
    private void installApp(String packageName, int uid, String label, int color) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.setApplicationIcon(packageName, new ColorDrawable(color));
        WidgetAnchorTest.installApp(app, packageName);
    }

    private View recentView() throws Exception {
        return (View) launcherClasses.loadClass(RECENT_VIEW)
                .getConstructor(Context.class, AttributeSet.class).newInstance(app, null);
    }

    @SuppressWarnings("unchecked")
    private static ListAdapter<Task> adapter(View recentView) throws Exception {
        return (ListAdapter<Task>) ((RecyclerView) CoverGeometry.field(recentView, "mRecyclerView"))
                .getAdapter();
    }

    /** The launcher calling its own method of that name, through the module's hooks on it. */
    private static Object launcherCall(Object target, String name, Object... args) throws Throwable {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) return XposedModule.callHooked(method, target, args);
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Delivers a broadcast from the module app to the receivers registered for its action, with
     * the sender's identity as Android hands it to a receiver when the sender shares it.
     */
    private void sendFromModuleApp(Intent intent) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (!wrapper.intentFilter.matchAction(intent.getAction())) continue;
            // The pending result carries MODULE_UID and the module's package as the sender, so the
            // receiver can read the sending app.
            wrapper.broadcastReceiver.setPendingResult(new BroadcastReceiver.PendingResult(
                    Activity.RESULT_OK, null, null, BroadcastReceiver.PendingResult.TYPE_REGISTERED,
                    false, false, false, null, 0, 0, MODULE_UID, BuildConfig.APPLICATION_ID));
            wrapper.broadcastReceiver.onReceive(wrapper.context, intent);
        }
    }

    /** Starts the launcher's home activity and resumes it as the framework does. */
    private FlipLauncher launch() throws Throwable {
        // setup() runs the activity through its lifecycle, and the hooked callActivityOnResume
        // then runs the module's resume hook. idle() lets posted layout and broadcast work finish.
        FlipLauncher launcher = Robolectric.buildActivity(FlipLauncher.class).setup().get();
        XposedModule.callHooked(Instrumentation.class.getDeclaredMethod(
                "callActivityOnResume", Activity.class), new Instrumentation(), launcher);
        idle();
        return launcher;
    }

    /** A downward drag from (x, 300) to (x + 10, 400), as touches reach target; the move's result. */
    private static boolean pull(Method dispatch, Object target, float x) throws Throwable {
        long down = SystemClock.uptimeMillis();
        MotionEvent start = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 300f, 0);
        MotionEvent move = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + 10f, 400f, 0);
        MotionEvent end = MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x + 10f, 420f, 0);
        XposedModule.callHooked(dispatch, target, start);
        // Only the move's return value is kept, because that event decides whether the drag was
        // taken. The up event still ends the gesture.
        boolean taken = (boolean) XposedModule.callHooked(dispatch, target, move);
        XposedModule.callHooked(dispatch, target, end);
        return taken;
    }

    /**
     * Robolectric records every broadcast the application sent. This keeps the ones with the given
     * action, in the order they were sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) sent.add(intent);
        }
        return sent;
    }

    /**
     * Fails the test when the action was never sent, instead of returning null.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = broadcasts(action);
        assertFalse(action + " not sent", sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    private static float shadowRadius(TextView text) {
        // Reads the radius that Robolectric's paint shadow kept from the last setShadowLayer or
        // clearShadowLayer.
        return ((ShadowPaint) Shadow.extract(text.getPaint())).getShadowRadius();
    }

    private static ViewGroup.MarginLayoutParams margins(View view) {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    private static void idle() {
        // Runs only tasks that are already due. The clock does not move, so delayed work needs
        // idleFor, as in the unlock test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works on static fields only, since set is given a null instance. The value must fit the
     * field's type, as with the boxed 0L for long fields.
     */
    static void reset(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Only the four-float drawRect overload is overridden. Other drawing calls pass through to
     * Canvas and are not counted.
     */
    private static final class CountingCanvas extends Canvas {
        int rects;

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects++;
        }
    }
}
