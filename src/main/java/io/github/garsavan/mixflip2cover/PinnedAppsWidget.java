/*
 * Hooks the cover-screen recent-task view and its adapter in com.miui.fliphome so that configured
 * pinned packages appear as synthetic Task cards at the head of the list, followed by real
 * recents, with at most four cards in total. Hooks on the observe and apply lambdas, sendCommand
 * and onAttachedToWindow rebuild the merged list into mValues. Weak per-view maps keep the last
 * raw recents and a signature of config plus recents, which lets refreshView skip resubmits that
 * would change nothing. Synthetic tasks carry key ids at or below SYNTHETIC_TASK_ID_BASE, and
 * isPinnedTask uses that everywhere to tell them from real tasks. Clicks on pinned cards go to
 * launchPinnedTask, either through the click-lambda hook or through a fallback listener. Two
 * receivers, registered once per process, feed config pushes and package changes into
 * refreshAllViews on the main thread, and install must run first because it fills the reflection
 * handles the rest reads.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.TaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Injects user-pinned apps as additional cards at the head of the cover-screen
 * RecentTaskView's RecyclerView list.
 */
final class PinnedAppsWidget {
    private static final String TAG = "MF2C.PinnedWidget";

    private static final String RECENT_VIEW_CLASS =
            "com.miui.fliphome.widget.ui.RecentTaskView";
    static final String RECENT_ADAPTER_CLASS =
            "com.miui.fliphome.widget.ui.RecentTaskView$RecentTaskAdapter";
    /**
     * Exact method names looked up with getDeclaredMethod; if one is absent, only the hook that
     * needs it is skipped with a warning and the others still install.
     */
    private static final String LAMBDA_APPLY =
            "lambda$initViews$2$com-miui-fliphome-widget-ui-RecentTaskView";
    private static final String LAMBDA_OBSERVE =
            "lambda$initViews$3$com-miui-fliphome-widget-ui-RecentTaskView";
    private static final String TASK_CLASS =
            "com.android.systemui.shared.recents.model.Task";
    private static final String TASK_KEY_CLASS =
            "com.android.systemui.shared.recents.model.Task$TaskKey";

    private static final String FLIP_APP_CLASS =
            "com.miui.fliphome.FlipApplication";
    private static final String PERFORM_LAUNCH_CLASS =
            "com.miui.fliphome.utils.PerformLaunchAction";
    private static final String DEVICE_CONFIG_CLASS =
            "com.miui.fliphome.utils.DeviceConfig";

    private static final String LAMBDA_CLICK =
            "lambda$onBindViewHolder$0";

    /**
     * Action matched by the sync receiver registered in ensureSyncReceiverRegistered; its extras
     * widget_pinned_apps_enabled and widget_pinned_apps carry the new config.
     */
    static final String ACTION_PINNED_WIDGET_SYNC =
            "io.github.example.mixflip2cover.PINNED_WIDGET_SYNC";

    /** Task ids at or below this value mark synthetic (pinned) tasks. */
    static final int SYNTHETIC_TASK_ID_BASE = -1000;

    /* ---- Reflection cache ---------------------------------------------- */

    private static volatile Class<?> taskClass;
    /**
     * Handles filled by resolveReflectionHandles; the optional ones stay null when their class or
     * member is missing, and each user checks for null before calling.
     */
    private static volatile Class<?> taskKeyClass;
    private static volatile Constructor<?> taskCtor;
    private static volatile Constructor<?> taskKeyTaskInfoCtor;
    private static volatile Method checkValuesMethod;
    private static volatile Method folmeUseAtMethod;
    private static volatile Method folmeStateMethod;
    private static volatile Method folmeSetToMethod;

    /**
     * Records whether the adapter's click lambda was hooked; when false, ensureHolderIconAndClick
     * attaches a PinnedClickListener to pinned cards instead.
     */
    private static volatile boolean clickLambdaHooked;

    /**
     * Every RecentTaskView seen by any hook, held weakly so detached views can be collected;
     * refreshAllViews and isPackageRelevantToWidget copy it under a lock before iterating.
     */
    private static final Set<View> knownRecentViews =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    /**
     * Per view, the last real recents list with synthetic tasks removed; it is what gets merged
     * behind pinned tasks and what is restored when pinning is turned off.
     */
    private static final Map<View, List<Object>> rawRecentsByView =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per view, the currentConfigSignature from the last merge; refreshView compares against it to
     * skip rebuilding, and the package receiver clears it so every view rebuilds.
     */
    private static final Map<View, String> appliedSignatureByView =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Launch component, label and icon per package, filled by resolveApp and invalidated per
     * package, or entirely, by package broadcasts.
     */
    private static final ConcurrentHashMap<String, ResolvedApp> resolvedAppCache =
            new ConcurrentHashMap<>();
    /**
     * Set only after both receivers register, so an exception during registration leaves it false
     * and the next call tries again.
     */
    private static volatile boolean syncReceiverRegistered;

    /**
     * submitList(List) declared on the adapter's superclass; applyTaskListToView uses it to push a
     * list into the RecyclerView's adapter.
     */
    static volatile Method submitListMethod;
    /**
     * Item views that were given a PinnedClickListener, so that a later bind of a real task on the
     * same recycled view can detect and remove it.
     */
    private static final Map<View, PinnedClickListener> fallbackClickListeners =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Handles for the host launcher's own launch path; launchPinnedTask uses this route only when
     * the launcher and both PerformLaunchAction handles are available.
     */
    private static volatile Method flipAppGetLauncherMethod;
    private static volatile Constructor<?> performLaunchCtor;
    private static volatile Method performLaunchMethod;
    private static volatile Object deviceConfigInstance;
    private static volatile Method getClosingDisappearRectMethod;
    /**
     * View.mListenerInfo and its mOnClickListener, looked up on the first getCurrentClickListener
     * call; the flag stops repeated lookups even after a failed one.
     */
    private static volatile Field viewListenerInfoField;
    private static volatile Field listenerInfoOnClickField;
    private static volatile boolean viewClickReflectionResolved;

    private PinnedAppsWidget() {
    }

    // ------------------------------------------------------------------ //
    // Entry point
    // ------------------------------------------------------------------ //

