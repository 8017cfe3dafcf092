package in.qall.mobile;

import androidx.work.impl.WorkManagerImpl;

import com.jaltalin.linkus.SdkTestSupport;

import in.qall.mobile.push.PushRegistrar;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.Pbx;

/**
 * Before each test's application is made, what the last test left running is finished or dropped,
 * as a new process starts without it: the native stand-in's queued events, the SDK's queued work and
 * the main thread's pending messages (so a push registration whose reply they held is no longer in
 * flight), and the WorkManager of the last test's application (the app initialises its own in
 * PhoneManager.init). Registered in META-INF/services.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Pbx.reset();
        SdkTestSupport.drain();
        ShadowPausedLooper.resetLoopers();
        ReflectionHelpers.setField(PushRegistrar.INSTANCE, "inFlight", false);
        for (String field : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, field, null);
        }
    }
}
