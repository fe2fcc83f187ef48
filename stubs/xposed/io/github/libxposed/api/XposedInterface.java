// Stand-in for the Xposed framework's API (libxposed, io.github.libxposed.api), which no registry
// these machines reach serves. It holds only the members this module calls. It is compiled with the
// module but is the framework's part, not the module's.
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    HookBuilder hook(Executable origin);

    void deoptimize(Executable executable);

    /** The body of a hook: it sees the call and decides whether and how the original runs. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** Returned by {@link #hook}; intercept records the hooker. */
    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    /** One installed hook. */
    interface HookHandle {
        void unhook();
    }

    /** One intercepted call, handed to a hooker. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the next hooker, then the original, with the call's own arguments. */
        Object proceed() throws Throwable;

        /** Runs the next hooker, then the original, with these arguments. */
        Object proceed(Object[] args) throws Throwable;
    }
}