    static void install(XposedModule base, ClassLoader classLoader) {
        // A failure loading the two host classes or the mandatory Task handles aborts installing
        // every hook; after that, each hook is guarded separately.
        try {
            Class<?> recentViewClass = classLoader.loadClass(RECENT_VIEW_CLASS);
            Class<?> adapterClass = classLoader.loadClass(RECENT_ADAPTER_CLASS);
            // Must run before the hooks: the click hook's parameter types need taskClass, and
            // every interceptor relies on the cached handles.
            resolveReflectionHandles(classLoader, recentViewClass, adapterClass);

            try {
                Method observeMethod = recentViewClass.getDeclaredMethod(
                        LAMBDA_OBSERVE, adapterClass, ArrayList.class);
                observeMethod.setAccessible(true);
                // Runs after the original, whose submitList has already stored the raw recents
                // and may have left a merged list in mValues, so only a list with no pinned tasks
                // is taken as raw recents before the merged list replaces it.
                base.hook(observeMethod).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        Object thisObject = chain.getThisObject();
                        // Non-View receivers are passed through untouched because the code below
                        // needs the view's context and fields.
                        if (!(thisObject instanceof View)) {
                            return result;
                        }
                        View view = (View) thisObject;
                        knownRecentViews.add(view);
                        // Receivers are registered lazily from the first view context seen, since
                        // install itself gets no Context.
                        ensureSyncReceiverRegistered(view.getContext());
                        captureRawRecentsIfOnlyReal(view);
                        ModLog.i(TAG, "observeLambda enabled="
                                + ModuleConfig.pinnedWidgetEnabled()
                                + " raw=" + ModuleConfig.pinnedWidgetAppsRaw());
                        // With no pinned apps, the host's list in mValues is left exactly as the
                        // original produced it.
                        if (!ModuleConfig.hasPinnedWidgetApps()) {
                            return result;
                        }
                        // Only the mValues field is overwritten here; this hook does not resubmit
                        // to the adapter.
                        List<Object> merged = buildMergedTaskList(view);
                        CoverGeometry.setField(thisObject, "mValues", merged);
                        ModLog.i(TAG, "observeLambda merged size=" + merged.size());
                    } catch (Throwable t) {
                        Log.w(TAG, "observeLambda pinned merge skipped", t);
                    }
                    return result;
                });
            } catch (NoSuchMethodException e) {
                // A missing lambda only disables this hook; installation carries on with the
                // remaining ones.
                Log.w(TAG, "observeLambda hook unavailable", e);
            }

            try {
                Method applyMethod = recentViewClass.getDeclaredMethod(
                        LAMBDA_APPLY, adapterClass);
                applyMethod.setAccessible(true);
                // Unlike the observe hook, this one edits mValues before proceeding, so the
                // original apply code consumes the merged list.
                base.hook(applyMethod).intercept(chain -> {
                    Object thisObject = chain.getThisObject();
                    View view = thisObject instanceof View ? (View) thisObject : null;
                    try {
                        if (view != null) {
                            knownRecentViews.add(view);
                            ensureSyncReceiverRegistered(view.getContext());
                            // With pinned apps, raw recents are captured and then replaced by the
                            // merged list; otherwise, in square-card mode, the host's list is only
                            // truncated.
                            if (ModuleConfig.hasPinnedWidgetApps()) {
                                captureRawRecentsIfOnlyReal(view);
                                List<Object> merged = buildMergedTaskList(view);
                                CoverGeometry.setField(thisObject, "mValues", merged);
                                // Recording the signature lets a later non-forced refreshView
                                // return early for this view.
                                appliedSignatureByView.put(view,
                                        currentConfigSignature(view));
                                ModLog.i(TAG, "applyLambda merged size=" + merged.size());
                            } else if (SquareCards.active()) {
                                WidgetContentFit.truncateRecentListField(view);
                            }
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "applyLambda pinned prep skipped", t);
                    }
                    // Runs even when preparation threw, so the host behaviour still happens.
                    Object result = chain.proceed();
                    if (view != null) {
                        try {
                            // After the original has run, the empty state is reconciled with
                            // whatever mValues now holds, which may be the merged list rather than
                            // the original's input.
                            Object currentValues = CoverGeometry.field(view, "mValues");
                            if (currentValues instanceof List<?>) {
                                syncEmptyStateVisibility(view, (List<?>) currentValues);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    return result;
                });
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "applyLambda hook unavailable", e);
            }

            try {
                Method sendCommandMethod = recentViewClass.getDeclaredMethod(
                        "sendCommand", String.class);
                sendCommandMethod.setAccessible(true);
                base.hook(sendCommandMethod).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        Object thisObject = chain.getThisObject();
                        if (thisObject instanceof View) {
                            View view = (View) thisObject;
                            Object commandArg = chain.getArg(0);
                            if (commandArg instanceof String) {
                                String command = (String) commandArg;
                                // Only windowResume and present trigger a refresh; other commands
                                // pass through unchanged.
                                if ("windowResume".equals(command)
                                        || "present".equals(command)) {
                                    knownRecentViews.add(view);
                                    ensureSyncReceiverRegistered(view.getContext());
                                    // force=false lets refreshView return early when the signature
                                    // matches and mValues still holds a pinned task.
                                    refreshView(view, false);
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    return result;
                });
            } catch (NoSuchMethodException ignored) {
            }

            try {
                Method attachedMethod = recentViewClass.getDeclaredMethod(
                        "onAttachedToWindow");
                attachedMethod.setAccessible(true);
                base.hook(attachedMethod).intercept(chain -> {
                    // After attach, the view is registered and refreshed, so pinned cards show
                    // without waiting for the observe lambda to run.
                    Object result = chain.proceed();
                    try {
                        Object thisObject = chain.getThisObject();
                        if (thisObject instanceof View) {
                            View view = (View) thisObject;
                            knownRecentViews.add(view);
                            ensureSyncReceiverRegistered(view.getContext());
                            refreshView(view, false);
                        }
                    } catch (Throwable ignored) {
                    }
                    return result;
                });
            } catch (NoSuchMethodException ignored) {
            }

            try {
                // The lambda receives the bound Task and the clicked View; pinned tasks are
                // launched here and the host click is skipped by returning null, while real tasks
                // or a failed check fall through to proceed.
                Method clickMethod = adapterClass.getDeclaredMethod(
                        LAMBDA_CLICK, taskClass, View.class);
                clickMethod.setAccessible(true);
                base.hook(clickMethod).intercept(chain -> {
                    try {
                        Object task = chain.getArg(0);
                        Object viewArg = chain.getArg(1);
                        View view = viewArg instanceof View ? (View) viewArg : null;
                        if (isPinnedTask(task)) {
                            launchPinnedTask(task, view);
                            return null;
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "clickLambda intercept failed", t);
                    }
                    return chain.proceed();
                });
                // Records the outcome for ensureHolderIconAndClick, which installs its own
                // listener only when this hook is missing.
                clickLambdaHooked = true;
            } catch (NoSuchMethodException noSuchMethodException) {
                clickLambdaHooked = false;
                Log.w(TAG, "clickLambda hook unavailable; onBindViewHolder click fallback will handle clicks");
            }

            // Bridge overloads are skipped so that the concrete two-argument onBindViewHolder is
            // hooked; the break stops after the first match.
            for (Method adapterMethod : adapterClass.getDeclaredMethods()) {
                if ("onBindViewHolder".equals(adapterMethod.getName())
                        && !adapterMethod.isBridge()
                        && adapterMethod.getParameterCount() == 2) {
                    adapterMethod.setAccessible(true);
                    base.hook(adapterMethod).intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            Object thisObject = chain.getThisObject();
                            Object holder = chain.getArg(0);
                            // The position arrives boxed, so it is read through Number.
                            int position = ((Number) chain.getArg(1)).intValue();
                            // The task is read back through the adapter's getItem so that it
                            // matches the item the host just bound.
                            Object task = getAdapterItem(thisObject, position);
                            if (holder != null && task != null) {
                                ensureHolderIconAndClick(thisObject, holder, task);
                            }
                        } catch (Throwable ignored) {
                        }
                        return result;
                    });
                    break;
                }
            }

            ModLog.i(TAG, "pinned apps widget hooks ready");
        } catch (Throwable t) {
            Log.w(TAG, "PinnedAppsWidget install failed", t);
        }
    }

    /**
     * Registers the config-sync and package-change receivers at most once per process, using
     * double-checked locking on the volatile flag.
     */
    private static void ensureSyncReceiverRegistered(Context context) {
        if (syncReceiverRegistered || context == null) {
            return;
        }
        synchronized (PinnedAppsWidget.class) {
            if (syncReceiverRegistered) {
                return;
            }
            try {
                // The application context is preferred so the receivers are not tied to the
                // lifetime of a single view.
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                ModLog.registerLogCollector(appContext, "com.miui.fliphome");
                // Both receivers run on the main looper, and refreshes are posted there because
                // they touch views.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        if (intent == null || !ACTION_PINNED_WIDGET_SYNC.equals(intent.getAction())) {
                            return;
                        }
                        try {
                            // getSentFromUid gives the sender's uid, or a negative value when it
                            // is unknown. Taking uid % 100000 compares app ids across users, so
                            // for example 1010234 and 10234 both reduce to 10234 and match the
                            // module package.
                            int senderUid = getSentFromUid();
                            int expectedUid = receiverContext.getPackageManager()
                                    .getPackageUid(BuildConfig.APPLICATION_ID,
                                            PackageManager.PackageInfoFlags.of(0));
                            if (senderUid < 0 || (senderUid % 100000) != (expectedUid % 100000)) {
                                Log.w(TAG, "ignored pinned widget sync from uid " + senderUid);
                                return;
                            }
                            boolean enabled = intent.getBooleanExtra("widget_pinned_apps_enabled", false);
                            String raw = intent.getStringExtra("widget_pinned_apps");
                            // Stores the config in memory through ModuleConfig; a missing list
                            // extra is stored as an empty string.
                            ModuleConfig.overridePinnedWidget(enabled, raw != null ? raw : "");
                            ModLog.i(TAG, "received live pinned widget sync enabled=" + enabled + " raw=" + raw);
                            // force=true rebuilds every known view, even one whose signature and
                            // mValues look current.
                            mainHandler.post(() -> refreshAllViews(true));
                        } catch (Throwable t) {
                            Log.w(TAG, "pinned widget sync receiver failed", t);
                        }
                    }
                };
                // Registered as exported so that a broadcast from the module's separate package
                // can reach it; the uid comparison above decides whether it is acted on.
                appContext.registerReceiver(receiver, new IntentFilter(ACTION_PINNED_WIDGET_SYNC),
                        null, mainHandler, Context.RECEIVER_EXPORTED);
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                // Package broadcasts carry package: data, so the filter needs this scheme to match
                // them.
                packageFilter.addDataScheme("package");
                BroadcastReceiver pkgReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        String action = intent != null ? intent.getAction() : null;
                        String pkgName = (intent != null && intent.getData() != null)
                                ? intent.getData().getSchemeSpecificPart() : null;
                        // For a component change in a package that is neither pinned nor shown,
                        // only its cache entry is dropped and no refresh happens.
                        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                                && pkgName != null && !pkgName.isEmpty()
                                && !isPackageRelevantToWidget(pkgName)) {
                            resolvedAppCache.remove(pkgName);
                            return;
                        }
                        // Without a package name, the whole resolved-app cache is cleared.
                        if (pkgName != null && !pkgName.isEmpty()) {
                            resolvedAppCache.remove(pkgName);
                        } else {
                            resolvedAppCache.clear();
                        }
                        // Clearing the signatures makes every view rebuild, even on a later
                        // non-forced refresh.
                        appliedSignatureByView.clear();
                        ModLog.i(TAG, "package change detected (" + action
                                + (pkgName != null ? (":" + pkgName) : "")
                                + "), refreshing pinned apps");
                        mainHandler.post(() -> refreshAllViews(true));
                    }
                };
                // Package broadcasts are sent by the system, so this receiver can stay not
                // exported.
                appContext.registerReceiver(pkgReceiver, packageFilter,
                        null, mainHandler, Context.RECEIVER_NOT_EXPORTED);
                syncReceiverRegistered = true;
            } catch (Throwable t) {
                Log.w(TAG, "ensureSyncReceiverRegistered skipped", t);
            }
        }
    }

    /**
     * Copies the view set under a lock and refreshes each view outside it, so refreshView can add
     * views without iterating over a live set.
     */
    static void refreshAllViews(boolean force) {
        List<View> snapshot;
        synchronized (knownRecentViews) {
            snapshot = new ArrayList<>(knownRecentViews);
        }
        for (View v : snapshot) {
            if (v != null) {
                refreshView(v, force);
            }
        }
    }

    /**
     * Loading Task, TaskKey and Task's no-arg constructor is mandatory and throws back to install;
     * every other handle is optional and is left null when it fails.
     */
    private static void resolveReflectionHandles(ClassLoader classLoader, Class<?> recentViewClass, Class<?> adapterClass) throws ReflectiveOperationException {
        taskClass = classLoader.loadClass(TASK_CLASS);
        taskKeyClass = classLoader.loadClass(TASK_KEY_CLASS);
        taskCtor = taskClass.getDeclaredConstructor();
        taskCtor.setAccessible(true);
        try {
            // The TaskKey(TaskInfo) constructor is createSyntheticTask's first way of building a
            // key.
            taskKeyTaskInfoCtor = taskKeyClass.getDeclaredConstructor(TaskInfo.class);
            taskKeyTaskInfoCtor.setAccessible(true);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            checkValuesMethod = recentViewClass.getDeclaredMethod(
                    "checkValues", List.class);
            checkValuesMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            // The Folme handles drive the show and hide states the view keeps for its recycler and
            // no-data container.
            Class<?> folmeClass = classLoader.loadClass("miuix.animation.Folme");
            Class<?> iFolmeClass = classLoader.loadClass("miuix.animation.IFolme");
            Class<?> iStateStyleClass = classLoader.loadClass("miuix.animation.IStateStyle");
            folmeUseAtMethod = folmeClass.getDeclaredMethod("useAt", View[].class);
            folmeUseAtMethod.setAccessible(true);
            folmeStateMethod = iFolmeClass.getDeclaredMethod("state");
            folmeStateMethod.setAccessible(true);
            folmeSetToMethod = iStateStyleClass.getDeclaredMethod("setTo", Object.class);
            folmeSetToMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
        // submitList is looked up on the adapter's superclass, where it is declared, not on the
        // adapter itself.
        Class<?> superclass = adapterClass.getSuperclass();
        if (superclass != null) {
            try {
                submitListMethod = superclass.getDeclaredMethod("submitList", List.class);
                submitListMethod.setAccessible(true);
            } catch (NoSuchMethodException ignored) {
            }
        }
        try {
            Class<?> flipAppCls = classLoader.loadClass(FLIP_APP_CLASS);
            flipAppGetLauncherMethod = flipAppCls.getDeclaredMethod("getLauncher");
            flipAppGetLauncherMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
        try {
            Class<?> performCls = classLoader.loadClass(PERFORM_LAUNCH_CLASS);
            performLaunchCtor = performCls.getDeclaredConstructor(Activity.class);
            performLaunchCtor.setAccessible(true);
            performLaunchMethod = performCls.getDeclaredMethod(
                    "launch", Intent.class, Object.class, View.class);
            performLaunchMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
        try {
            // The DeviceConfig.INSTANCE singleton and its closing disappear rect feed
            // buildFlipLaunchOptions.
            Class<?> deviceConfigCls = classLoader.loadClass(DEVICE_CONFIG_CLASS);
            Field instanceField = deviceConfigCls.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            deviceConfigInstance = instanceField.get(null);
            getClosingDisappearRectMethod = deviceConfigCls
                    .getDeclaredMethod("getClosingAppDefaultDisappearRect");
            getClosingDisappearRectMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Brings one view in line with the current config. It restores plain recents when pinning was
     * turned off, returns early when nothing changed, and otherwise merges and submits.
     */
    static void refreshView(View view, boolean force) {
        if (view == null) {
            return;
        }
        try {
            knownRecentViews.add(view);
            ensureSyncReceiverRegistered(view.getContext());
            captureRawRecentsIfOnlyReal(view);
            boolean shouldPatch = ModuleConfig.hasPinnedWidgetApps();
            String signature = currentConfigSignature(view);
            String applied = appliedSignatureByView.get(view);
            // With pinning off, only views that previously got a merged list are restored; views
            // never patched keep the host's own list.
            if (!shouldPatch) {
                if (applied != null) {
                    appliedSignatureByView.remove(view);
                    List<Object> mainScreenTasks = getRawRecentsCopy(view);
                    // The restored list is capped at 4 in square-card mode and 6 otherwise; for
                    // example, 9 raw recents with square cards leave the first 4.
                    int maxItems = SquareCards.active() ? 4 : 6;
                    List<Object> fallback = mainScreenTasks.size() > maxItems
                            ? new ArrayList<>(mainScreenTasks.subList(0, maxItems))
                            : mainScreenTasks;
                    applyTaskListToView(view, fallback);
                }
                return;
            }
            // The shortcut also requires mValues to still hold a pinned task, because the host can
            // overwrite it with a raw list while the signature stays the same.
            if (!force && signature.equals(applied)) {
                Object values = CoverGeometry.field(view, "mValues");
                if (values instanceof List<?> && !((List<?>) values).isEmpty()
                        && containsAnyPinnedTask((List<?>) values)) {
                    syncEmptyStateVisibility(view, (List<?>) values);
                    return;
                }
            }
            List<Object> merged = buildMergedTaskList(view);
            appliedSignatureByView.put(view, signature);
            ModLog.i(TAG, "refreshView applying merged size=" + merged.size() + " sig=" + signature);
            applyTaskListToView(view, merged);
        } catch (Throwable t) {
            Log.w(TAG, "refreshView failed", t);
        }
    }

    /**
     * For the given adapter's list, returns the list that should be shown. With pinned apps, input
     * that is not already merged is stored as raw recents and the merged list is returned.
     * Otherwise the list is capped at 4 in square-card mode.
     */
    static List<?> filterSubmitList(Object adapter, List<?> incomingList) {
        try {
            // this$0 is the inner adapter's reference to its enclosing RecentTaskView.
            Object view = CoverGeometry.field(adapter, "this$0");
            if (view instanceof View && ModuleConfig.hasPinnedWidgetApps()) {
                View v = (View) view;
                knownRecentViews.add(v);
                ensureSyncReceiverRegistered(v.getContext());
                // A list that already contains pinned tasks is a merged list coming back, so it
                // must not overwrite the raw recents.
                if (incomingList != null && !containsAnyPinnedTask(incomingList)) {
                    storeRawRecents(v, incomingList);
                }
                List<Object> merged = buildMergedTaskList(v);
                CoverGeometry.setField(v, "mValues", merged);
                syncEmptyStateVisibility(v, merged);
                appliedSignatureByView.put(v, currentConfigSignature(v));
                ModLog.i(TAG, "filterSubmitList incoming="
                        + (incomingList == null ? -1 : incomingList.size())
                        + " merged=" + merged.size());
                return merged;
            }
        } catch (Throwable t) {
            Log.w(TAG, "filterSubmitList failed", t);
        }
        // Reached when pinning is off or the merge threw; for example, 7 tasks with square cards
        // become the first 4.
        if (incomingList != null && incomingList.size() > 4 && SquareCards.active()) {
            return new ArrayList<>(incomingList.subList(0, 4));
        }
        return incomingList;
    }

    /**
     * Sets mValues, updates the empty state, then submits the same list to the RecyclerView's
     * adapter so the visible cards change too.
     */
    private static void applyTaskListToView(View view, List<Object> merged) {
        try {
            CoverGeometry.setField(view, "mValues", merged);
            syncEmptyStateVisibility(view, merged);
            Object recyclerView = CoverGeometry.field(view, "mRecyclerView");
            if (recyclerView instanceof ViewGroup) {
                Object adapter = CoverGeometry.invoke((ViewGroup) recyclerView,
                        "getAdapter", CoverGeometry.NO_PARAMS);
                // Without an adapter or submitList, only the field and the empty state are
                // updated.
                if (adapter != null && submitListMethod != null) {
                    submitListMethod.invoke(adapter, merged);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "applyTaskListToView failed", t);
        }
    }

    /**
     * Makes the recycler and the no-data container agree with whether tasks is non-empty. It calls
     * the view's checkValues, sets both Folme states, then writes visibility, alpha and scale
     * directly.
     */
    private static void syncEmptyStateVisibility(View view, List<?> tasks) {
        if (view == null) {
            return;
        }
        boolean hasTasks = tasks != null && !tasks.isEmpty();
        try {
            if (checkValuesMethod != null) {
                // Failures of the view's own checkValues are ignored; the steps below still run.
                checkValuesMethod.invoke(view, tasks);
            }
        } catch (Throwable ignored) {
        }
        try {
            CoverGeometry.setField(view, "mIsShowRecycler", hasTasks);
            Object recycler = CoverGeometry.field(view, "mRecyclerView");
            Object noDataContainer = CoverGeometry.field(view, "mNoDataContainer");
            Object showState = CoverGeometry.field(view, "mShowState");
            Object hideState = CoverGeometry.field(view, "mHideState");
            // Folme is used only when all three handles and both state objects exist. An empty
            // list shows the no-data state and hides the recycler, and a non-empty one does the
            // reverse.
            if (folmeUseAtMethod != null && folmeStateMethod != null && folmeSetToMethod != null
                    && showState != null && hideState != null) {
                if (noDataContainer instanceof View) {
                    Object folme = folmeUseAtMethod.invoke(null, (Object) new View[]{(View) noDataContainer});
                    Object iStateStyle = folmeStateMethod.invoke(folme);
                    folmeSetToMethod.invoke(iStateStyle, hasTasks ? hideState : showState);
                }
                if (recycler instanceof View) {
                    Object folme = folmeUseAtMethod.invoke(null, (Object) new View[]{(View) recycler});
                    Object iStateStyle = folmeStateMethod.invoke(folme);
                    folmeSetToMethod.invoke(iStateStyle, hasTasks ? showState : hideState);
                }
            }
            // The direct writes run whether or not Folme was used. Hidden views end at alpha 0,
            // scale 0.95 and INVISIBLE; shown views end at alpha 1, scale 1 and VISIBLE.
            if (noDataContainer instanceof View) {
                View noData = (View) noDataContainer;
                if (hasTasks) {
                    noData.setAlpha(0f);
                    noData.setScaleX(0.95f);
                    noData.setScaleY(0.95f);
                    noData.setVisibility(View.INVISIBLE);
                } else {
                    noData.setVisibility(View.VISIBLE);
                    noData.setAlpha(1f);
                    noData.setScaleX(1f);
                    noData.setScaleY(1f);
                }
            }
            if (recycler instanceof View) {
                View recyclerView = (View) recycler;
                if (hasTasks) {
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setAlpha(1f);
                    recyclerView.setScaleX(1f);
                    recyclerView.setScaleY(1f);
                } else {
                    recyclerView.setAlpha(0f);
                    recyclerView.setScaleX(0.95f);
                    recyclerView.setScaleY(0.95f);
                    recyclerView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "syncEmptyStateVisibility fallback failed", throwable);
        }
    }

    private static String currentConfigSignature(View view) {
        StringBuilder sb = new StringBuilder();
        sb.append(ModuleConfig.pinnedWidgetEnabled())
          .append(':')
          .append(ModuleConfig.pinnedWidgetAppsRaw())
          .append(':')
          .append(SquareCards.active());
        if (view == null) {
            return sb.toString();
        }
        List<Object> rawTasks = rawRecentsByView.get(view);
        if (rawTasks == null || rawTasks.isEmpty()) {
            return sb.toString();
        }
        sb.append('|');
        int count = 0;
        for (Object task : rawTasks) {
            if (task == null || isPinnedTask(task)) {
                continue;
            }
            // count++ > 0 puts a comma before every token except the first; the loop stops after
            // four real tasks because a merged list never holds more than four cards.
            if (count++ > 0) {
                sb.append(',');
            }
            sb.append(extractTaskToken(task));
            if (count >= 4) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The token is id@package when the key has a numeric id, else the package, else the identity
     * hash, so two tasks from the same package still give different tokens.
     */
    private static String extractTaskToken(Object task) {
        if (task == null) {
            return "";
        }
        String pkg = extractPackageName(task);
        try {
            Object key = getField(task, "key");
            if (key != null) {
                Object id = getField(key, "id");
                if (id instanceof Number) {
                    return ((Number) id).intValue() + "@" + (pkg != null ? pkg : "");
                }
            }
        } catch (Throwable ignored) {
        }
        return pkg != null ? pkg : String.valueOf(System.identityHashCode(task));
    }

    /**
     * True when the package is pinned or appears in any known view's raw recents or current
     * mValues; it decides whether a component-change broadcast triggers a refresh.
     */
    private static boolean isPackageRelevantToWidget(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        if (ModuleConfig.pinnedWidgetApps().contains(pkg)) return true;
        List<View> snapshot;
        synchronized (knownRecentViews) {
            snapshot = new ArrayList<>(knownRecentViews);
        }
        for (View view : snapshot) {
            if (view == null) continue;
            List<Object> rawList = rawRecentsByView.get(view);
            if (rawList != null) {
                for (Object raw : rawList) {
                    if (pkg.equals(extractPackageName(raw))) return true;
                }
            }
            try {
                Object values = CoverGeometry.field(view, "mValues");
                if (values instanceof List<?>) {
                    for (Object t : (List<?>) values) {
                        if (pkg.equals(extractPackageName(t))) return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Copies mValues into rawRecentsByView only when it holds no synthetic task, so a merged list
     * is never taken for the host's recents; an empty list still overwrites.
     */
    private static void captureRawRecentsIfOnlyReal(View view) {
        try {
            Object values = CoverGeometry.field(view, "mValues");
            if (values instanceof List<?> && !containsAnyPinnedTask((List<?>) values)) {
                storeRawRecents(view, (List<?>) values);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores a new list holding only the non-null, non-pinned entries, so later edits to the
     * source list do not reach the cache.
     */
    private static void storeRawRecents(View view, List<?> list) {
        if (view == null || list == null) {
            return;
        }
        List<Object> copy = new ArrayList<>(list.size());
        for (Object task : list) {
            if (task != null && !isPinnedTask(task)) {
                copy.add(task);
            }
        }
        rawRecentsByView.put(view, copy);
    }

    /**
     * Returns a new mutable list on each call: the cached raw recents if there are any, else the
     * real tasks filtered from mValues, else an empty list.
     */
    private static List<Object> getRawRecentsCopy(View view) {
        List<Object> cached = rawRecentsByView.get(view);
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        try {
            Object values = CoverGeometry.field(view, "mValues");
            if (values instanceof List<?>) {
                List<Object> out = new ArrayList<>();
                for (Object task : (List<?>) values) {
                    if (task != null && !isPinnedTask(task)) {
                        out.add(task);
                    }
                }
                return out;
            }
        } catch (Throwable ignored) {
        }
        return new ArrayList<>();
    }

    /**
     * Builds the card list: one synthetic task per resolvable pinned package in config order, then
     * real recents whose package is not yet shown, with at most four in total. For example, pinned
     * [A, B] and recents [B, C, D, E] give [A*, B*, C, D].
     */
    static List<Object> buildMergedTaskList(View view) {
        Context context = view != null ? view.getContext() : null;
        if (context == null) {
            Application app = CoverGeometry.application();
            if (app instanceof Context) {
                context = app;
            }
        }

        List<String> targetApps = ModuleConfig.pinnedWidgetApps();
        List<Object> mainScreenTasks = getRawRecentsCopy(view);
        // With no pinned apps or no context, falls back to recents capped at 4 or 6, as
        // refreshView does.
        if (targetApps.isEmpty() || context == null) {
            int cap = SquareCards.active() ? 4 : 6;
            return mainScreenTasks.size() > cap
                    ? new ArrayList<>(mainScreenTasks.subList(0, cap))
                    : mainScreenTasks;
        }

        List<Object> merged = new ArrayList<>(4);
        LinkedHashSet<String> usedPkgs = new LinkedHashSet<>();

        // The slot passed to createSyntheticTask is the config position i, so an unresolvable
        // package does not shift the ids of the packages after it.
        for (int i = 0; i < targetApps.size() && merged.size() < 4; i++) {
            String pkg = targetApps.get(i);
            ResolvedApp resolved = resolveApp(context, pkg);
            if (resolved == null) continue;
            Object syntheticTask = createSyntheticTask(resolved, i);
            if (syntheticTask != null) {
                merged.add(syntheticTask);
                usedPkgs.add(pkg);
            }
        }

        for (Object task : mainScreenTasks) {
            if (merged.size() >= 4) break;
            if (task == null || isPinnedTask(task)) continue;
            String pkg = extractPackageName(task);
            // Deduplicates by package among the recents as well; tasks whose package cannot be
            // found are never deduplicated.
            if (pkg != null && usedPkgs.contains(pkg)) continue;
            merged.add(task);
            if (pkg != null) {
                usedPkgs.add(pkg);
            }
        }

        return merged;
    }

    /**
     * Finds a launchable component, a label and an icon for a package and caches the result; it
     * returns null and caches nothing when no launcher activity exists or the lookup throws.
     */
    private static ResolvedApp resolveApp(Context context, String pkg) {
        if (pkg == null || pkg.isEmpty()) {
            return null;
        }
        ResolvedApp cached = resolvedAppCache.get(pkg);
        if (cached != null) {
            return cached;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            Intent intent = pm.getLaunchIntentForPackage(pkg);
            ComponentName component = intent != null ? intent.getComponent() : null;
            String label = pkg;
            Drawable launchIcon = null;
            // When getLaunchIntentForPackage gives no component, MAIN/LAUNCHER activities in the
            // package are queried and the first match supplies the component, label and icon.
            if (component == null) {
                Intent launcher = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(pkg);
                List<ResolveInfo> launcherInfos = pm.queryIntentActivities(launcher, 0);
                if (launcherInfos != null && !launcherInfos.isEmpty() && launcherInfos.get(0).activityInfo != null) {
                    component = new ComponentName(launcherInfos.get(0).activityInfo.packageName,
                            launcherInfos.get(0).activityInfo.name);
                    CharSequence launchLabel = launcherInfos.get(0).loadLabel(pm);
                    if (launchLabel != null && launchLabel.length() > 0) {
                        label = launchLabel.toString();
                    }
                    try {
                        launchIcon = launcherInfos.get(0).loadIcon(pm);
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (component == null) {
                Log.w(TAG, "resolveApp found no launcher component for " + pkg);
                return null;
            }
            // A non-empty application label takes precedence over the activity label; the
            // application icon is used only when no activity icon was loaded.
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                CharSequence appLabel = pm.getApplicationLabel(ai);
                if (appLabel != null && appLabel.length() > 0) {
                    label = appLabel.toString();
                }
                if (launchIcon == null) {
                    launchIcon = pm.getApplicationIcon(ai);
                }
            } catch (Throwable ignored) {
            }
            if (launchIcon == null) {
                try {
                    launchIcon = pm.getApplicationIcon(pkg);
                } catch (Throwable ignored) {
                }
            }
            ResolvedApp resolved = new ResolvedApp(pkg, component, label, launchIcon);
            resolvedAppCache.put(pkg, resolved);
            return resolved;
        } catch (Throwable t) {
            Log.w(TAG, "resolveApp failed for " + pkg, t);
            return null;
        }
    }

    /**
     * Android uids are userId * 100000 + appId, so integer division gives the user; for example,
     * 1010234 / 100000 = 10.
     */
    private static int currentUserId() {
        try {
            return android.os.Process.myUid() / 100000;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Builds a Task whose key carries a synthetic id that isPinnedTask recognises, plus a launcher
     * intent and the resolved label and icon. Returns null when the Task handles are missing or a
     * mandatory step throws.
     */
    static Object createSyntheticTask(ResolvedApp resolved, int slot) {
        if (resolved == null || taskCtor == null || taskKeyClass == null) {
            return null;
        }
        try {
            int userId = currentUserId();
            int syntheticId = computeSyntheticTaskId(resolved.component, slot);
            // The same MAIN/LAUNCHER intent shape and flags that launchPinnedTask builds for its
            // fallback.
            Intent baseIntent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(resolved.component)
                    .setPackage(resolved.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Object key = null;
            if (taskKeyTaskInfoCtor != null) {
                // Try a RunningTaskInfo first, then a null TaskInfo.
                try {
                    ActivityManager.RunningTaskInfo rti = new ActivityManager.RunningTaskInfo();
                    rti.taskId = syntheticId;
                    rti.baseIntent = baseIntent;
                    rti.topActivity = resolved.component;
                    try {
                        // userId and stackId are set reflectively on the TaskInfo, and a missing
                        // field is tolerated.
                        setField(rti, "userId", userId);
                        setField(rti, "stackId", syntheticId);
                    } catch (Throwable ignored) {
                    }
                    key = taskKeyTaskInfoCtor.newInstance(rti);
                } catch (Throwable runningInfoFailure) {
                    try {
                        key = taskKeyTaskInfoCtor.newInstance((Object) null);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // As a last resort, a TaskKey is allocated without running any constructor, and its
            // fields are left to the setField calls below.
            if (key == null) {
                try {
                    Class<?> unsafeCls = Class.forName("sun.misc.Unsafe");
                    java.lang.reflect.Field theUnsafe = unsafeCls.getDeclaredField("theUnsafe");
                    theUnsafe.setAccessible(true);
                    Object unsafe = theUnsafe.get(null);
                    key = unsafeCls.getMethod("allocateInstance", Class.class)
                            .invoke(unsafe, taskKeyClass);
                } catch (Throwable ignored) {
                }
            }
            if (key == null) {
                return null;
            }

            // These writes throw when a field is missing, which ends creation through the outer
            // catch with a null result.
            setField(key, "id", syntheticId);
            setField(key, "stackId", syntheticId);
            setField(key, "userId", userId);
            setField(key, "baseIntent", baseIntent);
            setField(key, "topActivity", resolved.component);
            // mHashCode is written explicitly from the synthetic id and the user, so it reflects
            // the values just set.
            setField(key, "mHashCode", Objects.hash(syntheticId, syntheticId, 0, userId));

            Object task = taskCtor.newInstance();

            setField(task, "key", key);
            setField(task, "title", resolved.label);
            setField(task, "titleDescription", resolved.label);
            setField(task, "topActivity", resolved.component);
            setField(task, "baseActivity", resolved.component);
            if (resolved.icon != null) {
                try {
                    // Each task gets its own drawable copy, so bound views do not share mutable
                    // state with the cached icon.
                    Drawable icon = cloneDrawable(resolved.icon);
                    if (icon != null) {
                        setField(task, "icon", icon);
                    }
                } catch (Throwable ignored) {
                }
            }
            return task;
        } catch (Throwable t) {
            Log.w(TAG, "createSyntheticTask failed for " + resolved.packageName, t);
            return null;
        }
    }

    /**
     * Searches the class and then each superclass for a declared field of any visibility; returns
     * null for a null object and throws NoSuchFieldException when no class declares it.
     */
    private static Object getField(Object obj, String name) throws ReflectiveOperationException {
        if (obj == null) {
            return null;
        }
        Class<?> cls = obj.getClass();
        while (cls != null) {
            try {
                java.lang.reflect.Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Same superclass walk as getField; a null object is ignored, and a field that no class
     * declares throws NoSuchFieldException.
     */
    private static void setField(Object obj, String name, Object value) throws ReflectiveOperationException {
        if (obj == null) {
            return;
        }
        Class<?> cls = obj.getClass();
        while (cls != null) {
            try {
                java.lang.reflect.Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                f.set(obj, value);
                return;
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * id = -1000 - slot*1000 - hash, where hash is a non-negative value taken from the component's
     * short name, so for slot >= 0 every result is at or below SYNTHETIC_TASK_ID_BASE. For
     * example, slot 1 with hash 42 gives -2042, and a null component uses hash 0.
     */
    static int computeSyntheticTaskId(ComponentName component, int slot) {
        int hash = component != null ? (component.flattenToShortString().hashCode() & 0x0FFFFFFF) % 500_000_000 : 0;
        return SYNTHETIC_TASK_ID_BASE - slot * 1000 - hash;
    }

    /**
     * A task counts as pinned when key.id is at or below -1000; a missing key, a null or
     * non-numeric id, or any reflection error counts as not pinned.
     */
    static boolean isPinnedTask(Object task) {
        if (task == null) {
            return false;
        }
        try {
            Object key = getField(task, "key");
            if (key == null) {
                return false;
            }
            Object id = getField(key, "id");
            return ((Number) id).intValue() <= SYNTHETIC_TASK_ID_BASE;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean containsAnyPinnedTask(List<?> tasks) {
        if (tasks == null) {
            return false;
        }
        for (Object t : tasks) {
            if (isPinnedTask(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks task.topActivity, then key.topActivity, then the component of key.baseIntent, and
     * returns null when none is a ComponentName or a lookup throws.
     */
    private static ComponentName extractComponent(Object task) {
        if (task == null) {
            return null;
        }
        try {
            Object topActivity = getField(task, "topActivity");
            if (topActivity instanceof ComponentName) {
                return (ComponentName) topActivity;
            }
            Object key = getField(task, "key");
            if (key != null) {
                Object keyTopActivity = getField(key, "topActivity");
                if (keyTopActivity instanceof ComponentName) {
                    return (ComponentName) keyTopActivity;
                }
                Object baseIntent = getField(key, "baseIntent");
                if (baseIntent instanceof Intent && ((Intent) baseIntent).getComponent() != null) {
                    return ((Intent) baseIntent).getComponent();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String extractPackageName(Object task) {
        ComponentName component = extractComponent(task);
        return component != null ? component.getPackageName() : null;
    }

    /**
     * Calls getItem(int) declared on the adapter's superclass; any failure, an out-of-range
     * position included, yields null.
     */
    private static Object getAdapterItem(Object adapter, int position) {
        if (adapter == null || position < 0) {
            return null;
        }
        try {
            Class<?> superclass = adapter.getClass().getSuperclass();
            Method method = superclass.getDeclaredMethod("getItem", int.class);
            method.setAccessible(true);
            return method.invoke(adapter, position);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the drawable's constant state to make an independent mutable copy; a drawable without
     * one is returned as is and so stays shared.
     */
    private static Drawable cloneDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            Drawable.ConstantState cs = drawable.getConstantState();
            if (cs != null) {
                return cs.newDrawable().mutate();
            }
        } catch (Throwable ignored) {
        }
        return drawable;
    }

    /**
     * Reads the click listener currently set on a view through View's internal ListenerInfo, since
     * View has no public getter for it; returns null when that reflection is unavailable.
     */
    private static View.OnClickListener getCurrentClickListener(View view) {
        if (view == null) {
            return null;
        }
        if (!viewClickReflectionResolved) {
            viewClickReflectionResolved = true;
            try {
                Field infoField = View.class.getDeclaredField("mListenerInfo");
                infoField.setAccessible(true);
                Field clickField = Class.forName("android.view.View$ListenerInfo")
                        .getDeclaredField("mOnClickListener");
                clickField.setAccessible(true);
                viewListenerInfoField = infoField;
                listenerInfoOnClickField = clickField;
            } catch (Throwable ignored) {
            }
        }
        try {
            if (viewListenerInfoField == null || listenerInfoOnClickField == null) {
                return null;
            }
            Object info = viewListenerInfoField.get(view);
            if (info == null) {
                return null;
            }
            Object listener = listenerInfoOnClickField.get(info);
            return listener instanceof View.OnClickListener ? (View.OnClickListener) listener : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * After the host binds a holder, fixes its icon and click handling. Pinned cards get the
     * resolved app icon, real cards without a drawable get the package icon, and fallback
     * listeners are added or removed.
     */
    private static void ensureHolderIconAndClick(Object adapter, Object holder, Object task) {
        try {
            Object iconView = CoverGeometry.field(holder, "ivIcon");
            String pkg = extractPackageName(task);
            boolean pinned = isPinnedTask(task);

            if (iconView instanceof ImageView) {
                ImageView iv = (ImageView) iconView;
                Object ctxField = CoverGeometry.field(adapter, "mContext");
                Context ctx = ctxField instanceof Context ? (Context) ctxField : iv.getContext();

                // For pinned cards the icon is overwritten whenever one is found: the cached
                // resolveApp icon first, then the package manager's application icon.
                if (pinned) {
                    Drawable pinnedIcon = null;
                    if (pkg != null && ctx != null) {
                        ResolvedApp app = resolveApp(ctx, pkg);
                        if (app != null && app.icon != null) {
                            pinnedIcon = cloneDrawable(app.icon);
                        }
                        if (pinnedIcon == null) {
                            try {
                                pinnedIcon = ctx.getPackageManager().getApplicationIcon(pkg);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    if (pinnedIcon != null) {
                        iv.setImageDrawable(pinnedIcon);
                    }
                } else if (iv.getDrawable() == null && pkg != null && ctx != null) {
                    try {
                        Drawable appIcon = ctx.getPackageManager().getApplicationIcon(pkg);
                        if (appIcon != null) {
                            iv.setImageDrawable(appIcon);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                ModLog.i(TAG, "onBindViewHolder pkg=" + pkg
                        + " pinned=" + pinned
                        + " hasIcon=" + (iv.getDrawable() != null));
            }

            Object itemViewObj = CoverGeometry.field(holder, "itemView");
            if (itemViewObj instanceof View) {
                View itemView = (View) itemViewObj;
                // A pinned card gets its own listener only when the click lambda hook is missing.
                if (pinned && !clickLambdaHooked) {
                    PinnedClickListener plc = new PinnedClickListener(task);
                    fallbackClickListeners.put(itemView, plc);
                    itemView.setOnClickListener(plc);
                } else if (!pinned) {
                    PinnedClickListener stale = fallbackClickListeners.remove(itemView);
                    View.OnClickListener current = getCurrentClickListener(itemView);
                    if (current instanceof PinnedClickListener
                            || (stale != null && current == null)) {
                        // setOnClickListener makes a view clickable even when given null, so
                        // clickability is reset right after.
                        itemView.setOnClickListener(null);
                        itemView.setClickable(false);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "ensureHolderIconAndClick failed", t);
        }
    }

    /**
     * Holds the synthetic task that was bound when the listener was attached, and launches it on
     * click; attached only when the click lambda could not be hooked.
     */
    private static final class PinnedClickListener implements View.OnClickListener {
        private final Object task;

        PinnedClickListener(Object task) {
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            launchPinnedTask(task, view);
        }
    }

    /**
     * Launches the app behind a pinned task. It tries the host's PerformLaunchAction through the
     * current launcher, then the launcher activity with its launch options, then any available
     * Context.
     */
    static void launchPinnedTask(Object task, View anchorView) {
        ComponentName component = extractComponent(task);
        if (component == null) {
            return;
        }
        String pkg = component.getPackageName();
        Intent fallbackIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component)
                .setPackage(pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            // The profile extra carries the current user handle with the intent.
            fallbackIntent.putExtra("profile", android.os.Process.myUserHandle());
        } catch (Throwable ignored) {
        }

        try {
            Object currentLauncher = flipAppGetLauncherMethod != null
                    ? flipAppGetLauncherMethod.invoke(null) : null;
            // PerformLaunchAction needs the launcher Activity plus both of its handles, and the
            // clicked view is passed as the anchor.
            if (currentLauncher instanceof Activity && performLaunchCtor != null && performLaunchMethod != null) {
                Object action = performLaunchCtor.newInstance((Activity) currentLauncher);
                performLaunchMethod.invoke(action, fallbackIntent, null, anchorView);
                ModLog.i(TAG, "launched pinned app via PerformLaunchAction: "
                        + component.flattenToShortString());
                return;
            }
            // When the launcher is present but PerformLaunchAction is unavailable, the app is
            // started from the launcher, with animation options when buildFlipLaunchOptions yields
            // them.
            if (currentLauncher instanceof Activity) {
                Activity launcher = (Activity) currentLauncher;
                BundleHolder options = buildFlipLaunchOptions(launcher, anchorView);
                if (options != null && options.bundle != null) {
                    launcher.startActivity(fallbackIntent, options.bundle);
                } else {
                    launcher.startActivity(fallbackIntent);
                }
                ModLog.i(TAG, "launched pinned app via FlipLauncher: "
                        + component.flattenToShortString());
                return;
            }
        } catch (Throwable t) {
            // An exception on either launcher route drops through to the plain Context launch
            // below.
            Log.w(TAG, "PerformLaunchAction failed, falling back to Context.startActivity", t);
        }

        try {
            Context context = anchorView != null ? anchorView.getContext() : null;
            if (context == null) {
                Application app = CoverGeometry.application();
                if (app instanceof Context) {
                    context = app;
                }
            }
            if (context == null) {
                return;
            }
            PackageManager pm = context.getPackageManager();
            // The package's own launch intent is preferred over the constructed one, and the task
            // flags are added to whichever intent is used.
            Intent launchIntent = pm != null ? pm.getLaunchIntentForPackage(pkg) : null;
            if (launchIntent == null) {
                launchIntent = fallbackIntent;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launchIntent);
        } catch (Throwable t) {
            Log.e(TAG, "failed to launch pinned app: " + pkg, t);
        }
    }

    /**
     * Wraps the options bundle so that buildFlipLaunchOptions can return null to mean no options.
     */
    private static final class BundleHolder {
        final Bundle bundle;

        BundleHolder(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * Asks the launcher's public getActivityLaunchOptions(View, Rect) for ActivityOptions anchored
     * at the clicked card, passing the device config's closing rect or null; any failure yields
     * null.
     */
    private static BundleHolder buildFlipLaunchOptions(Activity launcher, View itemView) {
        try {
            Rect disappearRect = null;
            if (deviceConfigInstance != null && getClosingDisappearRectMethod != null) {
                Object rect = getClosingDisappearRectMethod.invoke(deviceConfigInstance);
                if (rect instanceof Rect) {
                    disappearRect = (Rect) rect;
                }
            }
            Method getOpts = launcher.getClass().getMethod(
                    "getActivityLaunchOptions", View.class, Rect.class);
            Object options = getOpts.invoke(launcher, itemView, disappearRect);
            if (options instanceof ActivityOptions) {
                return new BundleHolder(((ActivityOptions) options).toBundle());
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Result of resolveApp: package, launch component, label and optional icon. The icon is shared
     * through the cache, so callers clone it before putting it on a view.
     */
    private static final class ResolvedApp {
        final String packageName;
        final ComponentName component;
        final String label;
        final Drawable icon;

        ResolvedApp(String packageName, ComponentName component, String label) {
            this(packageName, component, label, null);
        }

        ResolvedApp(String packageName, ComponentName component, String label, Drawable icon) {
            this.packageName = packageName;
            this.component = component;
            this.label = label;
            this.icon = icon;
        }
    }
}
