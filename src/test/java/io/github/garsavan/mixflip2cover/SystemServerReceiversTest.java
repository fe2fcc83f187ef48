/*
 * Tests the broadcast receivers the entry registers in system_server, delivered through deliver()
 * with a chosen sender uid and package. A keyboard restore request is honoured from the module app
 * only, not from another app or an unknown sender. The module's package removal turns the module's
 * effects off, a replacing removal does not, and re-adding the package turns them back on.
 * Shutdown restores the stock cover keyboard. Log collection answers through a ResultReceiver only
 * for the module app.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.InsetsState;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemServerReceiversTest extends SystemServerHost {
    private static final String SOGOU = "com.sohu.inputmethod.sogou.xiaomi";
    private static final String SOGOU_ID = SOGOU + "/.SogouIME";
    private static final String WETYPE_ID = "com.tencent.wetype/.plugin.hld.WxHldService";

    @Test
    public void restoreRequestOnlyFromTheModuleApp() throws Throwable {
        install(SOGOU, 10050);
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putString(resolver, "default_input_method", WETYPE_ID);
        ComponentName sogouIme = new ComponentName(SOGOU, SOGOU + ".SogouIME");
        app.getPackageManager().setComponentEnabledSetting(sogouIme,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Intent restore = new Intent(FrameworkRuntime.ACTION_RESTORE);
        // Another app and a sender with no uid or package are both ignored, so the WeType default
        // below must be unchanged.
        deliver(restore, 10200, "com.example.other");
        deliver(restore, -1, null);
        assertEquals(WETYPE_ID, Settings.Secure.getString(resolver, "default_input_method"));
        // 1_000_000 + 10123 = 1010123 is app id 10123 in user 10 under Android's split of 100000
        // uids per user; the request is honoured although the uid is not MODULE_UID itself.
        deliver(restore, 1_000_000 + MODULE_UID, MODULE);
        assertEquals(SOGOU_ID, Settings.Secure.getString(resolver, "default_input_method"));
        assertEquals(WETYPE_ID, Settings.Secure.getString(resolver, "internal_screen_input_method_in_flip"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(sogouIme));
    }

    @Test
    public void moduleRemovalTurnsEverythingOffUntilItReturns() throws Throwable {
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", MODULE, null));
        // With EXTRA_REPLACING the removal is an update, so the window keeps the 30 px status bar.
        deliver(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true), 1000, "android");
        assertEquals(30, statusHeight(call(window, "getInsetsState", false)));
        deliver(removed, 1000, "android");
        assertEquals(114, statusHeight(call(window, "getInsetsState", false)));
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", MODULE, null)),
                1000, "android");
        assertEquals(30, statusHeight(call(window, "getInsetsState", false)));
    }

    @Test
    public void shutdownPutsTheStockCoverImeBack() throws Throwable {
        install(SOGOU, 10050);
        Settings.Secure.putString(app.getContentResolver(), "default_input_method", WETYPE_ID);
        deliver(new Intent(Intent.ACTION_SHUTDOWN), 1000, "android");
        assertEquals(SOGOU_ID, Settings.Secure.getString(app.getContentResolver(), "default_input_method"));
    }

    @Test
    public void logsCollectedForTheModuleAppOnly() throws Throwable {
        // Runs an insets fill first so the log holds a "client Insets delivered" line to look for.
        call(window, "fillInsetsState", new InsetsState(), true);
        CompletableFuture<Bundle> refused = new CompletableFuture<>();
        deliver(collectLogs(refused), 10200, "com.example.other");
        // A refused sender gets no reply; the 500 ms wait only bounds the test.
        assertThrows(TimeoutException.class, () -> refused.get(500, TimeUnit.MILLISECONDS));
        CompletableFuture<Bundle> reply = new CompletableFuture<>();
        deliver(collectLogs(reply), MODULE_UID, MODULE);
        Bundle result = reply.get(10, TimeUnit.SECONDS);
        assertEquals("system_server", result.getString(ModLog.EXTRA_PROCESS_LABEL));
        assertTrue(result.getStringArrayList(ModLog.EXTRA_LOG_LINES).stream()
                .anyMatch(line -> line.contains("client Insets delivered package=" + APP)));
        assertTrue(result.containsKey(ModLog.EXTRA_LOGCAT_LINES));
    }

    /**
     * With a null handler, ResultReceiver runs onReceiveResult on the thread that sends the
     * result, which completes the future.
     */
    private static Intent collectLogs(CompletableFuture<Bundle> reply) {
        return new Intent(ModLog.ACTION_COLLECT_LOGS).putExtra(ModLog.EXTRA_RESULT_RECEIVER,
                new ResultReceiver(null) {
                    @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                        reply.complete(resultData);
                    }
                });
    }
}
