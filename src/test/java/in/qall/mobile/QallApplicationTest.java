/*
 * Checks that the manifest's application starts the phone layer before any test code runs.
 * PhoneManager holds the app, and the SDK shares its context with no start error. The SDK's
 * database passphrase is the key SecureStore keeps, and the app's listeners are registered with
 * the SDK. Starting MainActivity then marks the app as foreground, with that activity current.
 */
package in.qall.mobile;

import static org.junit.Assert.*;

import android.app.Application;

import androidx.work.WorkManager;

import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;

import in.qall.mobile.phone.ActionCallbacks;
import in.qall.mobile.phone.CallStateListener;
import in.qall.mobile.phone.PhoneManager;
import in.qall.mobile.phone.SdkCallbacksListener;
import in.qall.mobile.store.SecureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application from the manifest starts the phone in the main process. */
@RunWith(RobolectricTestRunner.class)
public class QallApplicationTest {
    @Test
    public void theManifestsApplicationStartsTheSdkAndItsListeners() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QallApplication);
        PhoneManager phone = PhoneManager.INSTANCE;
        assertSame(app, phone.getApp());
        assertNull(phone.getSdkError());
        assertSame(app, YlsBaseManager.getInstance().getContext());
        // the SDK's database key is the one SecureStore keeps (through the keystore provider)
        assertEquals(48, SecureStore.INSTANCE.get(app, SecureStore.SDK_DB_KEY).length());
        // A second read must equal what the SDK already holds, so SecureStore returns the stored
        // key rather than making a new one.
        assertEquals(SecureStore.INSTANCE.get(app, SecureStore.SDK_DB_KEY), DatabaseManager.passphrase);
        assertTrue(YlsCallManager.getInstance().getActionCallback() instanceof ActionCallbacks);
        assertTrue(YlsCallManager.getInstance().getCallStateCallback() instanceof CallStateListener);
        assertTrue(YlsBaseManager.getInstance().getSdkCallback() instanceof SdkCallbacksListener);
        // WorkManager is ready here although FreshProcess cleared the previous instance, so the
        // app initialised its own.
        assertTrue(WorkManager.isInitialized());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After setup resumes MainActivity, PhoneManager reports the app in the foreground and
        // tracks this exact activity.
        assertTrue(phone.isAppInForeground());
        assertSame(main, phone.currentActivity());
    }
}
