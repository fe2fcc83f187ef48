// Stand-in for the flip launcher's process under Robolectric: runs a test with the launcher's own
// package (com.miui.fliphome) as the application, in place of the module app that
// test_config.properties names for the other tests, with the launcher resources that aapt packages
// from stubs/fliphome into target/fliphome (see pom.xml), so that the launcher's activities and the
// names the module looks up resolve as they do in the launcher. Compiled for the tests only.
package stub;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.ManifestIdentifier;

import java.nio.file.Paths;
import java.util.Collections;

public final class FlipHomeRunner extends RobolectricTestRunner {
    public FlipHomeRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        return ignored -> new ManifestIdentifier("com.miui.fliphome",
                Paths.get("stubs/fliphome/AndroidManifest.xml").toAbsolutePath(), null, null,
                Collections.emptyList(), Paths.get("target/fliphome/fliphome.ap_").toAbsolutePath());
    }
}
