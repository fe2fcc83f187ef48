package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.miui.fliphome.widget.ui.RecentTaskView;
import com.miui.fliphome.widget.ui.WatchOverlayGroupView;
import com.miui.fliphome.widget.ui.WatchPagerView;

import io.github.libxposed.api.XposedModule;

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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.FlipHomeRunner;
import stub.Framework;

/** The flip launcher's jobs, started as the framework starts the module in com.miui.fliphome. */
@RunWith(FlipHomeRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
public class FlipLauncherTest {
    private static final int MODULE_UID = 10_123;
    private Application app;
    private SharedPreferences panel;

    @Before
    public void startLauncherProcess() throws Exception {
        ShadowBuild.setDevice(CoverDisplay.DEVICE);
        ShadowBuild.setVersionIncremental("OS4.0.2.0.VOMCNXM");
        // system_server's part of the module has published that it runs.
        SystemProperties.set(FrameworkRuntime.READY, FrameworkRuntime.VERSION);
        XposedModule.clearHooks();
        ModuleConfig.prefs = null;
        reset(FrameworkRuntime.class, "readyCached", false);
        reset(FrameworkRuntime.class, "lastCheck", 0L);
        reset(CoverGeometry.class, "application", null);
        reset(CoverGeometry.class, "defaultDisplayOuter", null);
        reset(SquareCards.class, "heightIds", null);
        reset(UnlockMotion.class, "lastSentAt", 0L);
        UnlockMotion.queued = false;
        reset(PinnedAppsWidget.class, "syncReceiverRegistered", false);
        Field registered = ModLog.class.getDeclaredField("REGISTERED_PROCESSES");
        registered.setAccessible(true);
        ((Set<?>) registered.get(null)).clear();
        reset(ModuleConfig.class, "pinnedEnabledOverride", null);
        reset(ModuleConfig.class, "pinnedAppsOverride", null);
        WidgetAnchor.observing = false;
        for (String name : new String[]{"visible", "frames"}) {
            Field keyboard = ImeAvoidance.class.getDeclaredField(name);
            keyboard.setAccessible(true);
            ((Map<?, ?>) keyboard.get(null)).clear();
        }
        app = RuntimeEnvironment.getApplication();
        panel = app.getSharedPreferences(ModuleConfig.PREFS_NAME, Context.MODE_PRIVATE);
        SystemUiEntry entry = Framework.loadModule(SystemUiEntry.class);
        Framework.packageReady(entry, "com.miui.fliphome", getClass().getClassLoader(), true);
    }

    @Test
    public void desktopGridHasFiveRowsOnTheCoverDisplay() throws Throwable {
        FlipLauncher launcher = launch();
        ViewGroup recycler = launcher.findViewById(R.id.recycle_view);
        // 1392 px panel, 150 px icons, 40 px titles, no status bar in fullscreen: rows 257 px
        // apart from y 107, label gap 257 - 150 - 40 - 2 = 65.
        assertEquals(107, recycler.getPaddingTop());
        assertEquals(107, recycler.getPaddingBottom());
        View item = recycler.getChildAt(0);
        assertEquals(257, item.getLayoutParams().height);
        assertEquals(0, margins(item.findViewById(R.id.app_icon)).topMargin);
        assertEquals(65, margins(item.findViewById(R.id.app_title)).topMargin);
        Intent geometry = lastBroadcast(DesktopAlignment.GEOMETRY);
        assertEquals("com.android.systemui", geometry.getPackage());
        assertEquals(107 + 75f, geometry.getFloatExtra("iconCenter", 0f), 0f);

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
        panel.edit().putBoolean(ModuleConfig.KEY_HIDE_APP_NAMES, true).commit();
        idle();
        assertEquals(View.INVISIBLE, title.getVisibility());
        // The launcher shows its title again and draws it: both stay suppressed.
        XposedModule.callHooked(View.class.getDeclaredMethod("setVisibility", int.class),
                title, View.VISIBLE);
        assertEquals(View.INVISIBLE, title.getVisibility());
        title.getPaint().clearShadowLayer();
        Method onDraw = ShadowTextView.class.getDeclaredMethod("onDraw", Canvas.class);
        XposedModule.callHooked(onDraw, title, new Canvas());
        assertEquals(0f, shadowRadius(title), 0f);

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
        assertFalse(lastBroadcast(LauncherPullDown.ACTION).getBooleanExtra("control", true));
        assertTrue(pull(launcherTouch, launcher, 900f));
        assertTrue(lastBroadcast(LauncherPullDown.ACTION).getBooleanExtra("control", false));

        // In fullscreen the overlay's input monitor leaves the drag to the overlay view.
        Method monitor = WatchOverlayWindow.class.getDeclaredMethod("onInputMonitorEvent",
                MotionEvent.class);
        assertFalse(pull(monitor, new WatchOverlayWindow(16f), 300f));

        Method overlayTouch = WatchOverlayGroupView.class.getDeclaredMethod("dispatchTouchEvent",
                MotionEvent.class);
        WatchOverlayGroupView overlay = new WatchOverlayGroupView(launcher, null);
        WatchPagerView pager = (WatchPagerView) CoverGeometry.field(overlay, "mPagerView");
        pager.addCard(new View(launcher));
        int sent = broadcasts(LauncherPullDown.ACTION).size();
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
        shadowOf(app).grantPermissions("android.permission.STATUS_BAR_SERVICE");
        UnlockMotion.start(app, () -> applied[0]++);
        View icon = ((ViewGroup) launcher.findViewById(R.id.recycle_view)).getChildAt(0);
        UserPresentAnimationCompatN8 animation = new UserPresentAnimationCompatN8();
        XposedModule.callHooked(UserPresentAnimationCompatN8.class
                .getDeclaredMethod("prepareAnimation"), animation);
        XposedModule.callHooked(UserPresentAnimationCompatN8.class
                .getDeclaredMethod("prepareUserPresentAnimation", View.class), animation, icon);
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
        for (int step = 0; step < 100 && broadcasts(UnlockMotion.ACTION).size() < 2; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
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
        assertEquals(resources.getDimension(R.dimen.watch_width), XposedModule.callHooked(
                Resources.class.getDeclaredMethod("getDimension", int.class), resources,
                R.dimen.watch_height));

        panel.edit().putBoolean(ModuleConfig.KEY_PANEL, false)
                .putBoolean(ModuleConfig.KEY_LIVE_ISLAND, false).commit();
        assertEquals(resources.getDimensionPixelSize(R.dimen.watch_height),
                XposedModule.callHooked(pixelSize, resources, R.dimen.watch_height));
    }

    @Test
    public void desktopFadeIsNotDrawnInImmersiveMode() throws Throwable {
        CountingCanvas canvas = new CountingCanvas();
        LauncherFadingView fading = new LauncherFadingView(app, null);
        Method onDraw = LauncherFadingView.class.getDeclaredMethod("onDraw", Canvas.class);
        assertNull(XposedModule.callHooked(onDraw, fading, canvas));
        assertEquals(0, canvas.rects);
        panel.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        XposedModule.callHooked(onDraw, fading, canvas);
        assertEquals(1, canvas.rects);
    }

    @Test
    public void launcherContainerLosesItsTopMarginInImmersiveModeAndHomeIsReported()
            throws Throwable {
        FlipLauncher launcher = launch();
        assertTrue(lastBroadcast("io.github.garsavan.mixflip2cover.HOME")
                .getBooleanExtra("resumed", false));
        View container = launcher.findViewById(R.id.launcher_container);
        assertEquals(0, margins(container).topMargin);
        assertEquals(0, ((View) container.getParent()).getPaddingTop());

        XposedModule.callHooked(Instrumentation.class.getDeclaredMethod(
                "callActivityOnPause", Activity.class), new Instrumentation(), launcher);
        Intent home = lastBroadcast("io.github.garsavan.mixflip2cover.HOME");
        assertEquals("com.android.systemui", home.getPackage());
        assertFalse(home.getBooleanExtra("resumed", true));

        panel.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        idle();
        assertEquals(60, margins(container).topMargin);
        assertEquals(40, ((View) container.getParent()).getPaddingTop());
    }

    @Test
    public void launcherAnswersLogCollectionOnceThePinnedAppsWidgetStarts() throws Throwable {
        Bundle[] reply = {null};
        Intent collect = new Intent(ModLog.ACTION_COLLECT_LOGS).putExtra(
                ModLog.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        reply[0] = resultData;
                    }
                });
        sendFromModuleApp(collect);
        assertNull(reply[0]);

        RecentTaskView recents = new RecentTaskView(app, null);
        XposedModule.callHooked(RecentTaskView.class.getDeclaredMethod("sendCommand", String.class),
                recents, "windowResume");
        sendFromModuleApp(collect);
        assertEquals("com.miui.fliphome", reply[0].getString(ModLog.EXTRA_PROCESS_LABEL));
        assertTrue(String.join("\n", reply[0].getStringArrayList(ModLog.EXTRA_LOG_LINES))
                .contains("pinned apps widget hooks ready"));
    }

    private void sendFromModuleApp(Intent intent) {
        sendFrom(intent, MODULE_UID, BuildConfig.APPLICATION_ID);
    }

    /**
     * Delivers a broadcast to the receivers registered for its action, with the sender's identity
     * as Android hands it to a receiver when the sender shares it.
     */
    private void sendFrom(Intent intent, int uid, String packageName) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (!wrapper.intentFilter.matchAction(intent.getAction())) continue;
            wrapper.broadcastReceiver.setPendingResult(new BroadcastReceiver.PendingResult(
                    Activity.RESULT_OK, null, null, BroadcastReceiver.PendingResult.TYPE_REGISTERED,
                    false, false, false, null, 0, 0, uid, packageName));
            wrapper.broadcastReceiver.onReceive(wrapper.context, intent);
        }
    }

    // Issue 4: the launcher's widget parts.

    @Test
    public void pinnedAppsLeadTheRecentTaskListOfAtMostFour() throws Throwable {
        installApp("com.example.notes", "Notes");
        installApp("com.example.maps", "Maps");
        panel.edit().putBoolean(ModuleConfig.KEY_PINNED_WIDGET_ENABLED, true)
                .putString(ModuleConfig.KEY_PINNED_WIDGET_APPS, "com.example.notes,com.example.maps")
                .commit();
        RecentTaskView recents = new RecentTaskView(app, null);
        showRecents(recents, "com.example.maps", "com.example.mail", "com.example.clock",
                "com.example.music");
        List<?> shown = adapter(recents).getCurrentList();
        assertEquals(List.of("com.example.notes", "com.example.maps", "com.example.mail",
                "com.example.clock"), packages(shown));
        assertTrue(PinnedAppsWidget.isPinnedTask(shown.get(0))
                && PinnedAppsWidget.isPinnedTask(shown.get(1))
                && !PinnedAppsWidget.isPinnedTask(shown.get(2)));
        assertEquals("Notes", ((Task) shown.get(0)).title);
    }

    @Test
    public void recentTaskListIsCappedAtFourForSquareCardsWithPinnedAppsOff() throws Throwable {
        RecentTaskView recents = new RecentTaskView(app, null);
        String[] six = {"com.example.a", "com.example.b", "com.example.c", "com.example.d",
                "com.example.e", "com.example.f"};
        showRecents(recents, six);
        assertEquals(List.of(six).subList(0, 4), packages(adapter(recents).getCurrentList()));

        panel.edit().putBoolean(ModuleConfig.KEY_PANEL, false)
                .putBoolean(ModuleConfig.KEY_LIVE_ISLAND, false).commit();
        showRecents(recents, six);
        assertEquals(6, adapter(recents).getCurrentList().size());
    }

    @Test
    public void pinnedAppsSyncFromTheModuleAppTakesEffect() throws Throwable {
        installApp("com.example.notes", "Notes");
        installApp(BuildConfig.APPLICATION_ID, "MixFlip2Cover");
        RecentTaskView recents = new RecentTaskView(app, null);
        showRecents(recents, "com.example.mail", "com.example.clock");
        Intent sync = new Intent(PinnedAppsWidget.ACTION_PINNED_WIDGET_SYNC)
                .putExtra(ModuleConfig.KEY_PINNED_WIDGET_ENABLED, true)
                .putExtra(ModuleConfig.KEY_PINNED_WIDGET_APPS, "com.example.notes");
        sendFrom(sync, 10_200, "com.example.other");
        idle();
        assertEquals(List.of("com.example.mail", "com.example.clock"),
                packages(adapter(recents).getCurrentList()));

        sendFromModuleApp(sync);
        idle();
        assertEquals(List.of("com.example.notes", "com.example.mail", "com.example.clock"),
                packages(adapter(recents).getCurrentList()));
    }

    @Test
    public void widgetPagerFitsTheIslandRegionAndHidesUnderTheKeyboard() throws Throwable {
        startApplication();
        FlipLauncher launcher = launch();
        // The launcher makes its widget overlay; the hooks see the overlay it made.
        WatchOverlayGroupView overlay = new WatchOverlayGroupView(launcher, null);
        XposedModule.callHooked(WatchOverlayGroupView.class.getDeclaredConstructor(Context.class,
                AttributeSet.class), overlay, launcher, null);
        launcher.addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        idle();
        // The desktop's icon centre 182 puts the orb at 87..249; the 300 x 180 card fits the
        // 180 x 300 box from (919, 261) at scale 0.6, centred: 180 x 108 at (919, 357).
        View pager = (View) CoverGeometry.field(overlay, "mPagerView");
        assertEquals(0.6f, pager.getScaleX(), 1e-4f);
        assertEquals(0.6f, pager.getScaleY(), 1e-4f);
        int[] location = new int[2];
        pager.getLocationOnScreen(location);
        assertEquals(919, location[0]);
        assertEquals(357, location[1]);

        shadowOf(app).grantPermissions("android.permission.STATUS_BAR_SERVICE");
        keyboard(true);
        assertEquals(View.INVISIBLE, pager.getVisibility());
        keyboard(false);
        assertEquals(View.VISIBLE, pager.getVisibility());

        panel.edit().putBoolean(ModuleConfig.KEY_PANEL, false)
                .putBoolean(ModuleConfig.KEY_LIVE_ISLAND, false).commit();
        idle();
        assertEquals(1f, pager.getScaleX(), 0f);
        assertEquals(0f, pager.getTranslationY(), 0f);
    }

    @Test
    public void launcherAnswersTheRightPaneQuery() throws Throwable {
        startApplication();
        FlipLauncher launcher = launch();
        shadowOf(app).grantPermissions("android.permission.STATUS_BAR_SERVICE");
        app.sendBroadcast(new Intent(NativeStatusStyle.ACTION_QUERY_RIGHT_PANE_BG)
                .setPackage("com.miui.fliphome"));
        idle();
        Intent answer = lastBroadcast(NativeStatusStyle.ACTION_RIGHT_PANE_BG);
        assertEquals("com.android.systemui", answer.getPackage());
        assertTrue(answer.getBooleanExtra("isDesk", false));
        assertEquals(0, answer.getIntExtra("appColor", -1));

        XposedModule.callHooked(Instrumentation.class.getDeclaredMethod(
                "callActivityOnPause", Activity.class), new Instrumentation(), launcher);
        app.sendBroadcast(new Intent(NativeStatusStyle.ACTION_QUERY_RIGHT_PANE_BG)
                .setPackage("com.miui.fliphome"));
        idle();
        assertFalse(lastBroadcast(NativeStatusStyle.ACTION_RIGHT_PANE_BG)
                .getBooleanExtra("isDesk", true));
    }

    /** The launcher's application starts, as the framework hands it its onCreate. */
    private void startApplication() throws Throwable {
        XposedModule.callHooked(Instrumentation.class.getDeclaredMethod(
                "callApplicationOnCreate", Application.class), new Instrumentation(), app);
    }

    /** SystemUI tells the launcher the keyboard's state on the cover display. */
    private void keyboard(boolean shown) {
        app.sendBroadcast(new Intent("io.github.garsavan.mixflip2cover.IME_VISIBILITY")
                .setPackage("com.miui.fliphome").putExtra("display", 0)
                .putExtra("visible", shown).putExtra("frame", new Rect(0, 400, 1208, 1392)));
        idle();
    }

    /** The recents model hands the card these tasks, and the card shows them. */
    private static void showRecents(RecentTaskView recents, String... packages) throws Throwable {
        ArrayList<Task> tasks = new ArrayList<>();
        for (String packageName : packages) {
            ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
            info.taskId = 100 + tasks.size();
            info.topActivity = new ComponentName(packageName, packageName + ".Main");
            info.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(info.topActivity);
            tasks.add(new Task(new Task.TaskKey(info)));
        }
        String suffix = "$com-miui-fliphome-widget-ui-RecentTaskView";
        Class<?> adapterClass = RecentTaskView.RecentTaskAdapter.class;
        Object adapter = adapter(recents);
        XposedModule.callHooked(RecentTaskView.class.getDeclaredMethod(
                "lambda$initViews$3" + suffix, adapterClass, ArrayList.class), recents, adapter, tasks);
        XposedModule.callHooked(RecentTaskView.class.getDeclaredMethod(
                "lambda$initViews$2" + suffix, adapterClass), recents, adapter);
    }

    private static ListAdapter<?, ?> adapter(RecentTaskView recents) throws ReflectiveOperationException {
        return (ListAdapter<?, ?>) ((RecyclerView) CoverGeometry.field(recents, "mRecyclerView"))
                .getAdapter();
    }

    private static List<String> packages(List<?> tasks) {
        List<String> packages = new ArrayList<>();
        for (Object task : tasks) packages.add(((Task) task).topActivity.getPackageName());
        return packages;
    }

    /** Installs an app with a launcher activity, as the pinned-apps list names it. */
    private void installApp(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = BuildConfig.APPLICATION_ID.equals(packageName) ? MODULE_UID : 10_300;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Starts the launcher's home activity and resumes it as the framework does. */
    private FlipLauncher launch() throws Throwable {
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
        boolean taken = (boolean) XposedModule.callHooked(dispatch, target, move);
        XposedModule.callHooked(dispatch, target, end);
        return taken;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) sent.add(intent);
        }
        return sent;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = broadcasts(action);
        assertFalse(action + " not sent", sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    private static float shadowRadius(TextView text) {
        return ((ShadowPaint) Shadow.extract(text.getPaint())).getShadowRadius();
    }

    private static ViewGroup.MarginLayoutParams margins(View view) {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void reset(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static final class CountingCanvas extends Canvas {
        int rects;

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects++;
        }
    }
}
