/*
 * Runs inside system_server as a libxposed module and changes how window insets, app compatibility
 * and third-party input methods behave when the cover display is the active default display.
 * initSystemServer resolves every reflective handle, checks on a synthetic InsetsState that
 * status-source copies leave the original untouched, installs the hooks, and unhooks all of them
 * if any required step throws. The hooks share state: the WindowManagerService instance captured
 * from its constructor, cached app ids of known packages, the identity of the active third-party
 * IME, and a weak set of IME process controllers. Fold changes come from a device-state hook and
 * from display checks made during insets traffic. They are debounced on the WMS handler and push
 * adapted or cleared configurations to IME processes, while settings changes re-notify insets for
 * every eligible window.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * One instance holds every reflective handle used by the hooks. Most handles are assigned once
 * inside initSystemServer before installed becomes true, so a hook body can assume its required
 * handles are non-null. Handles resolved through optionalField or optionalMethod may stay null and
 * are checked before use.
 */
public final class SystemServerEntry extends XposedModule {
    private static final String TAG = "MF2C.Framework";
    /**
     * Bit in ProcessCompatController.mState. It is set when a third-party IME process is confined
     * to the cover safe bounds, and cleared by clearFixedAspectState when the top activity
     * declares its own cover layout.
     */
    private static final int FIXED_ASPECT_RATIO_STATE = 0x08;
    /**
     * Token passed to Handler.postDelayed for fold-state runnables, so that
     * removeCallbacksAndMessages(FOLD_TOKEN) cancels only this module's pending fold work when a
     * newer fold change arrives.
     */
    private static final Object FOLD_TOKEN = new Object();
    /**
     * Cover panel size in pixels. It is used by verifySourceCopies to build the synthetic status
     * and IME sources, and by stripStatus as the fallback right edge when a status frame is empty.
     */
    private static final int COVER_DISPLAY_WIDTH = 1208;
    /**
     * Safe width used by clearCoverImeOverride to recognise bounds written earlier for the IME:
     * 810 wide by COVER_DISPLAY_HEIGHT tall.
     */
    private static final int COVER_SAFE_WIDTH = 810;
    private static final int COVER_DISPLAY_HEIGHT = 1392;
    private static final int INNER_DISPLAY_WIDTH = 1224;
    private static final int INNER_DISPLAY_HEIGHT = 2912;
    private static final int SNAPSHOT_REF_BROADCAST = 0x0010;
    /**
     * Upper limit for non-status top sources in shouldAdjustSource. With statusHeight 30, a
     * tappable-element source spanning top 0 to bottom 120 is clamped, while one ending at 300 is
     * left alone.
     */
    private static final int MAX_TOP_BAR_SOURCE_HEIGHT = 220;

    /**
     * Every hook handle installed by this module. On a failed install the catch block unhooks and
     * clears them all, so a partial set of hooks never stays active.
     */
    private final ArrayList<XposedInterface.HookHandle> hooks = new ArrayList<>();
    /**
     * Last focus signature broadcast for each DisplayContent. Keys are weak, so released displays
     * drop out. configurationChanged clears the map so that the next focus report is sent again
     * even if it is unchanged.
     */
    private final Map<Object, String> published = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Windows whose insets delivery has already been logged once. Set.add returns false on repeat,
     * which keeps the log to one line per window.
     */
    private final Set<Object> deliveryLogged = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    /**
     * WindowProcessControllers identified as third-party IME processes. Keys are weak, so dead
     * processes vanish. syncImeProcessesForFoldState reads a snapshot copy of this set.
     */
    private final Set<Object> knownImeProcesses = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    /**
     * Verdict of isNativeFlipFullscreenComponent for each component, false included. The package
     * receiver clears it on any package broadcast so that changed metadata is read again.
     */
    private final Map<ComponentName, Boolean> nativeFlipActivityCache = new ConcurrentHashMap<>();
    /**
     * Maps app id to the first package name seen on a window owned by that app id, filled by
     * eligibleWindow through putIfAbsent. resolveTokenPackage falls back to it when a token has no
     * ActivityRecord.
     */
    private final Map<Integer, String> uidPackageCache = new ConcurrentHashMap<>();
    /**
     * Flipped from false to true by the first registerSystemReceivers call, so receivers and
     * observers are registered once even if setup runs again.
     */
    private final AtomicBoolean receiversRegistered = new AtomicBoolean(false);
    /**
     * Set on a thread while this module itself invokes sendCompatState. syncProcessCompatForIme
     * and the getCompatConfiguration hook check it so that they do not start a second send from
     * inside the first.
     */
    private final ThreadLocal<Boolean> sendingCompatState = new ThreadLocal<>();
    private Method addSource, forAllWindows, getDisplay, getDisplayCutout;
    private Method getInfo, getMode, getSourceFrame;
    private Method layoutNeeded, mcGetGlobalConfig, mcGetMergedConfig;
    private Method mcGetOverrideConfig, notifyInsets, wcGetAppBounds;
    private Method wcGetBounds, wcSetAppBounds, wcSetBounds;
    private Method sourceAt, sourceFrame, sourceSize;
    private Method sourceType, sourceVisible, sourceVisibleFrame;
    private Method setDisplayCutout, traversal, rootDisplay;
    private Method setProperty, wcGetDisplayRotation;
    private Object miuiCompatStub, noCutout;
    private Constructor<?> stateCopy, sourceCopy, infoCopy;
    private Field attrs, rawTypes, record, serviceHandler;
    /**
     * Loader of system_server classes, recorded before any hook runs. Receivers and the
     * voice-assist list sync use it when no loader is passed.
     */
    private volatile ClassLoader systemServerClassLoader;
    private Field serviceLock, serviceRoot, serviceContext, windowConfigField;
    private Field infoUnique, infoWidth, infoHeight, displayFocus;
    private Field infoDisplayCutout, cfgCompatWField, cfgCompatHField;
    private Field cfgCompatSwField, infoAppWidth, infoAppHeight, infoDensityDpi;
    private Field infoSmallestW, infoSmallestH, infoLargestW, infoLargestH, infoRotation;
    private Field winSessionField, sessionProcessField, winLastReportedConfigField;
    private Field winLastReportedFramesField, cwfFrameField, cwfDisplayFrameField;
    private Field cwfParentFrameField, cwfAttachedFrameField;
    private Field wpcInfoField, wpcUidField, wpcHasImeServiceField;
    private Field wpcConfigRecordField, wpcLastReportedConfigField, wpcInitConfigField;
    private Field wpcCompatCtrlField, ownerUidField;
    private Method ccGetReqOverrideConfig, ccGetResolvedOverrideConfig, ccGetConfig, ccOnConfigChanged, wpcDispatchConfig;
    private Method wcGetRotation, wcSetMaxBounds, wcGetMaxBounds;
    private Method wcGetMergedOverrideConfig;
    private Field arComponentField, arInfoField, arFinishingField;
    private Method arIsVisibleRequestedMethod;
    private Field pccBoundsField, pccCurrentScaleField, pccGlobalScaleField;
    private Field pccProcessField, pccStateField, pccLastStateField;
    private Method pccSendCompatState, wpcGetActivitiesMethod, asActivityMethod;
    private Method displayGetIdMethod;
    private Field arPkgField;
    /**
     * lastCoverDisplayState and lastCoverDisplayInitialized remember the last default-display
     * cover state seen by checkDisplayTransition. imeCompatApplied turns true once cover IME
     * configuration has been applied, and keeps the IME hooks active after the feature is switched
     * off so they can undo it.
     */
    private volatile boolean installed, lastCoverDisplayState, lastCoverDisplayInitialized,
            imeCompatApplied;
    /**
     * Set when the module package is removed without EXTRA_REPLACING. It makes runtimeActive
     * false, so every hook falls back to native behaviour until the package is added again.
     */
    private volatile boolean moduleUninstalled;
    /**
     * True while the voice-assist entries are removed from the two framework lists. It lets
     * syncVoiceAssistHideLetterbox return early when the requested state is already in place.
     */
    private volatile boolean voiceAssistLetterboxCleared;
    /**
     * WindowManagerService captured by the constructor hook. It stays null until that constructor
     * runs, and paths that need it (checkDisplayTransition, configurationChanged, reportFocus,
     * fold sync) return early on null.
     */
    private volatile Object service;
    /**
     * Time of the last logged policy error, in elapsedRealtime milliseconds. It is written and
     * read only by error().
     */
    private long lastError;
    /**
     * Known package uids stored as app ids (uid % 100_000), so they compare equal across Android
     * users. -1 means not yet learned. miuiHomeUid starts with a preset value until a package
     * lookup or a window replaces it.
     */
    private volatile int flipHomeUid = -1;
    private volatile int miuiHomeUid = 10151;
    private volatile int systemUiUid = -1;
    private volatile int voiceAssistUid = -1;
    /**
     * App id and package of the current third-party IME, or -1 and null before one is found.
     * Settings refreshes and window or process detection overwrite them, but nothing here resets
     * them.
     */
    private volatile int activeThirdPartyImeAppId = -1;
    private volatile String activeThirdPartyImePkg = null;
    /**
     * Guards lastFoldDispatched so concurrent fold reports dispatch once per state change. It is
     * also the fallback monitor in syncVoiceAssistHideLetterbox when the WMS global lock is not
     * available.
     */
    private final Object foldLock = new Object();
    private final Object voiceAssistLetterboxGuard = new Object();
    /**
     * Entries this module removed from the framework hide-letterbox and aspect-ratio blacklist
     * lists. They are kept so that restoring adds back exactly what was taken out.
     */
    private final Set<String> removedHideLetterboxEntries = new HashSet<>();
    private final Set<String> removedAspectBlacklistEntries = new HashSet<>();

