/*
 * Keeps a ring of the most recent log lines in memory for every message and also forwards them to
 * logcat, where info lines go out only while the verbose-log preference is on. record formats each
 * line using the process label that registerLogCollector stores. That label is shared by every
 * later line in the process. registerLogCollector installs one exported receiver per label. The
 * receiver answers collect requests with a snapshot of the ring and can clear it first. When the
 * label is "system_server", the reply also carries lines that readFilteredLogcat pulls from logcat
 * for the module's tags.
 */
package io.github.garsavan.mixflip2cover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 统一日志入口：常开记录最近约 250 条；info 仅在开启「详细日志」时写 logcat。
 */
final class ModLog {

    /**
     * Intent contract shared by requester and receivers: the request carries a ResultReceiver and
     * an optional clear flag, and the reply Bundle carries the label, the ring lines and, from
     * system_server only, logcat lines.
     */
    static final String ACTION_COLLECT_LOGS = "io.github.garsavan.mixflip2cover.COLLECT_LOGS";
    static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    static final String EXTRA_PROCESS_LABEL = "process_label";
    static final String EXTRA_LOG_LINES = "log_lines";
    static final String EXTRA_LOGCAT_LINES = "logcat_lines";
    static final String EXTRA_CLEAR_LOGS = "clear_logs";

    /**
     * Ring capacity: once 250 lines are held, each new line evicts the oldest.
     */
    private static final int MAX_BUFFER_LINES = 250;

    private static final DateTimeFormatter TS_FORMATTER = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Guarded by its own monitor in record, snapshot and clear, since logging can come from any
     * thread.
     */
    private static final ArrayDeque<String> BUFFER = new ArrayDeque<>(MAX_BUFFER_LINES);

    /**
     * Labels that already have a receiver, so a repeated call with the same label only relabels
     * and does not register twice.
     */
    private static final Set<String> REGISTERED_PROCESSES = ConcurrentHashMap.newKeySet();
    /**
     * Read once per record; empty means lines carry only the pid.
     */
    private static volatile String currentProcessLabel = "";

    /** 从 logcat 抓取的标签（含 LSPosed 框架）。 */
    static final String[] LOGCAT_TAGS = {
        "MF2C.AppPolicy:V",
        "MF2C.Cards:V",
        "MF2C.Compat:V",
        "MF2C.Config:V",
        "MF2C.Desktop:V",
        "MF2C.Framework:V",
        "MF2C.Gesture:V",
        "MF2C.Ime:V",
        "MF2C.ImeGuard:V",
        "MF2C.Island:V",
        "MF2C.Layout:V",
        "MF2C.Mask:V",
        "MF2C.NotifTop:V",
        "MF2C.Orb:V",
        "MF2C.Overlay:V",
        "MF2C.Panel:V",
        "MF2C.PinnedWidget:V",
        "MF2C.Privacy:V",
        "MF2C.Settings:V",
        "MF2C.SystemUI:V",
        "MF2C.Tint:V",
        "MF2C.Unlock:V",
        "MF2C.WeChat:V",
        "MF2C.WeChatList:V",
        "MF2C.Widget:V",
        "MF2C.WidgetFit:V",
        "LSPosed:I",
        "*:S",
    };

    private ModLog() {}

    /**
     * Reads the preference on every call, so toggling verbose logging takes effect without
     * restarting; with no preferences loaded it is false.
     */
    static boolean enabled() {
        return ModuleConfig.verboseLog();
    }

