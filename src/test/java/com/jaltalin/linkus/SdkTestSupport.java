package com.jaltalin.linkus;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.callback.RequestCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.Pbx;

/** Shared setup of the SDK tests: a known start, a PBX account, a login, waiting for SDK events. */
public final class SdkTestSupport {
    public static final String HOST = "127.0.0.1", SN = "TSN0001", EXT = "1001", PWD = "pw1001";
    public static final int PORT = 8111;

    /** The SDK started on this test's application, nobody logged in, the PBX holding EXT. */
    public static Context start() {
        Context ctx = RuntimeEnvironment.getApplication();
        Pbx.reset();
        YlsLoginManager login = YlsLoginManager.getInstance();
        login.loginTask = null; // left by a test whose result never reached the looper
        login.logoutTask = null;
        assertEquals(0, YlsBaseManager.getInstance().initYlsSDK(ctx, null).getCode());
        login.logoutEnd(ctx);
        login.setConnected(false);
        YlsLoginManager.setFirstLogin(true);
        DatabaseManager.database = null; // the last test's database lay in its own sandbox files
        Pbx.addAccount(HOST, SN, EXT, PWD);
        return ctx;
    }

    /** Sets and returns a recording SdkCallback. */
    public static Events listen() {
        Events events = new Events();
        YlsBaseManager.getInstance().setSdkCallback(events);
        return events;
    }

    /** Logs EXT in and waits until it is registered and connected. */
    public static void login(Context ctx) {
        Outcome<Boolean> result = new Outcome<>();
        YlsLoginManager.getInstance().loginBlock(ctx, HOST, EXT, PWD, PORT, "", 0, result);
        await("login", () -> result.done);
        assertEquals(Boolean.TRUE, result.value);
        await("registered and connected", () -> ConnectionUtils.isRegister() && YlsLoginManager.getInstance().isConnected());
    }

    /** Runs the main looper until done holds (at most 5 s). */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            LockSupport.parkNanos(5_000_000);
        }
    }

    /** A RequestCallback keeping its outcome and whether it came on the main thread. */
    public static class Outcome<T> implements RequestCallback<T> {
        public volatile boolean done, onMain;
        public volatile T value;
        public volatile Integer failed;
        public volatile Throwable error;

        private void end() {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        @Override public void onSuccess(T t) { value = t; end(); }
        @Override public void onFailed(int code) { failed = code; end(); }
        @Override public void onException(Throwable e) { error = e; end(); }
    }

    /** An SdkCallback recording what it is told, e.g. "register 0 200", "logout 4001". */
    public static class Events implements SdkCallback {
        public final List<String> seen = new CopyOnWriteArrayList<>();

        @Override public void onCdrChange(int type) {}
        @Override public void onReconnectSuccess() { seen.add("reconnect"); }
        @Override public void onLogout(int code) { seen.add("logout " + code); }
        @Override public void onRegisterStateChange(int status, int code) { seen.add("register " + status + " " + code); }
    }
}
