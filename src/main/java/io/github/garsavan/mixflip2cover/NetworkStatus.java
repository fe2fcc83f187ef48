/*
 * Tracks phone connectivity for display: airplane mode, hotspot state, a 0 to 4 signal level per
 * SIM slot, and a short label for the mobile data technology. Callers call start() to allow a
 * display-info callback, then read() to refresh every public field. read() registers a
 * TelephonyCallback on the default data subscription. That callback's updates store the display
 * info and run the changed Runnable, so the caller can read() again. stop() unregisters the
 * callback and keeps read() from registering another, and optional platform methods are looked up
 * once by reflection into static fields shared by all instances.
 */
package io.github.garsavan.mixflip2cover;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

final class NetworkStatus {
    /**
     * Index is the SIM slot; -1 means no usable subscription in that slot (no SIM, disabled,
     * airplane mode, not ready or an error), while 0 to 4 is the clamped bar level, with 0 also
     * used for a ready SIM that is out of service or reports no strength.
     */
    final int[] signals = {-1, -1};
    /**
     * Empty whenever no data technology can be shown.
     */
    String technology = "";
    boolean airplane;
    boolean hotspot;

    private final Context context;
    private final Runnable changed;
    private TelephonyManager callbackManager;
    private DisplayCallback callback;
    private TelephonyDisplayInfo displayInfo;
    private int callbackSubId = -1;
    /**
     * Subscription whose registration threw; it is not retried until start() resets this to -1.
     */
    private int failedSubId = -1;
    private boolean watching;

    private static Method miuiLevelMethod;
    private static Method uiccEnabledMethod;
    private static Method wifiApMethod;
    /**
     * Set before the lookups, so methods missing on this platform are never looked up again.
     */
    private static boolean reflectionResolved;

    NetworkStatus(Context context, Runnable changed) {
        this.context = context;
        this.changed = changed;
    }

    void start() {
        watching = true;
        failedSubId = -1;
    }

    void stop() {
        watching = false;
        clearCallback();
    }

    boolean dualSimActive() {
        // True only when both slots hold a usable subscription, even one showing 0 bars.
        return signals[0] >= 0 && signals[1] >= 0;
    }

    int primarySignal() {
        // Falls back to slot 1 when slot 0 is unusable; the result is still -1 when neither slot
        // is usable.
        return signals[0] >= 0 ? signals[0] : signals[1];
    }

