/*
 * Adapts app processes to a phone's small outer display by hooking framework classes from inside
 * each process. install registers Application, Instrumentation and Activity hooks. The first
 * Application context triggers inspectPackage, which decides whether this package also needs the
 * DisplayMetrics and Configuration rewrite hooks, the input-method hooks or the voice-assistant
 * display hooks. The activity lifecycle hooks call onActivityPreActive and attach, which keep one
 * State per activity; each State reapplies layout on display, focus and settings changes. Volatile
 * flags such as outerProcess, portraitProcess, nativeCoverActivityActive and imeCoverActive carry
 * the display mode between hooks, and overriddenOriginals records every rewritten object so
 * restoreOverrides can put its values back.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static-only holder: the constructor is private and every field is static, so all hooks in the
 * process share one copy of the display-mode flags and caches.
 */
final class AppCompatibility {

    private static final String TAG = "MF2C.Compat";
    /**
     * Half-open version-code window checked by versionIn before any WeType-specific reflection.
     * Outside [WETYPE_MIN, WETYPE_MAX_EXCLUSIVE), the methods that look up that package's members
     * by short names return early or yield null.
     */
    private static final long WETYPE_MIN = 58000L;
    private static final long WETYPE_MAX_EXCLUSIVE = 59000L;
    /**
     * Half-open version-code window that gates notifyMiMiniPlayerCutout; for versions outside it
     * the reflective H8 call is not attempted.
     */
    private static final long NETEASE_MIN = 9006000L;
    private static final long NETEASE_MAX_EXCLUSIVE = 9007000L;
    /**
     * Long-edge threshold in pixels for treating a size as the inner screen. A 1080x2400 metrics
     * or bounds counts as inner because 2400 >= 2000, while 1200x1800 does not.
     */
    private static final int INNER_DISPLAY_MIN_LONG_EDGE = 2000;

    /**
     * Per-thread re-entry flag for the Display.getCutout hook. While it is TRUE, nested getCutout
     * calls on the same thread go straight to the framework, and the hook clears it on every exit
     * path, including when proceed throws.
     */
    private static final ThreadLocal<Boolean> resolvingDisplayCutout = new ThreadLocal<>();
    /**
     * Per-thread answer to whether the view now dispatching window insets is a compat view. The
     * dispatchApplyWindowInsets hook pushes it and restores it in its finally block, so a nested
     * dispatch sees its own value and the outer dispatch gets the old one back.
     * shouldClampWindowInsets falls back to it when the insets object carries no tag.
     */
    private static final ThreadLocal<Boolean> dispatchingCompatWindowInsets = new ThreadLocal<>();
    /**
     * Resources of voice-assistant activities that are adapted as compat windows; weak keys let a
     * destroyed activity's Resources be collected. The metrics and configuration hooks leave these
     * untouched, while the status-height hooks in that process require membership before
     * rewriting.
     */
    private static final Set<Resources> compatActivityResources =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Activities between a create, start or resume callback and their stop or destroy callback.
     * The set is a synchronized wrapper, so recomputeVoiceAssistCompatActivityState copies it
     * while holding its lock before iterating.
     */
    private static final Set<Activity> startedActivities =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Guards registerVoiceAssistDisplayListener against registering twice. It is set just before
     * the registration call, so a registration that throws is not attempted again.
     */
    private static volatile boolean voiceAssistDisplayListenerRegistered;
    /**
     * True only in the process whose packageName equals VOICEASSIST_PKG. inspectPackage sets it,
     * and many hooks use it to switch to the voice-assistant rules.
     */
    private static volatile boolean voiceAssistProcess;
    /**
     * True while some started voice-assistant activity sits on the outer display and is not a
     * native-cover fullscreen activity. Insets and view checks fall back to it when no per-view or
     * per-insets answer exists, and several inner-display checks reset it to false.
     */
    private static volatile boolean voiceAssistCompatActivityActive;
    /**
     * True while an activity asking for native-cover fullscreen is treated as active on the outer
     * display with the feature enabled. It is written only in setNativeCoverActive, where a change
     * from true to false triggers restoreOverrides.
     */
    private static volatile boolean nativeCoverActivityActive;
    /**
     * Set by inspectPackage when the package is an input method, declares
     * "miui.supportFlipFullScreen" as 0, or is the voice assistant. The settings listener uses it
     * to decide whether an ordinary app process needs its native-cover state recomputed.
     */
    private static volatile boolean metricsHooksNeeded;
    /**
     * Width last handed to updateWeTypeCache. -1 means unknown and forces the next call to
     * rebuild, 0 means the cover layout was removed, and a positive value is the cover IME width
     * already applied.
     */
    private static volatile int lastImeAdaptedWidth = -1;
    // ClassLoaders that already received the WeType hooks.
    private static final Set<ClassLoader> hookedWeTypeClassLoaders =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The FrameLayout.onMeasure and ViewGroup.dispatchDraw hooks reach every view in the process,
     * so unlike the per-class-loader hooks they are installed once per process behind this flag.
     */
    private static volatile boolean weTypeViewHooksInstalled;
    /**
     * Re-entry guard for invalidateWeTypeCachedDimensions. It is set at the start and cleared in
     * the finally block, and a call that arrives while it is set returns at once.
     */
    private static volatile boolean rebuildingWeType;

    /**
     * Whether the default display, or the display of the last activity or context examined, is the
     * outer display. It is package-private and written from many hooks, and inner-display checks
     * clear it together with portraitProcess.
     */
    static volatile boolean outerProcess;
    /**
     * Whether that outer display is in portrait; resourcePatchActive requires both this flag and
     * outerProcess.
     */
    static volatile boolean portraitProcess;

    /**
     * True when the package declares a service guarded by android.permission.BIND_INPUT_METHOD, as
     * detected in inspectPackage.
     */
    private static volatile boolean imeProcess;

    /**
     * Package name captured by install. inspectPackage and the per-package checks compare against
     * it rather than against a context's package name.
     */
    private static String packageName = "";
    /**
     * Version code read in inspectPackage. While it is still -1, versionIn fails for every window
     * whose minimum is positive, so version-gated reflection waits for inspection.
     */
    private static long packageVersionCode = -1L;
    /**
     * One-shot flag for inspectPackage, set inside its synchronized body before the package query
     * runs.
     */
    private static volatile boolean packageInspected;
    /**
     * One State per activity. Weak keys keep the map from holding an activity alive, and the
     * destroy hook also removes and stops the entry.
     */
    private static final WeakHashMap<Activity, State> states = new WeakHashMap<>();

    /**
     * Maps each DisplayMetrics or Configuration the module rewrote to a snapshot taken before the
     * module's first write. Keys are weak and compared by identity, because both classes compare
     * by value and their values change after they are stored. The map's monitor is also the lock
     * under which every override and restore runs.
     */
    private static final WeakIdentityMap<Object> overriddenOriginals = new WeakIdentityMap<>();
    /**
     * Caches whether a resource id names a status-bar height. Framework ids are keyed by id alone
     * and app ids by Resources identity plus id, as isStatusHeightResource builds them; no new
     * entries are added once the cache holds 1024.
     */
    private static final Map<Long, Boolean> statusHeightIdCache = new ConcurrentHashMap<>();
    // Activity class -> declares miui.supportFlipFullScreen == 0.
    private static final Map<Class<?>, Boolean> nativeCoverActivityCache =
        new ConcurrentHashMap<>();

    static final String VOICEASSIST_PKG = "com.miui.voiceassist";

    /**
     * Packages that have their own in-process adapters. hasDedicatedInProcessAdapter reads the set
     * copy below, and isPackedOrProtectedApp treats these packages as unpacked before any other
     * check.
     */
    static final List<String> ADAPTED_APP_SCOPE = List.of(
            "com.tencent.mm",             // WeChat
            "com.tencent.mobileqq",       // QQ
            "com.sankuai.meituan",        // Meituan
            "com.xiaomi.shop",            // Xiaomi Store
            "com.mi.health",
            "com.android.calendar",       // Calendar
            "com.netease.cloudmusic",     // NetEase Cloud Music
            VOICEASSIST_PKG               // Xiaoai voice assistant
    );
    /**
     * Hash copy of ADAPTED_APP_SCOPE for constant-time membership checks.
     */
    private static final Set<String> ADAPTED_APP_SET = new HashSet<>(ADAPTED_APP_SCOPE);

    private AppCompatibility() {}

    /**
     * Accepts any non-empty package except the five literals below; one of these is this module's
     * own package.
     */
    static boolean supports(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        return !"android".equals(pkg)
                && !"system".equals(pkg)
                && !"com.android.systemui".equals(pkg)
                && !"com.miui.home".equals(pkg)
                && !"io.github.garsavan.mixflip2cover".equals(pkg);
    }

    /**
     * Null-safe membership test against ADAPTED_APP_SET.
     */
    static boolean hasDedicatedInProcessAdapter(String pkg) {
        return pkg != null && ADAPTED_APP_SET.contains(pkg);
    }

