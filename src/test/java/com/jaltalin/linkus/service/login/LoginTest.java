/*
 * Covers the login lifecycle through YlsLoginManager: a saved login that outlives a simulated
 * restart and logs in again when Android reports a network, refusals for a wrong password or an
 * address with no server, logout, and kick-out event codes. Tests read results from Outcome
 * objects and from the event names that listen collects.
 */
package com.jaltalin.linkus.service.login;

import static com.jaltalin.linkus.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login, registration, the reconnect event, a restart, re-login on a network change, logout, kick-out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final YlsLoginManager login = YlsLoginManager.getInstance();

    @Test
    public void savedLoginSurvivesARestartAndANetworkChangeLogsItInAgain() {
        Context ctx = start();
        Events events = listen();
        login(ctx);
        await("events", () -> events.seen.contains("reconnect") && events.seen.contains("register 0 200"));
        String saved = (String) SPUtil.getParam(ctx, "login_info", "");
        // The saved login is present but does not hold the extension as plain text.
        assertFalse(saved.isEmpty() || saved.contains(EXT));
        // a restart: only the saved login is left, neither connected nor registered
        login.loginResult = null;
        login.setConnected(false);
        YlsLoginManager.setFirstLogin(true);
        YlsCallManager.getInstance().unRegisterSip();
        events.seen.clear();
        // Extension and SN still come back, read from the saved login rather than the cleared
        // loginResult.
        assertEquals(EXT, login.getMyExtension());
        assertEquals(SN, login.getLoginResultVo().getSn());
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Calling onAvailable on every registered network callback is how Android reports a
        // network; the manager then logs in again from the saved login.
        shadowOf(cm).getNetworkCallbacks().forEach(cb -> cb.onAvailable(cm.getActiveNetwork()));
        await("connected again", () -> events.seen.contains("reconnect") && ConnectionUtils.isRegister());
        assertFalse(events.seen.contains("register -1 403")); // the saved login registers as it is
    }

    @Test
    public void refusedLoginsReachTheCallbackOnTheMainThread() {
        Context ctx = start();
        Outcome<Boolean> wrong = new Outcome<>(), nobody = new Outcome<>();
        login.loginBlock(ctx, HOST, EXT, "nope", PORT, "", 0, wrong);
        await("refusal", () -> wrong.done);
        // A wrong password fails with code 20002, while an address with no server gives an error
        // instead of a code.
        assertEquals(Integer.valueOf(20002), wrong.failed);
        login.loginBlock(ctx, "127.0.0.2", EXT, PWD, PORT, "", 0, nobody);
        await("no answer", () -> nobody.done);
        assertNotNull(nobody.error);
        // Both callbacks arrive on the main thread, whichever way they failed.
        assertTrue(wrong.onMain && nobody.onMain);
        assertFalse(login.isLoginEd());
    }

    @Test
    public void logoutClearsTheLoginAndALoginAtOnceRegistersAgain() {
        Context ctx = start();
        YlsBaseManager.getInstance().setSdkCallback(null); // a user of the SDK without one
        login(ctx);
        Outcome<Object> out = new Outcome<>();
        login.logout(ctx, out);
        await("logout", () -> out.done);
        // Logout completes with TRUE on the main thread even without an SDK callback, empties the
        // saved login and unregisters SIP.
        assertTrue(out.value == Boolean.TRUE && out.onMain);
        assertFalse(login.isLoginEd());
        assertEquals("", SPUtil.getParam(ctx, "login_info", ""));
        assertFalse(ConnectionUtils.isRegister());
        // A login straight after logout has to succeed, so logout leaves nothing behind that
        // blocks it.
        login(ctx);
    }

    @Test
    public void kickOutCodesLogOut() {
        Context ctx = start();
        Events events = listen();
        login(ctx);
        YlsBase.onSdkEventCode(ctx, 20007, 0, "{\"ext_num\":\"1002\"}"); // another extension's
        YlsBase.onSdkEventCode(ctx, 4001, 0, "");
        await("logged out", () -> !login.isLoginEd());
        // Only 4001 logs out; 20007 naming another extension is ignored.
        assertTrue(events.seen.contains("logout 4001"));
        assertFalse(events.seen.contains("logout 20007"));
    }
}
