// Stand-in for the flip launcher's class loader as the module meets it. The launcher is dexed by D8,
// which names some desugared lambdas lambda$<method>$<n>$<class name with '-' for '.'>, a name
// javac cannot write; the stand-ins of such classes spell it with '_' for '-'. This loader defines
// the named classes (with their inner classes) child-first from their compiled stand-ins with D8's
// spelling, and hands everything else to its parent. Compiled for the tests only.
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class LauncherClassLoader extends ClassLoader {
    private final String[] dexed;

    public LauncherClassLoader(ClassLoader parent, String... dexedClasses) {
        super(parent);
        dexed = dexedClasses;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            String outer = c == null ? dexedOuter(name) : null;
            if (outer != null) {
                byte[] bytes = read(name);
                if (bytes != null) {
                    // '_' and '-' are one byte each, so the class file's name constants keep their
                    // lengths.
                    replace(bytes, ("$" + outer.replace('.', '_')).getBytes(StandardCharsets.UTF_8),
                            ("$" + outer.replace('.', '-')).getBytes(StandardCharsets.UTF_8));
                    c = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (c == null) c = getParent().loadClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private String dexedOuter(String name) {
        for (String outer : dexed) {
            if (name.equals(outer) || name.startsWith(outer + "$")) return outer;
        }
        return null;
    }

    private byte[] read(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException unreadable) {
            return null;
        }
    }

    private static void replace(byte[] bytes, byte[] from, byte[] to) {
        for (int start = 0; start + from.length <= bytes.length; start++) {
            int index = 0;
            while (index < from.length && bytes[start + index] == from[index]) index++;
            if (index == from.length) System.arraycopy(to, 0, bytes, start, to.length);
        }
    }
}
