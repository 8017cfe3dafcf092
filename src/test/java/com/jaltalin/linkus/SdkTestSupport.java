package com.jaltalin.linkus;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.callback.DTMFCallback;
import com.jaltalin.linkus.service.callback.RequestCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;
import com.jaltalin.linkus.utils.MediaUtil;
import com.jaltalin.linkus.utils.SoundManager;
import com.jaltalin.linkus.utils.ThreadPoolManager;
import com.jaltalin.linkus.utils.remoteControlUtil.RemoteControlUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.Pbx;

/** Shared setup of the SDK tests: a known start, a PBX account, a login, waiting for SDK events. */
public final class SdkTestSupport {
    public static final String HOST = "127.0.0.1", SN = "TSN0001", EXT = "1001", PWD = "pw1001";
    public static final int PORT = 8111;

    /** The SDK started on this test's application, nobody logged in, no call, the PBX holding EXT; sounds play for 100 ms. */
    public static Context start() {
        Context ctx = RuntimeEnvironment.getApplication();
        Pbx.reset();
        YlsCallManager.instance = null; // the last test's calls, flags and callbacks
        SoundManager.instance = null;
        SoundManager.currentPlayType = -1;
        MediaUtil.getInstance().audioChangeReceiver = null; // registered on the last test's application
        MediaUtil.getInstance().connectedBlueTooth = -1;
        RemoteControlUtil.INSTANCE.close(ctx); // the last test's media session
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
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

    /** Sets and returns recording call callbacks (ActionCallback, CallStateCallback, DTMFCallback). */
    public static Calls calls() {
        Calls calls = new Calls();
        YlsCallManager manager = YlsCallManager.getInstance();
        manager.setActionCallback(calls);
        manager.setCallStateCallback(calls);
        manager.setDtmfCallback(calls);
        return calls;
    }

    /** The PBX announces an incoming call (onNewCallComing as the native library calls it). */
    public static void ring(Context ctx, int callId, String number, String linkedId, long timestamp) {
        YlsCall.onNewCallComing(ctx, number, "name " + number, callId, "", null, null, "trunk", 0, linkedId, timestamp, 0, 0, "sip-" + callId);
    }

    /** Waits for the work queued on both SDK pools: each runs one task at a time. */
    public static void drain() {
        try {
            ThreadPoolManager.getInstance().getSdkPool().submit(() -> {}).get(5, TimeUnit.SECONDS);
            ThreadPoolManager.getInstance().getCallPool().submit(() -> {}).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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

    /** Call callbacks recording what they are told, e.g. "new", "state 5 7 200" (status, call id, code), "dtmf 5". */
    public static class Calls implements ActionCallback, CallStateCallback, DTMFCallback {
        public final List<String> seen = new CopyOnWriteArrayList<>();

        @Override public void onFinishCall() { seen.add("finish"); }
        @Override public void onMissCallArrive(String caller) { seen.add("missed " + caller); }
        @Override public void onMissCallClick() { seen.add("missed click"); }
        @Override public void onNewCall() { seen.add("new"); }
        @Override public void onStopMicroPhoneService() { seen.add("stop mic"); }
        @Override public void onNotifyAudioChange() { seen.add("audio change"); }
        @Override public void onCallWaiting() { seen.add("waiting"); }
        @Override public void onDismissPopupView() { seen.add("dismiss"); }
        @Override public void onCallStateChange(CallStateVo vo) { seen.add("state " + vo.getStatus() + " " + vo.getCallId() + " " + vo.getStatusCode()); }
        @Override public void onConnectChange() { seen.add("connect"); }
        @Override public void onNetWorkLevelChange(int quality, int device) { seen.add("net " + quality + " " + device); }
        @Override public void onRecordChange(boolean recording) { seen.add("record " + recording); }
        @Override public void onDTMF(String dtmf) { seen.add("dtmf " + dtmf); }
    }
}
