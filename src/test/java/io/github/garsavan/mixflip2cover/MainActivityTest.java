/*
 * Drives the settings activity under Robolectric and checks that its switches write the
 * preferences ModuleConfig reads, that the pinned-apps picker saves and broadcasts its pick order,
 * and how the log, restore and status rows behave. Each test builds a fresh activity with start()
 * and finds views by their exact visible text through a depth-first walk of the view tree.
 * lastBroadcast looks up what an action sent, and it also asserts that the broadcast shared its
 * sender identity. Tests that post work idle the main looper before they check results.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs on a 604 by 696 dp screen at xhdpi, so the activity lays out the same each time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device name and incremental build are set before each test because the status line
        // reports them; one test later switches the device to reach the unsupported branch.
        ShadowBuild.setDevice("bixi");
        ShadowBuild.setVersionIncremental("OS4.0.1.0.WNUCNXM");
    }

    @Test
    public void switchWritesItsKeyAndModuleConfigReadsIt() {
        View root = start();
        // With empty preferences the panel switch starts checked and the verbose switch starts
        // unchecked, so one click turns verbose on.
        assertTrue(((Switch) find(root, app.getString(R.string.sw_panel_title))).isChecked());
        Switch verbose = (Switch) find(root, app.getString(R.string.sw_verbose_title));
        assertFalse(verbose.isChecked());
        verbose.performClick();
        assertTrue(app.getSharedPreferences(ModuleConfig.PREFS_NAME, 0).getBoolean(ModuleConfig.KEY_VERBOSE_LOG, false));
        // The test checks both the raw preference and ModuleConfig's reading of it, so the screen
        // and the module have to agree on the key.
        assertTrue(ModuleConfig.verboseLog());
    }

    @Test
    public void compatSwitchOffTurnsThatAppOff() {
        // Two launcher apps are installed so the test can show that turning one app off leaves the
        // other on.
        installLauncherApp("com.tencent.mm", "微信");
        installLauncherApp("org.example.notes", "Notes");
        View root = start();
        // Each compat row is labelled with the app label, " · " and the deep-compat tag, so this
        // exact string clicks the first app's switch.
        find(root, "微信 · " + app.getString(R.string.tag_deep_compat)).performClick();
        assertFalse(ModuleConfig.compatEnabled("com.tencent.mm"));
        assertTrue(ModuleConfig.compatEnabled("org.example.notes"));
    }

    @Test
    public void threePickedAppsAreSavedInOrderAndSynced() {
        // The apps are picked in an order that differs from install order, so the saved list can
        // only match if it keeps the pick order.
        AlertDialog dialog = openPicker(start(), "a.one", "b.two", "c.three");
        pick(dialog, "c.three");
        pick(dialog, "a.one");
        pick(dialog, "b.two");
        // The first app picked shows position 1 after its label. Its position comes from when it
        // was picked, not from where it sits in the list.
        assertEquals("c.three  " + app.getString(R.string.tag_pinned_order, 1),
                ((CheckBox) dialog.getWindow().getDecorView().findViewWithTag("c.three")).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving and the sync broadcast run as posted work, so they only happen once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("c.three,a.one,b.two", app.getSharedPreferences(ModuleConfig.PREFS_NAME, 0)
                .getString(ModuleConfig.KEY_PINNED_WIDGET_APPS, null));
        assertEquals(Arrays.asList("c.three", "a.one", "b.two"), ModuleConfig.pinnedWidgetApps());
        Intent sync = lastBroadcast(PinnedAppsWidget.ACTION_PINNED_WIDGET_SYNC);
        // The sync broadcast goes only to the launcher package and carries the same comma-joined
        // string that was saved.
        assertEquals("com.miui.fliphome", sync.getPackage());
        assertEquals("c.three,a.one,b.two", sync.getStringExtra(ModuleConfig.KEY_PINNED_WIDGET_APPS));
        assertTrue(sync.hasExtra(ModuleConfig.KEY_PINNED_WIDGET_ENABLED));
    }

    @Test
    public void fifthPickIsRefusedAtTheCap() {
        AlertDialog dialog = openPicker(start(), "a.one", "b.two", "c.three", "d.four", "e.five");
        // Four picks fill the cap, so the fifth click is undone: its box stays unchecked and a
        // toast names the limit.
        for (String pkg : new String[] {"a.one", "b.two", "c.three", "d.four"}) {
            pick(dialog, pkg);
        }
        CheckBox fifth = pick(dialog, "e.five");
        assertFalse(fifth.isChecked());
        assertEquals(app.getString(R.string.msg_pinned_limit, ModuleConfig.MAX_PINNED_WIDGET_APPS),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logDialogShowsTheLinesACollectorSendsBack() throws Exception {
        // Reflection empties ModLog's static set of registered processes, so registrations left by
        // earlier tests in the same JVM do not stay in place.
        Field registered = ModLog.class.getDeclaredField("REGISTERED_PROCESSES");
        registered.setAccessible(true);
        ((Set<?>) registered.get(null)).clear();
        ModLog.clear();
        // The collector is registered under a process name, and its reply lines are later prefixed
        // with that name in brackets.
        ModLog.registerLogCollector(app, "com.android.systemui");
        ModLog.w("MF2C.Test", "collected line");

        // Opening the log dialog sends a collect broadcast. Robolectric delivers it with no sender
        // uid, so the dialog first shows its empty text.
        clickRow(start(), R.string.row_diag_log_title);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
        // Delivered without the sender's identity, the collector does not answer.
        find(dialog, app.getString(R.string.dialog_diag_log_empty));

        // The latest collect request is sent again with this process's uid as sender, and this
        // time the collector answers into the open dialog.
        deliverWithSenderIdentity(lastBroadcast(ModLog.ACTION_COLLECT_LOGS));
        shadowOf(Looper.getMainLooper()).idle();
        String shown = textOf(dialog);
        assertTrue(shown, shown.contains("[com.android.systemui]"));
        // Each line appears as level letter, "/", tag, ": " and message, as in W/MF2C.Test:
        // collected line.
        assertTrue(shown, shown.contains("W/MF2C.Test: collected line"));
    }

    @Test
    public void restoreSendsItsActionAfterConfirming() {
        clickRow(start(), R.string.row_restore_title);
        // Restore only broadcasts after the confirm button is pressed, and the toast confirms that
        // it was sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lastBroadcast(FrameworkRuntime.ACTION_RESTORE));
        assertEquals(app.getString(R.string.msg_restore_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusLineForSupportedAndUnsupportedDevice() {
        // With the ready property set to the expected version, the status line shows the running
        // text with the incremental build set in setUp.
        SystemProperties.set(FrameworkRuntime.READY, FrameworkRuntime.VERSION);
        find(start(), app.getString(R.string.status_running, "OS4.0.1.0.WNUCNXM"));
        // With the ready property left in place and only the device changed, the screen switches
        // to the unsupported text naming "generic".
        ShadowBuild.setDevice("generic");
        find(start(), app.getString(R.string.status_unsupported_device, "generic"));
    }

    /**
     * setup() drives the activity through create, start and resume, and the returned view is the
     * content root that find() walks.
     */
    private View start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
    }

    /**
     * The app is registered for the MAIN/LAUNCHER intent, so any query for launcher activities
     * lists it with the given label.
     */
    private void installLauncherApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /** Opens the pinned apps picker and waits until its apps, loaded off the main thread, are shown. */
    private AlertDialog openPicker(View root, String... packages) {
        // Each app's label is its package name, and picker rows are tagged by package, so pick()
        // can find them by tag.
        for (String pkg : packages) {
            installLauncherApp(pkg, pkg);
        }
        clickRow(root, R.string.row_pinned_widget_apps_title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup list = dialog.findViewById(android.R.id.list);
        // The loop polls at most 500 times. Each pass idles the main looper for 10 ms and sleeps
        // 10 ms of real time, giving the background load about 5 seconds, and it stops as soon as
        // the list has a row.
        for (int wait = 0; wait < 500 && list.getChildCount() == 0; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test rather than returning a dialog that may
                // still be empty.
                throw new AssertionError(e);
            }
        }
        return dialog;
    }

    private CheckBox pick(AlertDialog dialog, String pkg) {
        // Picker rows are found by their package tag. The box is returned so callers can check its
        // state after the click.
        CheckBox row = (CheckBox) dialog.getWindow().getDecorView().findViewWithTag(pkg);
        row.performClick();
        return row;
    }

    /**
     * Clicks the parent of the title text, which is the whole settings row, rather than the title
     * view itself.
     */
    private void clickRow(View root, int title) {
        ((View) find(root, app.getString(title)).getParent()).performClick();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The scan runs from the newest broadcast back, so the most recent one with the action is
        // returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if (action.equals(intent.getAction())) {
                Bundle options = shadowOf(app).getBroadcastOptions(intent);
                // Any matching broadcast must have options with share-identity enabled. Missing
                // options fail here as well.
                assertTrue(options != null && new BroadcastOptions(options).isShareIdentityEnabled());
                return intent;
            }
        }
        throw new AssertionError("not sent: " + action);
    }

    /**
     * Robolectric delivers every broadcast with sent-from uid -1. Android tells a receiver who
     * sent a broadcast sent with its identity shared, as this does.
     */
    private void deliverWithSenderIdentity(Intent intent) {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            // The last two constructor arguments set the sender uid and package. Because the
            // receiver is called directly, it sees this process as the sender.
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, false, false,
                    false, null, 0, 0, Process.myUid(), app.getPackageName()));
            receiver.onReceive(app, intent);
        }
    }

    /**
     * Fails with the missing text in the message, so a bad lookup shows which string was expected.
     */
    private static TextView find(View root, String text) {
        TextView found = findOrNull(root, text);
        assertNotNull("not shown: " + text, found);
        return found;
    }

    /**
     * Only a whole-text match counts. Children are searched in order, and the first match found
     * depth-first is returned.
     */
    private static TextView findOrNull(View root, String text) {
        if (root instanceof TextView view && text.equals(view.getText().toString())) {
            return view;
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findOrNull(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Joins the text of every text view in tree order, one per line, so assertions can search all
     * of the dialog's text at once.
     */
    private static String textOf(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView view) {
            out.append(view.getText()).append('\n');
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(textOf(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