    void read() {
        if (!reflectionResolved) {
            reflectionResolved = true;
            try {
                wifiApMethod = WifiManager.class.getMethod("isWifiApEnabled");
            } catch (ReflectiveOperationException ignored) {}
            try {
                miuiLevelMethod = SignalStrength.class.getMethod("getMiuiLevel");
            } catch (ReflectiveOperationException ignored) {}
            try {
                uiccEnabledMethod = SubscriptionInfo.class.getMethod("areUiccApplicationsEnabled");
            } catch (ReflectiveOperationException ignored) {}
        }

        airplane = Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        hotspot = false;
        try {
            WifiManager wifi = context.getSystemService(WifiManager.class);
            if (wifi != null && wifiApMethod != null) {
                // Comparing against Boolean.TRUE treats a null or non-Boolean result as no
                // hotspot.
                hotspot = Boolean.TRUE.equals(wifiApMethod.invoke(wifi));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}

        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // Within each slot, a continue before the signal is set to 0 leaves -1, and one after it
        // leaves 0.
        for (int slot = 0; slot < 2; slot++) {
            signals[slot] = -1;
            try {
                SubscriptionInfo subscription = subscriptionManager == null ? null :
                        subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
                // Airplane mode forces -1 on both slots even when SIMs are present.
                if (subscription == null || telephony == null || airplane) continue;
                if (uiccEnabledMethod != null) {
                    try {
                        // Only an explicit false skips the slot; a null result or reflective
                        // failure counts as enabled.
                        if (Boolean.FALSE.equals(uiccEnabledMethod.invoke(subscription))) continue;
                    } catch (ReflectiveOperationException ignored) {}
                }
                int simState = telephony.getSimState(slot);
                if (simState == TelephonyManager.SIM_STATE_ABSENT
                        || simState == TelephonyManager.SIM_STATE_NOT_READY
                        || simState == TelephonyManager.SIM_STATE_UNKNOWN) continue;
                signals[slot] = 0;
                TelephonyManager subscriptionTelephony = telephony.createForSubscriptionId(
                        subscription.getSubscriptionId());
                ServiceState serviceState = subscriptionTelephony.getServiceState();
                // A null service state is treated as in service, so strength is still read.
                if (serviceState != null
                        && serviceState.getState() != ServiceState.STATE_IN_SERVICE) continue;
                SignalStrength strength = subscriptionTelephony.getSignalStrength();
                if (strength == null) continue;
                int level = strength.getLevel();
                if (miuiLevelMethod != null) {
                    try {
                        // If this returns null or a non-Integer, unboxing throws a
                        // RuntimeException that the outer catch swallows, leaving the slot at 0.
                        level = (int) miuiLevelMethod.invoke(strength);
                    } catch (ReflectiveOperationException ignored) {}
                }
                // Clamps to the 0..4 bar range, for example 5 becomes 4 and -1 becomes 0.
                signals[slot] = Math.min(4, Math.max(0, level));
            } catch (RuntimeException ignored) {}
        }

        technology = "";
        try {
            int dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            // Without a valid data subscription, any callback is dropped and the technology stays
            // empty.
            if (telephony == null || !SubscriptionManager.isValidSubscriptionId(dataSubId)) {
                clearCallback();
                return;
            }
            TelephonyManager data = telephony.createForSubscriptionId(dataSubId);
            // Registration comes before the airplane and data-enabled checks, so the callback
            // stays in place while data is off.
            watchDataSubscription(data, dataSubId);
            if (airplane || !data.isDataEnabled()) return;
            ServiceState serviceState = data.getServiceState();
            if (serviceState != null && serviceState.getState() != ServiceState.STATE_IN_SERVICE) return;
            // Display info's network type wins unless it is unknown; with no display info yet, the
            // reported data network type is used and the override is NONE.
            int network = displayInfo != null && displayInfo.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN
                    ? displayInfo.getNetworkType() : data.getDataNetworkType();
            int overrideNetwork = displayInfo != null
                    ? displayInfo.getOverrideNetworkType() : TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE;
            technology = technology(network, overrideNetwork);
        } catch (RuntimeException ignored) {}
    }

    /**
     * The override is checked first, so an LTE network with an NR_NSA override gives "5G" and with
     * LTE_CA gives "4G+"; otherwise the base type decides, and unrecognised types give "".
     */
    static String technology(int network, int override) {
        if (override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED) return "5G";
        if (override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO) return "4G+";
        switch (network) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "E";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "";
        }
    }

    private void watchDataSubscription(TelephonyManager data, int subId) {
        if (!watching) return;
        // A changed default data subscription passes this check and replaces the old callback.
        if (failedSubId == subId || (callback != null && callbackSubId == subId)) return;
        clearCallback();
        DisplayCallback registered = new DisplayCallback();
        // Fields are set before registering so the catch's clearCallback can reset them.
        callback = registered;
        callbackManager = data;
        callbackSubId = subId;
        try {
            data.registerTelephonyCallback(context.getMainExecutor(), registered);
        } catch (RuntimeException exception) {
            // Registration can be refused; fall back to the reported network type for this subscription.
            failedSubId = subId;
            Log.w("MF2C.Orb", "Network display callback unavailable; using reported network type", exception);
            clearCallback();
        }
    }

    /**
     * displayInfo is cleared along with the callback so values from an earlier subscription are
     * not reused.
     */
    private void clearCallback() {
        if (callbackManager != null && callback != null) {
            try {
                callbackManager.unregisterTelephonyCallback(callback);
            } catch (RuntimeException ignored) {}
        }
        callbackManager = null;
        callback = null;
        displayInfo = null;
        callbackSubId = -1;
    }

    private final class DisplayCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo value) {
            // Events from a replaced callback, or arriving after stop(), are ignored; delivery
            // happens on the main executor.
            if (NetworkStatus.this.callback != DisplayCallback.this || !watching) return;
            displayInfo = value;
            changed.run();
        }
    }
}
