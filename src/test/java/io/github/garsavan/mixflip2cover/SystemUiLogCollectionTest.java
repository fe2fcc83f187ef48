/*
 * Checks that the log-collection receiver SystemUI registers replies only to the module's own
 * package. The request carries a ResultReceiver whose callback stores the reply bundle in a field.
 * deliver hands the request directly to each registered receiver for the action, with a
 * PendingResult naming the sender's uid and package.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

/** Job 13: SystemUI answers the module app's log request with its own buffered lines. */
public class SystemUiLogCollectionTest extends SystemUiRun {
    /**
     * Stays null until the ResultReceiver is called; the first assertion relies on that.
     */
    private Bundle reply;

    @Test
    public void systemUiSendsItsLogToTheModuleAppOnly() {
        // With a null Handler, ResultReceiver calls onReceiveResult directly on the sending
        // thread, so reply is set before deliver returns.
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                reply = resultData;
            }
        };
        Intent request = new Intent(ModLog.ACTION_COLLECT_LOGS)
                .putExtra(ModLog.EXTRA_RESULT_RECEIVER, result);

        // A sender with another package gets no reply, so reply stays null.
        deliver(request, 10_123, "com.example.other");
        assertNull(reply);
        deliver(request, 10_456, "io.github.garsavan.mixflip2cover");
        assertEquals(CoverGeometry.SYSTEMUI, reply.getString(ModLog.EXTRA_PROCESS_LABEL));
        // The lines must include the readiness line that SystemUI logs when its hooks are set up
        // in SystemUiRun.
        assertTrue(reply.getStringArrayList(ModLog.EXTRA_LOG_LINES).stream()
                .anyMatch(line -> line.contains("system UI hooks ready")));
    }

    /** Delivers the request as Android does, with the sender's uid and package on the result. */
    private void deliver(Intent request, int senderUid, String senderPackage) {
        for (ShadowApplication.Wrapper registered : shadowOf(host).getRegisteredReceivers()) {
            if (!registered.intentFilter.hasAction(ModLog.ACTION_COLLECT_LOGS)) continue;
            BroadcastReceiver receiver = registered.broadcastReceiver;
            // The PendingResult carries senderUid and senderPackage as the sending uid and
            // package, which a receiver can read back. The other arguments are zeros, nulls and
            // false flags.
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
                    BroadcastReceiver.PendingResult.TYPE_REGISTERED, false, false, false, null, 0,
                    0, senderUid, senderPackage));
            receiver.onReceive(host, request);
        }
    }
}
