/*
 * Stand-in for what Android does at boot that Robolectric does not: it installs the
 * "AndroidKeyStore" provider (AndroidKeyStore). Robolectric runs it before each application is
 * created, for the tests and for the start (META-INF/services of the test resources).
 */
package standin;

import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class AndroidBoot implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Replaced each time, so the provider is always that of the sandbox now running.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }
}