    /**
     * Prefix match against PACKER_CLASS_PREFIXES. Entries ending in a dot match any class inside
     * that package. The entry without a trailing dot also matches longer class names that begin
     * with it, such as that name with a suffix appended.
     */
    static boolean isPackerClassName(String className) {
        if (className == null || className.isEmpty()) return false;
        for (String prefix : PACKER_CLASS_PREFIXES) {
            if (className.equals(prefix) || className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact match against PACKER_NATIVE_LIBS, then a pattern check. Any name starting with
     * "libjiagu" and ending in ".so" matches, so "libjiagu_x86.so" is accepted although it is not
     * listed.
     */
    static boolean isPackerLibraryName(String libName) {
        if (libName == null || libName.isEmpty()) return false;
        for (String prefix : PACKER_NATIVE_LIBS) {
            if (libName.equals(prefix)) return true;
        }
        return libName.startsWith("libjiagu") && libName.endsWith(".so");
    }

    /**
     * Returns false for null and for packages with a dedicated adapter. Otherwise it checks the
     * application class and appComponentFactory names against the packer prefixes, then looks for
     * each listed native library file in nativeLibraryDir. Any file-system error is treated as not
     * packed.
     */
    static boolean isPackedOrProtectedApp(ApplicationInfo ai) {
        if (ai == null) return false;
        if (hasDedicatedInProcessAdapter(ai.packageName)) return false;
        if (isPackerClassName(ai.className) || isPackerClassName(ai.appComponentFactory)) return true;
        String nativeDir = ai.nativeLibraryDir;
        if (nativeDir != null && !nativeDir.isEmpty()) {
            try {
                File dir = new File(nativeDir);
                for (String lib : PACKER_NATIVE_LIBS) {
                    if (new File(dir, lib).exists()) return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Class-name prefixes tested by isPackerClassName.
     */
    private static final String[] PACKER_CLASS_PREFIXES = {
        "com.stub.StubApp",
        "com.qihoo.util.",
        "com.secneo.",
        "com.secshell.",
        "com.bangcle.",
        "s.h.e.l.l.",
        "com.ijiami.",
        "com.tencent.StubShell.",
        "com.baidu.protect.",
        "com.ali.mobisecenhance.",
        "com.netease.nis.wrapper.",
        "cn.securitystack.",
    };

    /**
     * Native library file names probed in nativeLibraryDir by isPackedOrProtectedApp and matched
     * exactly by isPackerLibraryName.
     */
    private static final String[] PACKER_NATIVE_LIBS = {
        "libjiagu.so",
        "libjiagu_64.so",
        "libjiagu_a64.so",
        "libDexHelper.so",
        "libDexHelper-x86.so",
        "libSecShell.so",
        "libexec.so",
        "libexecmain.so",
        "libbaiduprotect.so",
        "libshella.so",
        "libtup.so",
    };

    /**
     * Reads the package's services, meta-data and activities once per process and chooses the
     * hooks the package needs. When the context or hookModule is missing it returns without
     * marking inspection done, so a later call from the attach or callApplicationOnCreate hook can
     * still run it. Once marked, a failed query is only logged and never retried.
     */
    private static synchronized void inspectPackage(Context context) {
        if (packageInspected || context == null || hookModule == null) return;
        packageInspected = true;
        boolean ime = false;
        boolean nativeCoverCompat = false;
        try {
            // One query with GET_SERVICES, GET_META_DATA and GET_ACTIVITIES fills pi.services, the
            // application meta-data and the per-activity meta-data read below.
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.PackageInfoFlags.of(
                            PackageManager.GET_SERVICES | PackageManager.GET_META_DATA
                                    | PackageManager.GET_ACTIVITIES)
            );
            packageVersionCode = pi.getLongVersionCode();
            if (pi.services != null) {
                for (ServiceInfo si : pi.services) {
                    // A service requiring the BIND_INPUT_METHOD permission marks the package as an
                    // input method; the first match ends the scan.
                    if ("android.permission.BIND_INPUT_METHOD".equals(si.permission)) {
                        ime = true;
                        break;
                    }
                }
            }
            // getInt with default -1 means a missing key never counts; only an explicit 0 enables
            // native-cover compat at application level.
            if (pi.applicationInfo != null && pi.applicationInfo.metaData != null
                    && pi.applicationInfo.metaData.getInt("miui.supportFlipFullScreen", -1) == 0) {
                nativeCoverCompat = true;
            }
            // Activity-level meta-data is checked only when the application level did not match,
            // and any one activity declaring 0 is enough.
            if (!nativeCoverCompat && pi.activities != null) {
                for (ActivityInfo activity : pi.activities) {
                    if (activity.metaData != null
                            && activity.metaData.getInt("miui.supportFlipFullScreen", -1) == 0) {
                        nativeCoverCompat = true;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "package inspection failed", t);
        }
        // The flags are assigned after the try block. A failed query therefore leaves ime and
        // native-cover false, while voiceAssistProcess still follows packageName.
        imeProcess = ime;
        voiceAssistProcess = VOICEASSIST_PKG.equals(packageName);
        // Metrics hooks are needed for an input method, a declared native-cover app or the voice
        // assistant. Other packages keep the unmodified Resources.getDisplayMetrics and
        // getConfiguration.
        boolean compat = ime || nativeCoverCompat || voiceAssistProcess;
        metricsHooksNeeded = compat;
        ModLog.i(TAG, "package " + context.getPackageName()
            + " version=" + packageVersionCode
            + " ime=" + ime
            + " nativeCover=" + nativeCoverCompat
            + " voiceAssist=" + voiceAssistProcess);
        // The "com.miui.fliphome" package is excluded from all three hook groups even when compat
        // is true.
        if (!"com.miui.fliphome".equals(packageName) && compat) {
            try {
                installMetricsHooks(hookModule);
            } catch (Throwable t) {
                Log.w(TAG, "metrics hooks unavailable", t);
            }
            // The IME client hooks are installed in the same branch after the metrics hooks, so an
            // input-method process gets both; a failure of the metrics hooks does not stop them.
            if (ime) {
                installImeClientHooks(hookModule);
            }
            if (voiceAssistProcess) {
                // Capture an app context for the config-change re-detection path.
                Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
                voiceAssistAppContextRef = new WeakReference<>(appContext);
                ModLog.registerLogCollector(appContext, VOICEASSIST_PKG);
                installVoiceAssistClientHooks(hookModule);
                // The listener covers later display changes, and the direct sync right after
                // applies the current display state at once instead of waiting for the first
                // event.
                registerVoiceAssistDisplayListener(appContext);
                syncVoiceAssistDisplayState(appContext);
            }
        }
    }

    /**
     * Half-open range test on packageVersionCode. With min 58000 and maxExclusive 59000, 58999
     * passes and 59000 fails.
     */
    private static boolean versionIn(long min, long maxExclusive) {
        return packageVersionCode >= min && packageVersionCode < maxExclusive;
    }

    /**
     * Recognises metrics that carry exactly the values this module writes: one of the four IME
     * rotation targets (width, display height and dpi all equal), or the native-cover dpi with
     * outer dimensions. overrideMetrics uses it to avoid snapshotting its own values as originals,
     * and restoreOverrides uses it to skip objects that something else has changed since.
     */
    static boolean isModuleOverriddenMetrics(DisplayMetrics m) {
        if (m == null) return false;
        for (int i = 0; i <= 3; i++) {
            if (m.widthPixels == CoverDisplay.coverImeWidth(i)
                    && m.heightPixels == CoverDisplay.coverImeDisplayHeight(i)
                    && m.densityDpi == CoverDisplay.coverImeDensityDpi(i)) {
                return true;
            }
        }
        return m.densityDpi == CoverDisplay.DENSITY_DPI
                && CoverDisplay.isOuterDimensions(m.widthPixels, m.heightPixels);
    }

    /**
     * Broader than isModuleOverriddenMetrics: it ignores dpi, accepts IME target sizes in either
     * orientation, and accepts any size whose short edge is in (0, 1208] and long edge in (0,
     * 1800]. For example, 1080x1600 is cover-sized and 1080x2400 is not. restoreOverrides uses it
     * to detect snapshots taken while already on the cover display.
     */
    static boolean isCoverSizedMetrics(DisplayMetrics m) {
        if (m == null) return false;
        if (CoverDisplay.isOuterDimensions(m.widthPixels, m.heightPixels)) return true;
        for (int i = 0; i <= 3; i++) {
            int imeWidth = CoverDisplay.coverImeWidth(i);
            int imeHeight = CoverDisplay.coverImeDisplayHeight(i);
            if ((m.widthPixels == imeWidth && m.heightPixels == imeHeight)
                    || (m.widthPixels == imeHeight && m.heightPixels == imeWidth)) {
                return true;
            }
        }

        int shortEdge = Math.min(m.widthPixels, m.heightPixels);
        int longEdge = Math.max(m.widthPixels, m.heightPixels);
        return shortEdge > 0 && shortEdge <= 1208 && longEdge > 0 && longEdge <= 1800;
    }

    /**
     * Configuration counterpart of isModuleOverriddenMetrics. It matches an IME rotation target
     * exactly, or the native-cover dpi with 372x428 dp in either orientation, which are the dp
     * values nativeCoverTarget writes.
     */
    static boolean isModuleOverriddenConfig(Configuration c) {
        if (c == null) return false;
        for (int i = 0; i <= 3; i++) {
            if (c.densityDpi == CoverDisplay.coverImeDensityDpi(i)
                    && c.screenWidthDp == CoverDisplay.coverImeScreenWidthDp(i)
                    && c.screenHeightDp == CoverDisplay.coverImeScreenHeightDp(i)) {
                return true;
            }
        }
        return c.densityDpi == CoverDisplay.DENSITY_DPI
                && ((c.screenWidthDp == 372 && c.screenHeightDp == 428)
                    || (c.screenWidthDp == 428 && c.screenHeightDp == 372));
    }

    /**
     * Counts module-written configurations plus any configuration with both dp dimensions in (0,
     * 680]. For example, 372x428 dp passes and 411x914 dp does not.
     */
    static boolean isCoverSizedConfig(Configuration c) {
        if (c == null) return false;
        if (isModuleOverriddenConfig(c)) return true;
        return c.screenWidthDp > 0 && c.screenWidthDp <= 680
                && c.screenHeightDp > 0 && c.screenHeightDp <= 680;
    }

    /**
     * Copies src into dst with setTo, then assigns the size and density fields one by one; a null
     * on either side does nothing.
     */
    private static void copyMetrics(DisplayMetrics dst, DisplayMetrics src) {
        if (dst == null || src == null) return;
        dst.setTo(src);
        dst.widthPixels = src.widthPixels;
        dst.heightPixels = src.heightPixels;
        dst.density = src.density;
        dst.densityDpi = src.densityDpi;
        dst.scaledDensity = src.scaledDensity;
        dst.xdpi = src.xdpi;
        dst.ydpi = src.ydpi;
    }

    /**
     * Gate for overrideMetrics. Before install sets hookModule, every override is allowed.
     * Afterwards only two cases may rewrite metrics: an active IME cover session with the setting
     * on, or an outer-display process with either an active, enabled native-cover activity or
     * voice-assistant adapting.
     */
    private static boolean isMetricsOverridePermitted() {
        if (hookModule == null) return true;
        if (imeCoverActive && ModuleConfig.coverThirdPartyImeEnabled()) return true;
        return outerProcess && ((nativeCoverActivityActive && nativeCoverCompatEnabled())
            || voiceAssistOverlayAdapting());
    }

    /**
     * Rewrites one DisplayMetrics in place under the overriddenOriginals lock. It returns early
     * when not permitted or when the object already holds the target. It snapshots the object only
     * when its current values are not module values, so repeated overrides across rotations keep
     * the first system snapshot. For dpi 480, density becomes 3.0; with an old density of 2.75 and
     * scaledDensity of 3.025, the font ratio 1.1 is kept and scaledDensity becomes 3.3.
     */
    static void overrideMetrics(DisplayMetrics m, int width, int height, int dpi) {
        if (m == null) return;
        float density = dpi / 160f;
        synchronized (overriddenOriginals) {
            if (!isMetricsOverridePermitted()) return;
            if (m.widthPixels == width && m.heightPixels == height
                    && m.densityDpi == dpi && m.density == density) return;
            if (!isModuleOverriddenMetrics(m)) {
                DisplayMetrics originalCopy = new DisplayMetrics();
                copyMetrics(originalCopy, m);
                overriddenOriginals.put(m, originalCopy);
            }
            // The font-scale ratio is read before density is overwritten; a non-positive density
            // or scaledDensity falls back to a ratio of 1.
            float ratio = (m.density > 0f && m.scaledDensity > 0f)
                    ? (m.scaledDensity / m.density) : 1f;
            m.widthPixels = width;
            m.heightPixels = height;
            m.densityDpi = dpi;
            m.density = density;
            m.scaledDensity = density * ratio;
        }
    }

    /**
     * Saves a copy of a Configuration before the module changes it, unless it already holds module
     * values. A second call on the same object replaces the earlier snapshot with the current
     * values.
     */
    static void rememberConfig(Configuration c) {
        if (c == null) return;
        synchronized (overriddenOriginals) {
            if (!isModuleOverriddenConfig(c)) {
                overriddenOriginals.put(c, new Configuration(c));
            }
        }
    }

    /**
     * Returns real metrics of the default display only when that display is not the outer one and
     * reports a positive size; otherwise, or on any failure, it returns null. restoreOverrides
     * uses it in place of cover-sized snapshots.
     */
    private static DisplayMetrics queryInnerRealMetrics() {
        try {
            Display d = resolveRealDefaultDisplay();
            if (d != null && !CoverDisplay.isOuterDisplay(d)) {
                DisplayMetrics dm = new DisplayMetrics();
                d.getRealMetrics(dm);
                if (dm.widthPixels > 0 && dm.heightPixels > 0) {
                    return dm;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Puts module-rewritten metrics and configurations back. Objects whose current values are no
     * longer module values are skipped, because something else has rewritten them. When leaving
     * the cover display, a snapshot that is itself cover-sized was taken on the cover display, so
     * the inner display's real metrics are copied instead; if those are unavailable the object is
     * left as it is. The whole map is cleared at the end, skipped entries included.
     */
    static void restoreOverrides(boolean onCoverDisplay) {
        // Unlocked fast path. Emptiness is checked again under the lock, because another thread
        // may have restored in between.
        if (overriddenOriginals.isEmpty()) return;
        // The inner metrics are queried before the lock is taken, since that query goes through
        // reflective display calls.
        DisplayMetrics innerReal = onCoverDisplay ? null : queryInnerRealMetrics();
        synchronized (overriddenOriginals) {
            if (overriddenOriginals.isEmpty()) return;
            for (Map.Entry<Object, Object> entry : overriddenOriginals.entriesSnapshot()) {
                try {
                    Object tracked = entry.getKey();
                    if (tracked instanceof DisplayMetrics) {
                        DisplayMetrics target = (DisplayMetrics) tracked;
                        Object orig = entry.getValue();
                        if (!(orig instanceof DisplayMetrics)) continue;
                        DisplayMetrics saved = (DisplayMetrics) orig;
                        // Only objects that still hold module values are restored.
                        if (!isModuleOverriddenMetrics(target)) continue;
                        if (!onCoverDisplay && isCoverSizedMetrics(saved)) {
                            if (innerReal != null) {
                                // Copying innerReal replaces scaledDensity as well, so the old
                                // font-scale ratio is captured first and applied again afterwards.
                                float ratio = (target.density > 0f && target.scaledDensity > 0f)
                                        ? (target.scaledDensity / target.density) : 1f;
                                copyMetrics(target, innerReal);
                                target.scaledDensity = target.density * ratio;
                            }
                        } else {
                            copyMetrics(target, saved);
                        }
                    } else if (tracked instanceof Configuration) {
                        Configuration target = (Configuration) tracked;
                        Object orig = entry.getValue();
                        if (!(orig instanceof Configuration)) continue;
                        Configuration saved = (Configuration) orig;
                        if (!isModuleOverriddenConfig(target)) continue;
                        if (!onCoverDisplay && isCoverSizedConfig(saved)) {
                            // dp sizes are derived from the inner pixels. For example, 1080 px at
                            // 480 dpi gives round(1080 * 160 / 480) = 360 dp, and
                            // smallestScreenWidthDp takes the smaller of the two results.
                            if (innerReal != null && innerReal.densityDpi > 0) {
                                int widthDp = Math.round(
                                        innerReal.widthPixels * 160f / innerReal.densityDpi);
                                int heightDp = Math.round(
                                        innerReal.heightPixels * 160f / innerReal.densityDpi);
                                target.densityDpi = innerReal.densityDpi;
                                target.screenWidthDp = widthDp;
                                target.screenHeightDp = heightDp;
                                target.smallestScreenWidthDp = Math.min(widthDp, heightDp);
                                setWindowBounds(target, new Rect(0, 0,
                                        innerReal.widthPixels, innerReal.heightPixels));
                            }
                        } else {
                            target.setTo(saved);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // Clearing drops every tracked object, so later overrides start with fresh snapshots.
            overriddenOriginals.clear();
        }
        ModLog.i(TAG, "restored system display metrics");
    }

    /**
     * Only a change from true to false restores the overrides. It passes outerProcess so the
     * restore knows whether the process is still on the cover display.
     */
    private static void setNativeCoverActive(boolean active) {
        boolean wasActive = nativeCoverActivityActive;
        nativeCoverActivityActive = active;
        if (wasActive && !active) restoreOverrides(outerProcess);
    }

    /**
     * First default Display found by resolveRealDefaultDisplay; once set, it is returned without
     * further lookups.
     */
    private static volatile Display cachedDefaultRealDisplay;

    /**
     * Looks up DisplayManagerGlobal.getInstance().getRealDisplay(DEFAULT_DISPLAY) by reflection
     * and caches both the manager instance and the display. Returns null when either step fails.
     */
    private static Display resolveRealDefaultDisplay() {
        Display d = cachedDefaultRealDisplay;
        if (d != null) return d;
        try {
            Object dmg = dmgInstance;
            if (dmg == null) {
                Class<?> dmgCls = Class.forName("android.hardware.display.DisplayManagerGlobal");
                dmg = dmgCls.getDeclaredMethod("getInstance").invoke(null);
                dmgInstance = dmg;
            }
            if (dmg != null) {
                d = (Display) dmg.getClass()
                    .getDeclaredMethod("getRealDisplay", int.class)
                    .invoke(dmg, Display.DEFAULT_DISPLAY);
                if (d != null) {
                    cachedDefaultRealDisplay = d;
                    return d;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * True when the default display exists, reports a mode and is not the outer display. As a side
     * effect it clears outerProcess and portraitProcess and, in the voice-assistant process, the
     * compat-activity flag. A null display or mode returns false without changing anything.
     */
    private static boolean isLiveDefaultDisplayInner() {
        try {
            Display d = resolveRealDefaultDisplay();
            if (d != null && d.getMode() != null && !CoverDisplay.isOuterDisplay(d)) {
                outerProcess = false;
                portraitProcess = false;
                if (voiceAssistProcess) voiceAssistCompatActivityActive = false;
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A size is inner when its larger edge reaches INNER_DISPLAY_MIN_LONG_EDGE, whatever the
     * orientation; null is not inner.
     */
    static boolean isInnerScreenMetrics(DisplayMetrics metrics) {
        return metrics != null
                && Math.max(metrics.widthPixels, metrics.heightPixels)
                        >= INNER_DISPLAY_MIN_LONG_EDGE;
    }

    /**
     * Applies the same size test to a Resources' metrics; a positive answer also clears
     * outerProcess and portraitProcess.
     */
    static boolean isInnerScreenResources(Resources resources) {
        if (resources == null) return false;
        try {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            if (!isInnerScreenMetrics(metrics)) return false;
            // Inner-sized metrics clear any cached cover state.
            outerProcess = false;
            portraitProcess = false;
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Reads the hidden windowConfiguration of a Configuration and tests its bounds, then its max
     * bounds, against the inner long-edge threshold. The reflective handles are cached in static
     * fields shared with getConfigRotation, setWindowBounds and hasWindowBounds. Any failure
     * answers false.
     */
    static boolean isInnerScreenConfig(Configuration config) {
        if (config == null) return false;
        try {
            Field windowConfigField = windowConfigurationField;
            if (windowConfigField == null) {
                windowConfigField = Configuration.class.getDeclaredField("windowConfiguration");
                windowConfigField.setAccessible(true);
                windowConfigurationField = windowConfigField;
            }
            Object windowConfig = windowConfigField.get(config);
            if (windowConfig == null) return false;
            if (wcGetBoundsMethod == null) {
                wcGetBoundsMethod = windowConfig.getClass().getMethod("getBounds");
            }
            Object bounds = wcGetBoundsMethod.invoke(windowConfig);
            if (bounds instanceof Rect) {
                Rect rect = (Rect) bounds;
                if (Math.max(rect.width(), rect.height()) >= INNER_DISPLAY_MIN_LONG_EDGE) {
                    return true;
                }
            }
            if (wcGetMaxBoundsMethod == null) {
                wcGetMaxBoundsMethod = windowConfig.getClass().getMethod("getMaxBounds");
            }
            Object maxBounds = wcGetMaxBoundsMethod.invoke(windowConfig);
            if (maxBounds instanceof Rect) {
                Rect rect = (Rect) maxBounds;
                return Math.max(rect.width(), rect.height()) >= INNER_DISPLAY_MIN_LONG_EDGE;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Tries three sources in order: the context's resources, the context's own display, then the
     * live default display. Each positive answer clears the outer flags, and a null context goes
     * straight to the default-display check.
     */
    static boolean isInnerScreenContext(Context context) {
        if (context != null) {
            try {
                if (isInnerScreenResources(context.getResources())) return true;
            } catch (Throwable ignored) {}
            try {
                Display contextDisplay = context.getDisplay();
                if (contextDisplay != null && contextDisplay.getMode() != null
                        && !CoverDisplay.isOuterDisplay(contextDisplay)) {
                    outerProcess = false;
                    portraitProcess = false;
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        return isLiveDefaultDisplayInner();
    }

    /**
     * Whether the status-bar and insets rewrites apply in this process. It requires no active
     * native-cover activity, a compat activity when in the voice assistant, the runtime and
     * settings enabled for this package, and the process on the outer display in portrait. The
     * live inner-display check comes last, so its side effect on the flags runs only when every
     * other condition already holds.
     */
    static boolean resourcePatchActive() {
        return !nativeCoverActivityActive
            && (!voiceAssistProcess || voiceAssistCompatActivityActive)
            && FrameworkRuntime.active() && ModuleConfig.immersiveEnabled()
            && ModuleConfig.compatEnabled(packageName) && outerProcess && portraitProcess
            && !isLiveDefaultDisplayInner();
    }

    /**
     * Per-activity variant that uses the activity's own display instead of the process flags and
     * has no voice-assistant condition. Native-cover fullscreen activities and failures answer
     * false.
     */
    static boolean isResourcePatchActiveFor(Activity activity) {
        if (activity == null || isNativeCoverFullscreenActivity(activity)) return false;
        try {
            Display display = activity.getDisplay();
            return FrameworkRuntime.active() && ModuleConfig.immersiveEnabled()
                && ModuleConfig.compatEnabled(activity.getPackageName())
                && CoverDisplay.isOuterPortraitDisplay(display);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Runtime active, immersive mode on and compat enabled for this package; this is the gate for
     * everything native-cover.
     */
    private static boolean nativeCoverCompatEnabled() {
        return FrameworkRuntime.active() && ModuleConfig.immersiveEnabled()
            && ModuleConfig.compatEnabled(packageName);
    }

    /**
     * Decides per activity class whether it asks for native-cover fullscreen. The voice-assistant
     * package is always false and not cached, and MiMiniPlayerActivity is true by name. Otherwise
     * the activity meta-data decides whenever it contains "miui.supportFlipFullScreen", and the
     * application meta-data decides when it does not. The answer is stored in
     * nativeCoverActivityCache, including a false caused by a failure.
     */
    static boolean isNativeCoverFullscreenActivity(Activity activity) {
        if (activity == null) return false;
        if (VOICEASSIST_PKG.equals(activity.getPackageName())) return false;
        Class<?> activityClass = activity.getClass();
        Boolean cached = nativeCoverActivityCache.get(activityClass);
        if (cached != null) return cached;
        boolean fullscreen = false;
        try {
            if ("com.netease.cloudmusic.activity.MiMiniPlayerActivity"
                    .equals(activityClass.getName())) {
                fullscreen = true;
            } else {
                PackageManager pm = activity.getPackageManager();
                if (pm != null) {
                    ActivityInfo info = pm.getActivityInfo(activity.getComponentName(),
                            PackageManager.GET_META_DATA);
                    if (info != null && info.metaData != null
                            && info.metaData.containsKey("miui.supportFlipFullScreen")) {
                        // Because presence is tested with containsKey, an activity that declares
                        // any other value overrides an application-level 0.
                        fullscreen = info.metaData.getInt("miui.supportFlipFullScreen", -1) == 0;
                    } else {
                        ApplicationInfo app = pm.getApplicationInfo(activity.getPackageName(),
                                PackageManager.GET_META_DATA);
                        fullscreen = app != null && app.metaData != null
                            && app.metaData.containsKey("miui.supportFlipFullScreen")
                            && app.metaData.getInt("miui.supportFlipFullScreen", -1) == 0;
                    }
                }
            }
        } catch (Throwable ignored) {}
        nativeCoverActivityCache.put(activityClass, fullscreen);
        return fullscreen;
    }

    /**
     * Entry point for one process. It records the package and the module, derives the initial
     * display mode from the default display, and installs WeChatInsets and WeChatTabLayout for
     * their package. It then hooks the Application, Instrumentation and Activity callbacks.
     * Failures of optional hooks are swallowed, but the required getDeclaredMethod lookups pass
     * ReflectiveOperationException to the caller.
     */
    static void install(XposedModule module, ClassLoader classLoader, String packageName)
            throws ReflectiveOperationException {
        AppCompatibility.packageName = packageName;
        hookModule = module;
        // Sets outerProcess and portraitProcess from the default display before any context
        // exists, so hooks that fire during application startup already see a display mode.
        refreshProcessDisplayFallback();
        if ("com.tencent.mm".equals(packageName)) {
            try {
                WeChatInsets.install(module, classLoader);
            } catch (Throwable t) {
                Log.w(TAG, "WeChat insets compat unavailable", t);
            }
            try {
                WeChatTabLayout.install(module);
            } catch (Throwable t) {
                Log.w(TAG, "WeChat tab layout compat unavailable", t);
            }
        }

        // Runs before Application.attach, so inspectPackage can install the metrics hooks before
        // the app's attachBaseContext code runs. After attach, ensureWeTypeCoverHooks is called
        // with both the application and the attached base context. Because it installs hooks once
        // per class loader, this covers both loaders when they differ.
        module.hook(Application.class.getDeclaredMethod("attach", Context.class))
            .intercept(chain -> {
                Context attachedContext = null;
                try {
                    attachedContext = (Context) chain.getArg(0);
                    updateContext(attachedContext);
                    inspectPackage(attachedContext);
                } catch (Throwable ignored) {}
                Object attachResult = chain.proceed();
                try {
                    if ("com.tencent.wetype".equals(AppCompatibility.packageName)) {
                        Object application = chain.getThisObject();
                        if (application instanceof Context) {
                            ensureWeTypeCoverHooks((Context) application);
                        }
                        if (attachedContext != null) {
                            ensureWeTypeCoverHooks(attachedContext);
                        }
                    }
                } catch (Throwable ignored) {}
                return attachResult;
            });

        // Second chance for the same setup: updateContext and inspectPackage run again before
        // onCreate. Once inspection has run, its one-shot flag keeps the hooks from being
        // installed twice.
        module.hook(Instrumentation.class.getDeclaredMethod("callApplicationOnCreate", Application.class))
            .intercept(chain -> {
                try {
                    Application application = (Application) chain.getArg(0);
                    updateContext(application);
                    inspectPackage(application);
                    if ("com.tencent.wetype".equals(AppCompatibility.packageName)) {
                        ensureWeTypeCoverHooks(application);
                    }
                } catch (Throwable ignored) {}
                return chain.proceed();
            });

        // Status-height and client-insets hooks are installed for every package except
        // "com.miui.fliphome".
        if (!"com.miui.fliphome".equals(packageName)) {
            installStatusHeightHooks(module);
            installClientInsetsHooks(module);
        }
        // Before onCreate the activity is tracked and its display mode applied, and for its
        // package WeChatInsets is installed again with the activity's class loader. After
        // onCreate, attach creates or reuses the State that reapplies layout.
        module.hook(Instrumentation.class.getDeclaredMethod("callActivityOnCreate", Activity.class, Bundle.class))
            .intercept(chain -> {
                Activity activity = (Activity) chain.getArg(0);
                try {
                    if (activity != null) startedActivities.add(activity);
                    onActivityPreActive(activity);
                    if ("com.tencent.mm".equals(packageName)) {
                        WeChatInsets.install(module, activity.getClassLoader());
                    }
                } catch (Throwable ignored) {}
                Object result = chain.proceed();
                try {
                    attach(activity);
                } catch (Throwable t) {
                    Log.w(TAG, "create layout skipped", t);
                }
                return result;
            });
        try {
            // Optional hook: a missing callActivityOnStart is tolerated, and the body mirrors the
            // create hook without the package-specific install.
            module.hook(Instrumentation.class.getDeclaredMethod("callActivityOnStart", Activity.class))
                .intercept(chain -> {
                    Activity activity = (Activity) chain.getArg(0);
                    try {
                        if (activity != null) startedActivities.add(activity);
                        onActivityPreActive(activity);
                    } catch (Throwable ignored) {}
                    Object result = chain.proceed();
                    try {
                        attach(activity);
                    } catch (Throwable ignored) {}
                    return result;
                });
        } catch (NoSuchMethodException ignored) {}
        try {
            // Display state is settled before the activity sees the new configuration, and the
            // activity's State is applied again afterwards so layout follows the result.
            module.hook(Activity.class.getDeclaredMethod("onConfigurationChanged", Configuration.class))
                .intercept(chain -> {
                    Activity activity = (Activity) chain.getThisObject();
                    if (activity != null) {
                        try {
                            // An inner-sized configuration clears the cover state directly.
                            Object config = chain.getArg(0);
                            boolean innerCallback = config instanceof Configuration
                                && isInnerScreenConfig((Configuration) config);
                            if (innerCallback) {
                                outerProcess = false;
                                portraitProcess = false;
                                if (voiceAssistProcess) voiceAssistCompatActivityActive = false;
                            } else {
                                updateMode(activity);
                            }
                            // Runs in both branches, so native-cover and voice-assistant state
                            // follow the new mode before the activity handles the change.
                            onActivityPreActive(activity);
                        } catch (Throwable ignored) {}
                    }
                    Object result = chain.proceed();
                    if (activity != null) {
                        try {
                            State compatState = states.get(activity);
                            if (compatState != null) compatState.apply();
                        } catch (Throwable ignored) {}
                    }
                    return result;
                });
        } catch (NoSuchMethodException ignored) {}
        // After resume, homeEvent sends the launcher event (it filters to one activity class
        // itself) and attach reapplies layout.
        module.hook(Instrumentation.class.getDeclaredMethod("callActivityOnResume", Activity.class))
            .intercept(chain -> {
                Activity activity = (Activity) chain.getArg(0);
                try {
                    if (activity != null) startedActivities.add(activity);
                    onActivityPreActive(activity);
                } catch (Throwable ignored) {}
                Object result = chain.proceed();
                try {
                    homeEvent(activity, true);
                    attach(activity);
                } catch (Throwable t) {
                    Log.w(TAG, "resume layout skipped", t);
                }
                return result;
            });
        // Pause leaves startedActivities unchanged. It recomputes native-cover state for
        // native-cover activities and, for a finishing voice-assistant activity, recomputes the
        // compat flag with that activity excluded.
        module.hook(Instrumentation.class.getDeclaredMethod("callActivityOnPause", Activity.class))
            .intercept(chain -> {
                try {
                    Activity activity = (Activity) chain.getArg(0);
                    if ("com.miui.fliphome".equals(packageName))
                        homeEvent(activity, false);
                    if (activity != null && isNativeCoverFullscreenActivity(activity)) {
                        recomputeNativeCoverActivityState(activity);
                    }
                    if (voiceAssistProcess && activity != null && activity.isFinishing()) {
                        recomputeVoiceAssistCompatActivityState(activity);
                    }
                } catch (Throwable ignored) {}
                return chain.proceed();
            });
        // Stop removes the activity from startedActivities and passes it as the excluded activity,
        // so the stopped activity no longer keeps either flag true.
        module.hook(Instrumentation.class.getDeclaredMethod("callActivityOnStop", Activity.class))
            .intercept(chain -> {
                try {
                    Activity activity = (Activity) chain.getArg(0);
                    if (activity != null) startedActivities.remove(activity);
                    if (activity != null && isNativeCoverFullscreenActivity(activity)) {
                        recomputeNativeCoverActivityState(activity);
                    }
                    if (voiceAssistProcess) recomputeVoiceAssistCompatActivityState(activity);
                } catch (Throwable ignored) {}
                return chain.proceed();
            });
        // Destroy removes and stops the State, which unregisters its display and focus listeners,
        // then recomputes native-cover state with this activity excluded. In the voice-assistant
        // process the activity's Resources also leave the compat set.
        module.hook(Instrumentation.class.getDeclaredMethod("callActivityOnDestroy", Activity.class))
            .intercept(chain -> {
                try {
                    Activity activity = (Activity) chain.getArg(0);
                    if (activity != null) startedActivities.remove(activity);
                    State compatState = states.remove(activity);
                    if (compatState != null) compatState.stop();
                    recomputeNativeCoverActivityState(activity);
                    if (voiceAssistProcess) {
                        if (activity != null) {
                            try {
                                Resources resources = activity.getResources();
                                if (resources != null) compatActivityResources.remove(resources);
                            } catch (Throwable ignored) {}
                        }
                        recomputeVoiceAssistCompatActivityState(activity);
                    }
                } catch (Throwable ignored) {}
                return chain.proceed();
            });

        // Runs on each settings change. Turning native-cover compat off while it is active
        // restores metrics at once; otherwise an ordinary metrics-hooked app recomputes which
        // activity is active. The voice assistant resyncs with its stored context, and every State
        // is applied again, iterating over a copy of the map's values.
        ModuleConfig.addListener(() -> {
            if (!nativeCoverCompatEnabled() && nativeCoverActivityActive) {
                setNativeCoverActive(false);
            } else if (metricsHooksNeeded && !imeProcess && !voiceAssistProcess) {
                recomputeNativeCoverActivityState(null);
            }
            if (voiceAssistProcess) {
                syncVoiceAssistDisplayState(
                    voiceAssistAppContextRef != null ? voiceAssistAppContextRef.get() : null);
            }
            for (State state : new ArrayList<>(states.values())) state.apply();
        });
        ModLog.i(TAG, "app layout compatibility installed package=" + packageName);
    }

    /**
     * Hooks InputMethodService so an IME on the cover display measures and lays out at the cover
     * IME size. Most hooks recompute imeCoverActive through adaptImeServiceContextAndWindow, and
     * the metrics hooks installed earlier then rewrite what the service reads. Failing to find the
     * class or a required method ends installation silently.
     */
    private static void installImeClientHooks(XposedModule module) {
        try {
            Class<?> ime = Class.forName("android.inputmethodservice.InputMethodService");
            // Returning false while the setting is on and the IME is on the cover display keeps
            // the IME out of fullscreen mode there; otherwise the service's own decision stands.
            module.hook(ime.getDeclaredMethod("onEvaluateFullscreenMode")).intercept(chain -> {
                try {
                    if (ModuleConfig.coverThirdPartyImeEnabled()
                            && chain.getThisObject() instanceof Context
                            && isImeOnCoverDisplay((Context) chain.getThisObject())) {
                        return false;
                    }
                } catch (Throwable ignored) {}
                return chain.proceed();
            });
            // Each of these lifecycle methods is wrapped twice. Before it runs, the service's
            // resources are adapted without touching the window; after it runs, the window style
            // is applied as well.
            for (String name : new String[]{
                    "onCreate", "onInitializeInterface", "onWindowShown",
                    "updateInputViewShown"}) {
                try {
                    module.hook(ime.getDeclaredMethod(name)).intercept(chain -> {
                        Object serviceObj = chain.getThisObject();
                        if (serviceObj instanceof Context)
                            adaptImeServiceContextAndWindow((Context) serviceObj, false);
                        Object result = chain.proceed();
                        Object serviceObjAfter = chain.getThisObject();
                        if (serviceObjAfter instanceof Context)
                            adaptImeServiceContextAndWindow((Context) serviceObjAfter, true);
                        return result;
                    });
                } catch (Throwable ignored) {}
            }
            try {
                // The incoming Configuration is rewritten for the cover IME, using the rotation
                // from getDisplayRotation, before the service handles it.
                module.hook(ime.getDeclaredMethod("onConfigurationChanged", Configuration.class))
                    .intercept(chain -> {
                        Object serviceObj = chain.getThisObject();
                        if (serviceObj instanceof Context) {
                            Context service = (Context) serviceObj;
                            Object cfgObj = chain.getArg(0);
                            if (cfgObj instanceof Configuration) {
                                Configuration cfg = (Configuration) cfgObj;
                                if (isImeOnCoverDisplay(service)
                                        && ModuleConfig.coverThirdPartyImeEnabled()) {
                                    adaptImeConfig(cfg, getDisplayRotation(service));
                                }
                            }
                            adaptImeServiceContextAndWindow(service, false);
                        }
                        Object result = chain.proceed();
                        Object serviceObjAfter = chain.getThisObject();
                        if (serviceObjAfter instanceof Context)
                            adaptImeServiceContextAndWindow((Context) serviceObjAfter, true);
                        return result;
                    });
            } catch (Throwable ignored) {}
            try {
                Class<?> editorInfo = Class.forName("android.view.inputmethod.EditorInfo");
                module.hook(ime.getDeclaredMethod("onStartInputView", editorInfo, boolean.class))
                    .intercept(chain -> {
                        Object serviceObj = chain.getThisObject();
                        if (serviceObj instanceof Context)
                            adaptImeServiceContextAndWindow((Context) serviceObj, false);
                        Object result = chain.proceed();
                        Object serviceObjAfter = chain.getThisObject();
                        if (serviceObjAfter instanceof Context)
                            adaptImeServiceContextAndWindow((Context) serviceObjAfter, true);
                        return result;
                    });
            } catch (Throwable ignored) {}
            try {
                // The window style is applied only after onConfigureWindow, so the module's layout
                // params replace the ones the framework has just set.
                module.hook(ime.getDeclaredMethod("onConfigureWindow",
                        Window.class, boolean.class, boolean.class)).intercept(chain -> {
                    Object result = chain.proceed();
                    Object serviceObj = chain.getThisObject();
                    if (serviceObj instanceof Context)
                        adaptImeServiceContextAndWindow((Context) serviceObj, true);
                    return result;
                });
            } catch (Throwable ignored) {}

            // The Insets fields are resolved once, at install time, and captured by the hook
            // below.
            Class<?> insetsClass = Class.forName(
                "android.inputmethodservice.InputMethodService$Insets");
            Field contentTopInsets = insetsClass.getField("contentTopInsets");
            Field visibleTopInsets = insetsClass.getField("visibleTopInsets");
            // After the IME computes its insets, any content or visible top that is positive but
            // below the rotation's minimum is raised to that minimum. With minTop 100, a
            // contentTop of 40 becomes 100, while 0 and 150 are left alone. A non-positive minTop
            // disables the adjustment.
            module.hook(ime.getDeclaredMethod("onComputeInsets", insetsClass)).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    if (ModuleConfig.coverThirdPartyImeEnabled()
                            && chain.getThisObject() instanceof Context) {
                        Context service = (Context) chain.getThisObject();
                        if (isImeOnCoverDisplay(service)) {
                            Object dst = chain.getArg(0);
                            if (dst != null) {
                                int rotation = getDisplayRotation(service);
                                int minTop = CoverDisplay.coverImeMinTop(rotation);
                                if (minTop > 0) {
                                    int contentTop = contentTopInsets.getInt(dst);
                                    if (contentTop > 0 && contentTop < minTop)
                                        contentTopInsets.setInt(dst, minTop);
                                    int visibleTop = visibleTopInsets.getInt(dst);
                                    if (visibleTop > 0 && visibleTop < minTop)
                                        visibleTopInsets.setInt(dst, minTop);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                return result;
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the service's display, else the default display from DisplayManager, else
     * CoverResourceOverlay's check; any exception answers false.
     */
    private static boolean isImeOnCoverDisplay(Context service) {
        if (service == null) return false;
        Display d = null;
        try {
            d = service.getDisplay();
        } catch (Throwable ignored) {}
        try {
            if (d == null) {
                DisplayManager dm =
                    service.getSystemService(DisplayManager.class);
                if (dm != null) d = dm.getDisplay(Display.DEFAULT_DISPLAY);
            }
            return d != null
                ? CoverDisplay.isOuterDisplay(d)
                : CoverResourceOverlay.isDefaultDisplayOuter(service);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reflective handles shared across threads through volatile fields. Two threads may resolve
     * the same handle at once, and the later write simply replaces the earlier one.
     */
    private static volatile Field windowConfigurationField;
    private static volatile Method wcGetDisplayRotationMethod;
    private static volatile Method wcGetRotationMethod;
    private static volatile Method wcGetBoundsMethod;
    private static volatile Method wcGetMaxBoundsMethod;
    private static volatile Method[] windowBoundsSetters;

    /**
     * Reads WindowConfiguration.getDisplayRotation and, when that is negative, getRotation,
     * returning the first non-negative value. It returns -1 for a null config, a missing rotation
     * or a reflective failure.
     */
    private static int getConfigRotation(Configuration cfg) {
        if (cfg == null) return -1;
        try {
            Field windowConfigField = windowConfigurationField;
            if (windowConfigField == null) {
                windowConfigField = Configuration.class.getDeclaredField("windowConfiguration");
                windowConfigField.setAccessible(true);
                windowConfigurationField = windowConfigField;
            }
            Object wc = windowConfigField.get(cfg);
            if (wc != null) {
                Class<?> wcCls = wc.getClass();
                if (wcGetDisplayRotationMethod == null) {
                    wcGetDisplayRotationMethod = wcCls.getMethod("getDisplayRotation");
                }
                int dr = (int) wcGetDisplayRotationMethod.invoke(wc);
                if (dr >= 0) return dr;
                if (wcGetRotationMethod == null) {
                    wcGetRotationMethod = wcCls.getMethod("getRotation");
                }
                int r = (int) wcGetRotationMethod.invoke(wc);
                if (r >= 0) return r;
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Searches four sources in order: the service's configuration, the last active IME service,
     * the system configuration, then the default display info. The first nonzero rotation is
     * returned. A 0 is passed over, so later sources still get a chance to report a nonzero
     * rotation. With nothing found the result is ROTATION_0. A null service skips the first
     * source.
     */
    private static int getDisplayRotation(Context service) {
        // The active IME reference is read once, so the second source uses a stable value.
        WeakReference<Context> imeRef = activeImeServiceRef;
        Context active = imeRef != null ? imeRef.get() : null;
        if (service != null) {
            try {
                int r = getConfigRotation(service.getResources().getConfiguration());
                if (r > 0) return r;
            } catch (Throwable ignored) {}
        }
        if (active != null) {
            try {
                int r = getConfigRotation(active.getResources().getConfiguration());
                if (r > 0) return r;
            } catch (Throwable ignored) {}
        }
        try {
            int r = getConfigRotation(Resources.getSystem().getConfiguration());
            if (r > 0) return r;
        } catch (Throwable ignored) {}
        // Last source: the rotation field of the default display's DisplayInfo, read through
        // DisplayManagerGlobal.getDisplayInfo with cached reflective handles.
        try {
            Object dmg = dmgInstance;
            if (dmg == null) {
                Class<?> dmgCls = Class.forName("android.hardware.display.DisplayManagerGlobal");
                dmg = dmgCls.getDeclaredMethod("getInstance").invoke(null);
                dmgInstance = dmg;
            }
            if (dmg != null) {
                Method getDisplayInfoMethod = dmgGetDisplayInfoMethod;
                if (getDisplayInfoMethod == null) {
                    getDisplayInfoMethod = dmg.getClass().getDeclaredMethod(
                            "getDisplayInfo", int.class);
                    getDisplayInfoMethod.setAccessible(true);
                    dmgGetDisplayInfoMethod = getDisplayInfoMethod;
                }
                Object di = getDisplayInfoMethod.invoke(dmg, Display.DEFAULT_DISPLAY);
                if (di != null) {
                    Field rotationField = displayInfoRotationField;
                    if (rotationField == null) {
                        rotationField = di.getClass().getDeclaredField("rotation");
                        rotationField.setAccessible(true);
                        displayInfoRotationField = rotationField;
                    }
                    int r = rotationField.getInt(di);
                    if (r > 0) return r;
                }
            }
        } catch (Throwable ignored) {}
        return Surface.ROTATION_0;
    }

    /**
     * Writes rect as the bounds, app bounds and max bounds of the hidden windowConfiguration. The
     * three setters are resolved and cached together; if any lookup fails, nothing is cached, no
     * bound is written, and the next call tries again.
     */
    private static void setWindowBounds(Configuration cfg, Rect rect) {
        try {
            Field windowConfigField = windowConfigurationField;
            Method[] setters = windowBoundsSetters;
            if (windowConfigField == null || setters == null) {
                windowConfigField = Configuration.class.getDeclaredField("windowConfiguration");
                windowConfigField.setAccessible(true);
                Class<?> wcCls = windowConfigField.getType();
                setters = new Method[]{
                    wcCls.getMethod("setBounds", Rect.class),
                    wcCls.getMethod("setAppBounds", Rect.class),
                    wcCls.getMethod("setMaxBounds", Rect.class),
                };
                windowConfigurationField = windowConfigField;
                windowBoundsSetters = setters;
            }
            Object wc = windowConfigField.get(cfg);
            if (wc == null) return;
            for (Method m : setters) m.invoke(wc, rect);
        } catch (Throwable ignored) {}
    }

    /**
     * Rewrites a Configuration to the cover IME values for one rotation: density, width and height
     * in dp, smallest width equal to the width, portrait orientation, and the safe bounds as
     * window bounds. Once installed, it acts only while IME cover mode is active and enabled.
     * Values already at the target are left alone unless the bounds were last written for another
     * rotation, and a snapshot is taken only when the values were not already at the target.
     */
    private static void adaptImeConfig(Configuration cfg, int rotation) {
        if (cfg == null) return;
        int targetDensityDpi = CoverDisplay.coverImeDensityDpi(rotation);
        int targetWidthDp = CoverDisplay.coverImeScreenWidthDp(rotation);
        int targetHeightDp = CoverDisplay.coverImeScreenHeightDp(rotation);
        Rect bounds = CoverDisplay.coverImeSafeBounds(rotation);
        synchronized (overriddenOriginals) {
            if (hookModule != null
                    && (!imeCoverActive || !ModuleConfig.coverThirdPartyImeEnabled())) return;
            boolean already = cfg.densityDpi == targetDensityDpi
                    && cfg.screenWidthDp == targetWidthDp
                    && cfg.screenHeightDp == targetHeightDp;
            // lastImeBoundsRotation is process-wide. Once bounds were written for a rotation,
            // configurations already holding the target values are skipped until the rotation
            // changes or the field is reset to -1.
            if (already && lastImeBoundsRotation == rotation) return;
            if (!already) rememberConfig(cfg);
            lastImeBoundsRotation = rotation;
            cfg.densityDpi = targetDensityDpi;
            cfg.screenWidthDp = targetWidthDp;
            cfg.smallestScreenWidthDp = targetWidthDp;
            cfg.screenHeightDp = targetHeightDp;
            cfg.orientation = Configuration.ORIENTATION_PORTRAIT;
            setWindowBounds(cfg, bounds);
        }
    }

    private static volatile Object dmgInstance;
    private static volatile Method dmgGetDisplayInfoMethod;
    private static volatile Field displayInfoRotationField;

    /**
     * True while an IME service on the cover display has the cover IME setting on. It gates the
     * IME overrides and the IME branch of the metrics hooks, and is written by
     * adaptImeServiceContextAndWindow and refreshWeTypeCoverState.
     */
    private static volatile boolean imeCoverActive;
    /**
     * Rotation used for the current IME targets. It is updated from the service when adapting,
     * from getDisplayRotation in the getDisplayMetrics hooks, and from a positive configuration
     * rotation in the getConfiguration hook.
     */
    private static volatile int imeRotation;

    /**
     * Most recent IME service seen by adaptImeServiceContextAndWindow, held weakly.
     * getDisplayRotation and the WeType methods fall back to it when they have no service of their
     * own.
     */
    private static volatile WeakReference<Context> activeImeServiceRef;

    /**
     * Set when the IME window's layout params were changed for the cover display. Leaving cover
     * mode then restores full width, bottom gravity and the default cutout mode, and clears the
     * flag.
     */
    private static volatile boolean imeWindowOverridden;

    /**
     * Last WeType root view seen by the measure or draw hooks, or produced by a rebuild.
     */
    private static volatile WeakReference<View> lastWeTypeRootViewRef;

    /**
     * Root view that last received the cover adaptation; a different live root makes
     * updateWeTypeCache rebuild.
     */
    private static volatile WeakReference<View> lastWeTypeAdaptedRootRef;

    /**
     * Rotation for which adaptImeConfig last wrote window bounds; -1 forces the next call to write
     * them.
     */
    private static volatile int lastImeBoundsRotation = -1;

    /**
     * Set by install. While it is null the module counts as not installed, and several gates then
     * allow every override.
     */
    private static XposedModule hookModule;

    /**
     * Backgrounds removed from candidate views while cover mode is active, kept so they can be put
     * back. Keys are weak, and access locks on the map itself.
     */
    private static final WeakHashMap<View, Drawable> savedCandidateBackgrounds =
        new WeakHashMap<>();

    /**
     * Y offsets that ensureCoverImePaths places every 20 px along x; the 21 entries span x from 0
     * to 400.
     */
    private static final int[] SOGOU_CAMERA_CURVE_OFFSETS = {
        0, 3, 13, 29, 47, 61, 72, 80, 85, 88, 89, 88, 84, 79, 71, 59, 45, 26, 11, 2, 0
    };
    /**
     * Clip and border paths cached for one root size and rebuilt when the width or height changes.
     */
    private static Path cachedCoverImeClipPath;
    private static Path cachedCoverImeBorderPath;
    private static int cachedCoverImePathW = -1, cachedCoverImePathH = -1;
    /**
     * Paints created on first use and reused across draws.
     */
    private static Paint coverImeTopBorderPaint;
    private static Paint coverImeHeaderFillPaint;

    /**
     * Central IME adaptation, called from the InputMethodService hooks and the measure hooks. It
     * records the service, recomputes imeCoverActive, then either undoes or applies the cover
     * rewrite of metrics, configurations and WeType resources. With setWindowStyle false only
     * resources change; with true, the IME window's width, gravity and cutout handling are set as
     * well. Every failure is swallowed.
     */
    private static void adaptImeServiceContextAndWindow(Context service, boolean setWindowStyle) {
        if (service == null) return;
        try {
            // Recorded on every call, even when cover mode ends, so later hooks without a service
            // argument use the latest one.
            activeImeServiceRef = new WeakReference<>(service);
            if ("com.tencent.wetype".equals(packageName))
                ensureWeTypeCoverHooks(service);
            boolean enabled = ModuleConfig.coverThirdPartyImeEnabled();
            boolean onCoverDisplay = isImeOnCoverDisplay(service);
            boolean wasImeCoverActive = imeCoverActive;
            imeCoverActive = enabled && onCoverDisplay;
            // Leaving cover mode: on the change from active to inactive, the bounds rotation is
            // reset and the overrides restored, then the WeType resources are refreshed from the
            // restored values.
            if (!imeCoverActive) {
                if (wasImeCoverActive) {
                    lastImeBoundsRotation = -1;
                    restoreOverrides(onCoverDisplay);
                    syncWeTypeResources(service);
                }
                // The window style is put back only if this module changed it: full width, bottom
                // gravity, no x offset, default cutout mode, and cutout added back to the
                // fit-insets types.
                if (setWindowStyle && imeWindowOverridden) {
                    Object w = service.getClass().getMethod("getWindow")
                        .invoke(service);
                    if (w instanceof Dialog && ((Dialog) w).getWindow() != null) {
                        Window window = ((Dialog) w).getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        if (wlp != null) {
                            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            wlp.gravity = Gravity.BOTTOM;
                            wlp.x = 0;
                            wlp.layoutInDisplayCutoutMode =
                                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                            wlp.setFitInsetsTypes(wlp.getFitInsetsTypes()
                                    | WindowInsets.Type.displayCutout());
                            window.setAttributes(wlp);
                            window.setLayout(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        imeWindowOverridden = false;
                    }
                }
                // A positive cached width means the WeType layout still carries cover sizing, so
                // it is rebuilt with width 0.
                if (setWindowStyle && lastImeAdaptedWidth > 0) {
                    updateWeTypeCache(service, 0);
                }
                return;
            }
            // Active path: the rotation fixes the width, display height and dpi written into every
            // Resources below.
            int rotation = getDisplayRotation(service);
            imeRotation = rotation;
            int targetWidth = CoverDisplay.coverImeWidth(rotation);
            int targetDisplayHeight = CoverDisplay.coverImeDisplayHeight(rotation);
            int targetDensityDpi = CoverDisplay.coverImeDensityDpi(rotation);
            // The service's, the application's and the system Resources are rewritten together,
            // since code may read any of them.
            for (Resources r : new Resources[]{
                    service.getResources(),
                    service.getApplicationContext() != null
                        ? service.getApplicationContext().getResources() : null,
                    Resources.getSystem()}) {
                if (r != null) {
                    overrideMetrics(r.getDisplayMetrics(),
                        targetWidth, targetDisplayHeight, targetDensityDpi);
                    adaptImeConfig(r.getConfiguration(), rotation);
                }
            }
            syncWeTypeResources(service);
            // Before the service callback, the WeType cache is rebuilt only when the target width
            // changed; after the callback, updateWeTypeCache runs every time and decides for
            // itself.
            if (!setWindowStyle && "com.tencent.wetype".equals(packageName)
                    && lastImeAdaptedWidth != targetWidth) {
                updateWeTypeCache(service, targetWidth);
            }
            if (setWindowStyle) {
                Object w = service.getClass().getMethod("getWindow").invoke(service);
                if (w instanceof Dialog && ((Dialog) w).getWindow() != null) {
                    Window window = ((Dialog) w).getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    // The window sits at the bottom and aligns to the right edge when the rotation
                    // has a left safe inset, otherwise to the left edge.
                    int targetGravity = Gravity.BOTTOM
                            | (CoverDisplay.coverImeSafeLeft(rotation) > 0
                                ? Gravity.RIGHT : Gravity.LEFT);
                    if (wlp != null) {
                        // Removing displayCutout from the fit-insets types, together with
                        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, lets the window extend under the
                        // cutout instead of being inset by it.
                        int targetFitTypes = wlp.getFitInsetsTypes()
                                & ~WindowInsets.Type.displayCutout();
                        // The attributes are written only when one of them differs, which avoids a
                        // relayout on every callback.
                        if (wlp.width != targetWidth
                                || wlp.gravity != targetGravity
                                || wlp.x != 0
                                || wlp.layoutInDisplayCutoutMode
                                    != WindowManager.LayoutParams
                                        .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                                || wlp.getFitInsetsTypes() != targetFitTypes) {
                            wlp.width = targetWidth;
                            wlp.gravity = targetGravity;
                            wlp.x = 0;
                            wlp.layoutInDisplayCutoutMode =
                                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                            wlp.setFitInsetsTypes(targetFitTypes);
                            window.setAttributes(wlp);
                            window.setLayout(targetWidth,
                                WindowManager.LayoutParams.WRAP_CONTENT);
                            imeWindowOverridden = true;
                        }
                    }
                }
                updateWeTypeCache(service, targetWidth);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Calls the static no-argument method methodName on class e7.u from the service's class loader
     * and returns the result if it is a Resources. Returns null outside the package, outside the
     * version window, or on failure.
     */
    private static Resources getWeTypeResources(Context service, String methodName) {
        if (!"com.tencent.wetype".equals(packageName) || !versionIn(WETYPE_MIN, WETYPE_MAX_EXCLUSIVE))
            return null;
        try {
            Class<?> contextCompat = service.getClassLoader().loadClass("e7.u");
            Object value = contextCompat.getDeclaredMethod(methodName).invoke(null);
            return value instanceof Resources ? (Resources) value : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Pushes the cover IME metrics and configuration into every Resources the WeType code may
     * read: the service, application and system Resources, the instances returned by the e7.u
     * getters, and the Resources in field b of one of them. When cover mode is inactive, each
     * candidate is only re-applied with its own current configuration and metrics.
     */
    private static void syncWeTypeResources(Context service) {
        if (service == null || !"com.tencent.wetype".equals(packageName)
                || !versionIn(WETYPE_MIN, WETYPE_MAX_EXCLUSIVE)) return;
        try {
            ClassLoader cl = service.getClassLoader();
            Resources compatResources = getWeTypeResources(service, "g");
            Resources viewResources = getWeTypeResources(service, "j");
            Resources compatCtxResources = null;
            if (compatResources != null) {
                try {
                    Field f = compatResources.getClass().getDeclaredField("b");
                    f.setAccessible(true);
                    Object value = f.get(compatResources);
                    if (value instanceof Resources)
                        compatCtxResources = (Resources) value;
                } catch (Throwable ignored) {}
            }
            Resources[] candidates = new Resources[] {
                service.getResources(),
                service.getApplicationContext() != null
                    ? service.getApplicationContext().getResources() : null,
                Resources.getSystem(),
                viewResources,
                compatCtxResources,
                compatResources
            };
            if (!imeCoverActive) {
                for (Resources r : candidates) {
                    if (r != null) {
                        try {
                            r.updateConfiguration(r.getConfiguration(), r.getDisplayMetrics());
                        } catch (Throwable ignored) {}
                    }
                }
                return;
            }
            int targetWidth = CoverDisplay.coverImeWidth(imeRotation);
            int targetDisplayHeight = CoverDisplay.coverImeDisplayHeight(imeRotation);
            int targetDensityDpi = CoverDisplay.coverImeDensityDpi(imeRotation);
            // Each candidate is overridden, pushed with updateConfiguration, then overridden
            // again, since updateConfiguration can recompute the metrics it holds from the
            // configuration.
            for (Resources r : candidates) {
                if (r == null) continue;
                try {
                    DisplayMetrics activeMetrics = r.getDisplayMetrics();
                    overrideMetrics(activeMetrics, targetWidth,
                        targetDisplayHeight, targetDensityDpi);
                    Configuration activeConfig = r.getConfiguration();
                    adaptImeConfig(activeConfig, imeRotation);
                    r.updateConfiguration(activeConfig, activeMetrics);
                    overrideMetrics(r.getDisplayMetrics(), targetWidth,
                        targetDisplayHeight, targetDensityDpi);
                    adaptImeConfig(r.getConfiguration(), imeRotation);
                    String candidateClassName = r.getClass().getName();
                    // For Resources of class b7.b, the DisplayMetrics two fields deep (field d,
                    // then its field a) is rewritten too.
                    if ("b7.b".equals(candidateClassName)) {
                        Field f = r.getClass().getDeclaredField("d");
                        f.setAccessible(true);
                        Object inner = f.get(r);
                        if (inner != null) {
                            Field innerField = inner.getClass().getDeclaredField("a");
                            innerField.setAccessible(true);
                            Object innerMetrics = innerField.get(inner);
                            if (innerMetrics instanceof DisplayMetrics)
                                overrideMetrics((DisplayMetrics) innerMetrics,
                                    targetWidth, targetDisplayHeight, targetDensityDpi);
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // Static fields d and e of b7.a hold further DisplayMetrics, rewritten the same way; a
            // missing field ends the method through the outer catch.
            Class<?> innerResources = cl.loadClass("b7.a");
            for (String name : new String[]{"d", "e"}) {
                Field f = innerResources.getDeclaredField(name);
                f.setAccessible(true);
                Object metrics = f.get(null);
                if (metrics instanceof DisplayMetrics)
                    overrideMetrics((DisplayMetrics) metrics,
                        targetWidth, targetDisplayHeight, targetDensityDpi);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Rebuilds WeType's cached dimensions when the adapted width changed or a new root view
     * appeared; otherwise it only reapplies the layout state to the current root. Starting from
     * lastImeAdaptedWidth -1 with a target of 600, the width differs, so the cache is invalidated
     * and the root is re-read, adapted and laid out again.
     */
    private static void updateWeTypeCache(Context service, int adaptedWidth) {
        if (!"com.tencent.wetype".equals(packageName)) return;
        View rootView = lastWeTypeRootViewRef != null
            ? lastWeTypeRootViewRef.get() : null;
        boolean widthChanged = lastImeAdaptedWidth != adaptedWidth;
        boolean rootChanged = rootView != null && (lastWeTypeAdaptedRootRef == null
            || lastWeTypeAdaptedRootRef.get() != rootView);
        if (widthChanged || rootChanged) {
            lastImeAdaptedWidth = adaptedWidth;
            // Width 0 marks the end of cover mode, so the adapted root is forgotten; a positive
            // width records the current root as adapted.
            if (adaptedWidth <= 0) lastWeTypeAdaptedRootRef = null;
            else if (rootView != null)
                lastWeTypeAdaptedRootRef = new WeakReference<>(rootView);
            invalidateWeTypeCachedDimensions(service,
                service.getResources().getConfiguration(), rootView != null);
            // The root is read again because the rebuild can replace it.
            rootView = lastWeTypeRootViewRef != null
                ? lastWeTypeRootViewRef.get() : null;
            if (rootView != null) {
                applyWeTypeCoverLayoutState(rootView);
                rootView.requestLayout();
                rootView.invalidate();
            }
        } else if (rootView != null)
            applyWeTypeCoverLayoutState(rootView);
    }

    /**
     * Refreshes the cover state on every call and syncs resources while active, but installs the
     * per-class-loader hooks only the first time a loader is seen.
     */
    private static void ensureWeTypeCoverHooks(Context service) {
        if (service == null || hookModule == null
                || !"com.tencent.wetype".equals(packageName))
            return;
        refreshWeTypeCoverState(service);
        if (imeCoverActive) syncWeTypeResources(service);
        ClassLoader cl = service.getClassLoader();
        if (cl == null) return;
        synchronized (hookedWeTypeClassLoaders) {
            // Set.add returns false for a loader that is already present; the lock is needed
            // because the set is backed by an unsynchronized WeakHashMap.
            if (!hookedWeTypeClassLoaders.add(cl)) return;
        }
        installWeTypeCoverHooks(hookModule, cl);
    }

    /**
     * Metrics already at a cover size also count as being on the cover display, unless they hold
     * the module's own values. A change of mode, or of rotation while active, resets
     * lastImeAdaptedWidth to -1 so the next updateWeTypeCache rebuilds; leaving cover mode puts
     * the overridden metrics and configurations back.
     */
    private static void refreshWeTypeCoverState(Context service) {
        if (service == null || !"com.tencent.wetype".equals(packageName)) return;
        try {
            boolean enabled = ModuleConfig.coverThirdPartyImeEnabled();
            boolean onCoverDisplay = isImeOnCoverDisplay(service);
            // When the display check says no, cover-sized metrics still count as the cover
            // display, unless they are the module's own values.
            if (!onCoverDisplay) {
                try {
                    DisplayMetrics metrics = service.getResources().getDisplayMetrics();
                    if (metrics != null && isCoverSizedMetrics(metrics)
                            && !isModuleOverriddenMetrics(metrics)) onCoverDisplay = true;
                } catch (Throwable ignored) {}
            }
            boolean active = enabled && onCoverDisplay;
            int rotation = getDisplayRotation(service);
            // Force a cache rebuild when the cover state or the rotation changes.
            if (imeCoverActive != active || (active && imeRotation != rotation)) {
                lastImeAdaptedWidth = -1;
            }
            // Leaving cover mode resets the bounds rotation and restores the overrides before the
            // flag changes.
            if (imeCoverActive && !active) {
                lastImeBoundsRotation = -1;
                restoreOverrides(onCoverDisplay);
            }
            imeCoverActive = active;
            if (active) imeRotation = rotation;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Patches a height model returned by WeType while cover mode is active. Field e is set to 18
     * and, in ROTATION_180 only, field d to 89 * 8 = 712, the same value the height hooks return
     * in that rotation.
     */
    private static void adjustWeTypeHeightModel(
        Object model, Field edgeInsetsField, Field lateralContentInsetField) {
        if (model == null || !imeCoverActive) return;
        try {
            lateralContentInsetField.setInt(model, 18);
            if (imeRotation == Surface.ROTATION_180) {
                edgeInsetsField.setInt(model, 89 * 8);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Makes WeType recompute its size-dependent state with the cover configuration, in a fixed
     * order. First resources are synced and the configuration adapted; then the utility's density
     * field is set and its h3 and j3 recomputations run; then resources are synced again. Finally
     * the keyboard is reinitialised and its root re-attached to the live service. It runs only
     * inside the version window and not while another rebuild is in progress.
     */
    private static void invalidateWeTypeCachedDimensions(
        Context service, Configuration imeSpecificConfiguration, boolean hadRootView) {
        if (!versionIn(WETYPE_MIN, WETYPE_MAX_EXCLUSIVE) || rebuildingWeType) return;
        rebuildingWeType = true;
        try {
            ensureWeTypeCoverHooks(service);
            ClassLoader classLoader = service.getClassLoader();
            Context application = service.getApplicationContext() != null
                    ? service.getApplicationContext() : service;
            syncWeTypeResources(service);
            if (imeCoverActive && imeSpecificConfiguration != null) {
                adaptImeConfig(imeSpecificConfiguration, imeRotation);
            }
            // The singleton in static field a must be exactly this class, otherwise nothing is
            // rebuilt.
            Class<?> utilsClass = classLoader.loadClass("com.tencent.wetype.plugin.hld.utils.m1");
            Field instanceField = utilsClass.getDeclaredField("a");
            Object utils = instanceField.get(null);
            if (utils == null || utils.getClass() != utilsClass) return;
            if (imeSpecificConfiguration != null) {
                try {
                    // Static field r receives the configuration's density before the recomputation
                    // reads it.
                    Field densityField = utilsClass.getDeclaredField("r");
                    densityField.setAccessible(true);
                    densityField.setInt(null, imeSpecificConfiguration.densityDpi);
                } catch (Throwable ignored) {
                }
            }
            // When the h3 hook is installed on this class, this call passes through it, and the
            // hook adapts the configuration again while cover mode is active.
            try {
                utilsClass.getDeclaredMethod("h3", Context.class, Configuration.class)
                        .invoke(utils, application, imeSpecificConfiguration);
            } catch (Throwable ignored) {
            }
            try {
                Method v2Computed = utilsClass.getDeclaredMethod("j3");
                v2Computed.setAccessible(true);
                v2Computed.invoke(utils);
            } catch (Throwable ignored) {
            }
            // Synced again because the recomputations may have reset the resources' values.
            syncWeTypeResources(service);

            Object keyboard = null;
            Field keyboardField = null;
            Class<?> modelClass = null;
            try {
                modelClass = classLoader.loadClass("com.tencent.wetype.plugin.hld.model.N");
                keyboardField = modelClass.getDeclaredField("h");
                keyboardField.setAccessible(true);
                keyboard = keyboardField.get(null);
            } catch (Throwable ignored) {
            }
            // With no root view and no keyboard there is nothing to re-attach, so only i2 runs and
            // the method ends.
            if (!hadRootView && keyboard == null) {
                try {
                    Method initializeService = utilsClass.getDeclaredMethod(
                            "i2", Context.class, boolean.class);
                    initializeService.invoke(utils, application, Boolean.FALSE);
                } catch (Throwable ignored) {
                }
                return;
            }
            // e2 is the preferred reinitialisation; if it fails, i2 is tried instead.
            try {
                Method initialize = utilsClass.getDeclaredMethod("e2", Context.class,
                        boolean.class, boolean.class, boolean.class, boolean.class);
                initialize.setAccessible(true);
                initialize.invoke(utils, application, true, true, false, false);
            } catch (Throwable ignored) {
                try {
                    Method initializeService = utilsClass.getDeclaredMethod(
                            "i2", Context.class, boolean.class);
                    initializeService.invoke(utils, application, Boolean.FALSE);
                } catch (Throwable ignoredToo) {
                }
            }

            // Re-attach the rebuilt keyboard root to the live IME service.
            if (keyboardField != null) {
                try {
                    // The keyboard comes from static field h or, when that is null, from the model
                    // singleton's C0 method.
                    Object ownedKeyboard = keyboardField.get(null);
                    if (ownedKeyboard == null && modelClass != null) {
                        Field modelInstanceField = modelClass.getDeclaredField("a");
                        Object modelInstance = modelInstanceField.get(null);
                        if (modelInstance != null) {
                            Method getRoot = modelClass.getDeclaredMethod("C0");
                            ownedKeyboard = getRoot.invoke(modelInstance);
                        }
                    }
                    if (ownedKeyboard instanceof View) {
                        View root = (View) ownedKeyboard;
                        lastWeTypeRootViewRef = new WeakReference<>(root);
                        if (imeCoverActive) {
                            lastWeTypeAdaptedRootRef = new WeakReference<>(root);
                        }
                        Context ime = activeImeServiceRef != null
                                ? activeImeServiceRef.get() : service;
                        // Re-attachment applies only when the recorded service is a WxHldService,
                        // whose field A holds the parent view.
                        if (ime != null
                                && "com.tencent.wetype.plugin.hld.WxHldService"
                                        .equals(ime.getClass().getName())) {
                            Field holderField = ime.getClass().getDeclaredField("A");
                            holderField.setAccessible(true);
                            Object holder = holderField.get(ime);
                            if (holder instanceof ViewGroup) {
                                ViewGroup parent = (ViewGroup) holder;
                                // A root that is not under that parent is handed to the service's
                                // Q method. A root already there gets its height set to the value
                                // from the object in the service's field w, when that value is
                                // positive and different.
                                if (root.getParent() != parent) {
                                    Method setOwner = ime.getClass().getDeclaredMethod(
                                            "Q", View.class);
                                    setOwner.setAccessible(true);
                                    setOwner.invoke(ime, root);
                                } else {
                                    Field heightGetterField = ime.getClass()
                                            .getDeclaredField("w");
                                    heightGetterField.setAccessible(true);
                                    Object heightGetter = heightGetterField.get(ime);
                                    if (heightGetter != null) {
                                        int displayHeight = (Integer) heightGetter
                                                .getClass().getDeclaredMethod("a")
                                                .invoke(heightGetter);
                                        ViewGroup.LayoutParams rootParams = root
                                                .getLayoutParams();
                                        if (rootParams != null && displayHeight > 0
                                                && rootParams.height != displayHeight) {
                                            rootParams.height = displayHeight;
                                            root.setLayoutParams(rootParams);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Cleared in finally, so an exception does not leave later rebuilds blocked.
            rebuildingWeType = false;
        }
    }

    /**
     * Installs the WeType hooks for one class loader, only inside the version window, then adds
     * the process-wide view hooks once. The class-loader hooks rewrite WeType's own metrics and
     * configurations and, in ROTATION_180, its scale factors and heights. The view hooks force the
     * IME width during measure and draw the header and top border. Each hook changes nothing
     * unless imeCoverActive is true.
     */
    private static void installWeTypeCoverHooks(
        XposedModule module, ClassLoader classLoader) {
        if (!versionIn(WETYPE_MIN, WETYPE_MAX_EXCLUSIVE)) {
            return;
        }
        try {
            if (classLoader != null) {
                try {
                    Class<?> resourcesClass = classLoader.loadClass("b7.b");
                    module.hook(resourcesClass.getDeclaredMethod("getDisplayMetrics"))
                        .intercept(chain -> {
                            Object result = chain.proceed();
                            try {
                                if (imeCoverActive && result instanceof DisplayMetrics) {
                                    // The rotation is recomputed without a service, so the lookup
                                    // starts at the last active IME service.
                                    imeRotation = getDisplayRotation(null);
                                    overrideMetrics((DisplayMetrics) result,
                                        CoverDisplay.coverImeWidth(imeRotation),
                                        CoverDisplay.coverImeDisplayHeight(imeRotation),
                                        CoverDisplay.coverImeDensityDpi(imeRotation));
                                }
                            } catch (Throwable ignored) {}
                            return result;
                        });
                } catch (Throwable ignored) {}

                try {
                    Class<?> applicationClass = classLoader.loadClass(
                        "com.tencent.wetype.HldApplicationLike");
                    Method getApplication = applicationClass.getMethod("getApplication");
                    // Refreshes the cover state from the real Application before the app-level
                    // onCreate runs.
                    module.hook(applicationClass.getDeclaredMethod("onCreate"))
                        .intercept(chain -> {
                            try {
                                Object like = chain.getThisObject();
                                if (like != null) {
                                    Object appObj = getApplication.invoke(like);
                                    if (appObj instanceof Context) {
                                        Context app = (Context) appObj;
                                        refreshWeTypeCoverState(app);
                                        if (imeCoverActive) syncWeTypeResources(app);
                                    }
                                }
                            } catch (Throwable ignored) {}
                            return chain.proceed();
                        });
                    module.hook(applicationClass.getDeclaredMethod("onConfigurationChanged",
                        Configuration.class)).intercept(chain -> {
                            try {
                                Object like = chain.getThisObject();
                                Context app = null;
                                if (like != null) {
                                    Object appObj = getApplication.invoke(like);
                                    if (appObj instanceof Context) app = (Context) appObj;
                                }
                                if (app != null) refreshWeTypeCoverState(app);
                                // While active, the incoming configuration is adapted and
                                // resources are synced before deciding whether the app's handler
                                // runs.
                                if (imeCoverActive) {
                                    Object covered = chain.getArg(0);
                                    if (covered instanceof Configuration) {
                                        adaptImeConfig((Configuration) covered,
                                            imeRotation);
                                    }
                                    Context service = activeImeServiceRef != null
                                        ? activeImeServiceRef.get() : app;
                                    if (service != null) syncWeTypeResources(service);
                                    // Skip the callback once the cover width is already applied.
                                    if (lastImeAdaptedWidth == CoverDisplay.coverImeWidth(imeRotation))
                                        return null;
                                }
                            } catch (Throwable ignored) {}
                            return chain.proceed();
                        });
                } catch (Throwable ignored) {}

                try {
                    Class<?> utilsClass = classLoader.loadClass(
                        "com.tencent.wetype.plugin.hld.utils.m1");
                    // Before h3 runs, the cover state is refreshed from its context only if no IME
                    // service has been seen yet. While active, the configuration argument is
                    // adapted, and resources are synced both before and after the call.
                    module.hook(utilsClass.getDeclaredMethod("h3", Context.class, Configuration.class))
                        .intercept(chain -> {
                            Object ctxObj = chain.getArg(0);
                            Context ctx = ctxObj instanceof Context
                                ? (Context) ctxObj : null;
                            try {
                                if (ctx != null && activeImeServiceRef == null)
                                    refreshWeTypeCoverState(ctx);
                                if (imeCoverActive) {
                                    Object covered = chain.getArg(1);
                                    if (covered instanceof Configuration) {
                                        adaptImeConfig((Configuration) covered,
                                            imeRotation);
                                    }
                                    if (ctx != null) syncWeTypeResources(ctx);
                                }
                            } catch (Throwable ignored) {}
                            Object result = chain.proceed();
                            try {
                                if (imeCoverActive && ctx != null) {
                                    syncWeTypeResources(ctx);
                                }
                            } catch (Throwable ignored) {}
                            return result;
                        });

                    // In ROTATION_180 this scale source reports 0.9 instead of the app's value, as
                    // do the m1$X and m1$f0 hooks below; in other rotations the original runs.
                    module.hook(utilsClass.getDeclaredMethod("s0")).intercept(chain -> {
                        if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                            return 0.9d;
                        }
                        return chain.proceed();
                    });
                    try {
                        module.hook(classLoader.loadClass(
                            "com.tencent.wetype.plugin.hld.utils.m1$X")
                            .getDeclaredMethod("c")).intercept(chain -> {
                                if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                                    return 0.9d;
                                }
                                return chain.proceed();
                            });
                    } catch (Throwable ignored) {}
                    try {
                        // The supplier's get returns 0.9 only when the supplier is an m1$X
                        // instance.
                        module.hook(classLoader.loadClass(
                            "com.tencent.wetype.plugin.hld.utils.m1$f0")
                            .getDeclaredMethod("get")).intercept(chain -> {
                                Object supplier = chain.getThisObject();
                                if (imeCoverActive && imeRotation == Surface.ROTATION_180
                                        && supplier != null
                                        && "com.tencent.wetype.plugin.hld.utils.m1$X"
                                            .equals(supplier.getClass().getName())) {
                                    return 0.9d;
                                }
                                return chain.proceed();
                            });
                    } catch (Throwable ignored) {}
                    try {
                        module.hook(classLoader.loadClass(
                            "com.tencent.wetype.plugin.hld.keyboard.selfdraw.o")
                            .getDeclaredMethod("F2", Float.class)).intercept(chain -> {
                                if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                                    Object scale = chain.getArg(0);
                                    return scale instanceof Float
                                            ? (float) ((Float) scale * 0.9d) : 0f;
                                }
                                return chain.proceed();
                            });
                    } catch (Throwable ignored) {}

                    Class<?> keyboardClass = classLoader.loadClass(
                        "com.tencent.wetype.plugin.hld.keyboard.t");
                    // In ROTATION_180 the candidate-bar height queries return
                    // CoverDisplay.IME_TARGET_CANDIDATE_HEIGHT_PX.
                    module.hook(utilsClass.getDeclaredMethod("R", keyboardClass))
                        .intercept(chain -> {
                            if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                                return CoverDisplay.IME_TARGET_CANDIDATE_HEIGHT_PX;
                            }
                            return chain.proceed();
                        });
                    try {
                        module.hook(utilsClass.getDeclaredMethod(
                                "S", utilsClass, keyboardClass, int.class, Object.class))
                            .intercept(chain -> {
                                if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                                    return CoverDisplay.IME_TARGET_CANDIDATE_HEIGHT_PX;
                                }
                                return chain.proceed();
                            });
                    } catch (Throwable ignored) {}
                    try {
                        module.hook(classLoader.loadClass(
                                "com.tencent.wetype.plugin.hld.utils.m1$c")
                                .getDeclaredMethod("a", keyboardClass))
                            .intercept(chain -> {
                                if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                                    return CoverDisplay.IME_TARGET_CANDIDATE_HEIGHT_PX;
                                }
                                return chain.proceed();
                            });
                    } catch (Throwable ignored) {}

                    // In ROTATION_180 these lower and main keyboard height queries, and the two
                    // bounded ones below, return 712 px.
                    String[] lowerHeightNames = {"D0", "j0"};
                    for (String lowerHeightName : lowerHeightNames) {
                        try {
                            module.hook(utilsClass.getDeclaredMethod(
                                    lowerHeightName, keyboardClass))
                                .intercept(chain -> {
                                    if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                                        return 712;
                                    }
                                    return chain.proceed();
                                });
                        } catch (Throwable ignored) {}
                    }
                    String[] mainHeightNames = {"E0", "k0"};
                    for (String mainHeightName : mainHeightNames) {
                        try {
                            module.hook(utilsClass.getDeclaredMethod(
                                    mainHeightName, utilsClass,
                                    keyboardClass, int.class, Object.class))
                                .intercept(chain -> {
                                    if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                                        return 712;
                                    }
                                    return chain.proceed();
                                });
                        } catch (Throwable ignored) {}
                    }
                    String[] boundedHeightClasses = {
                        "com.tencent.wetype.plugin.hld.utils.m1$J",
                        "com.tencent.wetype.plugin.hld.utils.m1$n"};
                    for (String boundedHeightClass : boundedHeightClasses) {
                        try {
                            module.hook(classLoader.loadClass(boundedHeightClass)
                                    .getDeclaredMethod("a", keyboardClass))
                                .intercept(chain -> {
                                    if (imeCoverActive && imeRotation == Surface.ROTATION_180) {
                                        return 712;
                                    }
                                    return chain.proceed();
                                });
                        } catch (Throwable ignored) {}
                    }

                    // These methods return height models of class a7.b, and their hooks pass each
                    // result through adjustWeTypeHeightModel after the original runs.
                    Class<?> iUtilsClass = classLoader.loadClass(
                        "com.tencent.wetype.plugin.hld.utils.i1");
                    Class<?> layoutInfoClass = classLoader.loadClass("a7.b");
                    Field edgeInsetsField = layoutInfoClass.getDeclaredField("d");
                    Field lateralContentInsetField = layoutInfoClass.getDeclaredField("e");
                    edgeInsetsField.setAccessible(true);
                    lateralContentInsetField.setAccessible(true);
                    module.hook(iUtilsClass.getDeclaredMethod("W0", keyboardClass))
                        .intercept(chain -> {
                            Object value = chain.proceed();
                            adjustWeTypeHeightModel(value, edgeInsetsField,
                                lateralContentInsetField);
                            return value;
                        });
                    try {
                        module.hook(iUtilsClass.getDeclaredMethod(
                                "Y0", keyboardClass, boolean.class))
                            .intercept(chain -> {
                                Object value = chain.proceed();
                                adjustWeTypeHeightModel(value, edgeInsetsField,
                                    lateralContentInsetField);
                                return value;
                            });
                    } catch (Throwable ignored) {}
                    try {
                        module.hook(utilsClass.getDeclaredMethod("G0", keyboardClass))
                            .intercept(chain -> {
                                Object value = chain.proceed();
                                adjustWeTypeHeightModel(value, edgeInsetsField,
                                    lateralContentInsetField);
                                return value;
                            });
                    } catch (Throwable ignored) {}
                    try {
                        module.hook(utilsClass.getDeclaredMethod(
                                "H0", utilsClass, keyboardClass, int.class, Object.class))
                            .intercept(chain -> {
                                Object value = chain.proceed();
                                adjustWeTypeHeightModel(value, edgeInsetsField,
                                    lateralContentInsetField);
                                return value;
                            });
                    } catch (Throwable ignored) {}
                    try {
                        module.hook(classLoader.loadClass(
                            "com.tencent.wetype.plugin.hld.utils.m1$L")
                            .getDeclaredMethod("a", keyboardClass)).intercept(chain -> {
                            Object value = chain.proceed();
                            adjustWeTypeHeightModel(value, edgeInsetsField,
                                lateralContentInsetField);
                            return value;
                        });
                    } catch (Throwable ignored) {}
                    ModLog.i(TAG, "installed WeType classLoader hooks cl="
                        + classLoader);
                } catch (Throwable t) {
                    Log.w(TAG, "WeType m1 hooks failed for cl=" + classLoader, t);
                }
            }

            // From here on the hooks are process-wide, so this flag keeps them from being added
            // once per class loader.
            if (weTypeViewHooksInstalled) return;
            weTypeViewHooksInstalled = true;
            // Every call that reaches FrameLayout.onMeasure passes through here, so the class name
            // is checked first and all other views proceed unchanged.
            module.hook(FrameLayout.class.getDeclaredMethod("onMeasure",
                    int.class, int.class))
                .intercept(chain -> {
                    try {
                        Object thisObj = chain.getThisObject();
                        if (!(thisObj instanceof View)) {
                            return chain.proceed();
                        }
                        View view = (View) thisObj;
                        String cn = view.getClass().getName();
                        boolean isRootView = "com.tencent.wetype.plugin.hld.view.ImeRootView".equals(cn);
                        // In an input-method process with cover mode active, the decor view does
                        // three things. It re-adapts the service if the rotation changed since the
                        // last adaptation, reapplies the root's layout state, and is measured at
                        // exactly the cover IME width.
                        if (imeProcess && "com.android.internal.policy.DecorView".equals(cn)
                                && imeCoverActive) {
                            int currentRotation = getDisplayRotation(view.getContext());
                            if (currentRotation != imeRotation) {
                                Context activeService =
                                    activeImeServiceRef != null
                                        ? activeImeServiceRef.get() : null;
                                adaptImeServiceContextAndWindow(
                                    activeService != null ? activeService : view.getContext(),
                                    true);
                            }
                            View root = lastWeTypeRootViewRef != null
                                ? lastWeTypeRootViewRef.get() : null;
                            if (root != null) applyWeTypeCoverLayoutState(root);
                            // Force the IME decor view to the cover IME width.
                            int targetWidth = CoverDisplay.coverImeWidth(imeRotation);
                            // Only the width spec is replaced; the height spec passes through.
                            int originalWidthSize = View.MeasureSpec.getSize((Integer) chain.getArg(0));
                            if (originalWidthSize != targetWidth) {
                                return chain.proceed(new Object[] {
                                    View.MeasureSpec.makeMeasureSpec(
                                        targetWidth, View.MeasureSpec.EXACTLY),
                                    chain.getArg(1)
                                });
                            }
                        } else if (isRootView) {
                            // The root view is remembered here, so hooks without a view reference
                            // find the latest one.
                            lastWeTypeRootViewRef = new WeakReference<>(view);
                            int currentRotation = getDisplayRotation(view.getContext());
                            Context activeService = activeImeServiceRef != null
                                ? activeImeServiceRef.get() : null;
                            if (imeCoverActive && currentRotation != imeRotation) {
                                adaptImeServiceContextAndWindow(
                                    activeService != null ? activeService : view.getContext(),
                                    true);
                            }
                            // A new root, or a cached width that does not match the current
                            // rotation's target, triggers a rebuild. Leaving cover mode with a
                            // positive cached width triggers the rebuild back, with width 0.
                            if (imeCoverActive && (lastWeTypeAdaptedRootRef == null
                                    || lastWeTypeAdaptedRootRef.get() != view
                                    || lastImeAdaptedWidth
                                        != CoverDisplay.coverImeWidth(imeRotation))) {
                                updateWeTypeCache(activeService != null ? activeService : view.getContext(),
                                    CoverDisplay.coverImeWidth(imeRotation));
                            } else if (!imeCoverActive && lastImeAdaptedWidth > 0) {
                                updateWeTypeCache(activeService != null
                                    ? activeService : view.getContext(), 0);
                            }
                            applyWeTypeCoverLayoutState(view);
                            if (imeCoverActive) {
                                int targetWidth = CoverDisplay.coverImeWidth(imeRotation);
                                int originalWidthSpec = (Integer) chain.getArg(0);
                                int originalHeightSpec = (Integer) chain.getArg(1);
                                int widthSpec = View.MeasureSpec.makeMeasureSpec(
                                    targetWidth, View.MeasureSpec.EXACTLY);
                                int heightSpec = originalHeightSpec;
                                // The height becomes exact at the layout params height when that
                                // is positive and differs from the offered size. For example, a
                                // params height of 500 against a spec of 900 yields EXACTLY 500.
                                ViewGroup.LayoutParams currentLp = view.getLayoutParams();
                                if (currentLp != null && currentLp.height > 0
                                        && View.MeasureSpec.getSize(originalHeightSpec)
                                            != currentLp.height) {
                                    heightSpec = View.MeasureSpec
                                        .makeMeasureSpec(currentLp.height,
                                            View.MeasureSpec.EXACTLY);
                                }
                                // proceed is called with new specs only when one of them changed.
                                if (widthSpec != originalWidthSpec
                                        || heightSpec != originalHeightSpec) {
                                    return chain.proceed(new Object[] {
                                        widthSpec, heightSpec });
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    return chain.proceed();
                });
            // Draws the unified header and the cover IME top border around the WeType root.
            module.hook(ViewGroup.class.getDeclaredMethod("dispatchDraw", Canvas.class))
                .intercept(chain -> {
                    // The draw hook acts only on ImeRootView; other views and non-Canvas arguments
                    // proceed unchanged.
                    Object thisObj = chain.getThisObject();
                    if (!(thisObj instanceof View)) {
                        return chain.proceed();
                    }
                    View view = (View) thisObj;
                    if (!"com.tencent.wetype.plugin.hld.view.ImeRootView".equals(
                            view.getClass().getName())) {
                        return chain.proceed();
                    }
                    Object canvasObj = chain.getArg(0);
                    if (!(canvasObj instanceof Canvas)) {
                        return chain.proceed();
                    }
                    Canvas canvas = (Canvas) canvasObj;
                    try {
                        lastWeTypeRootViewRef = new WeakReference<>(view);
                        applyWeTypeCoverLayoutState(view);
                        if (!imeCoverActive) return chain.proceed();
                        int viewWidth = view.getWidth();
                        int viewHeight = view.getHeight();
                        if (viewWidth <= 0 || viewHeight <= 0) return chain.proceed();
                        boolean reverseRotation = imeRotation == Surface.ROTATION_180;
                        // The canvas is saved so that restoreToCount undoes the clip.
                        int saved = canvas.save();
                        // In ROTATION_180, drawing is clipped to the curved outline from
                        // ensureCoverImePaths.
                        if (reverseRotation) {
                            ensureCoverImePaths(viewWidth, viewHeight);
                            canvas.clipPath(cachedCoverImeClipPath);
                        }
                        // The header background is drawn before the children so they paint over
                        // it, and the border after them so it lies on top.
                        drawWeTypeUnifiedHeaderBackground(canvas, view, viewWidth);
                        chain.proceed();
                        if (reverseRotation && cachedCoverImeBorderPath != null
                                && coverImeTopBorderPaint != null) {
                            canvas.drawPath(cachedCoverImeBorderPath, coverImeTopBorderPaint);
                        } else if (!reverseRotation && coverImeTopBorderPaint != null) {
                            // A 1.5 px stroke centred on y = 0.75 covers y from 0 to 1.5, inside
                            // the view's top edge.
                            canvas.drawLine(0f, .75f, viewWidth, .75f,
                                coverImeTopBorderPaint);
                        }
                        canvas.restoreToCount(saved);
                        // Returns null because dispatchDraw already ran inside this hook.
                        return null;
                    } catch (Throwable ignored) {}
                    return chain.proceed();
                });
        } catch (Throwable t) {
            Log.w(TAG, "WeType cover hooks skipped", t);
        }
    }

    /**
     * Adjusts the WeType root's children for the current mode. It expects the top bar at index 0
     * and the content at index 1. The candidate view is the first child of a LinearLayout in the
     * content whose class name ends with ImeCandidateView. It sets that view's left margin and
     * background, the expand layout's alpha and the content width. Roots with fewer than two
     * children are left as they are.
     */
    private static void applyWeTypeCoverLayoutState(View root) {
        if (!(root instanceof ViewGroup)) return;
        ViewGroup rv = (ViewGroup) root;
        if (rv.getChildCount() < 2) return;
        try {
            View topBar = rv.getChildAt(0);
            View expandLayout = null;
            if (topBar instanceof ViewGroup) {
                ViewGroup topBarVg = (ViewGroup) topBar;
                // The expand layout is the top bar's first child, and is taken only when the top
                // bar has at least two children.
                if (topBarVg.getChildCount() >= 2)
                    expandLayout = topBarVg.getChildAt(0);
            }
            View contentView = rv.getChildAt(1);
            ViewGroup contentVg = contentView instanceof ViewGroup
                ? (ViewGroup) contentView : null;

            View candidateView = null;
            if (contentVg != null) {
                for (int i = 0; i < contentVg.getChildCount(); i++) {
                    View child = contentVg.getChildAt(i);
                    if (child instanceof LinearLayout) {
                        LinearLayout ll = (LinearLayout) child;
                        if (ll.getChildCount() > 0) {
                            View maybeCandidate = ll.getChildAt(0);
                            if (maybeCandidate != null) {
                                String cn = maybeCandidate.getClass().getName();
                                if (cn.endsWith("ImeCandidateView")) {
                                    candidateView = maybeCandidate;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (candidateView != null) {
                ViewGroup.LayoutParams lp = candidateView.getLayoutParams();
                // The left margin is the rotation's candidate inset while active and 0 otherwise;
                // the width is forced to MATCH_PARENT in both cases.
                int leftInset = imeCoverActive
                    ? CoverDisplay.coverImeCandidateLeftInset(imeRotation)
                    : 0;
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) lp;
                    if (mlp.leftMargin != leftInset
                            || mlp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                        mlp.leftMargin = leftInset;
                        mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        candidateView.setLayoutParams(mlp);
                    }
                }
                // Clear the candidate background while cover mode is active and restore
                // it once cover mode ends.
                if (imeCoverActive) {
                    Drawable current = candidateView.getBackground();
                    if (current != null) {
                        synchronized (savedCandidateBackgrounds) {
                            // putIfAbsent keeps the background saved first, even if the view gets
                            // another background while cover mode is active, so the original is
                            // the one restored.
                            savedCandidateBackgrounds.putIfAbsent(candidateView, current);
                        }
                        candidateView.setBackground(null);
                    }
                } else {
                    Drawable saved;
                    synchronized (savedCandidateBackgrounds) {
                        saved = savedCandidateBackgrounds.remove(candidateView);
                    }
                    // The saved background is restored only when the view still has none, so a
                    // background the app set in the meantime is kept.
                    if (saved != null && candidateView.getBackground() == null) {
                        candidateView.setBackground(saved);
                    }
                }
            }

            if (expandLayout != null) {
                // While active the expand layout is fully transparent, and afterwards fully
                // opaque; setAlpha is called only on a change.
                float targetAlpha = imeCoverActive ? 0f : 1f;
                if (expandLayout.getAlpha() != targetAlpha) {
                    expandLayout.setAlpha(targetAlpha);
                }
            }

            // The content width follows the cover IME width only while cover mode is active.
            if (imeCoverActive && contentVg != null) {
                int targetWidth = CoverDisplay.coverImeWidth(imeRotation);
                ViewGroup.LayoutParams clp = contentVg.getLayoutParams();
                if (clp != null && clp.width != targetWidth) {
                    clp.width = targetWidth;
                    contentVg.setLayoutParams(clp);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Paints the header band behind the root's children, from y 0 to the logo section's height, or
     * to the candidate-height constant when the logo section is missing or unmeasured. A
     * ColorDrawable tab-strip background supplies the fill color. Any other drawable is stretched
     * over the header plus the tab-strip height and clipped to the header, so its pattern lines up
     * with the strip. Without a background, the fixed targetColor is used.
     */
    private static void drawWeTypeUnifiedHeaderBackground(Canvas canvas, View root, int width) {
        try {
            View tabStrip = null, logoSection = null;
            if (root instanceof ViewGroup) {
                ViewGroup rv = (ViewGroup) root;
                if (rv.getChildCount() > 0) {
                    View topBar = rv.getChildAt(0);
                    if (topBar instanceof ViewGroup) {
                        ViewGroup topBarVg = (ViewGroup) topBar;
                        if (topBarVg.getChildCount() >= 2) {
                            logoSection = topBarVg.getChildAt(0);
                            tabStrip = topBarVg.getChildAt(1);
                        }
                    }
                }
            }

            int headerHeight = (logoSection != null && logoSection.getHeight() > 0)
                ? logoSection.getHeight() : CoverDisplay.IME_TARGET_CANDIDATE_HEIGHT_PX;

            int targetColor = 0xFFEBEBEB;
            Drawable bg = tabStrip != null ? tabStrip.getBackground() : null;
            if (bg instanceof ColorDrawable) {
                targetColor = ((ColorDrawable) bg).getColor();
                if (coverImeHeaderFillPaint == null)
                    coverImeHeaderFillPaint = new Paint();
                coverImeHeaderFillPaint.setColor(targetColor);
                canvas.drawRect(0, 0, width, headerHeight, coverImeHeaderFillPaint);
            } else if (bg != null) {
                // The drawable's bounds are saved and restored, so the tab strip's own drawing is
                // unaffected.
                Rect savedBounds = new Rect(bg.getBounds());
                int totalHeight = headerHeight + (tabStrip != null ? tabStrip.getHeight() : 0);
                bg.setBounds(0, 0, width, totalHeight);
                int saved = canvas.save();
                canvas.clipRect(0, 0, width, headerHeight);
                bg.draw(canvas);
                canvas.restoreToCount(saved);
                bg.setBounds(savedBounds);
            } else {
                if (coverImeHeaderFillPaint == null)
                    coverImeHeaderFillPaint = new Paint();
                coverImeHeaderFillPaint.setColor(targetColor);
                canvas.drawRect(0, 0, width, headerHeight, coverImeHeaderFillPaint);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the clip and border paths for a w-by-h root, reusing the cached paths when the size
     * is unchanged. Points lie every 20 px along x at the table's y offsets and are smoothed with
     * quadratic curves through segment midpoints. The first segment is a straight line to the
     * first midpoint, each middle sample is a control point ending at the next midpoint, and the
     * last curve ends on the final sample. The border follows the same curve 0.75 px lower.
     */
    private static void ensureCoverImePaths(int w, int h) {
        if (cachedCoverImeClipPath != null && cachedCoverImePathW == w && cachedCoverImePathH == h)
            return;
        cachedCoverImePathW = w;
        cachedCoverImePathH = h;
        Path clip = new Path();
        Path border = new Path();
        int n = SOGOU_CAMERA_CURVE_OFFSETS.length;
        float y0 = SOGOU_CAMERA_CURVE_OFFSETS[0];
        clip.moveTo(0, y0);
        border.moveTo(0, y0 + .75f);
        for (int i = 0; i < n - 1; i++) {
            float cx = i * 20f, cy = SOGOU_CAMERA_CURVE_OFFSETS[i];
            float nx = (i + 1) * 20f, ny = SOGOU_CAMERA_CURVE_OFFSETS[i + 1];
            if (i == 0) {
                // For i = 0, with offsets 0 and 3, the line ends at the midpoint (10, 1.5).
                float mx = (cx + nx) * .5f, my = (cy + ny) * .5f;
                clip.lineTo(mx, my);
                border.lineTo(mx, my + .75f);
            } else if (i < n - 2) {
                float mx = (nx + cx) * .5f, my = (ny + cy) * .5f;
                clip.quadTo(cx, cy, mx, my);
                border.quadTo(cx, cy + .75f, mx, my + .75f);
            } else {
                clip.quadTo(cx, cy, nx, ny);
                border.quadTo(cx, cy + .75f, nx, ny + .75f);
            }
        }
        // From the curve's end at (400, 0) the clip runs along y = 0 to the right edge, then down
        // to the bottom and back, enclosing the area below the curve.
        clip.lineTo(w, 0);
        clip.lineTo(w, h);
        clip.lineTo(0, h);
        clip.close();
        // The border stops at the right edge and is not closed, so only the top line is stroked.
        border.lineTo(w, .75f);
        cachedCoverImeClipPath = clip;
        cachedCoverImeBorderPath = border;
        // The border paint is created once, on the first path build.
        if (coverImeTopBorderPaint == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(0x1A000000);
            coverImeTopBorderPaint = paint;
        }
    }

    /**
     * Membership test against the weak compat set.
     */
    private static boolean isCompatActivityResources(Resources resources) {
        return resources != null && compatActivityResources.contains(resources);
    }

    private static volatile Field displayResourcesField;

    /**
     * Reads the Display's hidden mResources field, caching the Field, and answers whether it
     * belongs to a compat activity. The voice-assistant display hooks leave such displays
     * unchanged.
     */
    private static boolean isDisplayUsingCompatResources(Display display) {
        if (display == null) return false;
        try {
            Field displayResourcesField = AppCompatibility.displayResourcesField;
            if (displayResourcesField == null) {
                displayResourcesField = Display.class.getDeclaredField("mResources");
                displayResourcesField.setAccessible(true);
                AppCompatibility.displayResourcesField = displayResourcesField;
            }
            Object resources = displayResourcesField.get(display);
            return resources instanceof Resources
                && isCompatActivityResources((Resources) resources);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when the configuration's window max bounds have exactly the given size;
     * adaptNativeCoverConfig uses it to recognise an object that is already adapted.
     */
    private static boolean hasWindowBounds(Configuration config, int width, int height) {
        if (config == null) return false;
        try {
            Field windowConfigurationField = AppCompatibility.windowConfigurationField;
            if (windowConfigurationField == null) {
                windowConfigurationField = Configuration.class.getDeclaredField("windowConfiguration");
                windowConfigurationField.setAccessible(true);
                AppCompatibility.windowConfigurationField = windowConfigurationField;
            }
            Object wc = windowConfigurationField.get(config);
            if (wc == null) return false;
            Method wcGetMaxBoundsMethod = AppCompatibility.wcGetMaxBoundsMethod;
            if (wcGetMaxBoundsMethod == null) {
                wcGetMaxBoundsMethod = wc.getClass().getMethod("getMaxBounds");
                AppCompatibility.wcGetMaxBoundsMethod = wcGetMaxBoundsMethod;
            }
            Object value = wcGetMaxBoundsMethod.invoke(wc);
            if (value instanceof Rect) {
                Rect bounds = (Rect) value;
                return bounds.width() == width && bounds.height() == height;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * True in the voice-assistant process when the runtime is active and immersive mode and compat
     * are enabled for that package.
     */
    private static boolean voiceAssistOverlayAdapting() {
        return voiceAssistProcess && FrameworkRuntime.active() && ModuleConfig.immersiveEnabled()
            && ModuleConfig.compatEnabled(VOICEASSIST_PKG);
    }

    /**
     * Anything that is not a DisplayCutout, including null, counts as empty. So does a cutout with
     * zero safe insets and no bounding rects, and an exception also answers true.
     */
    private static boolean isEmptyCutout(Object value) {
        if (!(value instanceof DisplayCutout)) return true;
        DisplayCutout c = (DisplayCutout) value;
        try {
            return c.getSafeInsetLeft() == 0 && c.getSafeInsetTop() == 0
                && c.getSafeInsetRight() == 0 && c.getSafeInsetBottom() == 0
                && c.getBoundingRects().isEmpty();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static volatile Method getFlipFoldedCutoutMethod;

    /**
     * Finds a cutout to report for the outer display. A null display means the default real
     * display. A non-outer default display clears the outer flags and answers null, while an outer
     * default display sets them. The hidden getFlipFoldedCutout is tried first, then the real
     * default display's own cutout, and finally the cutout CoverDisplay builds for the display's
     * rotation.
     */
    private static DisplayCutout resolveOuterFoldedCutout(Display display) {
        try {
            Display realDisplay = null;
            if (display == null) {
                Class<?> dmgCls = Class.forName("android.hardware.display.DisplayManagerGlobal");
                Object dmg = dmgCls.getDeclaredMethod("getInstance").invoke(null);
                if (dmg != null) {
                    display = (Display) dmg.getClass()
                        .getDeclaredMethod("getRealDisplay", int.class)
                        .invoke(dmg, Display.DEFAULT_DISPLAY);
                }
                realDisplay = display;
            }
            if (display == null || !CoverDisplay.isOuterDisplay(display)) {
                if (display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY
                        && outerProcess) {
                    outerProcess = false;
                    portraitProcess = false;
                }
                return null;
            }
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY) {
                outerProcess = true;
                portraitProcess = CoverDisplay.isOuterPortraitDisplay(display);
            }
            try {
                Method getFlipFoldedCutout = getFlipFoldedCutoutMethod;
                if (getFlipFoldedCutout == null) {
                    getFlipFoldedCutout = Display.class.getDeclaredMethod("getFlipFoldedCutout");
                    getFlipFoldedCutout.setAccessible(true);
                    getFlipFoldedCutoutMethod = getFlipFoldedCutout;
                }
                Object folded = getFlipFoldedCutout.invoke(display);
                if (folded instanceof DisplayCutout && !isEmptyCutout(folded)) {
                    return (DisplayCutout) folded;
                }
            } catch (Throwable ignored) {}

            // The real default display is looked up here only when the caller supplied a display.
            if (realDisplay == null) {
                try {
                    Class<?> dmgCls = Class.forName("android.hardware.display.DisplayManagerGlobal");
                    Object dmg = dmgCls.getDeclaredMethod("getInstance").invoke(null);
                    if (dmg != null) {
                        realDisplay = (Display) dmg.getClass()
                            .getDeclaredMethod("getRealDisplay", int.class)
                            .invoke(dmg, Display.DEFAULT_DISPLAY);
                    }
                } catch (Throwable ignored) {}
            }
            if (realDisplay != null && CoverDisplay.isOuterDisplay(realDisplay)) {
                DisplayCutout cutout = realDisplay.getCutout();
                if (!isEmptyCutout(cutout)) return cutout;
            }

            // Fall back to the module's own outer display cutout.
            return CoverDisplay.buildOuterDisplayCutout(display.getRotation());
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Sets the voice-assistant process's display flags from the default display and rewrites its
     * metrics and configurations to the native-cover target. When adapting is off it restores the
     * overrides. On the inner display it clears the compat flag, and restores only if the process
     * had been outer.
     */
    private static void syncVoiceAssistDisplayState(Context context) {
        if (!voiceAssistProcess) return;
        if (!voiceAssistOverlayAdapting()) {
            restoreOverrides(outerProcess);
            return;
        }
        Display display = null;
        try {
            if (context != null) {
                DisplayManager dm = context.getSystemService(DisplayManager.class);
                if (dm != null) display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            }
            if (display == null) {
                Class<?> dmgCls = Class.forName("android.hardware.display.DisplayManagerGlobal");
                Object dmg = dmgCls.getDeclaredMethod("getInstance").invoke(null);
                if (dmg != null) {
                    Method getRealDisplay = dmg.getClass()
                        .getDeclaredMethod("getRealDisplay", int.class);
                    display = (Display) getRealDisplay.invoke(dmg, Display.DEFAULT_DISPLAY);
                }
            }
        } catch (Throwable ignored) {}
        // Without a display, the flags stay as they were.
        if (display == null) return;

        boolean wasOuterProcess = outerProcess;
        boolean outer = CoverDisplay.isOuterDisplay(display);
        outerProcess = outer;
        portraitProcess = outer && CoverDisplay.isOuterPortraitDisplay(display);
        if (!outer) {
            voiceAssistCompatActivityActive = false;
            if (wasOuterProcess) restoreOverrides(false);
            return;
        }

        int[] target = nativeCoverTarget(portraitProcess);
        Context appContext = context != null && context.getApplicationContext() != null
            ? context.getApplicationContext() : context;
        for (Resources r : new Resources[] {
                context != null ? context.getResources() : null,
                appContext != null ? appContext.getResources() : null,
                Resources.getSystem()}) {
            if (r == null) continue;
            // Compat activity Resources are skipped, so those windows keep their own values.
            if (isCompatActivityResources(r)) continue;
            overrideMetrics(r.getDisplayMetrics(), target[0], target[1], CoverDisplay.DENSITY_DPI);
            adaptNativeCoverConfig(r.getConfiguration(), target);
        }
    }

    // Application context of the voice assistant, captured in inspectPackage. Weak to
    // avoid pinning the application.
    private static volatile WeakReference<Context> voiceAssistAppContextRef;

    /**
     * Registers a main-looper listener that resyncs whenever the default display is added, removed
     * or changed. The registered flag is set before the call, so a registration that fails is not
     * attempted again.
     */
    private static void registerVoiceAssistDisplayListener(Context context) {
        if (context == null || voiceAssistDisplayListenerRegistered) return;
        try {
            Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
            DisplayManager dm = appContext.getSystemService(DisplayManager.class);
            if (dm == null) return;
            WeakReference<Context> contextRef = new WeakReference<>(appContext);
            voiceAssistDisplayListenerRegistered = true;
            dm.registerDisplayListener(new DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int displayId) {
                    // The context stored by inspectPackage is preferred; the listener's own weak
                    // reference is used only when that field is unset.
                    if (displayId == Display.DEFAULT_DISPLAY) {
                        syncVoiceAssistDisplayState(voiceAssistAppContextRef != null
                            ? voiceAssistAppContextRef.get() : contextRef.get());
                    }
                }
                @Override public void onDisplayRemoved(int displayId) {
                    if (displayId == Display.DEFAULT_DISPLAY) {
                        syncVoiceAssistDisplayState(voiceAssistAppContextRef != null
                            ? voiceAssistAppContextRef.get() : contextRef.get());
                    }
                }
                @Override public void onDisplayChanged(int displayId) {
                    if (displayId == Display.DEFAULT_DISPLAY) {
                        syncVoiceAssistDisplayState(voiceAssistAppContextRef != null
                            ? voiceAssistAppContextRef.get() : contextRef.get());
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Throwable t) {
            Log.w(TAG, "voiceassist display listener skipped", t);
        }
    }

    /**
     * Writes the cover target straight into a metrics object, bypassing overrideMetrics, so no
     * snapshot is kept. Density is set to 3.25 and the font-scale ratio is kept.
     */
    private static void applyRealCoverMetrics(DisplayMetrics metrics, int[] target) {
        float ratio = metrics.density > 0f && metrics.scaledDensity > 0f
            ? metrics.scaledDensity / metrics.density : 1f;
        metrics.widthPixels = target[0];
        metrics.heightPixels = target[1];
        metrics.densityDpi = CoverDisplay.DENSITY_DPI;
        metrics.density = 3.25f;
        metrics.scaledDensity = metrics.density * ratio;
    }

    /**
     * Hooks Display queries and the Application and Service callbacks in the voice-assistant
     * process, so that while adapting, the outer display reports the native-cover values.
     */
    private static void installVoiceAssistClientHooks(XposedModule module) {
        try {
            Method getCutout = Display.class.getDeclaredMethod("getCutout");
            module.hook(getCutout).intercept(chain -> {
                // Guard against re-entry while the cover cutout is resolved.
                if (Boolean.TRUE.equals(resolvingDisplayCutout.get())) {
                    return chain.proceed();
                }
                // Set before proceed, so any getCutout reached during the framework call or the
                // resolution below passes through unchanged.
                resolvingDisplayCutout.set(Boolean.TRUE);
                Object result;
                try {
                    result = chain.proceed();
                } catch (Throwable t) {
                    resolvingDisplayCutout.remove();
                    throw t;
                }
                try {
                    // An empty cutout on an outer display that does not belong to compat resources
                    // is replaced by the resolved outer cutout.
                    if (isEmptyCutout(result)
                            && chain.getThisObject() instanceof Display) {
                        Display display = (Display) chain.getThisObject();
                        if (!isDisplayUsingCompatResources(display)
                                && shouldExposeVoiceAssistCoverCutout(
                                    voiceAssistProcess, CoverDisplay.isOuterDisplay(display),
                                    false, ModuleConfig.immersiveEnabled(),
                                    ModuleConfig.compatEnabled(VOICEASSIST_PKG))) {
                            DisplayCutout cutout = resolveOuterFoldedCutout(display);
                            if (cutout != null) {
                                resolvingDisplayCutout.remove();
                                return cutout;
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                resolvingDisplayCutout.remove();
                return result;
            });
        } catch (Throwable t) {
            Log.w(TAG, "Display.getCutout hook unavailable", t);
        }
        try {
            Method getRealMetrics = Display.class.getDeclaredMethod(
                "getRealMetrics", DisplayMetrics.class);
            // After the framework fills the metrics, a default display that is not outer clears
            // the flags and, if the process had been outer, restores the overrides; an outer
            // default display sets the flags. While adapting, outer displays then report the
            // native-cover target.
            module.hook(getRealMetrics).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Display display = (Display) chain.getThisObject();
                    DisplayMetrics metrics = (DisplayMetrics) chain.getArg(0);
                    if (display != null) {
                        boolean outer = CoverDisplay.isOuterDisplay(display);
                        int displayId = display.getDisplayId();
                        if (displayId == Display.DEFAULT_DISPLAY) {
                            if (!outer) {
                                if (outerProcess) {
                                    outerProcess = false; portraitProcess = false;
                                    voiceAssistCompatActivityActive = false;
                                    restoreOverrides(false);
                                }
                                return result;
                            }
                            outerProcess = true;
                            portraitProcess = CoverDisplay.isOuterPortraitDisplay(display);
                        }
                        if (outer && metrics != null && voiceAssistOverlayAdapting()
                                && !isDisplayUsingCompatResources(display)) {
                            // Portrait is taken from this display's rotation rather than from
                            // portraitProcess, since this display need not be the default one.
                            applyRealCoverMetrics(metrics, nativeCoverTarget(
                                CoverDisplay.isPortraitRotation(display.getRotation())));
                        }
                    }
                } catch (Throwable ignored) {}
                return result;
            });
        } catch (Throwable t) {
            Log.w(TAG, "Display.getRealMetrics hook unavailable", t);
        }

        try {
            Method getRealSize = Display.class.getDeclaredMethod("getRealSize", Point.class);
            // Same rules for getRealSize, writing the target width and height into the Point.
            module.hook(getRealSize).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Display display = (Display) chain.getThisObject();
                    Point point = (Point) chain.getArg(0);
                    if (display != null) {
                        boolean outer = CoverDisplay.isOuterDisplay(display);
                        int displayId = display.getDisplayId();
                        if (displayId == Display.DEFAULT_DISPLAY) {
                            if (!outer) {
                                if (outerProcess) {
                                    outerProcess = false; portraitProcess = false;
                                    voiceAssistCompatActivityActive = false;
                                    restoreOverrides(false);
                                }
                                return result;
                            }
                            outerProcess = true;
                            portraitProcess = CoverDisplay.isOuterPortraitDisplay(display);
                        }
                        if (outer && point != null && voiceAssistOverlayAdapting()
                                && !isDisplayUsingCompatResources(display)) {
                            int[] target = nativeCoverTarget(
                                CoverDisplay.isPortraitRotation(display.getRotation()));
                            point.set(target[0], target[1]);
                        }
                    }
                } catch (Throwable ignored) {}
                return result;
            });
        } catch (Throwable t) {
            Log.w(TAG, "Display.getRealSize hook unavailable", t);
        }

        try {
            Method onConfigChanged = Application.class.getDeclaredMethod(
                "onConfigurationChanged", Configuration.class);
            // Syncs before and after the application handles the change, and rewrites the incoming
            // configuration while adapting, so both the callback and later reads see cover values.
            module.hook(onConfigChanged).intercept(chain -> {
                try {
                    Object contextObj = chain.getThisObject();
                    if (contextObj instanceof Context) {
                        syncVoiceAssistDisplayState((Context) contextObj);
                        if (outerProcess && voiceAssistOverlayAdapting()) {
                            Object configObj = chain.getArg(0);
                            if (configObj instanceof Configuration) {
                                adaptNativeCoverConfig((Configuration) configObj,
                                    nativeCoverTarget(portraitProcess));
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                Object result = chain.proceed();
                try {
                    Object contextObj = chain.getThisObject();
                    if (contextObj instanceof Context) {
                        syncVoiceAssistDisplayState((Context) contextObj);
                    }
                } catch (Throwable ignored) {}
                return result;
            });
        } catch (Throwable ignored) {}

        try {
            Method serviceOnCreate = Service.class.getDeclaredMethod("onCreate");
            // Services resync when created, both before and after their own onCreate.
            module.hook(serviceOnCreate).intercept(chain -> {
                try {
                    Object contextObj = chain.getThisObject();
                    if (contextObj instanceof Context) {
                        syncVoiceAssistDisplayState((Context) contextObj);
                    }
                } catch (Throwable ignored) {}
                Object result = chain.proceed();
                try {
                    Object contextObj = chain.getThisObject();
                    if (contextObj instanceof Context) {
                        syncVoiceAssistDisplayState((Context) contextObj);
                    }
                } catch (Throwable ignored) {}
                return result;
            });
        } catch (Throwable ignored) {}
        try {
            Method onConfigChanged = Service.class.getDeclaredMethod(
                "onConfigurationChanged", Configuration.class);
            // Same handling as the Application hook, applied to service configuration changes.
            module.hook(onConfigChanged).intercept(chain -> {
                try {
                    Object contextObj = chain.getThisObject();
                    if (contextObj instanceof Context) {
                        syncVoiceAssistDisplayState((Context) contextObj);
                        if (outerProcess && voiceAssistOverlayAdapting()) {
                            Object configObj = chain.getArg(0);
                            if (configObj instanceof Configuration) {
                                adaptNativeCoverConfig((Configuration) configObj,
                                    nativeCoverTarget(portraitProcess));
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                Object result = chain.proceed();
                try {
                    Object contextObj = chain.getThisObject();
                    if (contextObj instanceof Context) {
                        syncVoiceAssistDisplayState((Context) contextObj);
                    }
                } catch (Throwable ignored) {}
                return result;
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Returns {width px, height px, width dp, height dp}; landscape swaps both pairs.
     */
    private static int[] nativeCoverTarget(boolean portrait) {
        return portrait
            ? new int[]{CoverDisplay.WIDTH, CoverDisplay.HEIGHT, 372, 428}
            : new int[]{CoverDisplay.HEIGHT, CoverDisplay.WIDTH, 428, 372};
    }

    /**
     * Rewrites a Configuration to the native-cover target. Once installed, it acts only in an
     * outer process that has either an active, enabled native-cover activity or voice-assistant
     * adapting. An object already at the target, max bounds included, is left alone; otherwise it
     * is snapshotted and rewritten. Orientation follows the pixel target: a target 1000 wide and
     * 1200 high is portrait, and equal sides also count as portrait.
     */
    private static void adaptNativeCoverConfig(Configuration config, int[] target) {
        if (config == null) return;
        int ori = target[0] <= target[1]
            ? Configuration.ORIENTATION_PORTRAIT
            : Configuration.ORIENTATION_LANDSCAPE;
        synchronized (overriddenOriginals) {
            if (hookModule != null && (!outerProcess
                    || ((!nativeCoverActivityActive || !nativeCoverCompatEnabled())
                        && !voiceAssistOverlayAdapting()))) return;
            if (config.densityDpi == CoverDisplay.DENSITY_DPI
                    && config.screenWidthDp == target[2]
                    && config.screenHeightDp == target[3]
                    && config.orientation == ori
                    && hasWindowBounds(config, target[0], target[1])) return;
            rememberConfig(config);
            config.densityDpi = CoverDisplay.DENSITY_DPI;
            config.screenWidthDp = target[2];
            config.screenHeightDp = target[3];
            config.smallestScreenWidthDp = Math.min(target[2], target[3]);
            config.orientation = ori;
            setWindowBounds(config, new Rect(0, 0, target[0], target[1]));
        }
    }

    /**
     * Applies the native-cover target to the activity, application and system Resources, choosing
     * portrait from the rotation of the activity's display; displays that are not outer are left
     * alone.
     */
    private static void ensureNativeCoverMetrics(Activity activity) {
        if (activity == null || !nativeCoverCompatEnabled()) return;
        try {
            Display display = activity.getDisplay();
            if (!CoverDisplay.isOuterDisplay(display)) return;
            int[] target = nativeCoverTarget(CoverDisplay.isPortraitRotation(display.getRotation()));
            for (Resources r : new Resources[] {
                    activity.getResources(),
                    activity.getApplicationContext() != null
                        ? activity.getApplicationContext().getResources() : null,
                    Resources.getSystem()}) {
                if (r != null) {
                    overrideMetrics(r.getDisplayMetrics(), target[0], target[1], CoverDisplay.DENSITY_DPI);
                    adaptNativeCoverConfig(r.getConfiguration(), target);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Hooks Resources.getDisplayMetrics and getConfiguration and rewrites the returned object on
     * every read. IME cover mode takes precedence. Otherwise the native-cover target is applied in
     * an outer process that has an active, enabled native-cover activity, or in the voice
     * assistant while adapting, for Resources outside the compat set.
     */
    private static void installMetricsHooks(XposedModule module) throws ReflectiveOperationException {
        Method getMetrics = Resources.class.getDeclaredMethod("getDisplayMetrics");
        module.hook(getMetrics).intercept(chain -> {
            Object result = chain.proceed();
            try {
                if (imeCoverActive) {
                    if (result instanceof DisplayMetrics) {
                        imeRotation = getDisplayRotation(null);
                        overrideMetrics((DisplayMetrics) result,
                            CoverDisplay.coverImeWidth(imeRotation),
                            CoverDisplay.coverImeDisplayHeight(imeRotation),
                            CoverDisplay.coverImeDensityDpi(imeRotation));
                    }
                } else if (outerProcess && ((nativeCoverActivityActive
                                && nativeCoverCompatEnabled())
                            || (voiceAssistOverlayAdapting()
                                && !isCompatActivityResources(
                                    (Resources) chain.getThisObject())))
                        && result instanceof DisplayMetrics) {
                    int[] target = nativeCoverTarget(portraitProcess);
                    overrideMetrics((DisplayMetrics) result, target[0], target[1], CoverDisplay.DENSITY_DPI);
                }
            } catch (Throwable ignored) {}
            return result;
        });
        Method getConfig = Resources.class.getDeclaredMethod("getConfiguration");
        module.hook(getConfig).intercept(chain -> {
            Object result = chain.proceed();
            try {
                if (imeCoverActive) {
                    if (result instanceof Configuration) {
                        Configuration cfg = (Configuration) result;
                        // A positive rotation read from the configuration itself updates
                        // imeRotation; a configuration at ROTATION_0 keeps the previous value.
                        int rot = getConfigRotation(cfg);
                        if (rot > 0) imeRotation = rot;
                        adaptImeConfig(cfg, imeRotation);
                    }
                } else if (outerProcess && ((nativeCoverActivityActive
                                && nativeCoverCompatEnabled())
                            || (voiceAssistOverlayAdapting()
                                && !isCompatActivityResources(
                                    (Resources) chain.getThisObject())))
                        && result instanceof Configuration) {
                    adaptNativeCoverConfig((Configuration) result, nativeCoverTarget(portraitProcess));
                }
            } catch (Throwable ignored) {}
            return result;
        });
    }

    /**
     * Decides whether a view belongs to an adapted voice-assistant window. A root whose params are
     * a system window type answers false, and an application window type answers true. Otherwise
     * compat Resources answer true, and the context chain is walked through at most 12 wrappers:
     * an Activity answers whether it is not native-cover, and a Service or Application answers
     * false. With no answer, the process flag is used.
     */
    private static boolean isVoiceAssistCompatView(View view) {
        if (view == null) return voiceAssistCompatActivityActive;
        try {
            View root = view.getRootView();
            if (root != null) {
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                if (lp instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
                    if (wlp.type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) return false;
                    if (wlp.type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
                            && wlp.type < WindowManager.LayoutParams.FIRST_SUB_WINDOW) return true;
                }
            }
            if (isCompatActivityResources(view.getResources())) return true;
            Context context = view.getContext();
            int depth = 0;
            while (context instanceof ContextWrapper && depth++ < 12) {
                if (context instanceof Activity) return !isNativeCoverFullscreenActivity((Activity) context);
                if (context instanceof Service || context instanceof Application) return false;
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof Activity) return !isNativeCoverFullscreenActivity((Activity) context);
            if (context instanceof Service || context instanceof Application) return false;
        } catch (Throwable ignored) {}
        return voiceAssistCompatActivityActive;
    }

    /**
     * Outside the voice assistant this is resourcePatchActive. Inside it, the process-wide
     * conditions must hold, and then the insets' own tag, the dispatching thread's value or the
     * process flag decides, in that order.
     */
    private static boolean shouldClampWindowInsets(WindowInsets insets) {
        if (!voiceAssistProcess) return resourcePatchActive();
        if (nativeCoverActivityActive || !FrameworkRuntime.active() || !ModuleConfig.immersiveEnabled()
                || !ModuleConfig.compatEnabled(VOICEASSIST_PKG)
                || !outerProcess || !portraitProcess || isLiveDefaultDisplayInner()) return false;
        Boolean scopedValue = insets != null ? windowInsetsCompatTag.get(insets) : null;
        if (scopedValue == null) scopedValue = dispatchingCompatWindowInsets.get();
        return scopedValue != null ? scopedValue : voiceAssistCompatActivityActive;
    }

    /**
     * Exposes the outer cutout only for windows that are not compat windows, using the same order
     * of tag, thread value and process flag.
     */
    private static boolean shouldExposeVoiceAssistWindowInsetsCutout(WindowInsets insets) {
        if (!voiceAssistOverlayAdapting() || !outerProcess
                || isLiveDefaultDisplayInner()) return false;
        Boolean scopedValue = insets != null ? windowInsetsCompatTag.get(insets) : null;
        if (scopedValue == null) scopedValue = dispatchingCompatWindowInsets.get();
        boolean compatWindow = scopedValue != null
            ? scopedValue : voiceAssistCompatActivityActive;
        return shouldExposeVoiceAssistCoverCutout(voiceAssistProcess, outerProcess, compatWindow,
            ModuleConfig.immersiveEnabled(), ModuleConfig.compatEnabled(VOICEASSIST_PKG));
    }

    static boolean shouldExposeVoiceAssistCoverCutout(boolean voiceAssist, boolean outer,
            boolean compatWindow, boolean immersive, boolean compatEnabled) {
        return voiceAssist && outer && !compatWindow && immersive && compatEnabled;
    }

    /**
     * Tags each WindowInsets seen during dispatch with its window's compat answer. It is keyed by
     * identity because WindowInsets compares by content.
     */
    private static final WeakIdentityMap<Boolean> windowInsetsCompatTag = new WeakIdentityMap<>();

    /**
     * While the resource patch is active, status-bar height resources read through Resources
     * report COVER_APP_STATUS_BAR_PX. Inner-sized Resources are skipped, and in the voice
     * assistant only compat activity Resources are changed.
     */
    private static void installStatusHeightHooks(XposedModule module) throws ReflectiveOperationException {
        for (String methodName : new String[] {"getDimensionPixelSize", "getDimensionPixelOffset"}) {
            Method method = Resources.class.getDeclaredMethod(methodName, int.class);
            module.hook(method).intercept(chain -> {
                if (resourcePatchActive()) {
                    try {
                        Resources self = (Resources) chain.getThisObject();
                        if ((!voiceAssistProcess || isCompatActivityResources(self))
                                && !isInnerScreenResources(self)
                                && isStatusHeightResource(self, (int) chain.getArg(0)))
                            return CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                    } catch (Throwable ignored) {}
                }
                return chain.proceed();
            });
        }
        Method getDimension = Resources.class.getDeclaredMethod("getDimension", int.class);
        module.hook(getDimension).intercept(chain -> {
            if (resourcePatchActive()) {
                try {
                    Resources self = (Resources) chain.getThisObject();
                    if ((!voiceAssistProcess || isCompatActivityResources(self))
                            && !isInnerScreenResources(self)
                            && isStatusHeightResource(self, (int) chain.getArg(0)))
                        return (float) CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                } catch (Throwable ignored) {}
            }
            return chain.proceed();
        });

        Method getValue = Resources.class.getDeclaredMethod(
            "getValue", int.class, TypedValue.class, boolean.class);
        module.hook(getValue).intercept(chain -> {
            // getValue runs first so the framework fills the TypedValue; only its data word is
            // replaced afterwards.
            Object result = chain.proceed();
            if (resourcePatchActive()) {
                try {
                    Resources self = (Resources) chain.getThisObject();
                    if ((!voiceAssistProcess || isCompatActivityResources(self))
                            && !isInnerScreenResources(self)
                            && isStatusHeightResource(self, (int) chain.getArg(0))) {
                        // Complex value: mantissa 30, unit px, radix 23p0.
                        ((TypedValue) chain.getArg(1)).data = CoverResourceOverlay.COVER_APP_STATUS_BAR_PX << 8;
                    }
                } catch (Throwable ignored) {}
            }
            return result;
        });
    }

    private static void installClientInsetsHooks(XposedModule module) {
        // Types whose top inset is replaced: status bars, tappable element and display cutout.
        int topTypes = WindowInsets.Type.statusBars()
            | WindowInsets.Type.tappableElement()
            | WindowInsets.Type.displayCutout();
        int imeType = WindowInsets.Type.ime();
        try {
            Method dispatch = View.class.getDeclaredMethod(
                "dispatchApplyWindowInsets", WindowInsets.class);
            // Voice-assistant only: it records whether the receiving view is a compat view, tags
            // the incoming and returned insets with that answer, and restores the thread's
            // previous value in finally.
            module.hook(dispatch).intercept(chain -> {
                if (!voiceAssistProcess) {
                    return chain.proceed();
                }
                Boolean previous = dispatchingCompatWindowInsets.get();
                boolean compat = false;
                try {
                    Object thisValue = chain.getThisObject();
                    if (thisValue instanceof View) {
                        compat = isVoiceAssistCompatView((View) thisValue);
                        try {
                            dispatchingCompatWindowInsets.set(compat);
                            Object insets = chain.getArg(0);
                            if (insets instanceof WindowInsets) windowInsetsCompatTag.put(insets, compat);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
                try {
                    Object result = chain.proceed();
                    if (result instanceof WindowInsets) {
                        windowInsetsCompatTag.put((WindowInsets) result, compat);
                    }
                    return result;
                } finally {
                    if (previous != null) {
                        dispatchingCompatWindowInsets.set(previous);
                    } else {
                        dispatchingCompatWindowInsets.remove();
                    }
                }
            });
        } catch (ReflectiveOperationException ignored) {}

        // When clamping applies, a top inset within (0, MAX_STATUS_BAR_INSETS_TOP] is replaced for
        // a request that names a top type but not ime. Requests for status bars or tappable
        // element get COVER_APP_STATUS_BAR_PX, a cutout-only request gets 0, and the other sides
        // are kept.
        for (String methodName : new String[] {"getInsets", "getInsetsIgnoringVisibility"}) {
            try {
                Method method = WindowInsets.class.getDeclaredMethod(methodName, int.class);
                module.hook(method).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        Object insetsObj = chain.getThisObject();
                        WindowInsets insets = insetsObj instanceof WindowInsets
                            ? (WindowInsets) insetsObj : null;
                        if (shouldClampWindowInsets(insets) && result instanceof Insets) {
                            Insets value = (Insets) result;
                            if (value.top > 0 && value.top <= CoverDisplay.MAX_STATUS_BAR_INSETS_TOP) {
                                int requestedTypes = (int) chain.getArg(0);
                                if ((requestedTypes & topTypes) != 0 && (requestedTypes & imeType) == 0) {
                                    int top = (requestedTypes & (WindowInsets.Type.statusBars()
                                        | WindowInsets.Type.tappableElement())) != 0
                                        ? CoverResourceOverlay.COVER_APP_STATUS_BAR_PX : 0;
                                    return Insets.of(value.left, top, value.right, value.bottom);
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    return result;
                });
            } catch (ReflectiveOperationException ignored) {}
        }

        try {
            Method getCutout = WindowInsets.class.getDeclaredMethod("getDisplayCutout");
            // While clamping, the insets report no cutout at all. Otherwise, for non-compat
            // voice-assistant windows, an empty cutout may be replaced by the outer cutout.
            module.hook(getCutout).intercept(chain -> {
                Object insetsObj = chain.getThisObject();
                WindowInsets insets = insetsObj instanceof WindowInsets
                    ? (WindowInsets) insetsObj : null;
                if (shouldClampWindowInsets(insets)) return null;
                Object result = chain.proceed();
                try {
                    if (shouldExposeVoiceAssistWindowInsetsCutout(insets)
                            && isEmptyCutout(result)) {
                        DisplayCutout outer = resolveOuterFoldedCutout(null);
                        if (outer != null) return outer;
                    }
                } catch (Throwable ignored) {}
                return result;
            });
        } catch (ReflectiveOperationException ignored) {}

        // The older integer getters get the same clamp: a top within range becomes
        // COVER_APP_STATUS_BAR_PX.
        for (String methodName : new String[] {
                "getSystemWindowInsetTop", "getStableInsetTop"}) {
            try {
                Method method = WindowInsets.class.getDeclaredMethod(methodName);
                module.hook(method).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        Object insetsObj = chain.getThisObject();
                        WindowInsets insets = insetsObj instanceof WindowInsets
                            ? (WindowInsets) insetsObj : null;
                        if (shouldClampWindowInsets(insets)
                                && result instanceof Integer
                                && (Integer) result > 0
                                && (Integer) result <= CoverDisplay.MAX_STATUS_BAR_INSETS_TOP)
                            return CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                    } catch (Throwable ignored) {}
                    return result;
                });
            } catch (ReflectiveOperationException ignored) {}
        }

        try {
            // The rect is copied before its top changes, so the caller's Rect keeps its values.
            Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            module.hook(fit).intercept(chain -> {
                try {
                    Object receiver = chain.getThisObject();
                    View view = receiver instanceof View ? (View) receiver : null;
                    boolean applies;
                    if (voiceAssistProcess) {
                        applies = view != null && isVoiceAssistCompatView(view)
                            && !nativeCoverActivityActive
                            && FrameworkRuntime.active() && ModuleConfig.immersiveEnabled()
                            && ModuleConfig.compatEnabled(VOICEASSIST_PKG)
                            && outerProcess && portraitProcess
                            && !isInnerScreenContext(view.getContext());
                    } else {
                        applies = resourcePatchActive() && (view == null
                            || !isInnerScreenContext(view.getContext()));
                    }
                    if (applies) {
                        Object arg = chain.getArg(0);
                        if (arg instanceof Rect) {
                            Rect rect = (Rect) arg;
                            if (rect.top > 0 && rect.top <= CoverDisplay.MAX_STATUS_BAR_INSETS_TOP) {
                                Rect copy = new Rect(rect);
                                copy.top = CoverResourceOverlay.COVER_APP_STATUS_BAR_PX;
                                return chain.proceed(new Object[] {copy});
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                return chain.proceed();
            });
        } catch (ReflectiveOperationException ignored) {}
    }

    private static boolean isStatusHeightResource(Resources resources, int id) {
        if (id == 0 || resources == null) return false;
        // Framework ids (package 0x01) are shared; app ids are keyed per Resources.
        long key = (id >>> 24) == 0x01
            ? (id & 0xFFFFFFFFL)
            : (((long) System.identityHashCode(resources)) << 32) | (id & 0xFFFFFFFFL);
        // Worked keys: framework id 0x01050020 maps to key 0x01050020, while app id 0x7f070001 in
        // Resources with identity hash h maps to (h << 32) | 0x7f070001.
        Map<Long, Boolean> cache = statusHeightIdCache;
        Boolean cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            boolean result = isStatusHeightName(resources.getResourceEntryName(id));
            // Ids looked up after the cache holds 1024 entries are still answered, just not
            // cached; a failed name lookup answers false and caches nothing.
            if (cache.size() < 1024) {
                cache.put(key, result);
            }
            return result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches the three exact names and any name starting with "status_bar_height_".
     */
    private static boolean isStatusHeightName(String name) {
        if (name == null) return false;
        return name.equals("status_bar_height")
            || name.startsWith("status_bar_height_")
            || name.equals("all_in_one_status_bar_height")
            || name.equals("miui_status_bar_height");
    }

    /**
     * Sets outerProcess and portraitProcess from DisplayManagerGlobal's default real display; on
     * failure the flags stay unchanged.
     */
    private static void refreshProcessDisplayFallback() {
        try {
            Class<?> dmgCls = Class.forName("android.hardware.display.DisplayManagerGlobal");
            Object dmg = dmgCls.getDeclaredMethod("getInstance").invoke(null);
            if (dmg != null) {
                Display display = (Display) dmg.getClass()
                    .getDeclaredMethod("getRealDisplay", int.class)
                    .invoke(dmg, Display.DEFAULT_DISPLAY);
                if (display != null) setDisplay(display);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Broadcasts the launcher's resume or pause to the system UI package, only for FlipLauncher in
     * "com.miui.fliphome" and only while its display is on.
     */
    private static void homeEvent(Activity activity, boolean resumed) {
        if (!"com.miui.fliphome".equals(activity.getPackageName())
                || !"com.miui.fliphome.FlipLauncher"
                    .equals(activity.getClass().getName())) return;
        Display display = activity.getDisplay();
        if (display == null || display.getState() != Display.STATE_ON) return;
        activity.sendBroadcast(new Intent("io.github.garsavan.mixflip2cover.HOME")
            .setPackage("com.android.systemui")
            .putExtra("resumed", resumed));
    }

    /**
     * Updates the display flags from the context's display, or from the default display; in
     * "com.miui.fliphome" it also hands the context to WidgetAnchor.observe.
     */
    private static void updateContext(Context context) {
        if (context == null) return;
        if ("com.miui.fliphome".equals(packageName))
            WidgetAnchor.observe(context);
        Display display = null;
        try {
            display = context.getDisplay();
        } catch (Throwable ignored) {}
        if (display == null) {
            DisplayManager displayManager = context.getSystemService(DisplayManager.class);
            if (displayManager != null) display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        }
        setDisplay(display);
    }

    /**
     * A null display clears both flags.
     */
    private static void setDisplay(Display display) {
        if (display == null) {
            portraitProcess = false;
            outerProcess = false;
            return;
        }
        outerProcess = CoverDisplay.isOuterDisplay(display);
        portraitProcess = CoverDisplay.isOuterPortraitDisplay(display);
    }

    private static void updateMode(Activity activity) {
        if (activity != null) setDisplay(activity.getDisplay());
    }

    /**
     * Called from the lifecycle hooks, from attach and from the focus listener. The display mode
     * is set first, so outerProcess describes this activity's display when native-cover state is
     * decided. In the voice assistant, an activity joins the compat set when it is on the outer
     * display, is not native-cover, and has Resources distinct from the application and system
     * ones; otherwise it leaves the set.
     */
    private static void onActivityPreActive(Activity activity) {
        if (activity == null) return;
        updateMode(activity);
        boolean nativeCover = outerProcess && nativeCoverCompatEnabled()
            && isNativeCoverFullscreenActivity(activity);
        setNativeCoverActive(nativeCover);
        if (voiceAssistProcess) {
            try {
                Resources resources = activity.getResources();
                Resources applicationResources = activity.getApplicationContext() != null
                    ? activity.getApplicationContext().getResources() : null;
                if (!outerProcess || nativeCover || resources == null
                        || resources == applicationResources || resources == Resources.getSystem()) {
                    if (resources != null) compatActivityResources.remove(resources);
                } else {
                    compatActivityResources.add(resources);
                }
            } catch (Throwable ignored) {}
            voiceAssistCompatActivityActive = outerProcess && !nativeCover;
        }
        // Metrics are rewritten only after setNativeCoverActive, because overrideMetrics checks
        // that flag.
        if (nativeCover) ensureNativeCoverMetrics(activity);
    }

    /**
     * Recomputes the voice-assistant compat flag from a copy of startedActivities, ignoring the
     * given activity and any destroyed or finishing one. One non-native-cover activity on the
     * outer display is enough to set it.
     */
    private static void recomputeVoiceAssistCompatActivityState(Activity finishing) {
        if (!voiceAssistProcess) return;
        List<Activity> snapshot;
        synchronized (startedActivities) {
            snapshot = new ArrayList<>(startedActivities);
        }
        boolean active = false;
        for (Activity activity : snapshot) {
            if (activity == null || activity == finishing || activity.isDestroyed()
                    || activity.isFinishing()) continue;
            if (CoverDisplay.isOuterDisplay(activity.getDisplay())
                    && !isNativeCoverFullscreenActivity(activity)) {
                active = true;
                break;
            }
        }
        voiceAssistCompatActivityActive = active;
    }

    /**
     * Recomputes native-cover state from the activities that have a State, excluding the closing,
     * destroyed and finishing ones. Only a focused activity on the outer display that asks for
     * native cover keeps it active. The display flags come from the closing activity, or from the
     * default display when none is given.
     */
    private static void recomputeNativeCoverActivityState(Activity closing) {
        if (closing != null) {
            updateMode(closing);
        } else {
            refreshProcessDisplayFallback();
        }
        if (!nativeCoverCompatEnabled()) {
            setNativeCoverActive(false);
            return;
        }
        boolean active = false;
        for (Activity activity : new ArrayList<>(states.keySet())) {
            if (activity == null || activity == closing || activity.isDestroyed()
                    || activity.isFinishing()) continue;
            if (activity.hasWindowFocus()
                    && CoverDisplay.isOuterDisplay(activity.getDisplay())
                    && isNativeCoverFullscreenActivity(activity)) {
                active = true;
                break;
            }
        }
        setNativeCoverActive(active);
    }

    /**
     * Invokes the activity's H8 method reflectively, only for MiMiniPlayerActivity inside the
     * version window and only when H8 returns void.
     */
    private static void notifyMiMiniPlayerCutout(Activity activity) {
        if (activity == null
                || !"com.netease.cloudmusic.activity.MiMiniPlayerActivity"
                    .equals(activity.getClass().getName())
                || !versionIn(NETEASE_MIN, NETEASE_MAX_EXCLUSIVE)) return;
        try {
            Method callback = activity.getClass().getDeclaredMethod("H8");
            if (callback.getReturnType() == void.class) {
                callback.setAccessible(true);
                callback.invoke(activity);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Creates the State on first attach and reuses it after that; apply runs in both cases.
     */
    private static void attach(Activity activity) {
        if (activity == null) return;
        onActivityPreActive(activity);
        State state = states.get(activity);
        if (state == null) {
            state = new State(activity);
            states.put(activity, state);
        }
        state.apply();
    }

    /**
     * Packs physical size, rotation and the four settings into one long, so a change to any of
     * them changes the key. Rotation occupies the last decimal digit of the size part, and the
     * four flags fill the low four bits after the multiplication by 16. For 1080x2520, rotation 1
     * and all flags on: (10,800,000,000 + 25,200 + 1) * 16 + 15 = 172,800,403,231. A missing
     * display or mode gives -1.
     */
    private static long modeKey(Activity activity) {
        Display display = activity.getDisplay();
        if (display == null) return -1L;
        Display.Mode mode = display.getMode();
        if (mode == null) return -1L;
        return ((long) mode.getPhysicalWidth() * 10_000_000L
                + (long) mode.getPhysicalHeight() * 10L
                + display.getRotation()) * 16L
                + (FrameworkRuntime.active() ? 8L : 0L)
                + (ModuleConfig.immersiveEnabled() ? 4L : 0L)
                + (ModuleConfig.compatEnabled(packageName) ? 2L : 0L)
                + (ModuleConfig.hideAppNames() ? 1L : 0L);
    }

    /**
     * Weak reference compared by identity. The hash is fixed at construction, so a cleared key
     * taken from the queue still hashes to its bucket and can be removed. Two keys are equal only
     * if they are the same object or both still refer to the same live referent.
     */
    private static final class WeakIdentityKey extends WeakReference<Object> {
        final int hash;

        /**
         * Keys created without a queue serve only as temporary lookup keys.
         */
        WeakIdentityKey(Object referent) {
            super(referent);
            hash = System.identityHashCode(referent);
        }

        WeakIdentityKey(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override public int hashCode() {
            return hash;
        }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof WeakIdentityKey)) return false;
            Object self = get();
            return self != null && self == ((WeakIdentityKey) other).get();
        }
    }

    /**
     * Small identity map with weak keys. Every operation is synchronized on the map and first
     * removes the keys the queue reports as cleared.
     */
    private static final class WeakIdentityMap<V> {
        private final HashMap<WeakIdentityKey, V> map = new HashMap<>();
        private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

        private void expunge() {
            Reference<?> ref;
            while ((ref = queue.poll()) != null) {
                map.remove(ref);
            }
        }

        /**
         * The lookup builds a throwaway key, which equals a stored key only while both refer to
         * the same live object.
         */
        V get(Object key) {
            if (key == null) return null;
            synchronized (this) {
                expunge();
                return map.get(new WeakIdentityKey(key));
            }
        }

        synchronized void put(Object key, V value) {
            if (key == null) return;
            expunge();
            map.put(new WeakIdentityKey(key, queue), value);
        }

        synchronized boolean isEmpty() {
            expunge();
            return map.isEmpty();
        }

        /**
         * The snapshot holds strong references to the live keys, so they cannot be collected while
         * the caller iterates; cleared keys are left out.
         */
        synchronized List<Map.Entry<Object, V>> entriesSnapshot() {
            expunge();
            List<Map.Entry<Object, V>> snapshot = new ArrayList<>(map.size());
            for (Map.Entry<WeakIdentityKey, V> entry : map.entrySet()) {
                Object key = entry.getKey().get();
                if (key != null) {
                    snapshot.add(new AbstractMap.SimpleImmutableEntry<>(
                        key, entry.getValue()));
                }
            }
            return snapshot;
        }

        synchronized void clear() {
            map.clear();
            while (queue.poll() != null) {
                // Drop keys which have already been cleared without pinning values.
            }
        }
    }

    /**
     * Per-activity controller that reapplies layout when a display is added or removed, when the
     * activity's display changes mode, and when the window gains focus. apply does the
     * native-cover bookkeeping at once and posts the layout work to the decor view; stop
     * unregisters both listeners.
     */
    private static final class State implements DisplayManager.DisplayListener {
        private final WeakReference<Activity> activity;
        private final DisplayManager manager;
        private final ViewTreeObserver.OnWindowFocusChangeListener focusListener;

        /**
         * Last modeKey for which insets were requested. Long.MIN_VALUE differs from every key,
         * including -1, so the first posted run always requests insets and logs.
         */
        private long appliedMode = Long.MIN_VALUE;
        /**
         * Launcher margin and padding captured on first use and restored when the feature is off.
         */
        private Integer desktopMargin;
        private Integer desktopPadding;

        /**
         * The display listener runs on the main looper, and the focus listener reruns
         * onActivityPreActive and apply whenever the window gains focus.
         */
        State(Activity activity) {
            this.activity = new WeakReference<>(activity);
            manager = activity.getSystemService(DisplayManager.class);
            if (manager != null) manager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
            focusListener = hasFocus -> {
                if (hasFocus) {
                    Activity current = this.activity.get();
                    if (current != null) onActivityPreActive(current);
                    apply();
                }
            };
            if (activity.getWindow() != null && activity.getWindow().getDecorView() != null)
                activity.getWindow().getDecorView().getViewTreeObserver()
                    .addOnWindowFocusChangeListener(focusListener);
        }

        /**
         * If the activity is gone or has no decor view, the State stops itself.
         */
        void apply() {
            Activity current = activity.get();
            if (current == null || current.isDestroyed() || current.getWindow() == null
                    || current.getWindow().getDecorView() == null) {
                stop();
                return;
            }
            updateMode(current);
            boolean coverEnabled = nativeCoverCompatEnabled();
            boolean coverActivity = isNativeCoverFullscreenActivity(current);
            boolean nativeCover = coverEnabled && coverActivity;
            // Deactivates native-cover state only when it is active while the process is not on
            // the outer display or the feature is off. Otherwise, an active native-cover activity
            // has its metrics enforced again.
            if (outerProcess && coverEnabled || !nativeCoverActivityActive) {
                if (nativeCover && outerProcess && nativeCoverActivityActive) {
                    ensureNativeCoverMetrics(current);
                }
            } else {
                setNativeCoverActive(false);
            }
            // The rest runs as a message posted to the decor view, after the current callback, and
            // checks again that the activity is still usable.
            current.getWindow().getDecorView().post(() -> {
                if (current.isDestroyed() || current.getWindow() == null
                        || current.getWindow().getDecorView() == null) return;
                try {
                    updateMode(current);
                    boolean targetEnabled = nativeCoverCompatEnabled();
                    boolean targetNativeCoverActivity = isNativeCoverFullscreenActivity(current);
                    boolean targetNativeCover = targetEnabled && targetNativeCoverActivity;
                    long key = modeKey(current);
                    // For the launcher package, the launcher container's top margin and its
                    // parent's top padding become 0 while the runtime and immersive mode are on,
                    // and return to the captured values otherwise; DesktopAlignment is then
                    // updated.
                    if ("com.miui.fliphome".equals(current.getPackageName())) {
                        int containerId = current.getResources().getIdentifier(
                            "launcher_container", "id", "com.miui.fliphome");
                        View launcherView = current.findViewById(containerId);
                        if (launcherView != null) {
                            ViewGroup.LayoutParams wrapperLp = launcherView.getLayoutParams();
                            if (wrapperLp instanceof ViewGroup.MarginLayoutParams) {
                                ViewGroup.MarginLayoutParams mlp =
                                    (ViewGroup.MarginLayoutParams) wrapperLp;
                                if (desktopMargin == null) desktopMargin = mlp.topMargin;
                                boolean active = FrameworkRuntime.active()
                                    && ModuleConfig.immersiveEnabled();
                                int targetTopMargin = active ? 0 : desktopMargin;
                                if (mlp.topMargin != targetTopMargin) {
                                    mlp.topMargin = targetTopMargin;
                                    launcherView.setLayoutParams(mlp);
                                }
                                ViewParent parent = launcherView.getParent();
                                if (parent instanceof View) {
                                    View spaceView = (View) parent;
                                    if (desktopPadding == null) {
                                        desktopPadding = spaceView.getPaddingTop();
                                    }
                                    int targetTopPadding = active ? 0 : desktopPadding;
                                    if (spaceView.getPaddingTop() != targetTopPadding) {
                                        spaceView.setPadding(
                                            spaceView.getPaddingLeft(), targetTopPadding,
                                            spaceView.getPaddingRight(),
                                            spaceView.getPaddingBottom());
                                    }
                                }
                            }
                        }
                        DesktopAlignment.update(current);
                    }
                    // A native-cover activity with the feature on has its metrics enforced, and an
                    // ordinary activity goes to AppLayoutAdapters; a native-cover activity with
                    // the feature off gets neither.
                    if (targetNativeCover) {
                        if (outerProcess && nativeCoverActivityActive) ensureNativeCoverMetrics(current);
                    } else if (!targetNativeCoverActivity) {
                        AppLayoutAdapters.update(current);
                    }
                    // Insets are re-requested, the mini player notified and the layout logged only
                    // when the mode key changed since the last run.
                    if (key != appliedMode) {
                        appliedMode = key;
                        current.getWindow().getDecorView().requestApplyInsets();
                        if (targetNativeCover && outerProcess) notifyMiMiniPlayerCutout(current);
                        ModLog.i(TAG, "layout " + current.getClass().getName()
                            + " outer=" + outerProcess
                            + " nativeCover=" + targetNativeCover
                            + " resourcePatch=" + resourcePatchActive());
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "app layout unchanged", t);
                }
            });
        }

        /**
         * Unregisters both listeners, tolerating a missing manager or an observer that is no
         * longer alive.
         */
        void stop() {
            try {
                if (manager != null) manager.unregisterDisplayListener(this);
            } catch (Throwable ignored) {}
            try {
                Activity current = activity.get();
                if (current != null && current.getWindow() != null
                        && current.getWindow().getDecorView() != null) {
                    ViewTreeObserver observer = current.getWindow().getDecorView()
                        .getViewTreeObserver();
                    if (observer != null && observer.isAlive())
                        observer.removeOnWindowFocusChangeListener(focusListener);
                }
            } catch (Throwable ignored) {}
        }

        /**
         * Any added or removed display makes the State apply again.
         */
        @Override public void onDisplayAdded(int displayId) {
            apply();
        }

        @Override public void onDisplayRemoved(int displayId) {
            apply();
        }

        /**
         * A change is acted on only for this activity's own display, and only when its mode key
         * differs from the last applied one.
         */
        @Override public void onDisplayChanged(int displayId) {
            Activity current = activity.get();
            if (current != null && current.getDisplay() != null
                    && current.getDisplay().getDisplayId() == displayId
                    && modeKey(current) != appliedMode) apply();
        }
    }
}