    /**
     * Info always reaches the ring but reaches logcat only when verbose; logcat failures are
     * swallowed so logging never throws into a hook.
     */
    static void i(String tag, String msg) {
        record("I", tag, msg);
        if (enabled()) {
            try {
                Log.i(tag, msg);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Warnings go to logcat regardless of the verbose setting.
     */
    static void w(String tag, String msg) {
        record("W", tag, msg);
        try {
            Log.w(tag, msg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The ring holds text only, so the throwable is folded in, e.g. "hook failed" with
     * IllegalStateException("x") becomes "hook failed (IllegalStateException: x)"; logcat still
     * gets the full stack trace.
     */
    static void e(String tag, String msg, Throwable t) {
        String full = msg;
        if (t != null) {
            full = msg + " (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")";
        }
        record("E", tag, full);
        try {
            Log.e(tag, msg, t);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds lines such as "<ts> [system_server:1234] W/MF2C.Orb: msg", or "<ts> [1234] ..."
     * without a label; any failure drops the line silently.
     */
    private static void record(String level, String tag, String msg) {
        try {
            String ts = TS_FORMATTER.format(LocalDateTime.now());
            // Stays 0 when myPid throws.
            int pid = 0;
            try {
                pid = android.os.Process.myPid();
            } catch (Throwable ignored) {
            }
            String line;
            // Single read of the volatile so the emptiness check and the format use the same
            // value.
            String label = currentProcessLabel;
            if (label == null || label.isEmpty()) {
                line = String.format(Locale.US, "%s [%d] %s/%s: %s", ts, pid, level, tag, msg == null ? "" : msg);
            } else {
                line = String.format(Locale.US, "%s [%s:%d] %s/%s: %s", ts, label, pid, level, tag, msg == null ? "" : msg);
            }
            synchronized (BUFFER) {
                // Evict before adding so the size never exceeds MAX_BUFFER_LINES.
                if (BUFFER.size() >= MAX_BUFFER_LINES) {
                    BUFFER.pollFirst();
                }
                BUFFER.addLast(line);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies under the lock so callers can iterate or parcel the list without holding it.
     */
    static ArrayList<String> snapshot() {
        synchronized (BUFFER) {
            return new ArrayList<String>(BUFFER);
        }
    }

    static void clear() {
        synchronized (BUFFER) {
            BUFFER.clear();
        }
    }

    /**
     * The label is set before the duplicate check, so every call relabels the process even when
     * its receiver already exists; onReceive runs on the main looper.
     */
    static void registerLogCollector(Context context, String processLabel) {
        if (context == null || processLabel == null || processLabel.isEmpty()) return;
        currentProcessLabel = processLabel;
        if (!REGISTERED_PROCESSES.add(processLabel)) return;
        try {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Handler handler = new Handler(Looper.getMainLooper());
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    if (intent == null || !ACTION_COLLECT_LOGS.equals(intent.getAction())) return;
                    try {
                        // A negative uid means the sender's identity is unavailable, so the
                        // request is dropped.
                        int senderUid = getSentFromUid();
                        if (senderUid < 0) return;
                        // 仅接受本模块应用（同一 appId）发来的请求
                        boolean trusted = "io.github.garsavan.mixflip2cover".equals(getSentFromPackage());
                        if (!trusted) {
                            PackageManager pm = receiverContext.getPackageManager();
                            int localUid = pm.getPackageUid("io.github.garsavan.mixflip2cover", PackageManager.PackageInfoFlags.of(0));
                            trusted = senderUid % 100000 == localUid % 100000;
                        }
                        if (!trusted) return;
                        // Clearing empties the ring in every process; only system_server also runs
                        // "logcat -c", on its own thread with a 3-second cap so the main looper is
                        // not blocked.
                        boolean shouldClear = intent.getBooleanExtra(EXTRA_CLEAR_LOGS, false);
                        if (shouldClear) {
                            clear();
                            if ("system_server".equals(processLabel)) {
                                new Thread(() -> {
                                    try {
                                        Process p = new ProcessBuilder("logcat", "-c").start();
                                        if (!p.waitFor(3, TimeUnit.SECONDS)) {
                                            p.destroyForcibly();
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }, "mf2c-logcat-clear").start();
                            }
                        }
                        // The snapshot is taken after any clear, so a clearing request replies
                        // with the post-clear ring.
                        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER, ResultReceiver.class);
                        if (resultReceiver != null) {
                            final ArrayList<String> lines = snapshot();
                            // Running logcat blocks, so in system_server the reply is built on a
                            // worker thread; clearing requests skip it because the log was just
                            // wiped.
                            if ("system_server".equals(processLabel) && !shouldClear) {
                                new Thread(() -> {
                                    Bundle result = new Bundle();
                                    result.putString(EXTRA_PROCESS_LABEL, processLabel);
                                    result.putStringArrayList(EXTRA_LOG_LINES, lines);
                                    result.putStringArrayList(EXTRA_LOGCAT_LINES, readFilteredLogcat(300));
                                    try {
                                        resultReceiver.send(0, result);
                                    } catch (Throwable ignored) {
                                    }
                                }, "mf2c-logcat-collect").start();
                            } else {
                                // Other processes reply directly on the main thread with ring
                                // lines only.
                                Bundle result = new Bundle();
                                result.putString(EXTRA_PROCESS_LABEL, processLabel);
                                result.putStringArrayList(EXTRA_LOG_LINES, lines);
                                resultReceiver.send(0, result);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }, new IntentFilter(ACTION_COLLECT_LOGS), null, handler, Context.RECEIVER_EXPORTED);
        } catch (Throwable t) {
            // Dropping the label lets a later call retry registration after a failure.
            REGISTERED_PROCESSES.remove(processLabel);
        }
    }

    /** 从 logcat 读取本模块标签。 */
    static ArrayList<String> readFilteredLogcat(int maxLines) {
        // Runs "logcat -d -v time -t N <tags> *:S": it dumps and exits, keeps only the listed
        // tags, and uses N = max(50, maxLines), e.g. 300 gives 300 and 10 gives 50. Stderr is
        // merged into the output, and on failure it returns whatever was read.
        ArrayList<String> out = new ArrayList<>();
        Process process = null;
        try {
            ArrayList<String> cmd = new ArrayList<>();
            cmd.add("logcat");
            cmd.add("-d");
            cmd.add("-v");
            cmd.add("time");
            cmd.add("-t");
            cmd.add(String.valueOf(Math.max(50, maxLines)));
            for (String tag : LOGCAT_TAGS) {
                cmd.add(tag);
            }
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Skips logcat's buffer separator lines.
                    if (line.startsWith("--------- beginning of")) continue;
                    out.add(line);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (process != null) {
                try {
                    // Ends the child even if reading stopped early.
                    process.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
        return out;
    }
}
