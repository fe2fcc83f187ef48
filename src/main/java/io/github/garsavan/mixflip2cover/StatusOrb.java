/*
 * Draws a compact status face in a 100 by 150 design space scaled to fit the view: the time at the
 * top, a battery ring with a percentage or charge icon in its top gap, and network marks below it
 * (Wi-Fi arcs, SIM dots or bars, an airplane, a hotspot or a technology label). startUpdates
 * registers a broadcast receiver, a settings observer, a NetworkStatus callback and a config
 * listener, and posts a refresh that reschedules itself just after each minute boundary;
 * stopUpdates undoes each of these. Every status read builds a VisualState snapshot, and when it
 * differs from the current target, Layer entries crossfade from the old snapshot to the new one
 * while onDraw blends them by alpha. The ink comes from NativeStatusStyle, but animateHomeInk can
 * override it until the system tint catches up or a deadline passes.
 */
package io.github.garsavan.mixflip2cover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.Date;

/**
 * Non-clickable view whose content description is rebuilt from the same fields that drive drawing,
 * so accessibility services hear the state that is shown.
 */
final class StatusOrb extends View {
    private static final String TAG = "MF2C.Orb";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Battery ring bounds in design units: a circle of diameter 80 centred at (50, 88), between
     * the clock and the signal marks.
     */
    private final RectF ring = new RectF(10f, 48f, 90f, 128f);
    /**
     * Scratch rectangle reused for the Wi-Fi arcs so onDraw allocates no rectangles.
     */
    private final RectF arc = new RectF();
    /**
     * Crossfade stack pairing snapshots with opacities; a finished fade leaves only the incoming
     * layer at alpha 1, while a cancelled fade leaves partial alphas that the next update fades
     * from.
     */
    private final ArrayList<Layer> layers = new ArrayList<>();
    /**
     * Full re-read and redraw; posted by the NetworkStatus callback and registered with
     * ModuleConfig, both undone in stopUpdates.
     */
    private final Runnable configChanged = () -> {
        readStatus();
        postInvalidateOnAnimation();
    };
    private final NetworkStatus network;
    private boolean charging;
    private boolean full;
    private boolean powerSave;
    private boolean wifiConnected;
    /**
     * True only when Wi-Fi is off or connection info was read; gates the Wi-Fi part of the
     * description.
     */
    private boolean wifiKnown;
    /**
     * Set only between startUpdates and stopUpdates; the refresh loop, rescheduling and observer
     * callbacks do nothing while it is false.
     */
    private boolean running;
    /**
     * Registration flags let start and stop run repeatedly without double registering or
     * unregistering.
     */
    private boolean receiverRegistered;
    private boolean powerObserverRegistered;
    /**
     * Current crossfade animator and the snapshot it fades toward; targetState is what
     * updateVisual compares new snapshots against.
     */
    private ValueAnimator stateAnimator;
    private VisualState targetState;
    /**
     * -1 means unknown, otherwise a percentage from 0 to 100.
     */
    private int battery = -1;
    /**
     * -1 means no level; otherwise a Wi-Fi level from 0 to 3 as computed in readStatus.
     */
    private int wifi = -1;
    private int batteryColor = Color.WHITE;
    /**
     * Observer on the main looper for the power-save setting; changes delivered after stopUpdates
     * are dropped by the running check.
     */
    private final ContentObserver powerObserver =
            new ContentObserver(new Handler(Looper.getMainLooper())){
        @Override
        public void onChange(boolean selfChange) {
            if (!running) return;
            readStatus();
            postInvalidateOnAnimation();
        }
    };

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Time broadcasts only reformat the clock and rescale the minute timer to the new
            // time; they skip the full status read.
            if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                String next = DateFormat.getTimeFormat(getContext()).format(new Date());
                // Comparing first avoids a description update and redraw when the formatted minute
                // has not changed.
                if (!next.equals(time)) {
                    time = next;
                    updateDescription();
                    invalidate();
                }
                scheduleMinuteRefresh();
                return;
            }
            // Every other registered action except the battery one (power save, plug, airplane,
            // Wi-Fi, hotspot) triggers a full read and stamps lastStatusRead, so the minute
            // refresh skips another full read for 60 seconds.
            if (!Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                readStatus();
                lastStatusRead = SystemClock.elapsedRealtime();
                invalidate();
                return;
            }
            // The battery broadcast carries the data itself, so it is parsed directly; the
            // previous values decide whether a redraw is needed.
            int previousBattery = battery;
            boolean previousCharging = charging;
            boolean previousFull = full;
            readBattery(intent);
            // The low flag holds only for a known level under 20 percent; -1 never counts as low.
            batteryColor = NativeStatusStyle.batteryColor(charging, powerSave,
                    battery >= 0 && battery < 20);
            // These run even when nothing changed; updateVisual returns early for an identical
            // snapshot, and a started crossfade requests its own frames, so only battery, charging
            // or full changes need the invalidate below.
            updateVisual();
            updateDescription();
            if (battery == previousBattery && charging == previousCharging && full == previousFull) {
                return;
            }
            invalidate();
        }
    };
    private String time = "";
    private String lastStatusSummary = "";
    /**
     * Elapsed realtime of the last full read; 0 forces the next refresh to do a full read.
     */
    private long lastStatusRead;
    /**
     * Colour used by the most recent onDraw; a new home fade starts from it so there is no jump.
     */
    private int lastDrawnInk = Color.WHITE;
    private int animatedInk;
    private int homeTarget;
    private boolean homeOverride;
    private long homeDeadline;
    private ValueAnimator homeAnimator;
    /**
     * Does a full read at most once per 60 s of elapsed realtime and otherwise only reformats the
     * clock: after a read at t=0, a tick at t=45 s only updates the time, while a tick at t=61 s
     * rereads everything.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.elapsedRealtime();
            if (lastStatusRead == 0 || now - lastStatusRead >= 60_000) {
                readStatus();
                lastStatusRead = now;
                invalidate();
            } else {
                String next = DateFormat.getTimeFormat(getContext()).format(new Date());
                if (!next.equals(time)) {
                    time = next;
                    updateDescription();
                    invalidate();
                }
            }
            scheduleMinuteRefresh();
        }
    };

    StatusOrb(Context context) {
        super(context);
        // The callback goes through post, so network changes are handled on the view's message
        // queue rather than on the caller's thread.
        network = new NetworkStatus(context, () -> post(configChanged));
        NativeStatusStyle.observeTint(this);
        // While NativeStatusStyle.homeInkUntil (uptime) is still ahead, a new view starts in the
        // home ink with the override held for 1.2 s of elapsed realtime, instead of starting in
        // the system tint.
        if (SystemClock.uptimeMillis() < NativeStatusStyle.homeInkUntil) {
            lastDrawnInk = animatedInk = homeTarget = NativeStatusStyle.homeInk;
            homeOverride = true;
            homeDeadline = android.os.SystemClock.elapsedRealtime() + 1200L;
        }
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Fades from the last drawn ink to target over 120 ms and holds the override for 1.2 s; a call
     * during a running fade cancels it and restarts from the colour last drawn.
     */
    void animateHomeInk(int target) {
        if (homeAnimator != null) homeAnimator.cancel();
        homeTarget = target;
        animatedInk = lastDrawnInk;
        homeOverride = true;
        homeDeadline = android.os.SystemClock.elapsedRealtime() + 1200L;
        homeAnimator = ValueAnimator.ofArgb(lastDrawnInk, target);
        homeAnimator.setDuration(120);
        homeAnimator.setInterpolator(new android.view.animation.PathInterpolator(
                0.2f, 0f, 0f, 1f));
        homeAnimator.addUpdateListener(animation -> {
            animatedInk = (Integer) animation.getAnimatedValue();
            postInvalidateOnAnimation();
        });
        homeAnimator.start();
        ModLog.i(TAG, "panel animation started target=" + Integer.toHexString(target));
    }

    /**
     * Ends the override at once; animatedInk keeps its last value but displayInk no longer uses
     * it.
     */
    void finishHomeTransition() {
        if (homeAnimator != null) homeAnimator.cancel();
        homeOverride = false;
        postInvalidateOnAnimation();
    }

    /**
     * Distance is the sum of absolute RGB channel differences, alpha ignored: system (250,250,250)
     * against target (255,255,255) gives 15 and keeps the override, while (252,253,254) gives 6
     * and releases it. The override is never released while the fade is still running.
     */
    private int displayInk(int systemInk) {
        // Keep the animated home ink until the system ink has caught up or the deadline passes.
        if (homeOverride) {
            boolean animating = homeAnimator != null && homeAnimator.isRunning();
            int distance = Math.abs(Color.red(systemInk) - Color.red(homeTarget))
                    + Math.abs(Color.green(systemInk) - Color.green(homeTarget))
                    + Math.abs(Color.blue(systemInk) - Color.blue(homeTarget));
            if (!animating && (distance < 12
                    || android.os.SystemClock.elapsedRealtime() > homeDeadline)) {
                homeOverride = false;
            }
        }
        int ink = homeOverride ? animatedInk : systemInk;
        // Recorded on every call, so the next animateHomeInk starts from what was actually drawn.
        lastDrawnInk = ink;
        return ink;
    }

    /**
     * Aims 50 ms past the next wall-clock minute: at 12:00:42.300, now % 60000 is 42300, so the
     * delay is 17750 ms. At 59.5 s past the minute the delay of 550 ms is raised to 1000 ms,
     * firing 0.5 s into the next minute.
     */
    private void scheduleMinuteRefresh() {
        if (!running) return;
        // Both the receiver and the refresh call this; removing first keeps a single pending
        // refresh.
        removeCallbacks(refresh);
        long now = System.currentTimeMillis();
        long next = 60_050L - now % 60_000L;
        postDelayed(refresh, Math.max(1_000L, next));
    }

    /**
     * Idempotent while running; the final post does an immediate full read because lastStatusRead
     * is reset to 0.
     */
    void startUpdates() {
        if (running) return;
        running = true;
        network.start();
        ModuleConfig.addListener(configChanged);
        // 订阅 MIUI 私有的省电模式 Settings key。
        if (!powerObserverRegistered) {
            // A failed registration leaves the flag false so the next start retries; power-save
            // changes then arrive only through the broadcast and the periodic full read.
            try {
                getContext().getContentResolver().registerContentObserver(
                        Settings.System.getUriFor("POWER_SAVE_MODE_OPEN"), false,
                        powerObserver);
                powerObserverRegistered = true;
            } catch (RuntimeException e) {
                Log.w(TAG, "MIUI power-save observer unavailable; polling remains active", e);
            }
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            // System broadcasts still reach a not-exported receiver. Registering for the sticky
            // battery action also delivers the current battery intent to onReceive right away.
            getContext().registerReceiver(statusReceiver, filter,
                    android.content.Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        // Zero forces the posted refresh to do a full read instead of only updating the clock.
        lastStatusRead = 0L;
        post(refresh);
    }

    void stopUpdates() {
        running = false;
        if (stateAnimator != null) {
            // stateAnimator is cleared before cancel so the end listener, which ignores animators
            // that are no longer current, leaves the layers at their partial alphas.
            ValueAnimator animator = stateAnimator;
            stateAnimator = null;
            animator.cancel();
            // The next update crossfades again from the alphas left here, even with no change.
            targetState = null;
        }
        network.stop();
        ModuleConfig.removeListener(configChanged);
        removeCallbacks(configChanged);
        removeCallbacks(refresh);
        if (receiverRegistered) {
            // Unregister failures are swallowed and the flag is cleared regardless, so a later
            // start registers afresh.
            try { getContext().unregisterReceiver(statusReceiver); }
            catch (RuntimeException ignored) {}
            receiverRegistered = false;
        }
        if (powerObserverRegistered) {
            try { getContext().getContentResolver().unregisterContentObserver(powerObserver); }
            catch (RuntimeException ignored) {}
            powerObserverRegistered = false;
        }
    }

    /**
     * Stops everything startUpdates began, plus the home fade and the tint observer added in the
     * constructor.
     */
    @Override protected void onDetachedFromWindow() {
        stopUpdates();
        if (homeAnimator != null) homeAnimator.cancel();
        NativeStatusStyle.removeTintObserver(this);
        super.onDetachedFromWindow();
    }

    /**
     * Resets to unknown first, so a null intent leaves battery at -1 and both flags false. Level
     * 45 on scale 50 gives 45*100/50 = 90. Charging needs a plug source and a charging or full
     * status; plugged with any other status counts as not charging. Full requires charging and
     * either a full status or level 100.
     */
    private void readBattery(Intent intent) {
        battery = -1; charging = full = false;
        if (intent == null) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) battery = Math.min(100, level * 100 / scale);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean pluggedSource = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        charging = pluggedSource
                && (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
        full = charging && (status == BatteryManager.BATTERY_STATUS_FULL || battery == 100);
    }

    /**
     * Re-reads every source from scratch; each block catches its own failures so one unavailable
     * service does not stop the others, leaving that part at its reset value.
     */
    private void readStatus() {
        wifi = -1; wifiConnected = wifiKnown = false;
        time = DateFormat.getTimeFormat(getContext()).format(new Date());
        powerSave = NativeStatusStyle.powerSaveEnabled(getContext());
        try {
            // A null receiver returns the current sticky battery intent without registering
            // anything.
            readBattery(getContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        } catch (RuntimeException ignored) {
            readBattery(null);
        }

        try {
            WifiManager manager = getContext().getSystemService(WifiManager.class);
            WifiInfo info = manager != null ? manager.getConnectionInfo() : null;
            wifiKnown = manager != null && (!manager.isWifiEnabled() || info != null);
            wifiConnected = info != null
                    && info.getSupplicantState() == SupplicantState.COMPLETED;
            // Maps the platform level onto 0 to 3 by rounding up: level 3 of max 4 gives
            // ceil(2.25) = 3, level 1 gives ceil(0.75) = 1, level 0 gives 0. Max is floored at 1
            // to avoid dividing by zero, and only RSSI above -127 is mapped.
            if (wifiConnected && info.getRssi() > -127) {
                wifi = Math.min(3,
                        (int) Math.ceil(manager.calculateSignalLevel(info.getRssi())
                                * 3.0f
                                / Math.max(1, manager.getMaxSignalLevel())));
            }
        } catch (RuntimeException ignored) {
        }

        // On failure the network object keeps whatever values it already had.
        try {
            network.read();
        } catch (RuntimeException e) {
            Log.w(TAG, "network status unavailable", e);
        }
        batteryColor = NativeStatusStyle.batteryColor(charging, powerSave,
                battery >= 0 && battery < 20);
        updateVisual();
        updateDescription();
    }

    /**
     * Spoken summary in Chinese: time, battery percent or unknown, full or charging, power save,
     * airplane mode, Wi-Fi state when known, SIM1 signal, SIM2 only when dual SIM is configured,
     * hotspot and the technology label. The description is set only when the text changes.
     */
    private void updateDescription() {
        StringBuilder summary = new StringBuilder(96)
                .append(time).append("，电量 ").append(battery < 0 ? "未知" : battery + "%")
                .append(full ? "，已充满" : charging ? "，充电中" : "");
        if (powerSave) summary.append("，省电模式");
        if (network.airplane) summary.append("，飞行模式");
        if (wifiKnown) {
            summary.append("，Wi-Fi ")
                    .append(!wifiConnected ? "未连接"
                            : wifi < 0 ? "已连接" : "信号 " + wifi + " 格");
        }
        summary.append("，SIM1 ").append(signalDescription(network.signals[0]));
        if (ModuleConfig.dualSim()) {
            summary.append("，SIM2 ").append(signalDescription(network.signals[1]));
        }
        if (network.hotspot) summary.append("，个人热点已开启");
        if (!network.technology.isEmpty()) summary.append("，").append(network.technology);
        String next = summary.toString();
        if (!next.equals(lastStatusSummary)) {
            lastStatusSummary = next;
            setContentDescription(next);
        }
    }

    /**
     * Negative levels are read as no signal; otherwise the level is spoken as a bar count.
     */
    private static String signalDescription(int signal) {
        return signal < 0 ? "无信号" : "信号 " + signal + " 格";
    }

    /**
     * Starts a 260 ms crossfade toward a new snapshot unless it matches the current target. A fade
     * already running is cancelled and retargeted from the current alphas, so rapid changes never
     * snap.
     */
    private void updateVisual() {
        VisualState next = new VisualState();
        if (next.same(targetState)) return;
        targetState = next;
        if (stateAnimator != null) {
            ValueAnimator old = stateAnimator;
            stateAnimator = null;
            old.cancel();
        }
        // Layers that have fully faded out are dropped before the next fade.
        layers.removeIf(layer -> layer.alpha < 0.001f);
        // With nothing to fade from, or while stopped or detached, the new state replaces
        // everything at full opacity without animating.
        if (layers.isEmpty() || !running || !isAttachedToWindow()) {
            layers.clear();
            layers.add(new Layer(next, 1f));
            return;
        }
        // Capturing each current alpha as the start lets a retargeted fade continue from
        // mid-transition opacities.
        for (Layer layer : layers) layer.start = layer.alpha;
        Layer incoming = null;
        // A state returning to an earlier one reuses its fading layer instead of stacking a
        // duplicate; the last match wins.
        for (Layer layer : layers) if (layer.state.same(next)) incoming = layer;
        if (incoming == null) {
            incoming = new Layer(next, 0f);
            layers.add(incoming);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        stateAnimator = animator;
        animator.setDuration(260);
        animator.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        Layer target = incoming;
        animator.addUpdateListener(animation -> {
            // Crossfade: the incoming layer goes to full opacity, all others to zero.
            float fraction = (float) animation.getAnimatedValue();
            for (Layer layer : layers) {
                // Linear blend from start toward 1 or 0: an incoming layer at 0.4 reaches 0.7 at
                // fraction 0.5, and an outgoing one at 0.6 reaches 0.3.
                layer.alpha = layer.start + ((layer == target ? 1f : 0f) - layer.start) * fraction;
            }
            postInvalidateOnAnimation();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator finished) {
                // Ends from replaced or cancelled animators are ignored, because those are no
                // longer stateAnimator when they finish.
                if (stateAnimator != finished) return;
                layers.removeIf(layer -> layer != target);
                target.alpha = 1f;
                stateAnimator = null;
                postInvalidateOnAnimation();
            }
        });
        animator.start();
    }

    /**
     * Scale fits the 100 by 150 design space and centres it: a 200 by 300 view gets scale 2 with
     * no offset, while a 300 by 300 view gets scale 2 and a 50 pixel horizontal offset.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int ink = displayInk(NativeStatusStyle.inkColor());
        // Same RGB as the ink with alpha 0x60, used for unlit marks.
        int dim = (ink & 0x00ffffff) | 0x60000000;
        int save = canvas.save();
        float scale = Math.min(getWidth() / 100f, getHeight() / 150f);
        canvas.translate((getWidth() - 100f * scale) / 2f,
                (getHeight() - 150f * scale) / 2f);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ink);
        // 字体由 MIUI 原生时钟提供。
        NativeStatusStyle.applyClock(paint);
        // Colour is set again after applyClock so the clock is drawn in the display ink whatever
        // that call leaves on the paint.
        paint.setColor(ink);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(23f);
        Display display = getDisplay();
        boolean flipped = display != null
                && display.getRotation() == android.view.Surface.ROTATION_180;
        // The digit centre line is fixed at y=24 using the 23-unit metrics; the clock at
        // CLOCK_SIZE is then re-centred on that line, mirrored to 150 - digitsY when the display
        // is rotated 180 degrees.
        float digitsY = 24f + (paint.ascent() + paint.descent()) / 2f;
        paint.setTextSize(CLOCK_SIZE);
        float clockY = (flipped ? 150f - digitsY : digitsY) - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(time, 50f, clockY, paint);
        // Upside down, the clock sits at the bottom; shift the rest up.
        if (flipped) canvas.translate(0f, -26f);
        // Reset clears the clock typeface and text settings before shape drawing; anti-aliasing
        // has to be restored afterward.
        paint.reset();
        paint.setAntiAlias(true);
        drawBattery(canvas, ink);
        // Layers with identical network marks are drawn once by the first of them using their
        // summed alpha: layers at 0.3 and 0.7 that differ only in battery draw the network at 1.0,
        // so it does not dip during a battery-only fade.
        for (int index = 0; index < layers.size(); index++) {
            Layer current = layers.get(index);
            boolean duplicate = false;
            for (int previous = 0; previous < index; previous++) {
                if (current.state.networkSame(layers.get(previous).state)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) continue;
            float alpha = 0f;
            for (Layer layer : layers) if (current.state.networkSame(layer.state)) alpha += layer.alpha;
            if (alpha < 0.001f) continue;
            int layerSave = canvas.saveLayerAlpha(null,
                    Math.round(Math.min(1f, alpha) * 255));
            // A fading group slides down by up to 4 units and shrinks to 90 percent about the ring
            // centre (50, 88).
            canvas.translate(0f, (1f - alpha) * 4f);
            float scaleProgress = 0.9f + 0.1f * alpha;
            canvas.scale(scaleProgress, scaleProgress, 50f, 88f);
            drawNetwork(canvas, current.state, ink, dim);
            canvas.restoreToCount(layerSave);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Exactly one layout is chosen, in priority order: airplane (with Wi-Fi above it if
     * connected), hotspot, connected Wi-Fi, technology label, then signal marks alone.
     */
    private void drawNetwork(Canvas canvas, VisualState state, int ink, int dim) {
        boolean dual = state.dual;
        if (state.airplane) {
            if (state.connected) drawWifi(canvas, state, ink, dim, 94f);
            drawAirplane(canvas, ink);
        } else if (state.hotspot) {
            drawHotspot(canvas, ink);
            drawSignals(canvas, state, ink, dim);
        } else if (state.connected) {
            drawWifi(canvas, state, ink, dim, dual ? 94f : 96.5f);
            drawSignals(canvas, state, ink, dim);
        } else if (!state.technology.isEmpty()) {
            if (dual) {
                drawDots(canvas, state.signal1, 82f, ink, dim);
                drawDots(canvas, state.signal2, 94f, ink, dim);
            } else {
                drawBars(canvas, state.signal1, ink, dim);
            }
            text(canvas, state.technology, 50f, 135f, 25f, ink);
        } else {
            drawSignals(canvas, state, ink, dim);
        }
    }

    /**
     * Derives a face of weight at least 800 from the clock typeface, caching it until applyClock
     * hands back a different source instance.
     */
    private void prepareNumberPaint(int ink) {
        numberPaint.reset();
        NativeStatusStyle.applyClock(numberPaint);
        Typeface source = numberPaint.getTypeface();
        if (source != null) {
            if (source != numberFaceSource || numberFace == null) {
                numberFaceSource = source;
                numberFace = Typeface.create(source, Math.max(800, source.getWeight()),
                        source.isItalic());
            }
            numberPaint.setTypeface(numberFace);
        }
        numberPaint.setStyle(Paint.Style.FILL);
        numberPaint.setColor(ink);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(NUMBER_SIZE);
        numberPaint.setTextScaleX(1f);
    }

    /**
     * Ring gap, fill level and colour are blended across all layers by alpha, so they glide during
     * a crossfade. A colour whose channel spread (max minus min) is under 45, such as
     * (200,200,200), is treated as grey and replaced by the ink; (255,80,80) has spread 175 and is
     * kept.
     */
    private void drawBattery(Canvas canvas, int ink) {
        prepareNumberPaint(ink);
        float r = 0f;
        float g = 0f;
        float b = 0f;
        float alpha = 0f;
        float opening = 0f;
        float fill = 0f;
        for (Layer layer : layers) {
            VisualState state = layer.state;
            opening += new Badge(state).gap * layer.alpha;
            fill += Math.max(0, state.level) * layer.alpha;
            int source = state.color;
            float saturation = Math.max(Color.red(source),
                    Math.max(Color.green(source), Color.blue(source)))
                    - Math.min(Color.red(source),
                    Math.min(Color.green(source), Color.blue(source)));
            if (saturation < 45f) source = ink;
            r += Color.red(source) * layer.alpha;
            g += Color.green(source) * layer.alpha;
            b += Color.blue(source) * layer.alpha;
            alpha += Color.alpha(source) * layer.alpha;
        }
        int color = Color.argb(Math.round(alpha), Math.round(r), Math.round(g), Math.round(b));

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BATTERY_STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Two arcs split around the top gap: with o = half the gap, the left runs from 150 to 270
        // - o degrees and the right from 270 + o to 30, leaving a 120 degree opening at the
        // bottom. The level fills the left arc first: gap 40 gives perSide 100, and level 75 gives
        // filled 150, so the left arc is full and the right holds 50.
        opening /= 2f;
        float perSide = 120f - opening;
        float filled = perSide * 2f * fill / 100f;
        drawBatterySegment(canvas, ring, 150f, perSide, Math.min(perSide, filled), color);
        drawBatterySegment(canvas, ring, 270f + opening, perSide,
                Math.max(0f, filled - perSide), color);

        // Badges are grouped by badgeSame and drawn once per group with summed alpha, as with the
        // network layers.
        for (int index = 0; index < layers.size(); index++) {
            Layer current = layers.get(index);
            boolean duplicate = false;
            for (int previous = 0; previous < index; previous++) {
                if (current.state.badgeSame(layers.get(previous).state)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) continue;
            float badgeAlpha = 0f;
            for (Layer layer : layers) if (current.state.badgeSame(layer.state)) badgeAlpha += layer.alpha;
            if (badgeAlpha < 0.001f) continue;
            int layerSave = canvas.saveLayerAlpha(null,
                    Math.round(Math.min(1f, badgeAlpha) * 255));
            // Shrink and lower the number/icon badge while it fades.
            canvas.translate(0f, (1f - badgeAlpha) * 2.5f);
            float scaleProgress = 0.9f + 0.1f * badgeAlpha;
            canvas.scale(scaleProgress, scaleProgress, 50f, 53f);
            VisualState state = current.state;
            Badge badge = new Badge(state);
            // Content is centred on x=50, with the number on the left and the charge icon at the
            // right end.
            float left = 50f - badge.contentWidth / 2f;
            if (state.number) canvas.drawText(badge.label, left + badge.labelWidth / 2f, NUMBER_BASELINE, numberPaint);
            if (state.plugged) {
                float iconX = left + badge.contentWidth - badge.symbolWidth / 2f;
                if (state.charged) drawPlug(canvas, iconX, CHARGE_SYMBOL_CENTER_Y, ink);
                else drawBolt(canvas, iconX, CHARGE_SYMBOL_CENTER_Y, ink);
            }
            canvas.restoreToCount(layerSave);
        }
    }

    /**
     * Draws the full sweep as a faint track at alpha 0x41, then overlays the active part at full
     * ink.
     */
    private void drawBatterySegment(Canvas canvas, RectF box, float start,
                                    float sweep, float active, int ink) {
        paint.setColor((0x41000000) | (ink & 0xffffff));
        canvas.drawArc(box, start, sweep, false, paint);
        if (active > 0f) {
            paint.setColor(ink);
            canvas.drawArc(box, start, active, false, paint);
        }
    }

    /**
     * The dot lights at any level of 0 or more; the inner arc needs level 2 and the outer level 3.
     * Both arcs span 225 to 315 degrees, opening upward from cy.
     */
    private void drawWifi(Canvas canvas, VisualState state, int ink, int dim, float cy) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 2; i++) {
            int level = i + 2;
            paint.setColor(state.connected && state.wifiLevel >= level ? ink : dim);
            float radius = 11.5f + 9f * i;
            arc.set(50f - radius, cy - radius, 50f + radius, cy + radius);
            canvas.drawArc(arc, 225f, 90f, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(state.connected && state.wifiLevel >= 0 ? ink : dim);
        canvas.drawCircle(50f, cy, 4f, paint);
    }

    /**
     * Single SIM shows four dots along a shallow curve below the ring, lighting as many as
     * signal1; dual SIM shows two straight rows.
     */
    private void drawSignals(Canvas canvas, VisualState state, int ink, int dim) {
        if (state.dual) {
            drawDots(canvas, state.signal1, 117f, ink, dim);
            drawDots(canvas, state.signal2, 129f, ink, dim);
        } else {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 4; i++) {
                paint.setColor(state.signal1 > i ? ink : dim);
                canvas.drawCircle(SIGNAL_XS[i], SIGNAL_YS[i], 4.1f, paint);
            }
        }
    }

    /**
     * Four dots 12 units apart from x=32; the first level of them are lit, so a negative level
     * lights none.
     */
    private void drawDots(Canvas canvas, int level, float y, int ink, int dim) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 4; i++) {
            paint.setColor(level > i ? ink : dim);
            canvas.drawCircle(32f + 12f * i, y, 3.5f, paint);
        }
    }

    /**
     * Bar heights are 12, 19, 26 and 33 units, all standing on y=102.
     */
    private void drawBars(Canvas canvas, int level, int ink, int dim) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 4; i++) {
            paint.setColor(level > i ? ink : dim);
            float x = 32f + 12f * i; float h = 12f + 7f * i;
            canvas.drawRoundRect(x - 3.6f, 102f - h, x + 3.6f, 102f, 3.6f, 3.6f, paint);
        }
    }

    /**
     * Scales the airplane to 85 percent about (50, 123), which is the path's vertical centre.
     */
    private void drawAirplane(Canvas canvas, int ink) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ink);
        canvas.save();
        canvas.scale(0.85f, 0.85f, 50f, 123f);
        canvas.drawPath(AIRPLANE, paint);
        canvas.restore();
    }

    /**
     * The hotspot paths are built higher up and are shifted into the network area by the
     * translate.
     */
    private void drawHotspot(Canvas canvas, int ink) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(ink);
        canvas.save();
        canvas.translate(-10f, 28.5f);
        canvas.drawPath(HOTSPOT_LEFT, paint);
        canvas.drawPath(HOTSPOT_RIGHT, paint);
        canvas.restore();
    }

    /**
     * Technology labels use the bold sans-serif LABEL_FONT rather than the clock face.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int ink){
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(LABEL_FONT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setColor(ink);
        canvas.drawText(value, x, y, paint);
    }


    private static final Path BOLT = buildBolt();
    private static final Path AIRPLANE = buildAirplane();
    /**
     * Filled by the static block at the end of the class.
     */
    private static final Path HOTSPOT_LEFT = new Path();
    private static final Path HOTSPOT_RIGHT = new Path();

    /**
     * Bolt outline centred on the origin; drawBolt translates it to the icon position.
     */
    private static Path buildBolt() {
        Path bolt = new Path();
        bolt.moveTo(3f,-13f); bolt.lineTo(-8f,1f); bolt.lineTo(-1f,1f);
        bolt.lineTo(-4f,13f); bolt.lineTo(8f,-2f); bolt.lineTo(1f,-2f); bolt.close();
        return bolt;
    }

    private void drawBolt(Canvas canvas, float x, float y, int ink) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(ink);
        int save = canvas.save(); canvas.translate(x,y); canvas.drawPath(BOLT, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Two prongs above, a cable below and a rounded body centred on (x, y).
     */
    private void drawPlug(Canvas canvas, float x, float y, int ink) {
        paint.setColor(ink); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f); paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x-3f,y-12f,x-3f,y-6f,paint);
        canvas.drawLine(x+3f,y-12f,x+3f,y-6f,paint);
        canvas.drawLine(x,y+5f,x,y+12f,paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(x-6.5f,y-6f,x+6.5f,y+6f,3.5f,3.5f,paint);
    }

    private static Path buildAirplane() {
        Path plane = new Path();
        plane.moveTo(66f, 123f);
        plane.cubicTo(66f, 121f, 62f, 120f, 60f, 120f);
        plane.lineTo(52f, 120f);
        plane.lineTo(44f, 108f);
        plane.lineTo(39f, 108f);
        plane.lineTo(43f, 120f);
        plane.lineTo(36f, 120f);
        plane.lineTo(32f, 115f);
        plane.lineTo(29f, 115f);
        plane.lineTo(31f, 123f);
        plane.lineTo(29f, 131f);
        plane.lineTo(32f, 131f);
        plane.lineTo(36f, 126f);
        plane.lineTo(43f, 126f);
        plane.lineTo(39f, 138f);
        plane.lineTo(44f, 138f);
        plane.lineTo(52f, 126f);
        plane.lineTo(60f, 126f);
        plane.cubicTo(62f, 126f, 66f, 125f, 66f, 123f);
        plane.close();
        return plane;
    }

    private static final float BATTERY_STROKE = 7.0f;

    private static final float CLOCK_SIZE = 25.0f;
    private static final float NUMBER_BASELINE = 60.5f;
    private static final float CHARGE_SYMBOL_CENTER_Y = 51.5f;
    /**
     * Bold sans-serif, weight 700, for technology labels.
     */
    private static final Typeface LABEL_FONT = android.graphics.Typeface.create(
            android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL),
            700, false);

    /**
     * Cached heavy number face and the clock typeface it was derived from.
     */
    private Typeface numberFace;
    private Typeface numberFaceSource;

    /**
     * One crossfade entry; start holds the alpha at the moment the current fade began.
     */
    private final class Layer {
        final VisualState state;
        float alpha;
        float start;

        Layer(VisualState state, float alpha) {
            this.state = state;
            this.alpha = alpha;
        }
    }

    /**
     * Field initialisers copy the outer view's status when the snapshot is constructed, so later
     * reads never change an existing snapshot.
     */
    private final class VisualState {
        final boolean dual = ModuleConfig.dualSim() && network.dualSimActive();
        final boolean plugged = charging;
        final boolean charged = full;
        /**
         * The number is hidden when charging is full, leaving the plug icon alone, or when turned
         * off in config.
         */
        final boolean number = ModuleConfig.batteryNumber() && battery >= 0 && !full;
        final int level = battery;
        final int color = batteryColor;
        /**
         * With dual SIM active, row one is SIM1; otherwise the single display uses
         * network.primarySignal.
         */
        final int signal1 = dual ? network.signals[0] : network.primarySignal();
        final int signal2 = network.signals[1];
        final int wifiLevel = wifi;
        final boolean connected = wifiConnected;
        final boolean airplane = network.airplane;
        final boolean hotspot = network.hotspot;
        final String technology = network.technology;

        /**
         * Level and colour are compared here as well because the ring uses them even when the
         * badge does not.
         */
        boolean same(VisualState other) {
            return other != null && level == other.level && color == other.color
                    && badgeSame(other) && networkSame(other);
        }

        boolean badgeSame(VisualState other) {
            // Level counts for the badge only when the number is shown.
            return plugged == other.plugged && charged == other.charged
                    && number == other.number && (!number || level == other.level);
        }

        boolean networkSame(VisualState other) {
            return signal1 == other.signal1 && signal2 == other.signal2
                    && wifiLevel == other.wifiLevel && connected == other.connected
                    && airplane == other.airplane && hotspot == other.hotspot
                    && dual == other.dual && technology.equals(other.technology);
        }
    }

    /**
     * Measured with numberPaint, so prepareNumberPaint must run first, as drawBattery does. The
     * gap is the ring angle whose chord is content plus 8 on the 80-wide ring: content 30 gives
     * chord 38, asin(0.475) is 28.4 degrees, so the gap is 56.7; the 0.86 cap limits it to about
     * 118.6.
     */
    private final class Badge {
        final String label;
        final float labelWidth;
        final float symbolWidth;
        final float contentWidth;
        final float gap;

        Badge(VisualState state) {
            label = state.number ? Integer.toString(state.level) : "";
            labelWidth = numberPaint.measureText(label);
            symbolWidth = state.plugged ? 16f : 0f;
            contentWidth = labelWidth
                    + (state.number && state.plugged ? 1.5f : 0f)
                    + symbolWidth;
            float requiredChord = contentWidth == 0f ? 0f : contentWidth + 8f;
            gap = contentWidth == 0f ? 0f : (float) Math.toDegrees(2.0
                    * Math.asin(Math.min(0.86f, requiredChord / 80f)));
        }
    }

    private static final float NUMBER_SIZE = 23f;
    /**
     * Four dot positions symmetric about x=50, outer dots higher, forming a shallow arc under the
     * ring.
     */
    private static final float[] SIGNAL_XS = {30f, 43.054f, 56.946f, 70f};
    private static final float[] SIGNAL_YS = {122.641f, 127.392f, 127.392f, 122.641f};

    /**
     * Builds two open strokes, one into each path, drawn together as the hotspot icon.
     */
    private static void buildHotspot(Path outer, Path inner) {
        outer.moveTo(48.0f, 62.4f);
        outer.cubicTo(45.3f, 60.9f, 44.3f, 58.5f, 44.3f, 55.7f);
        outer.cubicTo(44.3f, 51.9f, 47.1f, 49.4f, 51.0f, 49.4f);
        outer.lineTo(59.5f, 49.4f);
        outer.cubicTo(63.7f, 49.4f, 66.4f, 52.0f, 66.4f, 55.9f);
        outer.cubicTo(66.4f, 60.3f, 63.7f, 63.0f, 59.4f, 63.0f);
        outer.lineTo(58.5f, 63.0f);
        inner.moveTo(61.0f, 56.1f);
        inner.lineTo(60.0f, 56.1f);
        inner.cubicTo(56.1f, 56.1f, 53.8f, 58.9f, 53.8f, 62.8f);
        inner.cubicTo(53.8f, 67.2f, 56.2f, 69.4f, 60.2f, 69.4f);
        inner.lineTo(69.4f, 69.4f);
        inner.cubicTo(73.6f, 69.4f, 76.2f, 66.9f, 76.2f, 62.9f);
        inner.cubicTo(76.2f, 60.0f, 74.6f, 58.0f, 72.2f, 56.8f);
    }
    static {
        buildHotspot(HOTSPOT_LEFT, HOTSPOT_RIGHT);
    }
}
