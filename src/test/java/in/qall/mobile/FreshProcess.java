package in.qall.mobile;

import com.jaltalin.linkus.SdkTestSupport;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;

import standin.Pbx;

/**
 * Before each test's application is made, what the last test left running is finished or dropped,
 * as a new process starts without it: the native stand-in's queued events, the SDK's queued work and
 * the main thread's pending messages. Registered in META-INF/services.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Pbx.reset();
        SdkTestSupport.drain();
        ShadowPausedLooper.resetLoopers();
    }
}
