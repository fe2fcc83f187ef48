// Stand-in for a hooked host's class loader (system_server's, SystemUI's...). Robolectric's
// android-all already holds AOSP classes under some of the vendor's names (com.android.server.*)
// with other members; this loader defines the stand-ins of those names from stubs/host child-first,
// and hands everything else to its parent. Compiled for the example and the tests only.
package stub;

import java.io.InputStream;
import java.net.URL;

public final class HostClassLoader extends ClassLoader {
    private static final String[] CHILD_FIRST = {"com.android.server."};
    private final String root;

    public HostClassLoader(ClassLoader parent) {
        super(parent);
        URL self = HostClassLoader.class.getResource("HostClassLoader.class");
        String url = self.toString();
        root = url.substring(0, url.length() - "stub/HostClassLoader.class".length());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && childFirst(name)) {
                byte[] bytes = read(name);
                if (bytes != null) c = defineClass(name, bytes, 0, bytes.length);
            }
            if (c == null) c = getParent().loadClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private static boolean childFirst(String name) {
        for (String prefix : CHILD_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    private byte[] read(String name) {
        try (InputStream in = new URL(root + name.replace('.', '/') + ".class").openStream()) {
            return in.readAllBytes();
        } catch (Exception missing) {
            return null;
        }
    }
}
