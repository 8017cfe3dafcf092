/*
 * Stand-in for what Android does at boot that Robolectric does not: it installs the
 * "AndroidKeyStore" provider (AndroidKeyStore), and each test starts as a new process would, with no
 * WorkManager from an earlier test's application. Robolectric runs it before each application is
 * created, for the tests and for the start (META-INF/services of the test resources).
 */
package standin;

import java.security.Security;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidBoot implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Replaced each time, so the provider is always that of the sandbox now running.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        // A new process has no WorkManager yet: the app initialises its own (PhoneManager.init).
        for (String field : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, field, null);
        }
    }
}