    /**
     * Acts only for the first package loaded into the android/system process and skips a process
     * named as the system UI. Both entry points reach the synchronized initSystemServer, whose
     * installed check turns a second call into a no-op.
     */
    @Override public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (!param.isFirstPackage()) return;
        String pkg = param.getPackageName();
        if (!"android".equals(pkg) && !"system".equals(pkg)) return;
        try {
            // Application.getProcessName can throw this early in process start; in that case the
            // check is skipped and installation proceeds.
            if ("com.android.systemui".equals(Application.getProcessName())) return;
        } catch (Throwable ignored) { }
        initSystemServer(param.getClassLoader());
    }

    @Override public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        initSystemServer(param.getClassLoader());
    }

    /**
     * Order matters here. Every required class, field and method is resolved first, and
     * field/method throw if a member is absent or has the wrong type, which lands in the catch
     * that unhooks everything. The debug property fw_ready reads "0" during setup and after a
     * rollback, and "100" only after all required steps succeed.
     */
    private synchronized void initSystemServer(ClassLoader loader) {
        if (installed) return;
        // On firmware CoverDisplay does not accept, nothing is hooked and installed stays false,
        // so a later call tries the check again.
        if (!CoverDisplay.isSupportedFirmware()) {
            Log.w(TAG, "unsupported device/firmware " + Build.DEVICE + " "
                    + Build.VERSION.INCREMENTAL + "; stock framework retained");
            return;
        }
        systemServerClassLoader = loader;
        try {
            Class<?> state = loader.loadClass("com.android.server.wm.WindowState");
            Class<?> display = loader.loadClass("com.android.server.wm.DisplayContent");
            Class<?> info = Class.forName("android.view.DisplayInfo");
            Class<?> insets = Class.forName("android.view.InsetsState");
            Class<?> source = Class.forName("android.view.InsetsSource");
            Class<?> wms = loader.loadClass("com.android.server.wm.WindowManagerService");
            Class<?> container = loader.loadClass("com.android.server.wm.WindowContainer");
            Class<?> token = loader.loadClass("com.android.server.wm.WindowToken");
            Class<?> insetsPolicy = loader.loadClass("com.android.server.wm.InsetsPolicy");
            // Required handles: a missing member or a type mismatch throws
            // ReflectiveOperationException and aborts the whole install.
            attrs = field(state, "mAttrs", WindowManager.LayoutParams.class);
            record = field(state, "mActivityRecord", loader.loadClass("com.android.server.wm.ActivityRecord"));
            rawTypes = field(state, "mRequestedVisibleTypes", int.class);
            getDisplay = method(state, "getDisplayContent", display);
            getInfo = method(display, "getDisplayInfo", info);
            getMode = method(state, "getWindowingMode", int.class);
            infoUnique = field(info, "uniqueId", String.class);
            infoWidth = field(info, "logicalWidth", int.class);
            infoHeight = field(info, "logicalHeight", int.class);
            displayFocus = field(display, "mCurrentFocus", state);
            sourceSize = method(insets, "sourceSize", int.class);
            sourceAt = method(insets, "sourceAt", source, int.class);
            sourceType = method(source, "getType", int.class);
            getSourceFrame = method(source, "getFrame", Rect.class);
            addSource = method(insets, "addSource", void.class, source);
            sourceFrame = method(source, "setFrame", source, int.class, int.class,
                    int.class, int.class);
            sourceVisibleFrame = method(source, "setVisibleFrame", source, Rect.class);
            sourceVisible = method(source, "setVisible", source, boolean.class);
            getDisplayCutout = method(insets, "getDisplayCutout", DisplayCutout.class);
            setDisplayCutout = method(insets, "setDisplayCutout", void.class, DisplayCutout.class);
            // The static NO_CUTOUT instance, written into IME insets and display info so that a
            // third-party IME sees no cutout on the cover display.
            noCutout = field(DisplayCutout.class, "NO_CUTOUT", DisplayCutout.class).get(null);
            Class<?> configuration = Configuration.class;
            Class<?> windowConfig = Class.forName("android.app.WindowConfiguration");
            windowConfigField = field(configuration, "windowConfiguration", windowConfig);
            wcGetBounds = method(windowConfig, "getBounds", Rect.class);
            wcGetAppBounds = method(windowConfig, "getAppBounds", Rect.class);
            wcSetBounds = method(windowConfig, "setBounds", void.class, Rect.class);
            wcSetAppBounds = method(windowConfig, "setAppBounds", void.class, Rect.class);
            // Copy constructors for InsetsSource, InsetsState and DisplayInfo, made accessible
            // here. withoutStatus, stripStatus and the getDisplayInfo hook edit copies instead of
            // objects the framework still holds.
            sourceCopy = source.getDeclaredConstructor(source);
            sourceCopy.setAccessible(true);
            stateCopy = insets.getDeclaredConstructor(insets);
            stateCopy.setAccessible(true);
            infoCopy = info.getDeclaredConstructor(info);
            infoCopy.setAccessible(true);
            infoDisplayCutout = field(info, "displayCutout", DisplayCutout.class);
            setProperty = method(Class.forName("android.os.SystemProperties"), "set",
                    void.class, String.class, String.class);
            serviceHandler = field(wms, "mH", loader.loadClass("com.android.server.wm.WindowManagerService$H"));
            serviceLock = field(wms, "mGlobalLock", loader.loadClass("com.android.server.wm.WindowManagerGlobalLock"));
            serviceRoot = field(wms, "mRoot", loader.loadClass("com.android.server.wm.RootWindowContainer"));
            serviceContext = field(wms, "mContext", Context.class);
            forAllWindows = method(container, "forAllWindows", void.class, Consumer.class, boolean.class);
            notifyInsets = method(state, "notifyInsetsChanged", void.class);
            layoutNeeded = method(display, "setLayoutNeeded", void.class);
            traversal = method(wms, "requestTraversal", void.class);
            Method getStateCopy = method(state, "getInsetsState", insets, boolean.class);
            Method getState = method(state, "getInsetsState", insets);
            Method getRequestedVisibleTypes =
                    method(state, "getRequestedVisibleTypes", int.class);
            Method isRequestedVisible =
                    method(state, "isRequestedVisible", boolean.class, int.class);
            Method getInsets = method(insetsPolicy, "getInsetsForWindowMetrics",
                    void.class, token, insets);
            Method fillInsets = method(state, "fillInsetsState", void.class, insets,
                    boolean.class);
            Field lastReportedInsets = field(state, "mLastReportedInsetsState", insets);
            Method getWindowInsets = method(wms, "getWindowInsets", void.class, int.class,
                    IBinder.class, insets);
            rootDisplay = method(loader.loadClass("com.android.server.wm.RootWindowContainer"),
                    "getDisplayContent", display, int.class);
            Method windowToken = method(display, "getWindowToken", token, IBinder.class);
            Method imeWindow = method(display, "getImeWindow", state);
            ownerUidField = field(state, "mOwnerUid", int.class);
            Field tokenType = field(token, "windowType", int.class);
            Method tokenDisplay = method(token, "getDisplayContent", display);
            Class<?> activityRecord = loader.loadClass("com.android.server.wm.ActivityRecord");
            asActivityMethod = method(token, "asActivityRecord", activityRecord);
            arPkgField = field(activityRecord, "packageName", String.class);
            // Optional ActivityRecord members. If a build lacks them they stay null, and the
            // native-layout checks then treat activities as not native, or skip the visibility and
            // finishing filters.
            arComponentField = optionalField(activityRecord, "mActivityComponent", ComponentName.class);
            arInfoField = optionalField(activityRecord, "info", ActivityInfo.class);
            arFinishingField = optionalField(activityRecord, "finishing", boolean.class);
            arIsVisibleRequestedMethod = optionalMethod(activityRecord, "isVisibleRequested", boolean.class);
            displayGetIdMethod = method(display, "getDisplayId", int.class);
            Method windowingMode = method(token, "getWindowingMode", int.class);
            Field policyDisplay = field(insetsPolicy, "mDisplayContent", display);
            // Runs the copy-isolation self-test before any hook is registered. A failure throws
            // into the rollback path, so a framework whose InsetsState copies share sources never
            // gets the insets hooks.
            verifySourceCopies(insets, source);
            // Configuration must be ready before hooks run, because enabled() and
            // appCompatEnabled() read ModuleConfig on every call.
            ModuleConfig.init(this);
            CoverResourceOverlay.installCoreResourceGuard(this);
            setProperty.invoke(null, "debug.mixflip2cover.fw_ready", "0");

            // getInsetsState(boolean): the native result is computed first. For a window where
            // applies() holds, a copy with the top sources clamped is returned (0 px for the
            // flip-home package, 30 px otherwise). For a third-party IME window on the folded
            // cover, only the window's layout attributes are adjusted and the native state is
            // returned. Any reflection error keeps the native result.
            hooks.add(hook(getStateCopy).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    // Every insets query also checks whether the default display changed between
                    // cover and inner, so fold transitions are caught even without a device-state
                    // callback.
                    checkDisplayTransition(service);
                    Object target = chain.getThisObject();
                    if (applies(target)) {
                        return withoutStatus(result, targetTopPxForWindow(target));
                    }
                    if (isCoverFolded() && coverImeEnabled() && isThirdPartyImeWindow(target)) {
                        int rotation = getWindowRotation(target);
                        ensureCoverImeWindowAttrs(target, rotation);
                        return result;
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            // Same policy for the argument-less getInsetsState overload, so both ways of reading a
            // window's insets agree.
            hooks.add(hook(getState).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    checkDisplayTransition(service);
                    Object target = chain.getThisObject();
                    if (applies(target)) {
                        return withoutStatus(result, targetTopPxForWindow(target));
                    }
                    if (isCoverFolded() && coverImeEnabled() && isThirdPartyImeWindow(target)) {
                        int rotation = getWindowRotation(target);
                        ensureCoverImeWindowAttrs(target, rotation);
                        return result;
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            // getInsetsStateWithVisibilityOverride is optional. When the method is absent,
            // NoSuchMethodException skips this hook without rolling back the rest.
            try {
                Method getStateForPolicy = method(state,
                        "getInsetsStateWithVisibilityOverride", insets);
                hooks.add(hook(getStateForPolicy).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        checkDisplayTransition(service);
                        Object target = chain.getThisObject();
                        if (applies(target)) {
                            return withoutStatus(result, targetTopPxForWindow(target));
                        }
                        if (isCoverFolded() && coverImeEnabled() && isThirdPartyImeWindow(target)) {
                            int rotation = getWindowRotation(target);
                            ensureCoverImeWindowAttrs(target, rotation);
                            return result;
                        }
                    } catch (Throwable error) { error(error); }
                    return result;
                }));
            } catch (NoSuchMethodException ignored) { }
            // fillInsetsState fills the InsetsState passed in by its caller, so this hook edits
            // that argument in place instead of returning a copy. The last reported state is
            // edited too when it is a different object, so later comparisons against it see the
            // same clamped sources.
            hooks.add(hook(fillInsets).intercept(chain -> {
                Object result = chain.proceed();
                Object target = chain.getThisObject();
                try {
                    checkDisplayTransition(service);
                    if (applies(target)) {
                        int statusHeight = targetTopPxForWindow(target);
                        Object insetsState = chain.getArg(0);
                        // Source count before stripping, used only in the one-time log line to
                        // show the count before and after.
                        int before = (Integer) sourceSize.invoke(insetsState);
                        stripStatus(insetsState, statusHeight);
                        Object last = lastReportedInsets.get(target);
                        if (last != null && last != insetsState) stripStatus(last, statusHeight);
                        if (deliveryLogged.add(target)) {
                            ModLog.i(TAG, "client Insets delivered package="
                                    + ((WindowManager.LayoutParams) attrs.get(target)).packageName
                                    + " topPx=" + statusHeight
                                    + " sources=" + before + "->"
                                    + sourceSize.invoke(insetsState));
                        }
                    } else if (isCoverFolded() && coverImeEnabled() && isThirdPartyImeWindow(target)) {
                        int rotation = getWindowRotation(target);
                        ensureCoverImeWindowAttrs(target, rotation);
                        Object insetsState = chain.getArg(0);
                        // For a third-party IME on the folded cover, the display cutout in both
                        // the outgoing and the last reported insets is replaced with NO_CUTOUT,
                        // when the setter and constant were resolved.
                        if (insetsState != null && setDisplayCutout != null && noCutout != null) {
                            setDisplayCutout.invoke(insetsState, noCutout);
                        }
                        Object last = lastReportedInsets.get(target);
                        if (last != null && last != insetsState && setDisplayCutout != null && noCutout != null) {
                            setDisplayCutout.invoke(last, noCutout);
                        }
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            // getWindowInsets is a binder entry. The caller uid is read before proceed because it
            // must be the client's uid. Callers whose app id is below 10_000 are skipped, for
            // example uid 1010123 gives app id 10123 and is handled. A caller that owns the
            // display's IME window gets the native result. Work happens under the WMS global lock
            // because it reads display and token state.
            hooks.add(hook(getWindowInsets).intercept(chain -> {
                int uid = Binder.getCallingUid();
                Object result = chain.proceed();
                try {
                    checkDisplayTransition(service);
                    if (!enabled() || uid % 100_000 < 10_000) return result;
                    Object target = chain.getThisObject();
                    synchronized (serviceLock.get(target)) {
                        Object displayContent = rootDisplay.invoke(serviceRoot.get(target),
                                (Integer) chain.getArg(0));
                        Object ime = displayContent == null ? null : imeWindow.invoke(displayContent);
                        if (ime != null && ownerUidField.getInt(ime) == uid) return result;
                        Object tokenObject = displayContent == null ? null : windowToken.invoke(displayContent,
                                chain.getArg(1));
                        // If no window token is found, eligibility is tested as for a base
                        // application window in fullscreen mode.
                        int type = tokenObject == null ? WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                                : tokenType.getInt(tokenObject);
                        // Without a window token, the request is judged as a fullscreen base
                        // application window, as the comment above says.
                        int mode = tokenObject == null ? FrameworkPolicy.WINDOWING_MODE_FULLSCREEN :
                                (Integer) windowingMode.invoke(tokenObject);
                        // Stripping needs all three: per-package policy for the resolved package,
                        // an eligible display for this type and mode, and no native-layout
                        // declaration. Argument 2 is the out InsetsState filled by the native
                        // call, so it is edited in place.
                        if (tokenPolicyApplies(tokenObject, uid)
                                && displayEligible(displayContent, type, true, mode)
                                && !isNativeFlipFullscreenToken(tokenObject)) {
                            stripStatus(chain.getArg(2), targetTopPxForToken(tokenObject, uid));
                        }
                        return result;
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            // For eligible windows, first reports focus changes to the system UI. It then returns
            // the requested visible types passed through FrameworkPolicy.filteredTypes with the
            // statusBars mask, but only when per-package policy applies and the activity does not
            // declare its own cover layout.
            hooks.add(hook(getRequestedVisibleTypes).intercept(chain -> {
                int types = (Integer) chain.proceed();
                try {
                    Object target = chain.getThisObject();
                    if (runtimeActive() && eligibleWindow(target)) {
                        reportFocus(target);
                        if (windowPolicyApplies(target) && !isNativeFlipFullscreenWindow(target)) {
                            return FrameworkPolicy.filteredTypes(types,
                                    WindowInsets.Type.statusBars());
                        }
                    }
                } catch (Throwable error) { error(error); }
                return types;
            }));
            // isRequestedVisible is answered from the raw mRequestedVisibleTypes field ANDed with
            // the filtered mask, instead of from the native result, so it agrees with the
            // getRequestedVisibleTypes hook.
            hooks.add(hook(isRequestedVisible).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    if (!applies(chain.getThisObject())) return result;
                    int mask = FrameworkPolicy.filteredTypes((Integer) chain.getArg(0),
                            WindowInsets.Type.statusBars());
                    return (rawTypes.getInt(chain.getThisObject()) & mask) != 0;
                } catch (Throwable error) { error(error); }
                return result;
            }));
            // getInsetsForWindowMetrics may get a null token. In that case the display comes from
            // the InsetsPolicy's own mDisplayContent, and the request is judged as a fullscreen
            // base application window. The InsetsState argument is stripped in place.
            hooks.add(hook(getInsets).intercept(chain -> {
                int uid = Binder.getCallingUid();
                Object result = chain.proceed();
                try {
                    checkDisplayTransition(service);
                    if (!enabled()) return result;
                    Object tokenObject = chain.getArg(0);
                    Object displayContent = tokenObject != null ? tokenDisplay.invoke(tokenObject)
                            : policyDisplay.get(chain.getThisObject());
                    int type = tokenObject != null ? tokenType.getInt(tokenObject)
                            : WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
                    int mode = tokenObject != null ?
                            (Integer) windowingMode.invoke(tokenObject) : FrameworkPolicy.WINDOWING_MODE_FULLSCREEN;
                    if (tokenPolicyApplies(tokenObject, uid)
                            && displayEligible(displayContent, type, true, mode)
                            && !isNativeFlipFullscreenToken(tokenObject)) {
                        stripStatus(chain.getArg(1), targetTopPxForToken(tokenObject, uid));
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));

            // Every WMS constructor is hooked. After it returns, the instance becomes service and
            // setup is posted 3 s later on the WMS handler: resolve package uids, start the
            // overlay and IME observers, register receivers, and sync IME processes for the
            // current fold state. Failures there are ignored, and the cover policy stays available
            // with default uids.
            for (Constructor<?> constructor : wms.getDeclaredConstructors()) {
                hooks.add(hook(constructor).intercept(chain -> {
                    Object result = chain.proceed();
                    service = chain.getThisObject();
                    try {
                        Handler handler = (Handler) serviceHandler.get(service);
                        if (handler != null) handler.postDelayed(() -> {
                            try {
                                Context context = (Context) serviceContext.get(service);
                                if (context != null) {
                                    PackageManager pm = context.getPackageManager();
                                    if (pm != null) {
                                        // Each lookup has its own try, so a package that is not
                                        // installed leaves its uid at the previous value without
                                        // blocking the others. The remainder by 100_000 stores an
                                        // app id that ignores the Android user.
                                        try { flipHomeUid = pm.getPackageUid("com.miui.fliphome", 0) % 100_000; } catch (Throwable ignored) { }
                                        try { miuiHomeUid = pm.getPackageUid("com.miui.home", 0) % 100_000; } catch (Throwable ignored) { }
                                        try { systemUiUid = pm.getPackageUid("com.android.systemui", 0) % 100_000; } catch (Throwable ignored) { }
                                        try { voiceAssistUid = pm.getPackageUid("com.miui.voiceassist", 0) % 100_000; } catch (Throwable ignored) { }
                                    }
                                }
                                CoverResourceOverlay.observe(context);
                                boolean folded = isCoverFolded();
                                CoverResourceOverlay.syncForFoldState(folded);
                                // A rotation change reported by CoverImeGuard re-pushes IME
                                // configuration with the fold state read at that moment.
                                CoverImeGuard.setRotationChangeListener(() -> {
                                    syncImeProcessesForFoldState(service, isCoverFolded());
                                });
                                CoverImeGuard.observe(context);
                                refreshActiveThirdPartyImeUid(context);
                                registerSystemReceivers(context, handler);
                                syncImeProcessesForFoldState(service, folded);
                            } catch (Throwable ignored) { }
                        }, 3_000L);
                    } catch (Throwable ignored) { }
                    Log.i(TAG, "WMS attached; cover policy available");
                    return result;
                }));
            }
            // Each concrete method in these insets classes whose name matches is deoptimized, so
            // these callers run interpreted and their calls into the hooked methods are not
            // inlined past the hooks. Abstract and native methods have no body and are skipped.
            String[] insetsClasses = {"WindowState", "DisplayPolicy", "InsetsPolicy",
                    "InsetsStateController", "InsetsSourceProvider"};
            for (String className : insetsClasses) {
                Class<?> insetsClass =
                        loader.loadClass("com.android.server.wm." + className);
                for (Method insetsMethod : insetsClass.getDeclaredMethods()) {
                    String n = insetsMethod.getName();
                    if ((n.contains("Insets") || n.contains("ControlTarget")
                            || n.equals("layoutWindowLw")
                            || n.equals("applyPostLayoutPolicyLw")
                            || n.equals("updateSystemBars")
                            || n.equals("updateClientVisibility")
                            || n.equals("setClientVisible")
                            || n.equals("updateVisibility")
                            || n.equals("reportResized"))
                            && !Modifier.isAbstract(insetsMethod.getModifiers())
                            && !Modifier.isNative(insetsMethod.getModifiers())) {
                        deoptimize(insetsMethod);
                    }
                }
            }
            // WMS entry points that lead to insets calculation are deoptimized for the same
            // reason.
            for (Method wmsMethod : wms.getDeclaredMethods()) {
                String n = wmsMethod.getName();
                if (n.equals("relayoutWindow") || n.equals("addWindow") ||
                        n.equals("getWindowInsets")) {
                    deoptimize(wmsMethod);
                }
            }
            // These two installs are optional. Their failures are logged and do not roll back the
            // insets hooks installed above.
            try {
                installFoldStateObserver(wms);
            } catch (Throwable t) {
                Log.w(TAG, "fold state observer hook skipped", t);
            }
            try {
                installUniversalCoverAppCompat(loader);
            } catch (Throwable t) {
                Log.w(TAG, "universal cover app compat hook skipped", t);
            }
            // The listener is added only after the hooks exist, so a configuration change
            // re-notifies windows with the hooks already in place.
            ModuleConfig.addListener(this::configurationChanged);
            installed = true;
            setProperty.invoke(null, "debug.mixflip2cover.fw_ready", "100");
            Log.i(TAG, "cover Insets policy installed (1.0.0)");
        } catch (Throwable t) {
            // Rollback path: every hook added so far is unhooked, the list is cleared and fw_ready
            // is reset to "0", so a partial install never stays active.
            installed = false;
            for (XposedInterface.HookHandle hook : hooks) {
                try { hook.unhook(); } catch (Throwable ignored) { }
            }
            hooks.clear();
            try {
                if (setProperty != null) {
                    setProperty.invoke(null, "debug.mixflip2cover.fw_ready", "0");
                }
            } catch (Throwable ignored) { }
            Log.e(TAG, "validation failed; all framework hooks rolled back", t);
        }
    }

    /**
     * Master switch for every hook: installation finished, the module package has not been
     * removed, and FrameworkRuntime reports active. enabled() and coverImeEnabled() both add a
     * feature flag on top of it.
     */
    private boolean runtimeActive() {
        return installed && !moduleUninstalled && FrameworkRuntime.active();
    }

    private boolean enabled() {
        return runtimeActive() && ModuleConfig.immersiveEnabled();
    }

    /**
     * A null or empty package defers to the universal compat flag, so an unresolved caller follows
     * the global setting. A named package uses its own per-package flag.
     */
    private boolean appCompatEnabled(String packageName) {
        if (!enabled()) return false;
        if (packageName == null || packageName.isEmpty()) return ModuleConfig.universalCompatEnabled();
        return ModuleConfig.compatEnabled(packageName);
    }

    private boolean coverImeEnabled() {
        return runtimeActive() && ModuleConfig.coverThirdPartyImeEnabled();
    }

    /**
     * Called from the delayed WMS setup. compareAndSet lets only the first call register. Each
     * receiver and the observer sit in their own try, so one failing registration does not stop
     * the others.
     */
    private void registerSystemReceivers(Context ctx, Handler handler) {
        if (ctx == null) return;
        if (!receiversRegistered.compareAndSet(false, true)) return;
        ModLog.registerLogCollector(ctx, "system_server");
        try {
            IntentFilter shutdownFilter = new IntentFilter();
            shutdownFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
            shutdownFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
            // On shutdown, persistent changes made by the overlay and the IME guard are undone,
            // and the voice-assist list entries are put back.
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    Log.i(TAG, "shutdown: removing persistent system changes");
                    CoverResourceOverlay.onShutdown();
                    CoverImeGuard.onShutdown(ctx);
                    syncVoiceAssistHideLetterbox(systemServerClassLoader, false);
                }
            }, shutdownFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) { Log.w(TAG, "shutdown receiver unavailable", t); }
        try {
            IntentFilter restoreFilter = new IntentFilter(
                    "io.github.garsavan.mixflip2cover.RESTORE_SYSTEM");
            // Exported receiver, so the sender is checked. getSentFromUid is compared with the
            // module package's uid by app id, which lets the module in any user pass. If the
            // module uid cannot be resolved, the request is dropped silently. A negative sender
            // means unknown and is refused.
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    int sender = getSentFromUid();
                    int moduleUid;
                    try {
                        moduleUid = ctx.getPackageManager().getPackageUid(
                                "io.github.garsavan.mixflip2cover",
                                PackageManager.PackageInfoFlags.of(0));
                    } catch (Throwable t) { return; }
                    if (sender < 0 || sender % 100_000 != moduleUid % 100_000) {
                        Log.w(TAG, "ignored restore request from uid " + sender);
                        return;
                    }
                    Log.i(TAG, "restore system defaults requested");
                    CoverResourceOverlay.removeAll();
                    CoverImeGuard.restoreSystem(ctx);
                    syncVoiceAssistHideLetterbox(systemServerClassLoader, false);
                    syncImeProcessesForFoldState(service, isCoverFolded());
                    configurationChanged();
                }
            }, restoreFilter, null, handler, Context.RECEIVER_EXPORTED);
        } catch (Throwable t) { Log.w(TAG, "restore receiver unavailable", t); }
        try {
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            packageFilter.addDataScheme("package");
            // Any package change clears both caches first, because component metadata and uid
            // mapping may have changed. After that, only broadcasts about the module's own package
            // matter.
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    nativeFlipActivityCache.clear();
                    uidPackageCache.clear();
                    if (intent == null || intent.getData() == null) return;
                    if (!"io.github.garsavan.mixflip2cover".equals(
                            intent.getData().getSchemeSpecificPart())) return;
                    String action = intent.getAction();
                    if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                            || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                        // REMOVED with EXTRA_REPLACING is part of an update, not an uninstall, so
                        // persistent state is kept.
                        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                        Log.i(TAG, "module package uninstalled: restoring persistent system state");
                        moduleUninstalled = true;
                        CoverResourceOverlay.setUninstalled(true);
                        CoverImeGuard.setUninstalled(ctx, true);
                        syncVoiceAssistHideLetterbox(systemServerClassLoader, false);
                        syncImeProcessesForFoldState(service, isCoverFolded());
                        configurationChanged();
                        return;
                    }
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                            || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                        // ADDED or REPLACED only matters when it follows a real uninstall.
                        // Otherwise it returns without touching state.
                        if (!moduleUninstalled) return;
                        moduleUninstalled = false;
                        CoverResourceOverlay.setUninstalled(false);
                        CoverImeGuard.setUninstalled(ctx, false);
                        CoverResourceOverlay.syncForFoldState(isCoverFolded());
                        CoverImeGuard.sync(ctx);
                        configurationChanged();
                    }
                }
            }, packageFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) { Log.w(TAG, "package receiver unavailable", t); }
        try {
            // Any change to the three IME settings re-reads which third-party IME is active.
            ContentObserver imeObserver = new ContentObserver(handler) {
                @Override public void onChange(boolean selfChange) {
                    refreshActiveThirdPartyImeUid(ctx);
                }
            };
            ContentResolver cr = ctx.getContentResolver();
            cr.registerContentObserver(Settings.Secure.getUriFor(
                    "default_input_method"), false, imeObserver);
            cr.registerContentObserver(Settings.Secure.getUriFor(
                    "enabled_input_methods"), false, imeObserver);
            cr.registerContentObserver(Settings.Secure.getUriFor(
                    "internal_screen_input_method_in_flip"), false, imeObserver);
        } catch (Throwable t) { Log.w(TAG, "IME settings observer unavailable", t); }
    }

    /**
     * Package of a window: LayoutParams.packageName if non-empty, otherwise the packageName of its
     * ActivityRecord. Null when neither is known.
     */
    private String windowPackageName(Object target) throws ReflectiveOperationException {
        if (target == null) return null;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) attrs.get(target);
        if (params != null && params.packageName != null && !params.packageName.isEmpty()) {
            return params.packageName;
        }
        if (record != null && arPkgField != null) {
            Object activity = record.get(target);
            if (activity != null) return (String) arPkgField.get(activity);
        }
        return null;
    }

    /**
     * The flip-home package is handled whenever immersive mode is enabled, regardless of its
     * per-package compat flag. Every other package needs appCompatEnabled.
     */
    private boolean windowPolicyApplies(Object target) throws ReflectiveOperationException {
        String packageName = windowPackageName(target);
        if ("com.miui.fliphome".equals(packageName)) return enabled();
        return appCompatEnabled(packageName);
    }

    /**
     * Package for a token: first the ActivityRecord package. Otherwise the caller's app id is
     * matched against the four learned uids, then against uidPackageCache. Returns null when
     * nothing matches, and appCompatEnabled then applies the universal flag. App id 0 is excluded
     * by the positive check.
     */
    private String resolveTokenPackage(Object tokenObject, int uid) {
        try {
            if (tokenObject != null && asActivityMethod != null && arPkgField != null) {
                Object ar = asActivityMethod.invoke(tokenObject);
                if (ar != null) {
                    String pkg = (String) arPkgField.get(ar);
                    if (pkg != null && !pkg.isEmpty()) return pkg;
                }
            }
            int appId = uid % 100_000;
            if (appId > 0) {
                if (appId == flipHomeUid) return "com.miui.fliphome";
                if (appId == voiceAssistUid) return "com.miui.voiceassist";
                if (appId == systemUiUid) return "com.android.systemui";
                if (appId == miuiHomeUid) return "com.miui.home";
                String cached = uidPackageCache.get(appId);
                if (cached != null) return cached;
            }
        } catch (Throwable ignored) { }
        return null;
    }

    private boolean tokenPolicyApplies(Object tokenObject, int uid) {
        String packageName = resolveTokenPackage(tokenObject, uid);
        if ("com.miui.fliphome".equals(packageName)) return enabled();
        return appCompatEnabled(packageName);
    }

    /**
     * Reads the DisplayInfo unique id and logical size and leaves the decision to
     * FrameworkPolicy.eligible. A null display or null info counts as not eligible.
     */
    private boolean displayEligible(Object display, int type, boolean hasRecord, int mode)
            throws ReflectiveOperationException {
        Object info = display == null ? null : getInfo.invoke(display);
        return info != null && FrameworkPolicy.eligible((String)
                infoUnique.get(info), infoWidth.getInt(info),
                infoHeight.getInt(info), type, hasRecord, mode);
    }

    /**
     * Full test for a WindowState: per-package policy, eligible window on an eligible display, and
     * no native cover layout declared by its activity.
     */
    private boolean applies(Object target) throws ReflectiveOperationException {
        return windowPolicyApplies(target) && eligibleWindow(target) && !isNativeFlipFullscreenWindow(target);
    }
    /**
     * Windows without an ActivityRecord, or with a read error, count as not native.
     */
    private boolean isNativeFlipFullscreenWindow(Object target) {
        if (target == null || record == null) return false;
        try { return isNativeFlipFullscreenActivityRecord(record.get(target)); } catch (Throwable ignored) { }
        return false;
    }
    private boolean isNativeFlipFullscreenToken(Object tokenObject) {
        if (tokenObject == null || asActivityMethod == null) return false;
        try { return isNativeFlipFullscreenActivityRecord(asActivityMethod.invoke(tokenObject)); } catch (Throwable ignored) { }
        return false;
    }
    private boolean isNativeFlipFullscreenActivityRecord(Object activityRecord) {
        if (activityRecord == null) return false;
        try {
            ComponentName component = arComponentField != null
                    ? (ComponentName) arComponentField.get(activityRecord) : null;
            return isNativeFlipFullscreenComponent(component);
        } catch (Throwable ignored) { }
        return false;
    }
    /**
     * Returns true when the activity declares its own cover layout. The flip-home and voice-assist
     * packages never qualify, and one hard-coded activity class always does. Otherwise the
     * meta-data key miui.supportFlipFullScreen is read, and a value of 0 means native. The result
     * is cached.
     */
    private boolean isNativeFlipFullscreenComponent(ComponentName component) {
        if (component == null) return false;
        if ("com.miui.fliphome".equals(component.getPackageName())) return false;
        if ("com.miui.voiceassist".equals(component.getPackageName())) return false;
        if ("com.netease.cloudmusic.activity.MiMiniPlayerActivity".equals(component.getClassName())) return true;
        Boolean cached = nativeFlipActivityCache.get(component);
        if (cached != null) return cached;
        try {
            Object wms = service;
            Bundle activityBundle = null;
            Bundle applicationBundle = null;
            Context context = wms != null ? (Context) serviceContext.get(wms) : null;
            if (context != null) {
                // Package queries run with the binder identity cleared, so they are checked as
                // system_server and not as the binder caller. The finally block always restores
                // that identity.
                long identity = Binder.clearCallingIdentity();
                try {
                    ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(component,
                            PackageManager.ComponentInfoFlags.of(PackageManager.GET_META_DATA
                                    | PackageManager.MATCH_DISABLED_COMPONENTS));
                    activityBundle = activityInfo.metaData;
                    if (activityInfo.applicationInfo != null) {
                        applicationBundle = activityInfo.applicationInfo.metaData;
                    }
                    // Some ActivityInfo objects carry no application meta-data, so the application
                    // is queried directly as a second source.
                    if (applicationBundle == null) {
                        applicationBundle = context.getPackageManager().getApplicationInfo(
                                component.getPackageName(),
                                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)).metaData;
                    }
                } catch (Throwable ignored) {
                } finally { Binder.restoreCallingIdentity(identity); }
            }
            // The activity's declaration takes precedence over the application's.
            boolean nativeLayout;
            // The activity's value wins even when it is not 0. For example, activity key 1 with
            // application key 0 gives false. When neither bundle has the key, the answer is false.
            if (activityBundle != null && activityBundle.containsKey("miui.supportFlipFullScreen")) {
                nativeLayout = activityBundle.getInt("miui.supportFlipFullScreen", -1) == 0;
            } else {
                nativeLayout = applicationBundle != null
                        && applicationBundle.containsKey("miui.supportFlipFullScreen")
                        && applicationBundle.getInt("miui.supportFlipFullScreen", -1) == 0;
            }
            // A false verdict is cached too, including one reached when both lookups failed, until
            // the next package broadcast clears the cache.
            nativeFlipActivityCache.put(component, nativeLayout);
            if (nativeLayout) {
                ModLog.i(TAG, "native cover layout declared by " + component.flattenToShortString());
            }
            return nativeLayout;
        } catch (Throwable ignored) { }
        return false;
    }
    /**
     * Walks the process activities from last to first. It picks the first one that is not
     * finishing and requests visibility, and uses that activity's native-layout verdict. When the
     * visibility method is missing or no activity requests visibility, the last non-finishing
     * activity decides instead.
     */
    private boolean hasNativeFlipFullscreenTopActivity(Object processController) {
        if (processController == null || wpcGetActivitiesMethod == null) return false;
        try {
            List<?> activities = (List<?>) wpcGetActivitiesMethod.invoke(processController);
            if (activities == null || activities.isEmpty()) return false;
            if (arIsVisibleRequestedMethod != null) {
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Object activity = activities.get(i);
                    if (activity == null || (arFinishingField != null
                            && arFinishingField.getBoolean(activity))) continue;
                    if (Boolean.TRUE.equals(arIsVisibleRequestedMethod.invoke(activity))) {
                        return isNativeFlipFullscreenActivityRecord(activity);
                    }
                }
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                Object activity = activities.get(i);
                if (activity != null && (arFinishingField == null
                        || !arFinishingField.getBoolean(activity))) {
                    return isNativeFlipFullscreenActivityRecord(activity);
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }
    /**
     * Takes a ProcessCompatController. It is true only while immersive mode is on, the cover is
     * folded, the owning process's package has compat enabled, the process is not a third-party
     * IME, and its top activity declares its own cover layout.
     */
    private boolean isNativeFlipTop(Object processController)
            throws ReflectiveOperationException {
        if (processController == null || !enabled() || !isCoverFolded()) return false;
        Object process = pccProcessField.get(processController);
        if (process == null || wpcInfoField == null) return false;
        ApplicationInfo info = (ApplicationInfo) wpcInfoField.get(process);
        if (info == null || !appCompatEnabled(info.packageName) || isThirdPartyImeProcess(process)) return false;
        return hasNativeFlipFullscreenTopActivity(process);
    }
    /**
     * The state counts as active if the fixed-aspect bit is set, the current scale is not 1, or
     * the global scale is not -1. An active state is reset to bounds (0,0,1,1), scales 1 and -1,
     * and the bit cleared; for example mState 0x0C becomes 0x04. Returns true only when something
     * changed, so callers resend state only then.
     */
    private boolean clearFixedAspectState(Object processController)
            throws ReflectiveOperationException {
        int state = pccStateField.getInt(processController);
        boolean active = (state & FIXED_ASPECT_RATIO_STATE) != 0
                || pccCurrentScaleField.getFloat(processController) != 1F
                || pccGlobalScaleField.getFloat(processController) != -1F;
        if (!active) return false;
        pccBoundsField.set(processController, new Rect(0, 0, 1, 1));
        pccCurrentScaleField.setFloat(processController, 1F);
        pccGlobalScaleField.setFloat(processController, -1F);
        pccStateField.setInt(processController, state & ~FIXED_ASPECT_RATIO_STATE);
        return true;
    }

    /**
     * Besides the eligibility test, it learns the uids of the four known packages from each
     * window's owner, and fills uidPackageCache with app ids of 10_000 and above. putIfAbsent
     * keeps the first package seen for an app id.
     */
    private boolean eligibleWindow(Object target) throws ReflectiveOperationException {
        if (target == null) return false;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) attrs.get(target);
        if (params == null) return false;
        if (ownerUidField != null) {
            int appId = ownerUidField.getInt(target) % 100_000;
            if ("com.miui.fliphome".equals(params.packageName)) flipHomeUid = appId;
            else if ("com.miui.home".equals(params.packageName)) miuiHomeUid = appId;
            else if ("com.android.systemui".equals(params.packageName)) systemUiUid = appId;
            else if ("com.miui.voiceassist".equals(params.packageName)) voiceAssistUid = appId;
            if (appId >= 10_000 && params.packageName != null && !params.packageName.isEmpty()) {
                uidPackageCache.putIfAbsent(appId, params.packageName);
            }
        }
        // hasRecord is true when the window belongs to an activity, which FrameworkPolicy.eligible
        // takes into account alongside display size, type and windowing mode.
        return displayEligible(getDisplay.invoke(target), params.type,
                record.get(target) != null, (Integer) getMode.invoke(target));
    }

    /**
     * Target status height for a window: 0 for the flip-home package, which removes the status
     * source entirely, and 30 px for every other window or on any read error. The flip-home owner
     * uid is refreshed as a side effect.
     */
    private int targetTopPxForWindow(Object target) {
        try {
            if (target != null) {
                WindowManager.LayoutParams params =
                        (WindowManager.LayoutParams) attrs.get(target);
                if (params != null && "com.miui.fliphome".equals(params.packageName)) {
                    if (ownerUidField != null) {
                        flipHomeUid = ownerUidField.getInt(target) % 100_000;
                    }
                    return 0;
                }
            }
        } catch (Throwable ignored) { }
        return 30;
    }

    /**
     * Token form of the same rule: 0 when the caller's app id matches the learned flip-home uid or
     * the token's activity belongs to that package, else 30.
     */
    private int targetTopPxForToken(Object tokenObject, int uid) {
        try {
            int appId = uid % 100_000;
            if (appId > 0 && appId == flipHomeUid) return 0;
            if (tokenObject != null && asActivityMethod != null
                    && arPkgField != null) {
                Object ar = asActivityMethod.invoke(tokenObject);
                if (ar != null
                        && "com.miui.fliphome".equals(arPkgField.get(ar))) {
                    return 0;
                }
            }
        } catch (Throwable ignored) { }
        return 30;
    }

    /**
     * For status sources with statusHeight 0, any non-empty frame needs adjusting. With a positive
     * statusHeight, a frame needs adjusting unless it already spans top 0 to exactly statusHeight;
     * for example (0,0,1208,114) with 30 is adjusted and (0,0,1208,30) is not. Tappable-element or
     * mandatory-gesture sources qualify only if they start at top 0 and end between statusHeight
     * and 220.
     */
    private boolean shouldAdjustSource(Object input, int statusHeight)
            throws ReflectiveOperationException {
        int type = (Integer) sourceType.invoke(input);
        Rect rect = (Rect) getSourceFrame.invoke(input);
        if ((WindowInsets.Type.statusBars() & type) != 0) {
            if (statusHeight <= 0) return rect != null && !rect.isEmpty();
            return rect == null || rect.top != 0
                    || rect.bottom != statusHeight;
        }
        int desktopTopMask = WindowInsets.Type.tappableElement()
                | WindowInsets.Type.mandatorySystemGestures();
        return (type & desktopTopMask) != 0 && rect != null
                && rect.top == 0 && rect.bottom > statusHeight
                && rect.bottom <= MAX_TOP_BAR_SOURCE_HEIGHT;
    }

    /**
     * Scans from the last source. At the first source that needs adjusting, it copies the whole
     * state and strips the copy, so framework-held state is never edited. When nothing needs
     * adjusting, the original object is returned without allocating.
     */
    private Object withoutStatus(Object input, int statusHeight)
            throws ReflectiveOperationException {
        if (input == null) return null;
        int count = (Integer) sourceSize.invoke(input);
        for (int index = count - 1; index >= 0; index--) {
            if (!shouldAdjustSource(sourceAt.invoke(input, index), statusHeight)) continue;
            Object copy = stateCopy.newInstance(input);
            stripStatus(copy, statusHeight);
            return copy;
        }
        return input;
    }

    /**
     * Edits the given state in place. Each matching source is copied, changed and written back
     * through addSource, which stores it under the same source id, so the source count stays the
     * same. Height 0 hides the source with an empty frame, and a positive height clamps it.
     */
    private void stripStatus(Object target, int statusHeight)
            throws ReflectiveOperationException {
        int count = (Integer) sourceSize.invoke(target);
        for (int index = count - 1; index >= 0; index--) {
            Object source = sourceAt.invoke(target, index);
            if (!shouldAdjustSource(source, statusHeight)) continue;
            Rect rect = (Rect) getSourceFrame.invoke(source);
            Object copy = sourceCopy.newInstance(source);
            if (statusHeight <= 0) {
                sourceFrame.invoke(copy, 0, 0, 0, 0);
                sourceVisibleFrame.invoke(copy, (Rect) null);
                sourceVisible.invoke(copy, false);
            } else {
                // Keep the source's horizontal extent and clamp its height to statusHeight.
                int left = rect != null && rect.right > rect.left ? rect.left : 0;
                int right = rect != null && rect.right > rect.left ? rect.right
                        : Math.max(COVER_DISPLAY_WIDTH, COVER_DISPLAY_HEIGHT);
                sourceFrame.invoke(copy, left, 0, right, statusHeight);
                sourceVisibleFrame.invoke(copy, new Rect(left, 0, right, statusHeight));
                sourceVisible.invoke(copy, true);
            }
            addSource.invoke(target, copy);
        }
    }

    /**
     * Self-test on a synthetic state: a 114 px status source and an IME source from 662 to the
     * panel bottom. Both strip modes must leave the original with two sources and a 114 px status.
     * The 0 px copy must have an empty status and an unchanged IME, and the 30 px copy a 30 px
     * status. Any mismatch throws, which rolls back the install.
     */
    private void verifySourceCopies(Class<?> insets, Class<?> source)
            throws ReflectiveOperationException {
        Object state = insets.getDeclaredConstructor().newInstance();
        // Constructor arguments are id and type. The two ids differ so that both sources sit side
        // by side in the state.
        Object status = source.getDeclaredConstructor(int.class, int.class)
                .newInstance(1, WindowInsets.Type.statusBars());
        Object ime = source.getDeclaredConstructor(int.class, int.class)
                .newInstance(8, WindowInsets.Type.ime());
        sourceFrame.invoke(status, 0, 0, COVER_DISPLAY_WIDTH, 114);
        sourceVisible.invoke(status, true);
        addSource.invoke(state, status);
        sourceFrame.invoke(ime, 0, 662, COVER_DISPLAY_WIDTH,
                COVER_DISPLAY_HEIGHT);
        sourceVisible.invoke(ime, true);
        addSource.invoke(state, ime);
        Object desktop = withoutStatus(state, 0);
        Object appTop = withoutStatus(state, 30);
        if (((Rect) getSourceFrame.invoke(status)).height() != 114 ||
                (Integer) sourceSize.invoke(state) != 2 ||
                (Integer) sourceSize.invoke(desktop) != 2 ||
                (Integer) sourceSize.invoke(appTop) != 2) {
            throw new IllegalStateException("Insets source copy changed original state");
        }
        for (int index = 0; index < 2; index++) {
            Object cleared = sourceAt.invoke(desktop, index);
            int type = (Integer) sourceType.invoke(cleared);
            Rect rect = (Rect) getSourceFrame.invoke(cleared);
            if ((WindowInsets.Type.statusBars() & type) != 0 && !rect.isEmpty()) {
                throw new IllegalStateException("Desktop status space not cleared");
            }
            if ((type & WindowInsets.Type.ime()) != 0 &&
                    !rect.equals(new Rect(0, 662, COVER_DISPLAY_WIDTH,
                            COVER_DISPLAY_HEIGHT))) {
                throw new IllegalStateException("IME source changed");
            }
            Object app = sourceAt.invoke(appTop, index);
            int appType = (Integer) sourceType.invoke(app);
            Rect appRect = (Rect) getSourceFrame.invoke(app);
            if ((appType & WindowInsets.Type.statusBars()) != 0 &&
                    appRect.height() != 30) {
                throw new IllegalStateException("App status space not clamped to 30px");
            }
        }
        Log.i(TAG, "Insets copy isolation check passed");
    }

    /**
     * Posts to the WMS handler and works under the global lock. It restores the voice-assist lists
     * when their compat is off and clears published so the next focus report is rebroadcast. It
     * then calls notifyInsetsChanged on every eligible window and marks each affected display as
     * needing layout before one traversal. The IME fold sync runs after the lock is released.
     */
    private void configurationChanged() {
        Object wms = service;
        if (wms == null) return;
        try {
            Handler handler = (Handler) serviceHandler.get(wms);
            handler.post(() -> {
                try {
                    synchronized (serviceLock.get(wms)) {
                        if (!appCompatEnabled("com.miui.voiceassist")) {
                            syncVoiceAssistHideLetterbox(systemServerClassLoader, false);
                        }
                        published.clear();
                        Set<Object> displays = new HashSet<>();
                        forAllWindows.invoke(serviceRoot.get(wms), (Consumer<Object>) target -> {
                            try {
                                Object display = getDisplay.invoke(target);
                                WindowManager.LayoutParams params =
                                        (WindowManager.LayoutParams) attrs.get(target);
                                if (params == null || !displayEligible(display, params.type,
                                        record.get(target) != null,
                                        (Integer) getMode.invoke(target))) return;
                                notifyInsets.invoke(target);
                                displays.add(display);
                            } catch (Throwable error) { error(error); }
                        }, true);
                        for (Object display : displays) layoutNeeded.invoke(display);
                        traversal.invoke(wms);
                    }
                    syncImeProcessesForFoldState(wms, isCoverFolded());
                } catch (Throwable error) { error(error); }
            });
        } catch (ReflectiveOperationException error) { error(error); }
    }

    /**
     * Only the focused window of its display reports. The signature package:fullscreen:displayId,
     * for example "pkg:true:0", is stored per display, and Map.put returns the previous value, so
     * an unchanged signature sends nothing. The broadcast is posted to the WMS handler and
     * addressed to the system UI package.
     */
    private void reportFocus(Object target) throws ReflectiveOperationException {
        Object wms = service;
        Object display = getDisplay.invoke(target);
        if (wms == null || displayFocus.get(display) != target) return;
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) attrs.get(target);
        boolean nativeFullscreen = FrameworkPolicy.nativeFullscreen(
                rawTypes.getInt(target), (params.flags &
                        WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0,
                "com.miui.fliphome".equals(params.packageName));
        int displayId = (int) displayGetIdMethod.invoke(display);
        String signature = params.packageName + ':' + nativeFullscreen + ':'
                + displayId;
        if (signature.equals(published.put(display, signature))) return;
        ((Handler) serviceHandler.get(wms)).post(() -> {
            try {
                CoverDisplay.sendBroadcastAsUser((Context) serviceContext.get(wms),
                        new Intent("io.github.garsavan.mixflip2cover.FW_WINDOW_STATE")
                                .setPackage("com.android.systemui")
                                .putExtra("package", params.packageName)
                                .putExtra("display", displayId)
                                .putExtra("fullscreen", nativeFullscreen));
            } catch (ReflectiveOperationException | RuntimeException error) { error(error); }
        });
    }

    /**
     * Hooks the WMS device-state callback after deoptimizing it. Device states 0 and 1 count as
     * covered and every other state as unfolded. The native callback runs first.
     */
    private void installFoldStateObserver(Class<?> wms) {
        try {
            Method onState = method(wms,
                    "onDisplayDeviceStateChange", void.class, int.class);
            deoptimize(onState);
            hooks.add(hook(onState).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    int deviceState = (int) chain.getArg(0);
                    boolean covered = deviceState == 0 || deviceState == 1;
                    onFoldStateChanged(chain.getThisObject(), covered);
                } catch (Throwable error) { error(error); }
                return result;
            }));
            Log.i(TAG, "fold state observer installed");
        } catch (Throwable t) {
            Log.w(TAG, "fold state observer hook skipped", t);
        }
    }

    /**
     * The first call after install always dispatches, because the initialized flag starts false.
     * After that, only a change of the default display's cover state dispatches.
     */
    private void checkDisplayTransition(Object target) {
        if (target == null || !installed) return;
        try {
            boolean cover = isDefaultDisplayCover(target);
            if (!lastCoverDisplayInitialized || lastCoverDisplayState != cover) {
                lastCoverDisplayInitialized = true;
                lastCoverDisplayState = cover;
                onFoldStateChanged(target, cover);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Deduplicates under foldLock so each state is dispatched once. Pending fold runnables are
     * cancelled before new ones are queued. Folding syncs the overlay and IME processes at once
     * and repeats the IME sync after 150 ms. Unfolding runs both at once and again after 280 ms.
     * Without a handler, the sync runs on the calling thread.
     */
    private void onFoldStateChanged(Object wms, boolean covered) {
        if (wms == null) return;
        synchronized (foldLock) {
            Boolean previous = lastFoldDispatched;
            if (previous != null && previous == covered) return;
            lastFoldDispatched = covered;
        }
        lastCoverDisplayState = covered;
        lastCoverDisplayInitialized = true;
        try {
            Handler handler = (Handler) serviceHandler.get(wms);
            if (handler == null) {
                CoverResourceOverlay.syncForFoldState(covered);
                syncImeProcessesForFoldState(wms, covered);
                return;
            }
            handler.removeCallbacksAndMessages(FOLD_TOKEN);
            if (covered) {
                handler.postDelayed(() -> {
                    CoverResourceOverlay.syncForFoldState(true);
                    syncImeProcessesForFoldState(wms, true);
                }, FOLD_TOKEN, 0L);
                handler.postDelayed(() -> {
                    syncImeProcessesForFoldState(wms, true);
                }, FOLD_TOKEN, 150L);
            } else {
                handler.postDelayed(() -> {
                    CoverResourceOverlay.syncForFoldState(false);
                    syncImeProcessesForFoldState(wms, false);
                }, FOLD_TOKEN, 0L);
                handler.postDelayed(() -> {
                    CoverResourceOverlay.syncForFoldState(false);
                    syncImeProcessesForFoldState(wms, false);
                }, FOLD_TOKEN, 280L);
            }
        } catch (Throwable error) { error(error); }
    }

    /**
     * True when the default display would pass FrameworkPolicy.eligible as a fullscreen base
     * application window with an activity, which is the test used for "cover is the active
     * display".
     */
    private boolean isDefaultDisplayCover(Object wms) throws ReflectiveOperationException {
        if (wms == null || rootDisplay == null) return false;
        Object rootContainer = serviceRoot.get(wms);
        if (rootContainer == null) return false;
        Object display = rootDisplay.invoke(rootContainer, Display.DEFAULT_DISPLAY);
        Object dispInfo = display == null ? null : getInfo.invoke(display);
        return dispInfo != null && FrameworkPolicy.eligible(
                (String) infoUnique.get(dispInfo), infoWidth.getInt(dispInfo),
                infoHeight.getInt(dispInfo), WindowManager.LayoutParams.TYPE_BASE_APPLICATION, true,
                FrameworkPolicy.WINDOWING_MODE_FULLSCREEN);
    }

    private Method isFlipFoldedMethod;

    /**
     * Prefers the size-compat stub's isFlipFolded when it returns a Boolean. Otherwise it falls
     * back to the default-display test, and false if both fail.
     */
    private boolean isCoverFolded() {
        try {
            if (miuiCompatStub != null && isFlipFoldedMethod != null) {
                Object result = isFlipFoldedMethod.invoke(miuiCompatStub);
                if (result instanceof Boolean) return (Boolean) result;
            }
        } catch (Throwable ignored) { }
        try {
            return isDefaultDisplayCover(service);
        } catch (Throwable ignored) { }
        return false;
    }

    private Boolean lastFoldDispatched;

    /**
     * Takes the WMS global lock when it can read it, otherwise foldLock, then the guard, and
     * checks the cached state again inside. Enabling removes the voice-assist package from the
     * hide-letterbox list and drops aspect blacklist entries equal to it or starting with
     * "package/", remembering each. Disabling adds back only what was remembered. Reflection
     * failures leave the flag unchanged.
     */
    private void syncVoiceAssistHideLetterbox(ClassLoader loader, boolean enabled) {
        if (enabled == voiceAssistLetterboxCleared) return;
        ClassLoader classLoader = loader != null ? loader : systemServerClassLoader;
        Object wms = service;
        if (classLoader == null || wms == null) return;
        Object locker = foldLock;
        try {
            if (serviceLock != null) {
                Object realLock = serviceLock.get(wms);
                if (realLock != null) locker = realLock;
            }
        } catch (Throwable ignored) { }
        synchronized (locker) {
            synchronized (voiceAssistLetterboxGuard) {
                if (enabled == voiceAssistLetterboxCleared) return;
                try {
                    Class<?> implClass = Class.forName(
                            "com.android.server.wm.ActivityRecordImpl",
                            false, classLoader);
                    Field hideListField = implClass.getDeclaredField(
                            "FLIP_SCF_HIDE_LETTERBOX_LIST");
                    hideListField.setAccessible(true);
                    Object list = hideListField.get(null);
                    Class<?> aspectClass = Class.forName(
                            "com.android.server.wm.ActivityTaskManagerServiceImpl",
                            false, classLoader);
                    Field aspectListField = aspectClass.getDeclaredField(
                            "BLACK_LIST_SHOULD_NOT_APPLY_ASPECT_RATIO");
                    aspectListField.setAccessible(true);
                    Object aspectList = aspectListField.get(null);
                    if (enabled) {
                        if (list instanceof Collection && ((Collection<?>) list).remove("com.miui.voiceassist")) {
                            removedHideLetterboxEntries.add("com.miui.voiceassist");
                        }
                        if (aspectList instanceof Collection) {
                            Iterator<?> it = ((Collection<?>) aspectList).iterator();
                            while (it.hasNext()) {
                                Object item = it.next();
                                if (item instanceof String) {
                                    String pkg = (String) item;
                                    if ("com.miui.voiceassist".equals(pkg)
                                            || pkg.startsWith("com.miui.voiceassist/")) {
                                        removedAspectBlacklistEntries.add(pkg);
                                        it.remove();
                                    }
                                }
                            }
                        }
                        voiceAssistLetterboxCleared = true;
                    } else {
                        if (list instanceof Collection && !removedHideLetterboxEntries.isEmpty()) {
                            ((Collection<Object>) list).addAll(removedHideLetterboxEntries);
                            removedHideLetterboxEntries.clear();
                        }
                        if (aspectList instanceof Collection && !removedAspectBlacklistEntries.isEmpty()) {
                            ((Collection<Object>) aspectList).addAll(removedAspectBlacklistEntries);
                            removedAspectBlacklistEntries.clear();
                        }
                        voiceAssistLetterboxCleared = false;
                    }
                } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Each framework class group is hooked in its own try, so a class missing on this firmware
     * skips only its own hooks. The third-party IME hooks are installed at the end either way.
     */
    private void installUniversalCoverAppCompat(ClassLoader loader) {
        try {
            // The stub singleton comes from its static get(). When it and its isFlipFolded method
            // resolve, isCoverFolded uses them first.
            Object stubInstance = Class.forName(
                    "android.sizecompat.MiuiAppSizeCompatModeStub",
                    false, loader).getDeclaredMethod("get").invoke(null);
            miuiCompatStub = stubInstance;
            if (stubInstance != null) {
                isFlipFoldedMethod = stubInstance.getClass().getMethod("isFlipFolded");
                isFlipFoldedMethod.setAccessible(true);
            }
        } catch (Throwable t) {
            Log.w(TAG, "MiuiAppSizeCompatModeStub unavailable", t);
        }
        try {
            Class<?> manager = loader.loadClass(
                    "com.android.server.wm.ApplicationCompatManager");
            // Compat-property queries: when immersive mode is on, no argument names a
            // system-prefixed package, and the target package has compat enabled, a query whose
            // arguments include the continuity policy key is answered directly (true for the
            // has-property pair, 5 for the int pair). Other queries go to the native method.
            for (Method method : manager.getDeclaredMethods()) {
                String name = method.getName();
                if ("hasPropertyByApplication".equals(name)
                        || "hasPropertyByActivity".equals(name)) {
                    method.setAccessible(true);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if (enabled() && !isSystemCompatTarget(chain.getArgs())
                                    && appCompatEnabled(extractCompatTargetPackage(chain.getArgs()))) {
                                for (Object arg : chain.getArgs()) {
                                    if ("miui.continuity.policy".equals(arg)) return true;
                                }
                            }
                        } catch (Throwable ignored) { }
                        return chain.proceed();
                    }));
                } else if ("getPropertyIntByApplication".equals(name)
                        || "getPropertyIntByActivity".equals(name)) {
                    method.setAccessible(true);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if (enabled() && !isSystemCompatTarget(chain.getArgs())
                                    && appCompatEnabled(extractCompatTargetPackage(chain.getArgs()))) {
                                for (Object arg : chain.getArgs()) {
                                    if ("miui.continuity.policy".equals(arg)) return 5;
                                }
                            }
                        } catch (Throwable ignored) { }
                        return chain.proceed();
                    }));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "ApplicationCompatManager hook skipped", t);
        }
        try {
            Class<?> utils = loader.loadClass("com.android.server.wm.BoundsCompatUtils");
            for (Method method : utils.getDeclaredMethods()) {
                String name = method.getName();
                // For voice-assist activities with compat enabled, the framework lists are cleared
                // and mode 2 is returned. With compat off, the lists are restored and the native
                // mode applies. Other activities are untouched.
                if ("getFlipCompatModeByActivity".equals(name)) {
                    method.setAccessible(true);
                    deoptimize(method);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            Object ar = chain.getArg(0);
                            if (ar != null && arPkgField != null
                                    && "com.miui.voiceassist".equals(arPkgField.get(ar))) {
                                if (appCompatEnabled("com.miui.voiceassist")) {
                                    syncVoiceAssistHideLetterbox(loader, true);
                                    return 2;
                                }
                                syncVoiceAssistHideLetterbox(loader, false);
                            }
                        } catch (Throwable ignored) { }
                        return chain.proceed();
                    }));
                } else if ("getFlipCompatModeByApp".equals(name)) {
                    method.setAccessible(true);
                    deoptimize(method);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if ("com.miui.voiceassist".equals(chain.getArg(1))) {
                                if (appCompatEnabled("com.miui.voiceassist")) return 0;
                                syncVoiceAssistHideLetterbox(loader, false);
                            }
                        } catch (Throwable ignored) { }
                        return chain.proceed();
                    }));
                }
            }
            // Compat controller methods whose names match are deoptimized, so their calls into
            // hooked compat methods pass through the hooks.
            for (String className : new String[]{
                    "com.android.server.wm.BoundsCompatController",
                    "com.android.server.wm.ProcessCompatController"}) {
                try {
                    Class<?> target = loader.loadClass(className);
                    for (Method method : target.getDeclaredMethods()) {
                        String name = method.getName();
                        if ((name.contains("Flip") || name.contains("FixedAspectRatio")
                                || name.contains("BoundsCompat")
                                || name.contains("CompatScale"))
                                && !Modifier.isAbstract(method.getModifiers())
                                && !Modifier.isNative(method.getModifiers())) {
                            deoptimize(method);
                        }
                    }
                } catch (Throwable ignored) { }
            }
        } catch (Throwable t) {
            Log.w(TAG, "BoundsCompatUtils hook skipped", t);
        }
        try {
            Class<?> wmsImpl = loader.loadClass(
                    "com.android.server.wm.WindowManagerServiceImpl");
            for (Method method : wmsImpl.getDeclaredMethods()) {
                String name = method.getName();
                if (name.contains("Flip") || name.contains("FullScreen")) {
                    if (!Modifier.isAbstract(method.getModifiers())
                            && !Modifier.isNative(method.getModifiers())) {
                        deoptimize(method);
                    }
                }
                // getFullScreenValue answers 2 for the voice-assist package when its compat is
                // enabled. enableFullScreen answers false for its activities after clearing the
                // framework lists.
                if ("getFullScreenValue".equals(name)) {
                    method.setAccessible(true);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            Object app = chain.getArg(0);
                            if (app instanceof PackageItemInfo
                                    && "com.miui.voiceassist".equals(((PackageItemInfo) app).packageName)) {
                                if (appCompatEnabled("com.miui.voiceassist")) return 2;
                            }
                        } catch (Throwable ignored) { }
                        return chain.proceed();
                    }));
                } else if ("enableFullScreen".equals(name)) {
                    method.setAccessible(true);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            Object ar = chain.getArg(0);
                            if (ar != null && arPkgField != null
                                    && "com.miui.voiceassist".equals(arPkgField.get(ar))) {
                                if (appCompatEnabled("com.miui.voiceassist")) {
                                    syncVoiceAssistHideLetterbox(loader, true);
                                    return false;
                                }
                                syncVoiceAssistHideLetterbox(loader, false);
                            }
                        } catch (Throwable ignored) { }
                        return chain.proceed();
                    }));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "WindowManagerServiceImpl hook skipped", t);
        }
        // The intercept controller is fully deoptimized before hooking. When the runtime is active
        // and every app is allowed on the cover, its three intercept checks answer false, so no
        // activity is intercepted.
        try {
            Class<?> interceptController = loader.loadClass(
                    "com.android.server.wm.InterceptActivityController");
            for (Method method : interceptController.getDeclaredMethods()) {
                if (!Modifier.isAbstract(method.getModifiers())
                        && !Modifier.isNative(method.getModifiers())) {
                    deoptimize(method);
                }
            }
            for (Method method : interceptController.getDeclaredMethods()) {
                String name = method.getName();
                if (("isInterceptList".equals(name)
                        || "isInterceptListUnCheckFold".equals(name)
                        || "isInterceptActivity".equals(name))
                        && method.getReturnType() == boolean.class) {
                    method.setAccessible(true);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if (runtimeActive() && ModuleConfig.allowAllCoverApps()) return false;
                        } catch (Throwable ignored) { }
                        return chain.proceed();
                    }));
                }
            }
            // The continuity setting reads as enabled whenever immersive mode and universal compat
            // are both on.
            for (Method method : interceptController.getDeclaredMethods()) {
                if ("isFlipContinuityEnabledFromSetting".equals(method.getName())
                        && method.getReturnType() == boolean.class) {
                    method.setAccessible(true);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if (enabled() && ModuleConfig.universalCompatEnabled()) return true;
                        } catch (Throwable t) {
                            error(t);
                        }
                        return chain.proceed();
                    }));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "InterceptActivityController hook skipped", t);
        }
        // Both block checks answer false when all cover apps are allowed. A class missing from
        // this firmware is skipped silently.
        for (String className : new String[]{
                "com.android.server.wm.AppCompatTask",
                "com.android.server.wm.FoldOuterAppBlockController"}) {
            try {
                Class<?> target = loader.loadClass(className);
                for (Method method : target.getDeclaredMethods()) {
                    String name = method.getName();
                    if (("isActivityInterception".equals(name)
                            || "isAppBlockedOnFoldOuter".equals(name))
                            && method.getReturnType() == boolean.class) {
                        method.setAccessible(true);
                        deoptimize(method);
                        hooks.add(hook(method).intercept(chain -> {
                            try {
                                if (runtimeActive() && ModuleConfig.allowAllCoverApps()) return false;
                            } catch (Throwable ignored) { }
                            return chain.proceed();
                        }));
                    }
                }
            } catch (Throwable ignored) { }
        }
        installCoverThirdPartyImeHooks(loader);
        Log.i(TAG, "universal cover app continuity hooks installed");
    }

    /**
     * Installs the hooks that let a third-party input method run on the cover display. The
     * input-method service and IME switcher parts are optional. The configuration part needs all
     * of its handles, and on failure only logs, leaving earlier hooks in place.
     */
    private void installCoverThirdPartyImeHooks(ClassLoader loader) {
        try {
            Class<?> inputService = loader.loadClass(
                    "com.android.server.inputmethod.InputMethodManagerServiceImpl");
            for (Method method : inputService.getDeclaredMethods()) {
                String name = method.getName();
                // While the cover IME feature is on, isFlipTinyScreen and showCountdownAlertDialog
                // answer false, and onDisplayDeviceStateChanged is skipped (a void hook returns
                // null).
                if (("isFlipTinyScreen".equals(name)
                        || "showCountdownAlertDialog".equals(name))
                        && method.getReturnType() == boolean.class) {
                    method.setAccessible(true);
                    deoptimize(method);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if (coverImeEnabled()) return false;
                        } catch (Throwable error) { error(error); }
                        return chain.proceed();
                    }));
                } else if ("onDisplayDeviceStateChanged".equals(name)
                        && method.getReturnType() == void.class) {
                    method.setAccessible(true);
                    deoptimize(method);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if (coverImeEnabled()) return null;
                        } catch (Throwable error) { error(error); }
                        return chain.proceed();
                    }));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "InputMethodManagerServiceImpl cover IME hook skipped", t);
        }
        try {
            Class<?> sogouSwitcher = loader.loadClass(
                    "com.android.server.inputmethod.SogouInputMethodSwitcher");
            for (Method method : sogouSwitcher.getDeclaredMethods()) {
                String name = method.getName();
                // While the feature is on, the switcher may neither change nor hide the input
                // method, and its removeMethod call is skipped.
                if (("mayChangeInputMethodLocked".equals(name)
                        || "shouldHideImeSwitcherLocked".equals(name))
                        && method.getReturnType() == boolean.class) {
                    method.setAccessible(true);
                    deoptimize(method);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if (coverImeEnabled()) return false;
                        } catch (Throwable error) { error(error); }
                        return chain.proceed();
                    }));
                } else if ("removeMethod".equals(name)
                        && method.getReturnType() == void.class) {
                    method.setAccessible(true);
                    deoptimize(method);
                    hooks.add(hook(method).intercept(chain -> {
                        try {
                            if (coverImeEnabled()) return null;
                        } catch (Throwable error) { error(error); }
                        return chain.proceed();
                    }));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "SogouInputMethodSwitcher cover IME hook skipped", t);
        }
        try {
            Class<?> windowConfiguration = Class.forName("android.app.WindowConfiguration");
            // WindowConfiguration and Configuration members that vary between builds are optional.
            // Code writing them checks for null first.
            wcSetMaxBounds = optionalMethod(windowConfiguration, "setMaxBounds", void.class, Rect.class);
            wcGetMaxBounds = optionalMethod(windowConfiguration, "getMaxBounds", Rect.class);
            wcGetRotation = optionalMethod(windowConfiguration, "getRotation", int.class);
            wcGetDisplayRotation = optionalMethod(windowConfiguration, "getDisplayRotation", int.class);
            cfgCompatWField = optionalField(Configuration.class, "compatScreenWidthDp", int.class);
            cfgCompatHField = optionalField(Configuration.class, "compatScreenHeightDp", int.class);
            cfgCompatSwField = optionalField(Configuration.class, "compatSmallestScreenWidthDp", int.class);
            Class<?> configurationContainer = loader.loadClass(
                    "com.android.server.wm.ConfigurationContainer");
            Class<?> windowContainer = loader.loadClass(
                    "com.android.server.wm.WindowContainer");
            ccGetReqOverrideConfig = method(configurationContainer,
                    "getRequestedOverrideConfiguration", Configuration.class);
            ccGetResolvedOverrideConfig = method(configurationContainer,
                    "getResolvedOverrideConfiguration", Configuration.class);
            ccGetConfig = method(configurationContainer,
                    "getConfiguration", Configuration.class);
            ccOnConfigChanged = method(configurationContainer,
                    "onConfigurationChanged", void.class, Configuration.class);
            wcGetMergedOverrideConfig = method(windowContainer,
                    "getMergedOverrideConfiguration", Configuration.class);
            Class<?> wpc = loader.loadClass("com.android.server.wm.WindowProcessController");
            wpcInfoField = field(wpc, "mInfo", ApplicationInfo.class);
            wpcUidField = field(wpc, "mUid", int.class);
            wpcHasImeServiceField = field(wpc, "mHasImeService", boolean.class);
            wpcLastReportedConfigField = field(wpc, "mLastReportedConfiguration", Configuration.class);
            wpcInitConfigField = optionalField(wpc, "mWindowProcessControllerConfig", Configuration.class);
            wpcConfigRecordField = optionalField(wpc, "mConfigActivityRecord",
                    loader.loadClass("com.android.server.wm.ActivityRecord"));
            wpcCompatCtrlField = optionalField(wpc, "mCompatController",
                    loader.loadClass("com.android.server.wm.ProcessCompatControllerStub"));
            wpcDispatchConfig = method(wpc, "dispatchConfiguration",
                    void.class, Configuration.class);
            wpcGetActivitiesMethod = optionalMethod(wpc, "getActivities", List.class);
            // resolveOverrideConfiguration and onConfigurationChanged are required.
            // getWindowProcessControllerConfig and onServiceStarted are hooked only when present.
            Method resolve = method(wpc, "resolveOverrideConfiguration", void.class, Configuration.class);
            Method onConfigChanged = method(wpc, "onConfigurationChanged", void.class, Configuration.class);
            Method getWpcConfig = optionalMethod(wpc, "getWindowProcessControllerConfig", Configuration.class);
            Method onServiceStarted = optionalMethod(wpc, "onServiceStarted", void.class, ServiceInfo.class);
            for (Method method : wpc.getDeclaredMethods()) {
                String name = method.getName();
                if ("resolveOverrideConfiguration".equals(name)
                        || "onConfigurationChanged".equals(name)
                        || "dispatchConfiguration".equals(name)
                        || "getWindowProcessControllerConfig".equals(name)
                        || "onServiceStarted".equals(name)) {
                    if (!Modifier.isAbstract(method.getModifiers())
                            && !Modifier.isNative(method.getModifiers())) {
                        deoptimize(method);
                    }
                }
            }
            // ProcessCompatController handles. Its fields are written directly by the IME and
            // native-layout paths before sendCompatState reports them.
            Class<?> pcc = loader.loadClass("com.android.server.wm.ProcessCompatController");
            pccProcessField = field(pcc, "mProcess", wpc);
            pccBoundsField = field(pcc, "mBounds", Rect.class);
            pccCurrentScaleField = field(pcc, "mCurrentScale", float.class);
            pccGlobalScaleField = field(pcc, "mGlobalScale", float.class);
            pccStateField = field(pcc, "mState", int.class);
            pccLastStateField = optionalField(pcc, "mLastState", int.class);
            pccSendCompatState = method(pcc, "sendCompatState", void.class);
            Method updateOverride = method(pcc, "updateOverrideConfiguration",
                    void.class, Configuration.class, Configuration.class);
            Method updateConfig = method(pcc, "updateConfiguration",
                    void.class, Configuration.class);
            Method getCompatConfig = method(pcc, "getCompatConfiguration",
                    Configuration.class, Configuration.class);
            Method shouldNotUseFixedAspect = optionalMethod(pcc,
                    "shouldNotUseFixedAspectRatio", boolean.class);
            for (Method method : pcc.getDeclaredMethods()) {
                if (!Modifier.isAbstract(method.getModifiers())
                        && !Modifier.isNative(method.getModifiers())) {
                    deoptimize(method);
                }
            }
            // When the process's top activity declares its own cover layout, the fixed-aspect
            // state is cleared and the controller is told not to use a fixed aspect ratio.
            if (shouldNotUseFixedAspect != null) {
                hooks.add(hook(shouldNotUseFixedAspect).intercept(chain -> {
                    try {
                        Object controller = chain.getThisObject();
                        if (isNativeFlipTop(controller)) {
                            clearFixedAspectState(controller);
                            return true;
                        }
                    } catch (Throwable error) { error(error); }
                    return chain.proceed();
                }));
            }
            // The configuration the process controller returns is edited in place: adapted to the
            // cover IME shape when folded with the feature on, with the compat controller synced
            // to match. Otherwise only the compat controller is reset.
            if (getWpcConfig != null) {
                hooks.add(hook(getWpcConfig).intercept(chain -> {
                    Configuration config = (Configuration) chain.proceed();
                    try {
                        Object processController = chain.getThisObject();
                        if (processController != null && config != null
                                && imeHooksActive() && isThirdPartyImeProcess(processController)) {
                            knownImeProcesses.add(processController);
                            if (isCoverFolded() && coverImeEnabled()) {
                                int rotation = getRotationFromConfig(config);
                                adaptCoverImeConfiguration(config, rotation);
                                syncProcessCompatForIme(processController, true, rotation);
                            } else {
                                syncProcessCompatForIme(processController, false, 0);
                            }
                        }
                    } catch (Throwable error) { error(error); }
                    return config;
                }));
            }
            // When an IME process starts a service, its requested, resolved, merged and initial
            // configurations are adapted (or the requested and resolved ones cleared). The merged
            // configuration is then dispatched so the process receives it at once, and the compat
            // controller is synced.
            if (onServiceStarted != null) {
                hooks.add(hook(onServiceStarted).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        Object processController = chain.getThisObject();
                        if (processController != null && imeHooksActive()
                                && isThirdPartyImeProcess(processController)) {
                            knownImeProcesses.add(processController);
                            boolean imeEnabled = isCoverFolded() && coverImeEnabled();
                            Configuration merged = (Configuration) ccGetConfig.invoke(processController);
                            int rotation = getRotationFromConfig(merged);
                            Configuration requestedOverride = (Configuration) ccGetReqOverrideConfig.invoke(processController);
                            Configuration resolvedOverride = (Configuration) ccGetResolvedOverrideConfig.invoke(processController);
                            if (imeEnabled) {
                                adaptCoverImeConfiguration(requestedOverride, rotation);
                                adaptCoverImeConfiguration(resolvedOverride, rotation);
                                adaptCoverImeConfiguration(merged, rotation);
                                if (wpcInitConfigField != null) {
                                    Configuration init = (Configuration) wpcInitConfigField.get(processController);
                                    adaptCoverImeConfiguration(init, rotation);
                                }
                            } else {
                                clearCoverImeOverride(requestedOverride);
                                clearCoverImeOverride(resolvedOverride);
                            }
                            if (wpcLastReportedConfigField != null) {
                                Configuration lastReported = (Configuration) wpcLastReportedConfigField.get(processController);
                                if (lastReported != null) {
                                    // Setting the last reported density to 1 makes it differ from
                                    // any configuration dispatched next.
                                    lastReported.densityDpi = 1;
                                }
                            }
                            wpcDispatchConfig.invoke(processController, merged);
                            syncProcessCompatForIme(processController, imeEnabled, rotation);
                        }
                    } catch (Throwable error) { error(error); }
                    return result;
                }));
            }
            // Runs before the native send, so the values written here are the ones reported. A
            // folded third-party IME gets the safe bounds, scales 1 and 1, and only the
            // fixed-aspect bit. An unfolded one gets the neutral (0,0,1,1), 1, -1 and state 0.
            // Native-layout top processes have their fixed-aspect state cleared.
            hooks.add(hook(pccSendCompatState).intercept(chain -> {
                try {
                    Object controller = chain.getThisObject();
                    Object process = controller != null ? pccProcessField.get(controller) : null;
                    if (process != null && imeHooksActive() && isThirdPartyImeProcess(process)) {
                        if (isCoverFolded() && coverImeEnabled()) {
                            int rotation = getRotationFromConfig((Configuration) ccGetConfig.invoke(process));
                            pccBoundsField.set(controller, coverImeSafeBounds(rotation));
                            pccCurrentScaleField.setFloat(controller, 1F);
                            pccGlobalScaleField.setFloat(controller, 1F);
                            pccStateField.setInt(controller, FIXED_ASPECT_RATIO_STATE);
                        } else {
                            pccBoundsField.set(controller, new Rect(0, 0, 1, 1));
                            pccCurrentScaleField.setFloat(controller, 1F);
                            pccGlobalScaleField.setFloat(controller, -1F);
                            pccStateField.setInt(controller, 0);
                        }
                    } else if (isNativeFlipTop(controller)) {
                        clearFixedAspectState(controller);
                    }
                } catch (Throwable error) { error(error); }
                return chain.proceed();
            }));
            // For a third-party IME, the native method is bypassed: folded returns an adapted copy
            // and leaves the input alone, and unfolded returns the input unchanged. For a
            // native-layout top process, the input comes back as-is after one resend of the
            // cleared state. The thread-local flag keeps a nested call on this thread from sending
            // again.
            hooks.add(hook(getCompatConfig).intercept(chain -> {
                try {
                    Object controller = chain.getThisObject();
                    Object process = controller != null ? pccProcessField.get(controller) : null;
                    if (process != null && imeHooksActive() && isThirdPartyImeProcess(process)) {
                        Configuration input = (Configuration) chain.getArg(0);
                        if (isCoverFolded() && coverImeEnabled()) {
                            Configuration rebuilt = new Configuration(input);
                            int rotation = getRotationFromConfig(input);
                            adaptCoverImeConfiguration(rebuilt, rotation);
                            syncProcessCompatForIme(process, true, rotation);
                            return rebuilt;
                        } else {
                            syncProcessCompatForIme(process, false, 0);
                            return input;
                        }
                    }
                    if (isNativeFlipTop(controller)) {
                        if (clearFixedAspectState(controller) && sendingCompatState.get() == null) {
                            sendingCompatState.set(true);
                            try {
                                pccSendCompatState.invoke(controller);
                            } finally {
                                sendingCompatState.remove();
                            }
                        }
                        return chain.getArg(0);
                    }
                } catch (Throwable error) { error(error); }
                return chain.proceed();
            }));
            // After the native update, the requested override (argument 0) is adapted or cleared
            // using the rotation read from the merged override (argument 1).
            hooks.add(hook(updateOverride).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object controller = chain.getThisObject();
                    Object process = controller != null ? pccProcessField.get(controller) : null;
                    if (process != null && imeHooksActive() && isThirdPartyImeProcess(process)) {
                        Configuration requestedOverride = (Configuration) chain.getArg(0);
                        Configuration mergedOverride = (Configuration) chain.getArg(1);
                        if (isCoverFolded() && coverImeEnabled()) {
                            int rotation = getRotationFromConfig(mergedOverride);
                            adaptCoverImeConfiguration(requestedOverride, rotation);
                            syncProcessCompatForIme(process, true, rotation);
                        } else {
                            clearCoverImeOverride(requestedOverride);
                            syncProcessCompatForIme(process, false, 0);
                        }
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            hooks.add(hook(updateConfig).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object controller = chain.getThisObject();
                    Object process = controller != null ? pccProcessField.get(controller) : null;
                    if (process != null && imeHooksActive() && isThirdPartyImeProcess(process)) {
                        Configuration merged = (Configuration) chain.getArg(0);
                        if (isCoverFolded() && coverImeEnabled()) {
                            int rotation = getRotationFromConfig(merged);
                            adaptCoverImeConfiguration(merged, rotation);
                            syncProcessCompatForIme(process, true, rotation);
                        } else {
                            syncProcessCompatForIme(process, false, 0);
                        }
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            // The requested override is adjusted before the native resolution so that resolution
            // starts from it. The resolved override is patched again afterwards, because the
            // native step rewrites it.
            hooks.add(hook(resolve).intercept(chain -> {
                try {
                    Object processController = chain.getThisObject();
                    if (processController != null && imeHooksActive() && isThirdPartyImeProcess(processController)) {
                        Configuration override = (Configuration) ccGetReqOverrideConfig.invoke(processController);
                        if (isCoverFolded() && coverImeEnabled()) {
                            int rotation = getRotationFromConfig((Configuration) chain.getArg(0));
                            adaptCoverImeConfiguration(override, rotation);
                        } else {
                            clearCoverImeOverride(override);
                        }
                    }
                } catch (Throwable error) { error(error); }
                Object result = chain.proceed();
                try {
                    Object processController = chain.getThisObject();
                    if (processController != null && imeHooksActive() && isThirdPartyImeProcess(processController)
                            && isCoverFolded() && coverImeEnabled()) {
                        int rotation = getRotationFromConfig((Configuration) chain.getArg(0));
                        Configuration resolved = (Configuration) ccGetResolvedOverrideConfig.invoke(processController);
                        adaptCoverImeConfiguration(resolved, rotation);
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            // Same pattern as resolution: overrides are adjusted before the native change, and the
            // merged configuration is re-adapted afterwards while folded.
            hooks.add(hook(onConfigChanged).intercept(chain -> {
                try {
                    Object processController = chain.getThisObject();
                    if (processController != null && imeHooksActive() && isThirdPartyImeProcess(processController)) {
                        Configuration override = (Configuration) ccGetReqOverrideConfig.invoke(processController);
                        Configuration resolved = (Configuration) ccGetResolvedOverrideConfig.invoke(processController);
                        if (isCoverFolded() && coverImeEnabled()) {
                            int rotation = getRotationFromConfig((Configuration) chain.getArg(0));
                            adaptCoverImeConfiguration(override, rotation);
                            adaptCoverImeConfiguration(resolved, rotation);
                        } else {
                            clearCoverImeOverride(override);
                            clearCoverImeOverride(resolved);
                        }
                    }
                } catch (Throwable error) { error(error); }
                Object result = chain.proceed();
                try {
                    Object processController = chain.getThisObject();
                    if (processController != null && imeHooksActive() && isThirdPartyImeProcess(processController)
                            && isCoverFolded() && coverImeEnabled()) {
                        int rotation = getRotationFromConfig((Configuration) chain.getArg(0));
                        Configuration merged = (Configuration) ccGetConfig.invoke(processController);
                        adaptCoverImeConfiguration(merged, rotation);
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            // The outgoing configuration and the stored merged one are both adapted before the
            // native dispatch sends it to the process.
            hooks.add(hook(wpcDispatchConfig).intercept(chain -> {
                try {
                    Object processController = chain.getThisObject();
                    if (processController != null && imeHooksActive() && isThirdPartyImeProcess(processController)) {
                        Configuration config = (Configuration) chain.getArg(0);
                        if (isCoverFolded() && coverImeEnabled()) {
                            int rotation = getRotationFromConfig(config);
                            adaptCoverImeConfiguration(config, rotation);
                            Configuration merged = (Configuration) ccGetConfig.invoke(processController);
                            adaptCoverImeConfiguration(merged, rotation);
                            syncProcessCompatForIme(processController, true, rotation);
                        } else {
                            syncProcessCompatForIme(processController, false, 0);
                        }
                    }
                } catch (Throwable error) { error(error); }
                return chain.proceed();
            }));
            Class<?> windowState = loader.loadClass("com.android.server.wm.WindowState");
            Class<?> session = loader.loadClass("com.android.server.wm.Session");
            Class<?> clientFrames = Class.forName("android.window.ClientWindowFrames");
            Class<?> mergedConfig = Class.forName("android.util.MergedConfiguration");
            Class<?> activityWindowInfoCls = Class.forName("android.window.ActivityWindowInfo");
            winSessionField = field(windowState, "mSession", session);
            sessionProcessField = field(session, "mProcess", wpc);
            winLastReportedConfigField = field(windowState, "mLastReportedConfiguration", mergedConfig);
            winLastReportedFramesField = field(windowState, "mLastReportedFrames", clientFrames);
            cwfFrameField = field(clientFrames, "frame", Rect.class);
            cwfDisplayFrameField = field(clientFrames, "displayFrame", Rect.class);
            cwfParentFrameField = field(clientFrames, "parentFrame", Rect.class);
            cwfAttachedFrameField = optionalField(clientFrames, "attachedFrame", Rect.class);
            mcGetGlobalConfig = method(mergedConfig, "getGlobalConfiguration", Configuration.class);
            mcGetOverrideConfig = method(mergedConfig, "getOverrideConfiguration", Configuration.class);
            mcGetMergedConfig = method(mergedConfig, "getMergedConfiguration", Configuration.class);
            Method setFrames = method(windowState, "setFrames", void.class,
                    clientFrames, int.class, int.class);
            Method fillClientFrames = method(windowState,
                    "fillClientWindowFramesAndConfiguration", void.class,
                    clientFrames, mergedConfig, activityWindowInfoCls, boolean.class, boolean.class);
            deoptimize(setFrames);
            deoptimize(fillClientFrames);
            // Before the native setFrames runs, the client frames passed in are clamped to the IME
            // safe horizontal range, so the frames it stores already fit.
            hooks.add(hook(setFrames).intercept(chain -> {
                try {
                    Object window = chain.getThisObject();
                    if (isCoverFolded() && coverImeEnabled() && isThirdPartyImeWindow(window)) {
                        int rotation = getWindowRotation(window);
                        ensureCoverImeWindowAttrs(window, rotation);
                        clampClientFramesHorizontally(chain.getArg(0), rotation);
                    }
                } catch (Throwable error) { error(error); }
                return chain.proceed();
            }));
            // After the native fill, the outgoing frames and merged configuration are clamped and
            // adapted. The last reported copies are adapted as well when they are different
            // objects, and so are the window's own merged configuration and merged override.
            hooks.add(hook(fillClientFrames).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object window = chain.getThisObject();
                    if (isCoverFolded() && coverImeEnabled() && isThirdPartyImeWindow(window)) {
                        int rotation = getWindowRotation(window);
                        ensureCoverImeWindowAttrs(window, rotation);
                        Object frames = chain.getArg(0);
                        Object mergedConfiguration = chain.getArg(1);
                        clampClientFramesHorizontally(frames, rotation);
                        Object lastFrames = winLastReportedFramesField.get(window);
                        if (lastFrames != null && lastFrames != frames) {
                            clampClientFramesHorizontally(lastFrames, rotation);
                        }
                        adaptMergedConfiguration(mergedConfiguration, rotation);
                        Object lastConfig = winLastReportedConfigField.get(window);
                        if (lastConfig != null && lastConfig != mergedConfiguration) {
                            adaptMergedConfiguration(lastConfig, rotation);
                        }
                        Configuration merged = (Configuration) ccGetConfig.invoke(window);
                        adaptCoverImeConfiguration(merged, rotation);
                        Configuration mergedOverride = (Configuration) wcGetMergedOverrideConfig.invoke(window);
                        adaptCoverImeConfiguration(mergedOverride, rotation);
                    }
                } catch (Throwable error) { error(error); }
                return result;
            }));
            Class<?> displayInfoCls = Class.forName("android.view.DisplayInfo");
            infoAppWidth = optionalField(displayInfoCls, "appWidth", int.class);
            infoAppHeight = optionalField(displayInfoCls, "appHeight", int.class);
            infoDensityDpi = optionalField(displayInfoCls, "logicalDensityDpi", int.class);
            infoSmallestW = optionalField(displayInfoCls, "smallestNominalAppWidth", int.class);
            infoSmallestH = optionalField(displayInfoCls, "smallestNominalAppHeight", int.class);
            infoLargestW = optionalField(displayInfoCls, "largestNominalAppWidth", int.class);
            infoLargestH = optionalField(displayInfoCls, "largestNominalAppHeight", int.class);
            infoRotation = optionalField(displayInfoCls, "rotation", int.class);
            Class<?> displayService = loader.loadClass(
                    "com.android.server.display.DisplayManagerService$BinderService");
            Method getDisplayInfo = method(displayService, "getDisplayInfo",
                    displayInfoCls, int.class);
            deoptimize(getDisplayInfo);
            // Only the default display is rewritten, and only for the active third-party IME's uid
            // calling from another process while the cover is folded. That caller gets a copy of
            // the DisplayInfo with cover IME width, height, density, nominal sizes and no cutout.
            // Every other caller, including system_server itself, gets the native object.
            hooks.add(hook(getDisplayInfo).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    int displayId = (int) chain.getArg(0);
                    if (result == null || displayId != Display.DEFAULT_DISPLAY
                            || !coverImeEnabled() || !isThirdPartyImeUid(Binder.getCallingUid())
                            || Binder.getCallingPid() == android.os.Process.myPid()) {
                        return result;
                    }
                    if (!isCoverFolded()) return result;
                    Object mutatedInfo = infoCopy.newInstance(result);
                    int rotation = getCurrentCoverDisplayRotation();
                    // Rotation comes from the live default display. When that cannot be read, the
                    // rotation already in the returned info is used, or 0 if the field is missing.
                    if (rotation < 0) {
                        rotation = infoRotation != null ? infoRotation.getInt(mutatedInfo) : 0;
                    }
                    if (infoRotation != null) {
                        infoRotation.setInt(mutatedInfo, rotation);
                    }
                    int coverW = CoverDisplay.coverImeWidth(rotation);
                    int coverH = CoverDisplay.coverImeDisplayHeight(rotation);
                    int coverDpi = CoverDisplay.coverImeDensityDpi(rotation);
                    // Nominal smallest and largest sizes are the shorter and longer of the two
                    // cover values. For width W and height H with W < H, smallest is W and largest
                    // is H for both axes.
                    int smallestDim = Math.min(coverW, coverH);
                    int largestDim = Math.max(coverW, coverH);
                    infoWidth.setInt(mutatedInfo, coverW);
                    infoHeight.setInt(mutatedInfo, coverH);
                    if (infoAppWidth != null) infoAppWidth.setInt(mutatedInfo, coverW);
                    if (infoAppHeight != null) infoAppHeight.setInt(mutatedInfo, coverH);
                    if (infoDensityDpi != null) infoDensityDpi.setInt(mutatedInfo, coverDpi);
                    if (infoSmallestW != null) infoSmallestW.setInt(mutatedInfo, smallestDim);
                    if (infoSmallestH != null) infoSmallestH.setInt(mutatedInfo, smallestDim);
                    if (infoLargestW != null) infoLargestW.setInt(mutatedInfo, largestDim);
                    if (infoLargestH != null) infoLargestH.setInt(mutatedInfo, largestDim);
                    if (infoDisplayCutout != null && noCutout != null) {
                        infoDisplayCutout.set(mutatedInfo, noCutout);
                    }
                    return mutatedInfo;
                } catch (Throwable error) { error(error); }
                return result;
            }));
            Log.i(TAG, "cover third-party IME bounds & density adaptation hooks installed");
        } catch (Throwable t) {
            Log.w(TAG, "cover third-party IME bounds & density adaptation hook failed", t);
        }
    }

    /**
     * Null or empty counts as built-in, so an unset setting never names a third-party IME. One
     * listed IME package, the android package and the three vendor prefixes are also built-in.
     */
    private static boolean isBuiltInCoverImePackage(String pkg) {
        if (pkg == null || pkg.isEmpty()) return true;
        if ("com.sohu.inputmethod.sogou.xiaomi".equals(pkg)) return true;
        if ("android".equals(pkg)) return true;
        // Packages under the system vendor prefixes count as built-in.
        if (pkg.startsWith("com.miui.")) return true;
        if (pkg.startsWith("com.xiaomi.")) return true;
        if (pkg.startsWith("com.android.")) return true;
        return false;
    }

    /**
     * Candidates in order: the default input method, then the in-flip cover setting, then the
     * first non-built-in entry of enabled_input_methods. The identity is updated only when a
     * candidate resolves to an app id of 10_000 or more. A missing or built-in result keeps the
     * previous identity.
     */
    private void refreshActiveThirdPartyImeUid(Context ctx) {
        if (ctx == null) return;
        try {
            ContentResolver cr = ctx.getContentResolver();
            String ime = extractImePackage(Settings.Secure.getString(
                    cr, "default_input_method"));
            if (isBuiltInCoverImePackage(ime)) {
                ime = extractImePackage(Settings.Secure.getString(
                        cr, "internal_screen_input_method_in_flip"));
            }
            if (isBuiltInCoverImePackage(ime)) {
                String enabledImeList = Settings.Secure.getString(
                        cr, "enabled_input_methods");
                if (enabledImeList != null) {
                    // Entries are colon-separated; each is cut down to its package, for example
                    // "com.example.ime/.Svc;123" gives "com.example.ime".
                    for (String entry : enabledImeList.split(":")) {
                        String entryPkg = extractImePackage(entry);
                        if (!isBuiltInCoverImePackage(entryPkg)) {
                            ime = entryPkg;
                            break;
                        }
                    }
                }
            }
            if (!isBuiltInCoverImePackage(ime)) {
                PackageManager pm = ctx.getPackageManager();
                if (pm != null) {
                    int appId = pm.getPackageUid(ime, 0) % 100_000;
                    if (appId >= 10_000) {
                        activeThirdPartyImePkg = ime;
                        activeThirdPartyImeAppId = appId;
                    }
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Cuts at the first ';' and then at the first '/'. A separator at index 0 is not cut, so ";x"
     * stays ";x". Null or empty gives null.
     */
    private static String extractImePackage(String value) {
        if (value == null || value.isEmpty()) return null;
        int semi = value.indexOf(';');
        if (semi > 0) value = value.substring(0, semi);
        int slash = value.indexOf('/');
        if (slash > 0) value = value.substring(0, slash);
        return value;
    }

    /**
     * Matches the caller's app id against the recorded third-party IME. System app ids below
     * 10_000 never match.
     */
    private boolean isThirdPartyImeUid(int uid) {
        int appId = uid % 100_000;
        if (appId < 10_000) return false;
        return appId == activeThirdPartyImeAppId;
    }

    /**
     * Built-in packages never count. A process with mHasImeService counts and becomes the active
     * IME identity. A process that holds an activity configuration record does not count.
     * Otherwise it counts if its uid or package matches the recorded IME. Every positive answer
     * adds the process to knownImeProcesses.
     */
    private boolean isThirdPartyImeProcess(Object processController)
            throws ReflectiveOperationException {
        if (processController == null || wpcInfoField == null) return false;
        ApplicationInfo appInfo = (ApplicationInfo) wpcInfoField.get(processController);
        if (appInfo == null) return false;
        String pkg = appInfo.packageName;
        if (isBuiltInCoverImePackage(pkg)) return false;

        int uid = wpcUidField.getInt(processController);
        boolean hasImeService = wpcHasImeServiceField.getBoolean(processController);
        if (hasImeService) {
            int appId = uid % 100_000;
            if (appId >= 10_000) {
                activeThirdPartyImeAppId = appId;
                activeThirdPartyImePkg = pkg;
            }
            knownImeProcesses.add(processController);
            return true;
        }
        if (wpcConfigRecordField != null && wpcConfigRecordField.get(processController) != null) return false;

        if (isThirdPartyImeUid(uid)) {
            knownImeProcesses.add(processController);
            return true;
        }
        if (activeThirdPartyImePkg != null && activeThirdPartyImePkg.equals(pkg)) {
            knownImeProcesses.add(processController);
            return true;
        }
        return false;
    }

    /**
     * A window counts when its type is TYPE_INPUT_METHOD or TYPE_INPUT_METHOD_DIALOG and its
     * package is not built-in. Its owner app id, when 10_000 or more, becomes the active IME
     * identity.
     */
    private boolean isThirdPartyImeWindow(Object target) throws ReflectiveOperationException {
        if (target == null) return false;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) attrs.get(target);
        if (params == null || (params.type != WindowManager.LayoutParams.TYPE_INPUT_METHOD
                && params.type != WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG)) return false;
        if (isBuiltInCoverImePackage(params.packageName)) return false;
        if (ownerUidField != null) {
            int appId = ownerUidField.getInt(target) % 100_000;
            if (appId >= 10_000) {
                activeThirdPartyImeAppId = appId;
                activeThirdPartyImePkg = params.packageName;
            }
        }
        return true;
    }

    private static Rect coverImeSafeBounds(int rotation) {
        return CoverDisplay.coverImeSafeBounds(rotation);
    }

    /**
     * Rotation of the live default display, or -1 when any handle, object or read is missing.
     */
    private int getCurrentCoverDisplayRotation() {
        try {
            Object wms = service;
            if (wms == null || serviceRoot == null || rootDisplay == null
                    || getInfo == null || infoRotation == null) return -1;
            Object rootContainer = serviceRoot.get(wms);
            if (rootContainer == null) return -1;
            Object display = rootDisplay.invoke(rootContainer, Display.DEFAULT_DISPLAY);
            Object displayInfo = display != null ? getInfo.invoke(display) : null;
            if (displayInfo != null) {
                int rotation = infoRotation.getInt(displayInfo);
                if (rotation >= 0) return rotation;
            }
        } catch (Throwable ignored) { }
        return -1;
    }

    /**
     * While folded, the live display rotation wins. Otherwise the configuration's display rotation
     * is tried, then its rotation, then the live display, and 0 is the final fallback. Negative
     * values at each step fall through to the next.
     */
    private int getRotationFromConfig(Configuration config) {
        if (isCoverFolded()) {
            int actualRotation = getCurrentCoverDisplayRotation();
            if (actualRotation >= 0) return actualRotation;
        }
        if (config == null || windowConfigField == null) {
            int fallbackRotation = getCurrentCoverDisplayRotation();
            return fallbackRotation >= 0 ? fallbackRotation : 0;
        }
        try {
            Object windowConfig = windowConfigField.get(config);
            if (windowConfig == null) {
                int fallbackRotation = getCurrentCoverDisplayRotation();
                return fallbackRotation >= 0 ? fallbackRotation : 0;
            }
            if (wcGetDisplayRotation != null) {
                int rotation = (int) wcGetDisplayRotation.invoke(windowConfig);
                if (rotation >= 0) return rotation;
            }
            if (wcGetRotation != null) {
                int rotation = (int) wcGetRotation.invoke(windowConfig);
                if (rotation >= 0) return rotation;
            }
        } catch (Throwable ignored) { }
        int fallbackRotation = getCurrentCoverDisplayRotation();
        return fallbackRotation >= 0 ? fallbackRotation : 0;
    }

    /**
     * Prefers the rotation of the window's own display, then the rotation derived from its
     * configuration, then the default display, then 0.
     */
    private int getWindowRotation(Object target) {
        try {
            if (target != null && getDisplay != null && getInfo != null && infoRotation != null) {
                Object display = getDisplay.invoke(target);
                Object displayInfo = display != null ? getInfo.invoke(display) : null;
                if (displayInfo != null) {
                    int rotation = infoRotation.getInt(displayInfo);
                    if (rotation >= 0) return rotation;
                }
            }
            if (target != null && ccGetConfig != null) {
                Configuration config = (Configuration) ccGetConfig.invoke(target);
                return getRotationFromConfig(config);
            }
        } catch (Throwable ignored) { }
        int fallbackRotation = getCurrentCoverDisplayRotation();
        return fallbackRotation >= 0 ? fallbackRotation : 0;
    }

    /**
     * Lets the IME lay out into the cutout area and drops displayCutout from its fit types. An
     * explicit positive width is set to the cover IME width. MATCH_PARENT and WRAP_CONTENT are
     * negative and stay as they are.
     */
    private void ensureCoverImeWindowAttrs(Object target, int rotation) {
        try {
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) attrs.get(target);
            if (params == null) return;
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            params.setFitInsetsTypes(params.getFitInsetsTypes()
                    & ~WindowInsets.Type.displayCutout());
            int coverW = CoverDisplay.coverImeWidth(rotation);
            if (params.width > 0 && params.width != coverW) {
                params.width = coverW;
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Writes the rotation's safe bounds into bounds, app bounds and max bounds; the last two get
     * their own Rect copies. It also sets density, width and height dp, with smallest width equal
     * to width dp, and the compat dp fields when present. Orientation is always portrait whatever
     * the rotation.
     */
    private void adaptCoverImeConfiguration(Configuration config, int rotation)
            throws ReflectiveOperationException {
        if (config == null) return;
        Rect safeBounds = coverImeSafeBounds(rotation);
        int coverDpi = CoverDisplay.coverImeDensityDpi(rotation);
        int screenWidthDp = CoverDisplay.coverImeScreenWidthDp(rotation);
        int screenHeightDp = CoverDisplay.coverImeScreenHeightDp(rotation);
        Object windowConfig = windowConfigField.get(config);
        if (windowConfig != null) {
            wcSetBounds.invoke(windowConfig, safeBounds);
            wcSetAppBounds.invoke(windowConfig, new Rect(safeBounds));
            if (wcSetMaxBounds != null) {
                wcSetMaxBounds.invoke(windowConfig, new Rect(safeBounds));
            }
        }
        config.densityDpi = coverDpi;
        config.screenWidthDp = screenWidthDp;
        config.smallestScreenWidthDp = screenWidthDp;
        config.screenHeightDp = screenHeightDp;
        if (cfgCompatWField != null) cfgCompatWField.setInt(config, screenWidthDp);
        if (cfgCompatSwField != null) cfgCompatSwField.setInt(config, screenWidthDp);
        if (cfgCompatHField != null) cfgCompatHField.setInt(config, screenHeightDp);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
    }

    private void clearCoverImeOverride(Configuration config)
            throws ReflectiveOperationException {
        if (config == null) return;
        Object windowConfig = windowConfigField.get(config);
        Rect bounds = windowConfig != null ? (Rect) wcGetBounds.invoke(windowConfig) : null;
        // A configuration counts as adapted when its density is 340 or 420, its bounds match the
        // outer panel dimensions, or they are exactly 810 by the cover height. && binds tighter
        // than ||, so width and height are tested together.
        boolean adapted = config.densityDpi == 340
                || config.densityDpi == 420
                || (bounds != null
                        && (CoverDisplay.isOuterDimensions(bounds.right, bounds.bottom)
                        || bounds.width() == COVER_SAFE_WIDTH
                        && bounds.height() == COVER_DISPLAY_HEIGHT));
        // Configurations that do not look adapted are left alone, so overrides set by the
        // framework itself are not erased.
        if (!adapted) return;
        if (windowConfig != null) {
            wcSetBounds.invoke(windowConfig, (Rect) null);
            wcSetAppBounds.invoke(windowConfig, (Rect) null);
            if (wcSetMaxBounds != null) {
                wcSetMaxBounds.invoke(windowConfig, (Rect) null);
            }
        }
        // Undefined values in an override configuration let the parent's values apply again.
        config.densityDpi = Configuration.DENSITY_DPI_UNDEFINED;
        config.screenWidthDp = Configuration.SCREEN_WIDTH_DP_UNDEFINED;
        config.smallestScreenWidthDp = Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED;
        config.screenHeightDp = Configuration.SCREEN_HEIGHT_DP_UNDEFINED;
        if (cfgCompatWField != null) {
            cfgCompatWField.setInt(config, Configuration.SCREEN_WIDTH_DP_UNDEFINED);
        }
        if (cfgCompatSwField != null) {
            cfgCompatSwField.setInt(config,
                    Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED);
        }
        if (cfgCompatHField != null) {
            cfgCompatHField.setInt(config, Configuration.SCREEN_HEIGHT_DP_UNDEFINED);
        }
        config.orientation = Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * Adapts all three parts of a MergedConfiguration in place: global, override and merged.
     */
    private void adaptMergedConfiguration(Object mergedConfig, int rotation)
            throws ReflectiveOperationException {
        if (mergedConfig == null) return;
        Configuration global = (Configuration) mcGetGlobalConfig.invoke(mergedConfig);
        Configuration override = (Configuration) mcGetOverrideConfig.invoke(mergedConfig);
        Configuration merged = (Configuration) mcGetMergedConfig.invoke(mergedConfig);
        adaptCoverImeConfiguration(global, rotation);
        adaptCoverImeConfiguration(override, rotation);
        adaptCoverImeConfiguration(merged, rotation);
    }

    /**
     * Clamps frame, display frame, parent frame and (when present) attached frame to the safe
     * horizontal range and the rotation's display height.
     */
    private void clampClientFramesHorizontally(Object clientFrames, int rotation)
            throws ReflectiveOperationException {
        if (clientFrames == null) return;
        int safeLeft = CoverDisplay.coverImeSafeLeft(rotation);
        int safeRight = CoverDisplay.coverImeSafeRight(rotation);
        int displayHeight = CoverDisplay.coverImeDisplayHeight(rotation);
        clampRectHorizontally((Rect) cwfFrameField.get(clientFrames), safeLeft, safeRight, displayHeight);
        clampRectHorizontally((Rect) cwfDisplayFrameField.get(clientFrames), safeLeft, safeRight, displayHeight);
        clampRectHorizontally((Rect) cwfParentFrameField.get(clientFrames), safeLeft, safeRight, displayHeight);
        if (cwfAttachedFrameField != null) {
            clampRectHorizontally((Rect) cwfAttachedFrameField.get(clientFrames), safeLeft, safeRight, displayHeight);
        }
    }

    /**
     * Empty rects are left unchanged. With safeLeft 100, safeRight 900 and height 1392, a frame
     * (0,500,1208,1500) becomes (100,500,900,1392). A top that is negative, or at or below the new
     * bottom, becomes 0, so (0,1400,1208,1500) ends as (100,0,900,1392).
     */
    private static void clampRectHorizontally(Rect rect, int safeLeft, int safeRight, int displayHeight) {
        if (rect == null || rect.isEmpty()) return;
        rect.left = safeLeft;
        rect.right = safeRight;
        if (rect.bottom > displayHeight) {
            rect.bottom = displayHeight;
        }
        if (rect.top < 0 || rect.top >= rect.bottom) {
            rect.top = 0;
        }
    }

    /**
     * IME hooks stay active after the feature is turned off while imeCompatApplied is set, so
     * earlier adaptations can still be cleared.
     */
    private boolean imeHooksActive() {
        return installed && (imeCompatApplied || coverImeEnabled());
    }

    /**
     * Targets the safe bounds, scales 1 and 1, and the fixed-aspect bit when enabled. Otherwise it
     * targets (0,0,1,1), scales 1 and -1, and state 0. It returns without sending when the
     * controller already holds the target or a send is in progress on this thread. mLastState is
     * set to -1 before the send.
     */
    private void syncProcessCompatForIme(Object processController, boolean enabled, int rotation) {
        if (processController == null || wpcCompatCtrlField == null
                || pccBoundsField == null || pccSendCompatState == null) return;
        try {
            Object compatController = wpcCompatCtrlField.get(processController);
            if (compatController == null) return;
            Rect targetBounds = enabled ? coverImeSafeBounds(rotation)
                    : new Rect(0, 0, 1, 1);
            float targetGlobalScale = enabled ? 1F : -1F;
            int targetState = enabled ? FIXED_ASPECT_RATIO_STATE : 0;
            boolean currentMatch =
                    targetBounds.equals(pccBoundsField.get(compatController))
                    && pccCurrentScaleField.getFloat(compatController) == 1F
                    && pccGlobalScaleField.getFloat(compatController) == targetGlobalScale
                    && pccStateField.getInt(compatController) == targetState;
            if (currentMatch) return;
            if (sendingCompatState.get() != null) return;
            if (enabled) {
                Rect safeBounds = coverImeSafeBounds(rotation);
                pccBoundsField.set(compatController, safeBounds);
                pccCurrentScaleField.setFloat(compatController, 1F);
                pccGlobalScaleField.setFloat(compatController, 1F);
                pccStateField.setInt(compatController, FIXED_ASPECT_RATIO_STATE);
            } else {
                pccBoundsField.set(compatController, new Rect(0, 0, 1, 1));
                pccCurrentScaleField.setFloat(compatController, 1F);
                pccGlobalScaleField.setFloat(compatController, -1F);
                pccStateField.setInt(compatController, 0);
            }
            if (pccLastStateField != null) {
                pccLastStateField.setInt(compatController, -1);
            }
            sendingCompatState.set(true);
            try {
                pccSendCompatState.invoke(compatController);
            } finally {
                sendingCompatState.remove();
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Returns early when the feature is off and nothing was applied. Under the global lock, one
     * window walk collects third-party IME windows and their processes. Each process's overrides
     * are then adapted or cleared, it is re-run through onConfigurationChanged with the display
     * configuration, dispatched and its compat controller synced. Finally the IME windows are
     * re-notified and the display is relaid out.
     */
    private void syncImeProcessesForFoldState(Object wms, boolean foldState) {
        if (wms == null || ccGetConfig == null || wpcDispatchConfig == null) return;
        boolean imeEnabled = coverImeEnabled();
        if (!imeEnabled && !imeCompatApplied) return;
        try {
            Context ctx = (Context) serviceContext.get(wms);
            if (imeEnabled) {
                refreshActiveThirdPartyImeUid(ctx);
            }
            synchronized (serviceLock.get(wms)) {
                Object rootContainer = serviceRoot.get(wms);
                if (rootContainer == null) return;
                Object display = rootDisplay.invoke(rootContainer, Display.DEFAULT_DISPLAY);
                if (display == null) return;
                Configuration displayConfig = (Configuration) ccGetConfig.invoke(display);
                int rotation = getRotationFromConfig(displayConfig);
                boolean applyCoverIme = foldState && imeEnabled;
                // Marked before any process is touched, so that a later unfold clears these
                // adaptations even if this pass stops part way.
                if (applyCoverIme) imeCompatApplied = true;
                Set<Object> allImeProcesses;
                // The walk below adds to both the snapshot and the shared set, so it iterates over
                // its own copy.
                synchronized (knownImeProcesses) {
                    allImeProcesses = new HashSet<>(knownImeProcesses);
                }
                List<Object> imeWindows = new ArrayList<>();
                forAllWindows.invoke(rootContainer, (Consumer<Object>) target -> {
                    try {
                        if (isThirdPartyImeWindow(target)) {
                            imeWindows.add(target);
                        }
                        if (winSessionField != null && sessionProcessField != null) {
                            Object sess = winSessionField.get(target);
                            Object proc = sess != null ? sessionProcessField.get(sess) : null;
                            if (proc != null && (isThirdPartyImeProcess(proc) || isThirdPartyImeWindow(target))) {
                                allImeProcesses.add(proc);
                                knownImeProcesses.add(proc);
                            }
                        }
                    } catch (Throwable ignored) { }
                }, true);
                for (Object processController : allImeProcesses) {
                    if (processController == null) continue;
                    try {
                        Configuration override =
                                (Configuration) ccGetReqOverrideConfig.invoke(processController);
                        Configuration resolved =
                                (Configuration) ccGetResolvedOverrideConfig.invoke(processController);
                        if (applyCoverIme) {
                            adaptCoverImeConfiguration(override, rotation);
                            adaptCoverImeConfiguration(resolved, rotation);
                            if (wpcInitConfigField != null) {
                                adaptCoverImeConfiguration(
                                        (Configuration) wpcInitConfigField.get(processController), rotation);
                            }
                        } else {
                            clearCoverImeOverride(override);
                            clearCoverImeOverride(resolved);
                            if (wpcInitConfigField != null) {
                                clearCoverImeOverride(
                                        (Configuration) wpcInitConfigField.get(processController));
                            }
                        }
                        if (wpcLastReportedConfigField != null) {
                            Configuration lastReported = (Configuration)
                                    wpcLastReportedConfigField.get(processController);
                            if (lastReported != null) {
                                lastReported.densityDpi = 1;
                            }
                        }
                        // Running onConfigurationChanged with the display configuration makes the
                        // process recompute its merged configuration from the overrides just
                        // written.
                        ccOnConfigChanged.invoke(processController, displayConfig);
                        Configuration merged = (Configuration) ccGetConfig.invoke(processController);
                        if (applyCoverIme) {
                            adaptCoverImeConfiguration(merged, rotation);
                        } else if (wpcInitConfigField != null && merged != null) {
                            Configuration init = (Configuration) wpcInitConfigField.get(processController);
                            if (init != null) {
                                init.setTo(merged);
                            }
                        }
                        wpcDispatchConfig.invoke(processController, merged);
                        syncProcessCompatForIme(processController, applyCoverIme, rotation);
                    } catch (Throwable error) { error(error); }
                }
                for (Object window : imeWindows) {
                    try {
                        if (applyCoverIme) ensureCoverImeWindowAttrs(window, rotation);
                        notifyInsets.invoke(window);
                    } catch (Throwable ignored) { }
                }
                layoutNeeded.invoke(display);
                traversal.invoke(wms);
                // The flag is cleared only after an undo pass has run with the feature off.
                if (!imeEnabled) imeCompatApplied = false;
            }
        } catch (Throwable error) { error(error); }
    }

    /**
     * Same lookup as method() but returns null instead of throwing, for members some builds lack.
     */
    private static Method optionalMethod(Class<?> type, String name,
            Class<?> returnType, Class<?>... parameters) {
        try {
            return method(type, name, returnType, parameters);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Field optionalField(Class<?> type, String name, Class<?> fieldType) {
        try { return field(type, name, fieldType); }
        catch (ReflectiveOperationException ignored) { return null; }
    }

    /**
     * Returns the first usable package in argument order: a non-empty String other than the
     * continuity policy key, or the package of an ApplicationInfo, ActivityInfo or ComponentName.
     * Null when none is found.
     */
    private static String extractCompatTargetPackage(Iterable<?> args) {
        if (args == null) return null;
        for (Object arg : args) {
            if (arg instanceof String) {
                String s = (String) arg;
                if (!"miui.continuity.policy".equals(s) && !s.isEmpty()) return s;
            }
            if (arg instanceof ApplicationInfo && ((ApplicationInfo) arg).packageName != null) {
                return ((ApplicationInfo) arg).packageName;
            }
            if (arg instanceof ActivityInfo && ((ActivityInfo) arg).packageName != null) {
                return ((ActivityInfo) arg).packageName;
            }
            if (arg instanceof ComponentName) return ((ComponentName) arg).getPackageName();
        }
        return null;
    }

    /**
     * True when any argument names the android package or a package under the three system
     * prefixes. The continuity policy key itself is ignored.
     */
    private static boolean isSystemCompatTarget(Iterable<?> args) {
        if (args == null) return false;
        for (Object arg : args) {
            String pkg = null;
            if (arg instanceof String) pkg = (String) arg;
            if ("miui.continuity.policy".equals(pkg)) pkg = null;
            if (pkg == null && arg instanceof ApplicationInfo) pkg = ((ApplicationInfo) arg).packageName;
            if (pkg == null && arg instanceof ActivityInfo) pkg = ((ActivityInfo) arg).packageName;
            if (pkg == null && arg instanceof ComponentName) pkg = ((ComponentName) arg).getPackageName();
            if (pkg == null) continue;
            if (pkg.startsWith("com.miui.") || pkg.startsWith("com.xiaomi.")
                    || pkg.startsWith("com.android.") || "android".equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rate-limits policy errors to one log entry per 10 s; errors inside that window are dropped.
     * Callers keep the native result in every case.
     */
    private void error(Throwable t) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastError <= 10_000L) return;
        lastError = now;
        Log.w(TAG, "native result retained after policy error", t);
    }

    /**
     * Searches the class and then its superclasses. A return-type mismatch throws inside the try
     * and is caught there, so the search goes on to the superclass. The final exception names the
     * starting class.
     */
    private static Method method(Class<?> type, String name, Class<?> returnType,
            Class<?>... parameters) throws ReflectiveOperationException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameters);
                if (m.getReturnType() != returnType) {
                    throw new NoSuchMethodException(name + " return type");
                }
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) { }
        }
        throw new NoSuchMethodException(type.getName() + '.' + name);
    }

    /**
     * Same superclass walk for fields. A type mismatch is caught inside the loop and the search
     * continues upward.
     */
    private static Field field(Class<?> type, String name, Class<?> fieldType)
            throws ReflectiveOperationException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (f.getType() != fieldType) {
                    throw new NoSuchFieldException(name + " type");
                }
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(type.getName() + '.' + name);
    }
}
