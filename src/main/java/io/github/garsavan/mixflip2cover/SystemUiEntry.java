/*
 * Installs libxposed hooks that behave differently by process. Other supported apps get
 * AppCompatibility hooks. The fliphome launcher gets launcher hooks and native widget hiding.
 * SystemUI gets feature hooks and a tracker for the notification shade and the control center that
 * feeds one combined state to SystemUiOrb and PanelMotion. State changes are posted to the main
 * looper, where publish merges notificationExpanded and controlExpanded. The SystemUI
 * Application.onCreate hook posts startObserver, which creates the orb; until then
 * observeController only remembers the controller in candidateControllerRef, and startObserver
 * registers with it later.
 */
package io.github.garsavan.mixflip2cover;

import android.app.Application;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SystemUiEntry extends XposedModule {
    private static final String TAG = "MF2C.SystemUI";
    /**
     * Set to true only once onPackageReady reaches the SystemUI branch. It is volatile because
     * coverNotificationDirectOpenActive reads it from whichever thread runs the hooked
     * notification code.
     */
    private static volatile boolean systemUiProcessActive;
    /**
     * Each class is probed on its own, and a ClassNotFoundException only skips that class. Each
     * present class gets its onDarkChanged and onAttachedToWindow hooked when it declares them.
     */
    private static final String[] NATIVE_STATUS_CLASSES = {
            "com.android.systemui.statusbar.views.MiuiClock",
            "com.android.systemui.statusbar.views.MiuiBatteryMeterView",
            "com.android.systemui.statusbar.policy.Clock"
    };

    /**
     * Hook callbacks post their state changes through this handler, so notificationExpanded,
     * controlExpanded and publish are updated on the main looper thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps each control center controller to the proxy listener registered with it, so a
     * controller gets at most one listener. Keys are weak, and the proxy holds the controller only
     * through a WeakReference, so the value does not keep its own key alive.
     */
    private final Map<Object, Object> controlListeners = Collections.synchronizedMap(
            new WeakHashMap<Object, Object>());
    /**
     * Holds one ModuleConfig listener per attached launcher widget view, so re-attach does not
     * stack listeners and detach can unregister the right one.
     */
    private final Map<View, Runnable> widgetListeners = new WeakHashMap<View, Runnable>();
    /**
     * Null means unknown: the shade hook passes null when its argument is not a Boolean, and
     * publish then treats the panel as expanded.
     */
    private Boolean notificationExpanded = false;
    /**
     * Stays null until a controller reports a value, and is reset to null when a callback
     * disagrees with getExpanded or registration fails.
     */
    private Boolean controlExpanded;
    /**
     * addCallback and getExpanded are resolved and access-checked by exactMethod during setup,
     * then invoked reflectively by observeController and onControlChanged.
     */
    private java.lang.reflect.Method addCallback;
    private java.lang.reflect.Method getExpanded;
    private Class<?> listenerType;
    /**
     * Holds the last controller seen, weakly, so startObserver can register with a controller that
     * appeared before the orb existed.
     */
    private WeakReference<Object> candidateControllerRef;

    /**
     * Assigned once in startObserver. Its non-null value marks the observer as started and gates
     * both observeController and publish.
     */
    private SystemUiOrb orb;

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Only the first package loaded into a process gets hooks.
        if (!param.isFirstPackage()) return;
        String packageName = param.getPackageName();
        if ("android".equals(packageName) || "system".equals(packageName)) return;
        // On unsupported firmware nothing is installed in any process, SystemUI included.
        if (!CoverDisplay.isSupportedFirmware()) {
            Log.w(TAG, "unsupported build: no hooks installed");
            return;
        }
        // Any package other than SystemUI continues only when AppCompatibility.supports accepts
        // it.
        if (!"com.android.systemui".equals(packageName)
                && !AppCompatibility.supports(packageName)) {
            return;
        }
        // Configuration must load before any hook is installed. If it fails, this process gets no
        // hooks at all.
        try {
            ModuleConfig.init(this);
        } catch (Throwable error) {
            Log.e(TAG, "preferences unavailable", error);
            return;
        }
        if (!"com.android.systemui".equals(packageName)) {
            // The launcher package is exempt from the packed or protected check. Other packed apps
            // return here before any in-process hook.
            if (!"com.miui.fliphome".equals(packageName)
                    && AppCompatibility.isPackedOrProtectedApp(param.getApplicationInfo())) {
                Log.w(TAG, "skipping in-process hooks for packed package "
                        + packageName
                        + "; handled by system_server");
                return;
            }
            // A failure here is only logged, so the launcher branch below still runs for fliphome.
            try {
                AppCompatibility.install(this, param.getClassLoader(), packageName);
            } catch (Throwable error) {
                Log.w(TAG, "application window hooks unavailable", error);
            }
        }
        // Each launcher feature sits in its own try block, so one failing install does not stop
        // the rest. The branch returns before any SystemUI hook.
        if ("com.miui.fliphome".equals(packageName)) {
            ClassLoader classLoader = param.getClassLoader();
            try {
                CoverResourceOverlay.installCoreResourceGuard(this);
            } catch (Throwable error) {
                Log.w(TAG, "resource guard unavailable", error);
            }
            try {
                SquareCards.install(this, packageName);
                WidgetAnchor.install(this, classLoader);
            } catch (Throwable error) {
                Log.w(TAG, "native widget region unavailable", error);
            }
            try {
                DesktopAlignment.install(this, classLoader);
            } catch (Throwable error) {
                Log.w(TAG, "desktop layout hooks unavailable", error);
            }
            try {
                LauncherPullDown.install(this, classLoader);
            } catch (Throwable error) {
                Log.w(TAG, "launcher pull-down priority unavailable", error);
            }
            try {
                UnlockMotion.install(this, classLoader);
            } catch (Throwable error) {
                Log.w(TAG, "unlock frame mirror unavailable", error);
            }
            installWidgetHide(param);
            return;
        }
        // Every line after this point runs only in the SystemUI process.
        if (!"com.android.systemui".equals(packageName)) return;
        // Set before the notification hooks are installed, so coverNotificationDirectOpenActive
        // sees the SystemUI process from the first call.
        systemUiProcessActive = true;
        try {
            CoverResourceOverlay.installCoreResourceGuard(this);
        } catch (Throwable error) {
            Log.w(TAG, "resource guard unavailable", error);
        }
        try {
            SquareCards.install(this, packageName);
            ImeAvoidance.install(this, param.getClassLoader());
        } catch (Throwable error) {
            Log.w(TAG, "square cards or keyboard observer unavailable", error);
        }
        try {
            LiveIsland.install(this, param.getClassLoader());
        } catch (Throwable error) {
            Log.w(TAG, "native live-card hooks unavailable", error);
        }
        try {
            SystemBarMask.install(this, param.getClassLoader());
        } catch (Throwable error) {
            Log.w(TAG, "startup status-bar mask unavailable", error);
        }
        try {
            PrivacyAnchor.install(this, param.getClassLoader());
        } catch (Throwable error) {
            Log.w(TAG, "privacy anchor unavailable", error);
        }
        try {
            PanelMotion.install(this, param.getClassLoader());
        } catch (Throwable error) {
            Log.w(TAG, "panel animation observer unavailable", error);
        }
        try {
            CoverNotificationTop.install(this, param.getClassLoader());
        } catch (Throwable error) {
            Log.w(TAG, "cover notification top inset hooks unavailable", error);
        }
        installTinyNotificationClickBypass(param.getClassLoader());
        // Hooks every overload of appTransitionPending and appTransitionStarting in CommandQueue.
        // After the original runs, an Integer first argument is posted to
        // CoverAppPolicy.transitionStart on the main thread, and any other argument type is
        // ignored.
        try {
            for (java.lang.reflect.Method method : param.getClassLoader()
                    .loadClass("com.android.systemui.statusbar.CommandQueue")
                    .getDeclaredMethods()) {
                if (!method.getName().equals("appTransitionPending")
                        && !method.getName().equals("appTransitionStarting")) continue;
                hook(method).intercept(chain -> {
                    Object result = chain.proceed();
                    Object display = chain.getArg(0);
                    if (display instanceof Integer) {
                        int value = (Integer) display;
                        main.post(() -> CoverAppPolicy.transitionStart(value));
                    }
                    return result;
                });
            }
        } catch (Throwable error) {
            Log.w(TAG, "transition observer unavailable", error);
        }
        // Collects only the hooks made from here to the end of the try, so a failure below unhooks
        // exactly these. The feature hooks and transition hooks installed earlier stay in place.
        List<XposedInterface.HookHandle> handles = new ArrayList<XposedInterface.HookHandle>();
        try {
            ClassLoader classLoader = param.getClassLoader();
            // Set when a status class has no own onAttachedToWindow, so the View one is hooked instead.
            boolean needsViewAttachHook = false;
            // A class missing onDarkChanged(ArrayList, float, int) is skipped for tinting. A class
            // missing its own onAttachedToWindow falls back to the View-wide hook below.
            for (String className : NATIVE_STATUS_CLASSES) {
                try {
                    Class<?> statusClass = classLoader.loadClass(className);
                    try {
                        handles.add(hook(statusClass.getDeclaredMethod(
                                "onDarkChanged", ArrayList.class, float.class, int.class
                                )).intercept(chain -> {
                            Object result = chain.proceed();
                            try {
                                NativeStatusStyle.tintChanged();
                            } catch (Throwable ignored) {
                            }
                            return result;
                        }));
                    } catch (NoSuchMethodException ignored) {}
                    try {
                        handles.add(hook(statusClass.getDeclaredMethod("onAttachedToWindow"))
                                .intercept(chain -> {
                                    Object result = chain.proceed();
                                    try {
                                        Object self = chain.getThisObject();
                                        if (self instanceof View) {
                                            View view = (View) self;
                                            // Captures once right after attach and again from a
                                            // later message on the view's queue, giving two
                                            // capture points for the same view.
                                            NativeStatusStyle.capture(view);
                                            view.post(() -> NativeStatusStyle.capture(view));
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                    return result;
                                }));
                    } catch (NoSuchMethodException ignored) {
                        needsViewAttachHook = true;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
            // This hooks View.onAttachedToWindow for the whole process, so
            // NativeStatusStyle.capture receives every View attached in SystemUI, not only the
            // status classes.
            if (needsViewAttachHook) {
                handles.add(hook(View.class.getDeclaredMethod("onAttachedToWindow"))
                        .intercept(chain -> {
                            Object result = chain.proceed();
                            try {
                                Object self = chain.getThisObject();
                                if (self instanceof View) NativeStatusStyle.capture((View) self);
                            } catch (Throwable ignored) {
                            }
                            return result;
                        }));
            }
            // These four classes are required. A missing one throws, and the catch at the end
            // unhooks every handle, including the status-style hooks above.
            Class<?> applicationClass = classLoader.loadClass(
                    "com.android.systemui.application.impl.SystemUIApplicationImpl");
            Class<?> shadeClass = classLoader.loadClass(
                    "com.android.systemui.shade.NotificationShadeWindowControllerImpl");
            Class<?> controlClass = classLoader.loadClass(
                    "com.miui.systemui.controlcenter.ControlCenterImpl");
            listenerType = classLoader.loadClass(
                    "com.miui.interfaces.shade.ShadeWrapper$OnExpandChangedListener");

            if (!Application.class.isAssignableFrom(applicationClass)
                    || !listenerType.isInterface()) throw new IllegalStateException(
                    "unexpected application/listener class");

            // exactMethod also checks the return type, so a changed signature fails setup instead
            // of hooking a different overload.
            java.lang.reflect.Method onCreate = exactMethod(
                    applicationClass, "onCreate", void.class);
            java.lang.reflect.Method shadeExpand = exactMethod(
                    shadeClass, "onShadeOrQsExpanded", void.class, Boolean.class);
            addCallback = exactMethod(
                    controlClass, "addCallback", void.class, listenerType);
            getExpanded = exactMethod(
                    controlClass, "getExpanded", boolean.class);
            // The result is discarded. The call only confirms that onExpandChanged(boolean)
            // returns void, which the proxy in observeController relies on by returning null.
            exactMethod(listenerType, "onExpandChanged", void.class, boolean.class);
            Constructor<?>[] controlConstructors = controlClass.getDeclaredConstructors();
            if (controlConstructors.length == 0) throw new IllegalStateException(
                    "no control center constructor");

            // startObserver needs a created Application, so it is posted after the original
            // onCreate returns.
            handles.add(hook(onCreate).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object self = chain.getThisObject();
                    if (self instanceof Application) {
                        Application application = (Application) self;
                        main.post(() -> startObserver(application));
                    }
                } catch (Throwable error) {
                    Log.e(TAG, "application callback skipped", error);
                }
                return result;
            }));
            // A true or non-Boolean value is posted before the original runs, and false only after
            // it returns. For example, a TRUE argument posts true before proceed, a FALSE argument
            // posts false after proceed, and a null argument posts null, which publish treats as
            // expanded.
            handles.add(hook(shadeExpand).intercept(chain -> {
                Object value = chain.getArg(0);
                if (!Boolean.FALSE.equals(value)) postNotification(
                        value instanceof Boolean ? (Boolean) value : null);
                Object result = chain.proceed();
                if (Boolean.FALSE.equals(value)) postNotification(false);
                return result;
            }));
            // This also fires for the addCallback call that observeController makes itself. The
            // re-posted observeController then only refreshes candidateControllerRef and
            // PanelMotion.controlCenter, because controlListeners already contains the controller.
            handles.add(hook(addCallback).intercept(chain -> {
                Object result = chain.proceed();
                Object controller = chain.getThisObject();
                if (controller != null) main.post(() -> observeController(controller));
                return result;
            }));
            // Every constructor is hooked, so a new controller is observed even if nothing ever
            // calls addCallback on it.
            for (Constructor<?> constructor : controlConstructors) {
                constructor.setAccessible(true);
                handles.add(hook(constructor).intercept(chain -> {
                    Object result = chain.proceed();
                    Object controller = chain.getThisObject();
                    if (controller != null) main.post(() -> observeController(controller));
                    return result;
                }));
            }
            ModLog.i(TAG, "system UI hooks ready");
        } catch (Throwable error) {
            // Each unhook is attempted on its own, so a failing handle does not leave the
            // remaining ones installed.
            for (XposedInterface.HookHandle handle : handles) {
                try {
                    handle.unhook();
                } catch (Throwable ignored) {
                }
            }
            Log.e(TAG, "setup failed: hooks rolled back", error);
        }
    }

    /**
     * True only when both config flags are on and the process is either not SystemUI or
     * FrameworkRuntime.active() holds. For example, in SystemUI with FrameworkRuntime inactive the
     * result is false whatever the flags say.
     */
    static boolean coverNotificationDirectOpenActive() {
        return (!systemUiProcessActive || FrameworkRuntime.active())
                && ModuleConfig.directOpenCoverNotifications()
                && ModuleConfig.allowAllCoverApps();
    }

    /**
     * Replaces the field's list with a CoverContinuityWhitelist that copies the existing entries.
     * A null or non-Collection value becomes an empty list. An already wrapped list is left as is,
     * so repeated calls are harmless. Elements are cast unchecked to String, and every error is
     * swallowed.
     */
    @SuppressWarnings("unchecked")
    private static void ensureContinuityWhitelist(Object target, Field field) {
        if (target == null || field == null) return;
        try {
            Object value = field.get(target);
            if (value instanceof CoverContinuityWhitelist) return;
            Collection<?> existing = value instanceof Collection
                    ? (Collection<?>) value : Collections.emptyList();
            field.set(target, new CoverContinuityWhitelist(
                    (Collection<String>) existing));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Has two independent parts with separate try blocks. First, the settings manager's continuity
     * whitelist is kept wrapped on the singleton, after construction, after data updates and
     * before notification launch paths run. Second, ReflectUtils.invokeObject is made to answer
     * false for isInterceptActivity while direct opening is active.
     */
    private void installTinyNotificationClickBypass(ClassLoader classLoader) {
        try {
            Class<?> settingsClass = classLoader.loadClass(
                    "com.miui.systemui.notification.NotificationSettingsManager");
            Field whitelistField = settingsClass.getDeclaredField(
                    "mContinuityPackagesWhiteList");
            whitelistField.setAccessible(true);
            // Stays null when sINSTANCE is missing or unreadable. In that case
            // hookNotificationStarterMethods returns at once and the lambda hook below never wraps
            // anything.
            Field instanceField = null;
            try {
                instanceField = settingsClass.getDeclaredField("sINSTANCE");
                instanceField.setAccessible(true);
                ensureContinuityWhitelist(instanceField.get(null), whitelistField);
            } catch (Throwable ignored) {
            }
            for (Constructor<?> constructor : settingsClass.getDeclaredConstructors()) {
                constructor.setAccessible(true);
                // The wrap runs after the original constructor, so it replaces whatever list the
                // constructor assigned.
                hook(constructor).intercept(chain -> {
                    Object result = chain.proceed();
                    ensureContinuityWhitelist(chain.getThisObject(), whitelistField);
                    return result;
                });
            }
            for (java.lang.reflect.Method method : settingsClass.getDeclaredMethods()) {
                String name = method.getName();
                // Every overload of these methods is re-wrapped after it runs, so a new collection
                // stored into the field by them does not stay unwrapped.
                if ("onCloudDataUpdated".equals(name) || "onLocalDataUsed".equals(name)) {
                    method.setAccessible(true);
                    hook(method).intercept(chain -> {
                        Object result = chain.proceed();
                        ensureContinuityWhitelist(chain.getThisObject(), whitelistField);
                        return result;
                    });
                }
            }
            hookNotificationStarterMethods(classLoader,
                    "com.android.systemui.statusbar.phone.StatusBarNotificationActivityStarter",
                    instanceField,
                    whitelistField,
                    "startNotificationIntentPublic",
                    "performActionAfterKeyguardDismissed",
                    "launchFullScreenIntent",
                    "startNotificationGutsIntent",
                    "onNotificationClicked");
            hookNotificationStarterMethods(classLoader,
                    "com.android.systemui.statusbar.phone.StatusBarNotificationActivityStarterInjectorImpl",
                    instanceField,
                    whitelistField,
                    "performActionAfterKeyguardDismissed",
                    "shouldInterceptFocusClick");
            // The synthetic lambda class is looked up by exact name. If it is absent, this hook is
            // skipped silently while the rest still installs.
            try {
                Class<?> starterLambda = classLoader.loadClass(
                        "com.android.systemui.statusbar.phone."
                                + "StatusBarNotificationActivityStarter$$ExternalSyntheticLambda5");
                java.lang.reflect.Method run = starterLambda.getDeclaredMethod("run");
                run.setAccessible(true);
                // instanceField is reassigned above, so the lambda needs this effectively final
                // copy.
                Field finalInstanceField = instanceField;
                hook(run).intercept(chain -> {
                    if (finalInstanceField != null) {
                        try {
                            ensureContinuityWhitelist(
                                    finalInstanceField.get(null), whitelistField);
                        } catch (Throwable ignored) {
                        }
                    }
                    return chain.proceed();
                });
            } catch (Throwable ignored) {
            }
            ModLog.i(TAG, "cover notification whitelist bypass ready");
        } catch (Throwable error) {
            Log.w(TAG, "cover notification whitelist bypass unavailable", error);
        }
        try {
            Class<?> reflect = classLoader.loadClass(
                    "com.miui.clock.utils.ReflectUtils");
            for (java.lang.reflect.Method method : reflect.getDeclaredMethods()) {
                if (!"invokeObject".equals(method.getName())) continue;
                method.setAccessible(true);
                // Replaces the result with false only when there are at least three arguments, the
                // third equals isInterceptActivity and direct opening is active. Every other call
                // proceeds unchanged, and a failure in the check also falls through to proceed.
                hook(method).intercept(chain -> {
                    try {
                        List<Object> arguments = chain.getArgs();
                        if (arguments.size() >= 3
                                && "isInterceptActivity".equals(arguments.get(2))
                                && coverNotificationDirectOpenActive()) return false;
                    } catch (Throwable ignored) {
                    }
                    return chain.proceed();
                });
            }
        } catch (Throwable error) {
            Log.w(TAG, "cover notification ReflectUtils bypass unavailable", error);
        }
    }

    /**
     * Hooks every declared, non-bridge, non-abstract method whose name is in methodNames, across
     * all overloads, and re-wraps the singleton's whitelist before the original runs. A null
     * field, a missing class or any reflective error leaves the class unhooked without logging.
     */
    private void hookNotificationStarterMethods(
            ClassLoader classLoader,
            String className,
            Field instanceField,
            Field whitelistField,
            String... methodNames) {
        if (instanceField == null || whitelistField == null) return;
        try {
            for (java.lang.reflect.Method method :
                    classLoader.loadClass(className).getDeclaredMethods()) {
                if (method.isBridge()
                        || Modifier.isAbstract(method.getModifiers())) continue;
                String name = method.getName();
                boolean match = false;
                for (String methodName : methodNames) {
                    if (methodName.equals(name)) {
                        match = true;
                        break;
                    }
                }
                if (!match) continue;
                method.setAccessible(true);
                hook(method).intercept(chain -> {
                    try {
                        ensureContinuityWhitelist(instanceField.get(null), whitelistField);
                    } catch (Throwable ignored) {
                    }
                    return chain.proceed();
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Two independent parts: the fading layer's onDraw is suppressed in immersive mode, and
     * WatchOverlayGroupView is forced GONE whenever hideNativeWidget is true.
     */
    private void installWidgetHide(XposedModuleInterface.PackageReadyParam param) {
        try {
            Class<?> fading = param.getClassLoader().loadClass(
                    "com.miui.fliphome.view.LauncherFadingView");
            hook(fading.getDeclaredMethod("onDraw", Canvas.class)).intercept(chain -> {
                // The desktop fading layer is not drawn while immersive mode is on.
                if (ModuleConfig.immersiveEnabled()) return null;
                return chain.proceed();
            });
        } catch (Throwable error) {
            Log.w(TAG, "desktop fading view unavailable", error);
        }
        try {
            Class<?> widget = param.getClassLoader().loadClass(
                    "com.miui.fliphome.widget.ui.WatchOverlayGroupView");
            // This hooks setVisibility on every View in the launcher process. Only
            // WatchOverlayGroupView instances have their argument replaced with GONE, and all
            // other calls proceed with their own argument.
            hook(View.class.getDeclaredMethod("setVisibility", int.class)).intercept(chain -> {
                Object target = chain.getThisObject();
                if (widget.isInstance(target) && hideNativeWidget())
                    return chain.proceed(new Object[]{View.GONE});
                return chain.proceed();
            });
            // Without its own onAttachedToWindow, the widget falls back to the View-wide hook, and
            // the isInstance check below filters out all other views.
            java.lang.reflect.Method attached;
            try {
                attached = widget.getDeclaredMethod("onAttachedToWindow");
            } catch (NoSuchMethodException ignored) {
                attached = View.class.getDeclaredMethod("onAttachedToWindow");
            }
            hook(attached).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object target = chain.getThisObject();
                    if (widget.isInstance(target)) onWidgetAttached((View) target);
                } catch (Throwable error) {
                    Log.w(TAG, "cover widget visibility sync skipped", error);
                }
                return result;
            });
            ModLog.i(TAG, "cover widget hide hooks ready");
        } catch (Throwable error) {
            Log.e(TAG, "widget hide unavailable", error);
        }
    }

    /**
     * For example, with the panel on and the live island off the widget is hidden, and with both
     * on it is shown.
     */
    private static boolean hideNativeWidget() {
        return ModuleConfig.panelEnabled() && !ModuleConfig.liveIslandEnabled();
    }

    /**
     * Registers one ModuleConfig listener per attached widget. On each config change the listener
     * sets GONE, or restores the visibility read at registration. It reaches the view through a
     * WeakReference so the listener does not keep a dropped view alive. Detach removes the
     * listener from both the map and ModuleConfig, so a later attach registers a fresh one.
     */
    private void onWidgetAttached(View widget) {
        if (!widgetListeners.containsKey(widget)) {
            int requestedVisibility = widget.getVisibility();
            WeakReference<View> widgetRef = new WeakReference<View>(widget);
            Runnable listener = () -> {
                View currentWidget = widgetRef.get();
                if (currentWidget != null) currentWidget.setVisibility(
                        hideNativeWidget() ? View.GONE : requestedVisibility);
            };
            widgetListeners.put(widget, listener);
            ModuleConfig.addListener(listener);
            widget.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            Runnable current = widgetListeners.remove(view);
                            if (current != null) ModuleConfig.removeListener(current);
                            view.removeOnAttachStateChangeListener(this);
                        }
                    });
        }
        // Runs on every attach, not only the first, so a re-attached widget is hidden again.
        if (hideNativeWidget()) widget.setVisibility(View.GONE);
        ModLog.i(TAG, "cover widget hidden; configuration preserved");
    }

    /**
     * Runs on the main thread. The orb check makes the body run once. The orb is assigned before
     * the ImeAvoidance, PanelMotion, UnlockMotion and CoverAppPolicy callbacks that call it are
     * registered. orb.start follows those registrations, then the first publish, then a replay of
     * any controller seen earlier.
     */
    private void startObserver(Application application) {
        try {
            if (orb != null) return;
            ModLog.registerLogCollector(application, "com.android.systemui");
            SystemBarMask.observe(application);
            PrivacyAnchor.observe(application);
            NativeStatusStyle.registerTransitions(application);
            orb = new SystemUiOrb(application);
            ImeAvoidance.start(application, () -> {
                orb.requestRefresh();
                LiveIsland.refresh();
            }, true);
            LiveIsland.start(application);
            PanelMotion.start(application, progress -> {
                orb.setPanelProgress(progress);
                LiveIsland.setPanelProgress(progress);
            });
            LauncherPullDown.start(application);
            UnlockMotion.start(application, () -> {
                orb.applyPresentation();
                LiveIsland.presentation();
            });
            CoverAppPolicy.start(application, () -> {
                orb.requestRefresh();
                LiveIsland.presentation();
                SystemBarMask.refresh();
            });
            orb.start();
            ModuleConfig.addListener(this::publish);
            publish();
            Object controller = candidateControllerRef == null
                    ? null : candidateControllerRef.get();
            if (controller != null) observeController(controller);
        } catch (Throwable error) {
            Log.e(TAG, "observer unavailable", error);
        }
    }

    /**
     * Posting keeps every write to notificationExpanded on the main thread, ordered with the
     * control updates, before publish merges them.
     */
    private void postNotification(final Boolean expanded) {
        main.post(() -> {
            notificationExpanded = expanded;
            ModLog.i(TAG, "notification callback=" + expanded);
            publish();
        });
    }

    /**
     * Always records the controller and sets PanelMotion.controlCenter first, even while the orb
     * is null, so startObserver can replay it later. The proxy answers the Object methods by
     * identity and forwards each Boolean onExpandChanged call to the main thread through a weak
     * reference. Every other method returns null.
     */
    private void observeController(Object controller) {
        try {
            candidateControllerRef = new WeakReference<Object>(controller);
            PanelMotion.controlCenter = controller;
            if (orb == null || controlListeners.containsKey(controller)) return;
            WeakReference<Object> controllerRef = new WeakReference<Object>(controller);
            Object listener = Proxy.newProxyInstance(
                    listenerType.getClassLoader(),
                    new Class<?>[]{listenerType},
                    (proxy, method, args) -> {
                        Class<?> declaringClass = method.getDeclaringClass();
                        if (declaringClass == Object.class) {
                            if ("hashCode".equals(method.getName()))
                                return System.identityHashCode(proxy);
                            if ("equals".equals(method.getName()))
                                return args != null && args.length == 1 && proxy == args[0];
                            if ("toString".equals(method.getName()))
                                return "MF2CExpandListener";
                        }
                        if ("onExpandChanged".equals(method.getName())
                                && args != null && args.length == 1
                                && args[0] instanceof Boolean) {
                            final boolean expanded = (Boolean) args[0];
                            main.post(() -> {
                                Object active = controllerRef.get();
                                if (active != null) onControlChanged(active, expanded);
                            });
                        }
                        return null;
                    });
            // The listener goes into the map before addCallback runs, so the re-posted
            // observeController from the addCallback hook finds it. If registration fails, the
            // entry is removed and the outer catch resets controlExpanded.
            controlListeners.put(controller, listener);
            try {
                addCallback.invoke(controller, listener);
            } catch (Throwable error) {
                controlListeners.remove(controller);
                throw error;
            }
            // Seeds the state from getExpanded. If that fails, the previous controlExpanded stays
            // in place.
            try {
                Object value = getExpanded.invoke(controller);
                if (value instanceof Boolean) controlExpanded = (Boolean) value;
            } catch (Throwable ignored) {
            }
            ModLog.i(TAG, "control listener registered; initial expanded=" + controlExpanded);
            publish();
        } catch (Throwable error) {
            controlExpanded = null;
            publish();
            Log.e(TAG, "control listener unavailable", error);
        }
    }

    /**
     * Trusts the callback only when getExpanded agrees with it. For example, a callback of true
     * with getExpanded returning false stores null, and publish then reports the panel as
     * expanded.
     */
    private void onControlChanged(Object controller, boolean expanded) {
        try {
            Object value = getExpanded.invoke(controller);
            controlExpanded = value instanceof Boolean && (Boolean) value == expanded
                    ? expanded : null;
            ModLog.i(TAG, "control callback=" + expanded
                    + ", consistent=" + (controlExpanded != null));
        } catch (Throwable error) {
            controlExpanded = null;
            Log.e(TAG, "control state unavailable", error);
        }
        publish();
    }

    /**
     * Reads notificationExpanded into a local before checking it. When the panel is disabled or
     * either state is null, it calls orb.setSystemPanelExpanded(true). Otherwise it passes both
     * known states to PanelMotion.expanded.
     */
    private void publish() {
        if (orb == null) return;
        Boolean notification = notificationExpanded;
        if (!ModuleConfig.panelEnabled() || notification == null || controlExpanded == null) {
            orb.setSystemPanelExpanded(true);
            return;
        }
        PanelMotion.expanded(notification, controlExpanded);
    }

    /**
     * Looks only at methods the owner declares itself, not inherited ones. The return type must be
     * the identical Class, so boolean and Boolean do not match, and a mismatch throws
     * NoSuchMethodException.
     */
    private static java.lang.reflect.Method exactMethod(Class<?> owner, String name,
                                                        Class<?> returnType,
                                                        Class<?>... parameters)
            throws ReflectiveOperationException {
        java.lang.reflect.Method method = owner.getDeclaredMethod(name, parameters);
        if (method.getReturnType() != returnType) throw new NoSuchMethodException(name + " return type");
        method.setAccessible(true);
        return method;
    }

    /**
     * Continuity whitelist that reports every package as contained while cover
     * notifications are opened directly.
     */
    static final class CoverContinuityWhitelist extends ArrayList<String> {
        /**
         * A null collection becomes an empty list instead of throwing.
         */
        CoverContinuityWhitelist(Collection<String> values) {
            super(values == null ? Collections.<String>emptyList() : values);
        }

        @Override
        public boolean contains(Object value) {
            // Only contains is overridden: while direct opening is active any value counts as
            // present. indexOf, iteration and the other queries still see the real entries.
            if (coverNotificationDirectOpenActive()) return true;
            return super.contains(value);
        }
    }
}
