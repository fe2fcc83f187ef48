package io.github.garsavan.mixflip2cover;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.ManifestIdentifier;

import java.net.URL;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Runs a test inside one supported app's process: {@code @Config(manifest = "apps/<package>.apk")}
 * names the app's resource package built from src/test/apps, so the application, its package
 * info and its resources are that app's. Activities get their own activity contexts, as on a
 * device, so that {@code Activity.getDisplay()} works.
 */
public class AppProcessRunner extends RobolectricTestRunner {
    private static final String ACTIVITY_CONTEXTS = "robolectric.createActivityContexts";

    public AppProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    public void run(RunNotifier notifier) {
        // Only for this class's tests; other classes keep Robolectric's default.
        System.setProperty(ACTIVITY_CONTEXTS, "true");
        try {
            super.run(notifier);
        } finally {
            System.clearProperty(ACTIVITY_CONTEXTS);
        }
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        return configuration -> {
            URL apk = AppProcessRunner.class.getResource("/" + configuration.manifest());
            if (apk == null) throw new IllegalArgumentException("no " + configuration.manifest());
            try {
                return new ManifestIdentifier(null, null, null, null, Collections.emptyList(),
                        Paths.get(apk.toURI()));
            } catch (Exception error) {
                throw new IllegalArgumentException(configuration.manifest(), error);
            }
        };
    }
}
