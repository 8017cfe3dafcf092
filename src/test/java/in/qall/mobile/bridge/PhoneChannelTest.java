/*
 * Drives the phone channel from the Dart side and checks what it changes natively: the stored
 * session and signature, the SDK's login, the state map sent back to Dart, and the stored
 * connection preferences. Each test first starts the main activity with main(), then calls
 * signIn() wherever a signed-in phone is needed. Refusals come back at once as error codes on the
 * reply. Results that arrive later, such as logins, refusals by the phone system, kick-outs and
 * the phone turning off, are polled with await against the SDK or the state snapshot.
 */
package in.qall.mobile.bridge;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.service.login.YlsLoginManager;

import in.qall.mobile.store.AppPrefs;
import in.qall.mobile.store.SecureStore;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in and sign-out from Dart, the connection settings from Dart. */
@RunWith(RobolectricTestRunner.class)
public class PhoneChannelTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The SDK login manager comes from getInstance, so the test checks the same login that the
     * channel drives.
     */
    private final YlsLoginManager login = YlsLoginManager.getInstance();

    @Test
    public void aGoodSignInLogsInRegistersAndReachesDart() {
        main();
        signIn();
        // A good sign-in leaves the extension in the stored session and the signature in secure
        // storage, and both must match what signIn() sent.
        assertEquals(EXT, AppPrefs.INSTANCE.session(app).getExtension());
        assertEquals(SECRET, SecureStore.INSTANCE.get(app, SecureStore.SIGNATURE));
        assertEquals(EXT, login.getMyExtension());
        assertEquals(true, state().get("registered"));
        assertEquals("TSN0001", AppPrefs.INSTANCE.detectedSn(app));
    }

    @Test
    public void badSignInsGetTheirMessages() {
        main();
        // Input is checked before anything is sent: an extension containing a letter is refused
        // with code invalid and a readable message.
        DartExecutor.Reply malformed = call("signIn", map("extension", "10x1"));
        assertEquals("invalid", malformed.errorCode());
        assertEquals("The extension must be digits only.", malformed.errorMessage());
        // A remote-access address is refused in the default mode. After the mode is switched to
        // direct, the same address is still refused, but with a different message.
        DartExecutor.Reply remote = call("signIn", session("https://pbx7.ras.jaltalin.com", SECRET));
        assertEquals("refused", remote.errorCode());
        assertTrue(remote.errorMessage().startsWith("This version of the Linkus SDK cannot sign in through Jaltalin Remote Access (pbx7.ras.jaltalin.com)"));
        call("setLinkusMode", map("mode", "direct"));
        assertTrue(call("signIn", session("https://pbx7.ras.jaltalin.com", SECRET)).errorMessage()
                .startsWith("This PBX is reached through Jaltalin Remote Access (pbx7.ras.jaltalin.com)"));

        // resetConnection returns the mode to its default. The next sign-in is accepted by the
        // channel, with no error code, but the phone system refuses it afterwards, so the failure
        // only shows in the state map and in the SDK staying logged out.
        call("resetConnection", null);
        assertNull(call("signIn", session("https://" + HOST, "d3Jvbmctc2lnbmF0dXJl")).errorCode());
        await("refusal", () -> state().get("error") != null);
        assertEquals("The phone system refused the sign-in (code 20002).", state().get("error"));
        assertEquals("failed", state().get("phone"));
        assertFalse(login.isLoginEd());
        assertNull(call("setLinkusMode", map("mode", "sn")).errorCode()); // no serial number: the direct address serves
    }

    @Test
    public void signOutAndKickOutEndTheSignIn() {
        main();
        signIn();
        // Signing out replies at once. The test waits until both signedIn and loggedIn are false,
        // and then the stored signature must be gone.
        assertNull(call("signOut", null).errorCode());
        await("signed out", () -> state().get("signedIn") == Boolean.FALSE && state().get("loggedIn") == Boolean.FALSE);
        assertNull(SecureStore.INSTANCE.get(app, SecureStore.SIGNATURE));

        signIn();
        // SDK event code 4001 stands for the phone system ending the session. The app must clear
        // the stored session, log out and put the code in its error text.
        YlsBase.onSdkEventCode(app, 4001, 0, "");
        await("kicked out", () -> state().get("signedIn") == Boolean.FALSE && !login.isLoginEd());
        assertEquals("The phone system signed Qall out (code 4001).", state().get("error"));
        assertNull(AppPrefs.INSTANCE.session(app));
    }

    @Test
    public void connectionSettingsAreStoredAndActedOn() {
        main();
        signIn();
        AppPrefs prefs = AppPrefs.INSTANCE;
        // A new host and port make the app log in again. The wait checks the register port from
        // the new login result and the phone state, not only the preferences.
        call("setLinkusHost", map("host", HOST, "port", 9000));
        await("logged in again on 9000", () -> login.isLoginEd() && "9000".equals(login.getLoginResultVo().getRegisterPort())
                && "ready".equals(state().get("phone")));
        call("setLocal", map("host", "localhost", "port", 8112));
        assertEquals("localhost", prefs.localHost(app));
        assertEquals(8112, prefs.localPort(app));
        call("setPbxSn", map("pbxSn", "TSN0002"));
        // A one-character serial number is refused with invalid, while TSN0002 was accepted.
        assertEquals("invalid", call("setPbxSn", map("pbxSn", "x")).errorCode());
        call("setLinkusMode", map("mode", "sn"));
        assertEquals("sn", prefs.linkusMode(app));
        // resetConnection sets the mode back to auto and clears both the stored host and the
        // serial number.
        call("resetConnection", null);
        assertEquals(AppPrefs.MODE_AUTO, prefs.linkusMode(app));
        assertNull(prefs.linkusHost(app));
        assertNull(prefs.pbxSn(app));

        call("setAlwaysConnected", map("value", false));
        assertFalse(prefs.alwaysConnected(app));
        call("setFlag", map("key", "beta", "value", true));
        assertEquals(true, call("flag", map("key", "beta")).value());
        // Turning the phone off ends the SDK login and leaves the service mode at none.
        call("setPhoneWanted", map("value", false));
        await("phone off", () -> "off".equals(state().get("phone")) && !login.isLoginEd());
        assertEquals("none", state().get("serviceMode"));
    }
}
