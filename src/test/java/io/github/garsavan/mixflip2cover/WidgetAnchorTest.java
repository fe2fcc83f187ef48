/*
 * Runs the module inside the flip launcher's process with Robolectric and drives its hooks on the
 * launcher's recent-task view, widget overlay and broadcast receivers. setUp clears the hooks and
 * the static state kept by ModuleConfig, PinnedAppsWidget, WidgetAnchor, DesktopAlignment and
 * ImeAvoidance, then installs two apps with launcher activities. Each test loads the module
 * through startLauncher, and tests that need the application-start hook also call startProcess.
 * Recent tasks are built by tasks and read back by packages, so lists are compared as package-name
 * strings.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ListAdapter;

import com.android.systemui.shared.recents.model.Task;
import com.miui.fliphome.widget.ui.WatchOverlayGroupView;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.Framework;
import stub.LauncherClassLoader;

/** The flip launcher's process: pinned-apps widget, square recent list, widget region. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
public class WidgetAnchorTest {
    /**
     * The launcher's recent-task view and its inner RecentTaskAdapter are both loaded by this name
     * from the launcher class loader.
     */
    private static final String RECENT_VIEW = "com.miui.fliphome.widget.ui.RecentTaskView";
    private static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
    private static final String MODULE_APP = "io.github.garsavan.mixflip2cover";
    private static final String MAIL = "com.example.mail";
    private static final String MAPS = "com.example.maps";

    private Application app;
    private ClassLoader launcher;

    @Before
    public void setUp() throws Exception {
        // Resets the hooks and the module's statics so each test starts fresh: no pref overrides,
        // sync receiver unregistered, empty app cache, iconCenter -1, lastPublishedCenter NaN, and
        // no keyboard visibility or frames.
        XposedModule.clearHooks();
        // Device and incremental version are set on ShadowBuild here, before any test loads the
        // module.
        ShadowBuild.setDevice("bixi");
        ShadowBuild.setVersionIncremental("OS4.0.1.0.WOBCNXM");
        app = RuntimeEnvironment.getApplication();
        ModuleConfig.prefs = null;
        setStatic(ModuleConfig.class, "pinnedEnabledOverride", null);
        setStatic(ModuleConfig.class, "pinnedAppsOverride", null);
        setStatic(PinnedAppsWidget.class, "syncReceiverRegistered", false);
        ((Map<?, ?>) getStatic(PinnedAppsWidget.class, "resolvedAppCache")).clear();
        WidgetAnchor.observing = false;
        setStatic(WidgetAnchor.class, "iconCenter", -1f);
        setStatic(DesktopAlignment.class, "lastPublishedCenter", Float.NaN);
        ((Map<?, ?>) getStatic(ImeAvoidance.class, "visible")).clear();
        ((Map<?, ?>) getStatic(ImeAvoidance.class, "frames")).clear();
        // A new LauncherClassLoader is made per test from RECENT_VIEW. recentView, recentAdapter
        // and applyLambda all load the view's classes through it.
        launcher = new LauncherClassLoader(getClass().getClassLoader(), RECENT_VIEW);
        // Only MAIL and MAPS get launcher activities. The other package names used by the tests
        // are never installed.
        installApp(app, MAIL);
        installApp(app, MAPS);
    }

    @Test
    public void pinnedAppsLeadTheRecentListOfAtMostFour() throws Throwable {
        // Pinned apps are switched on and set to MAIL then MAPS through the module's preferences,
        // before startLauncher loads the module.
        app.getSharedPreferences(ModuleConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ModuleConfig.KEY_PINNED_WIDGET_ENABLED, true)
                .putString(ModuleConfig.KEY_PINNED_WIDGET_APPS, MAIL + "," + MAPS)
                .commit();
        startLauncher();
        List<Task> recents = tasks("com.example.chat", MAPS, "com.example.news", "com.example.shop");
        Object adapter = recentAdapter(recentView());
        Method submitList = ListAdapter.class.getDeclaredMethod("submitList", List.class);

        // Trace: the pinned MAIL and MAPS go first, and MAPS is dropped from the recents because
        // it is already pinned. Chat and news fill the two places left, and shop falls past the
        // cap of four.
        XposedModule.callHooked(submitList, adapter, recents);

        List<Task> shown = ((ListAdapter<Task>) adapter).getCurrentList();
        assertEquals(Arrays.asList(MAIL, MAPS, "com.example.chat", "com.example.news"),
                packages(shown));
        // isPinnedTask marks only the two leading entries; the recent tasks that follow are not
        // pinned.
        assertTrue(PinnedAppsWidget.isPinnedTask(shown.get(0)));
        assertTrue(PinnedAppsWidget.isPinnedTask(shown.get(1)));
        assertFalse(PinnedAppsWidget.isPinnedTask(shown.get(2)));
        // Other adapters share submitList and get their lists untouched.
        ListAdapter<Task> other = new ListAdapter<Task>() {
        };
        XposedModule.callHooked(submitList, other, recents);
        assertEquals(packages(recents), packages(other.getCurrentList()));
    }

    @Test
    public void squareCardsCapTheRecentListAtFourWithPinnedAppsOff() throws Throwable {
        startLauncher();
        View view = recentView();
        Object adapter = recentAdapter(view);
        List<Task> recents = tasks("com.example.a", "com.example.b", "com.example.c",
                "com.example.d", "com.example.e", "com.example.f");
        // Six tasks are put into the view's mValues before the lambda runs. With pinned apps off,
        // the adapter ends up with the first four, a to d.
        CoverGeometry.setField(view, "mValues", new ArrayList<>(recents));

        XposedModule.callHooked(applyLambda(view), view, adapter);

        assertEquals(packages(recents.subList(0, 4)),
                packages(((ListAdapter<Task>) adapter).getCurrentList()));
    }

    @Test
    public void syncFromTheModuleAppPinsAppsAtOnce() throws Throwable {
        PackageInfo moduleApp = new PackageInfo();
        moduleApp.packageName = MODULE_APP;
        moduleApp.applicationInfo = new ApplicationInfo();
        moduleApp.applicationInfo.packageName = MODULE_APP;
        // uid 10123 belongs to the module app. The test delivers the sync once from another uid
        // and package, and once from this one.
        moduleApp.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(moduleApp);
        startLauncher();
        View view = recentView();
        CoverGeometry.setField(view, "mValues", new ArrayList<>(tasks("com.example.chat", "com.example.news")));
        XposedModule.callHooked(applyLambda(view), view, recentAdapter(view));
        Intent sync = new Intent(PinnedAppsWidget.ACTION_PINNED_WIDGET_SYNC)
                .putExtra(ModuleConfig.KEY_PINNED_WIDGET_ENABLED, true)
                .putExtra(ModuleConfig.KEY_PINNED_WIDGET_APPS, MAIL);

        // Sent from uid 10456 and another package, the sync has no effect, and mValues still holds
        // only chat and news.
        deliver(sync, 10456, "com.example.other");
        assertEquals(Arrays.asList("com.example.chat", "com.example.news"),
                packages((List<Task>) CoverGeometry.field(view, "mValues")));

        // From the module app's uid and package the sync takes effect at once, and MAIL is pinned
        // at the head of mValues.
        deliver(sync, 10123, MODULE_APP);
        assertEquals(Arrays.asList(MAIL, "com.example.chat", "com.example.news"),
                packages((List<Task>) CoverGeometry.field(view, "mValues")));
    }

    @Test
    public void widgetPagerFitsTheIslandBoxAndHidesUnderTheKeyboard() throws Throwable {
        startLauncher();
        startProcess();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WatchOverlayGroupView overlay = new WatchOverlayGroupView(activity, null);
        // The hooked constructor is called again on the overlay already built, so the module's
        // constructor hook acts on this instance.
        XposedModule.callHooked(WatchOverlayGroupView.class.getDeclaredConstructor(
                Context.class, AttributeSet.class), overlay, activity, null);
        View pager = (View) CoverGeometry.field(overlay, "mPagerView");
        // The pager is given a 356 x 356 px size before layout, the size the island box below is
        // worked out for.
        pager.setLayoutParams(new FrameLayout.LayoutParams(356, 356));
        activity.setContentView(overlay);
        shadowOf(Looper.getMainLooper()).idle();

        // The island box below the orb for a 356 px pager at density 2 is (831, 190, 1187, 546).
        int[] location = new int[2];
        pager.getLocationOnScreen(location);
        // 1187 - 831 = 356 and 546 - 190 = 356, which leaves 1208 - 1187 = 21 px to the display's
        // right edge.
        assertEquals(831, location[0]);
        assertEquals(190, location[1]);
        // A 356 px pager fits the 356 px box, so its scale stays 1.
        assertEquals(1f, pager.getScaleX(), 0f);

        // A keyboard frame from y = 400 to the bottom makes the pager invisible. The hidden report
        // carries an empty Rect and makes it visible again.
        sendIme(true, new Rect(0, 400, 1208, 1392));
        assertEquals(View.INVISIBLE, pager.getVisibility());
        sendIme(false, new Rect());
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    @Test
    public void launcherAnswersTheRightPaneQuery() throws Throwable {
        startLauncher();
        startProcess();
        shadowOf(app).grantPermissions(STATUS_BAR_SERVICE);

        app.sendBroadcast(new Intent(NativeStatusStyle.ACTION_QUERY_RIGHT_PANE_BG)
                .setPackage("com.miui.fliphome"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent answer = null;
        // Keeps the last ACTION_RIGHT_PANE_BG among all recorded broadcasts. If none was sent,
        // answer stays null and the next line throws.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (NativeStatusStyle.ACTION_RIGHT_PANE_BG.equals(sent.getAction())) answer = sent;
        }
        assertEquals("com.android.systemui", answer.getPackage());
        // The answer is addressed to SystemUI's package and reports isDesk false with appColor 0.
        // The true and -1 defaults make a missing extra fail the test.
        assertFalse(answer.getBooleanExtra("isDesk", true));
        assertEquals(0, answer.getIntExtra("appColor", -1));
    }

    /** The framework starts the module in the launcher's process. */
    private void startLauncher() throws Exception {
        // Framework loads SystemUiEntry and reports the launcher package as ready, with the
        // LauncherClassLoader as its class loader.
        SystemUiEntry entry = Framework.loadModule(SystemUiEntry.class);
        Framework.packageReady(entry, "com.miui.fliphome", launcher, true);
    }

    /** Android creates the launcher's application, through the module's hook. */
    private void startProcess() throws Throwable {
        // Runs Instrumentation.callApplicationOnCreate through the hooked path with the test
        // application, where the module's application-start hook acts.
        XposedModule.callHooked(Instrumentation.class.getDeclaredMethod(
                "callApplicationOnCreate", Application.class), new Instrumentation(), app);
    }

    /** SystemUI tells the launcher where the keyboard is on the cover display. */
    private void sendIme(boolean visible, Rect frame) {
        // The broadcast is sent with STATUS_BAR_SERVICE as its receiver permission, so the grant
        // has to come before the send.
        shadowOf(app).grantPermissions(STATUS_BAR_SERVICE);
        app.sendBroadcast(new Intent("io.github.garsavan.mixflip2cover.IME_VISIBILITY")
                .setPackage("com.miui.fliphome")
                .putExtra("display", 0)
                .putExtra("visible", visible)
                .putExtra("frame", frame), STATUS_BAR_SERVICE);
        // Idling the main looper runs the delivery and the pager's visibility change before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a broadcast with the sender's identity, as Android does. */
    private void deliver(Intent intent, int senderUid, String senderPackage) {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            // Each PendingResult carries senderUid and senderPackage, so the receiver sees this
            // caller as the sender. onReceive is then called directly on every receiver matching
            // the intent.
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(Activity.RESULT_OK, null,
                    null, 1, false, false, false, null, 0, 0, senderUid, senderPackage));
            receiver.onReceive(app, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the package a launcher activity. */
    static void installApp(Context app, String packageName) {
        // The activity is named packageName + ".Main", the same component that tasks uses as each
        // task's top activity.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    private View recentView() throws Exception {
        return (View) launcher.loadClass(RECENT_VIEW)
                .getConstructor(Context.class, AttributeSet.class).newInstance(app, null);
    }

    private Object recentAdapter(View view) throws Exception {
        // RecentTaskAdapter is an inner class whose constructor takes the outer view, so it is
        // built reflectively with access opened.
        Constructor<?> constructor = launcher.loadClass(RECENT_VIEW + "$RecentTaskAdapter")
                .getDeclaredConstructor(view.getClass());
        constructor.setAccessible(true);
        return constructor.newInstance(view);
    }

    private Method applyLambda(View view) throws Exception {
        // The method is found by its full declared name with a RecentTaskAdapter parameter. Tests
        // run it through callHooked with the view and an adapter.
        return view.getClass().getDeclaredMethod(
                "lambda$initViews$2$com-miui-fliphome-widget-ui-RecentTaskView",
                launcher.loadClass(RECENT_VIEW + "$RecentTaskAdapter"));
    }

    static List<Task> tasks(String... packageNames) {
        List<Task> tasks = new ArrayList<>();
        for (String packageName : packageNames) {
            ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
            // Task ids run 10, 11, 12 and so on in list order, so each TaskKey is distinct.
            info.taskId = 10 + tasks.size();
            info.topActivity = new ComponentName(packageName, packageName + ".Main");
            info.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(info.topActivity);
            Task task = new Task();
            task.key = new Task.TaskKey(info);
            task.topActivity = info.topActivity;
            tasks.add(task);
        }
        return tasks;
    }

    static List<String> packages(List<Task> tasks) {
        List<String> names = new ArrayList<>();
        // Lists are compared by the package of each task's top activity.
        for (Task task : tasks) names.add(task.topActivity.getPackageName());
        return names;
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, and get(null) works only for
        // a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
