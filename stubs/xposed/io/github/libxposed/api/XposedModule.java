// Stand-in for the Xposed framework's API (libxposed, io.github.libxposed.api), which no registry
// these machines reach serves. It holds only the members this module calls. It is compiled with the
// module but is the framework's part, not the module's.
//
// The real framework patches ART so that a hooked executable runs its hookers whenever anything
// calls it. This stand-in cannot patch ART: it records the hookers, and the host's part (the
// example, a test) calls a hooked executable through them with callHooked; a host stand-in's
// method that the module itself calls by reflection starts with throughHooks.
package io.github.libxposed.api;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    /** Every hooker recorded in this process, by executable, first recorded first to run. */
    private static final Map<Executable, List<Hooker>> HOOKS = new ConcurrentHashMap<>();
    /** The executable whose original a chain is calling on this thread, until its body starts. */
    private static final ThreadLocal<Executable> ORIGINAL = new ThreadLocal<>();

    public XposedModule() {
    }

    @Override
    public HookBuilder hook(Executable origin) {
        if (origin == null) throw new IllegalArgumentException("origin is null");
        return hooker -> {
            List<Hooker> list = HOOKS.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>());
            list.add(hooker);
            return () -> list.remove(hooker);
        };
    }

    @Override
    public void deoptimize(Executable executable) {
        // Nothing is compiled ahead here, so there is nothing to deoptimize.
    }

    /**
     * The framework serves the module app's preferences of this group to the hooked processes;
     * here the module app runs in the same process, so its own store is served.
     */
    public SharedPreferences getRemotePreferences(String group) {
        return ActivityThread.currentApplication().getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    /**
     * Calls a hooked executable as the hooked host would: through every hooker recorded for it,
     * then the original by reflection. A constructor called with a null thisObject creates the
     * object. What the original throws is thrown unwrapped.
     */
    public static Object callHooked(Executable executable, Object thisObject, Object... args)
            throws Throwable {
        List<Hooker> hookers = HOOKS.get(executable);
        return new Call(executable, thisObject, args == null ? new Object[0] : args,
                hookers == null ? Collections.emptyList() : new ArrayList<>(hookers), 0).run();
    }

    /**
     * Stands in for the patch in a host stand-in's own method, whose body starts with
     * {@code if (XposedModule.throughHooks(Type.class, "name", parameterTypes, this, args)) return;}:
     * a call from anywhere (the module's reflection included) runs through the hookers and returns
     * true; the chain's own call of the original returns false, and the body runs with the
     * arguments the hookers handed on.
     */
    public static boolean throughHooks(Class<?> type, String name, Class<?>[] parameterTypes,
            Object thisObject, Object... args) {
        try {
            Method method = type.getDeclaredMethod(name, parameterTypes);
            if (method.equals(ORIGINAL.get())) {
                ORIGINAL.remove();
                return false;
            }
            callHooked(method, thisObject, args);
            return true;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** Drops every recorded hooker, as a restart of the hooked process would. */
    public static void clearHooks() {
        HOOKS.clear();
    }

    private static final class Call implements Chain {
        private final Executable executable;
        private final Object thisObject;
        private final Object[] args;
        private final List<Hooker> hookers;
        private final int index;

        Call(Executable executable, Object thisObject, Object[] args, List<Hooker> hookers, int index) {
            this.executable = executable;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        Object run() throws Throwable {
            if (index < hookers.size()) return hookers.get(index).intercept(this);
            executable.setAccessible(true);
            Executable previous = ORIGINAL.get();
            ORIGINAL.set(executable);
            try {
                if (executable instanceof Method method) return method.invoke(thisObject, args);
                if (thisObject == null) return ((Constructor<?>) executable).newInstance(args);
                return null;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                ORIGINAL.set(previous);
            }
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            return new Call(executable, thisObject, args, hookers, index + 1).run();
        }
    }
}
