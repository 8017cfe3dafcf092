/*
 * Reads the live send and receive signal levels of the sound device slot from the native ylsdk
 * library through JNA. Every read is queued on one single-thread executor. On that thread the
 * library is loaded once, the thread registers itself with pjlib, and the levels are sampled; the
 * reply is then posted to the main looper. The first throw sets a shared flag, and after that
 * every read answers null at once without touching native code.
 */
package in.qall.mobile.phone;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Live levels of the call, "you" and "them", each the native ylsdk signal level divided by 255. */
public final class CallAudioLevels {

    public static final CallAudioLevels INSTANCE = new CallAudioLevels();

    private CallAudioLevels() {}

    /** The ylsdk (pjsua) functions read through JNA. */
    public interface Pjsip extends Library {
        int pjsua_get_state();
        int pjsua_conf_get_signal_level(int confPort, IntByReference rxLevel, IntByReference txLevel);
        int pjsua_call_get_count();
        int pj_thread_is_registered();
        int pj_thread_register(String name, Pointer desc, PointerByReference thread);
    }

    /**
     * Loaded on first use and read or written only on the reader thread, so it needs no volatile.
     */
    private static Pjsip pjsip;
    /**
     * Volatile because the reader thread sets it while read() checks it on the calling thread.
     */
    private static volatile boolean unavailable;

    // All native calls run on one reader thread, registered with pjlib before any pjsua call;
    // the main thread only posts the reply.
    private static final String TAG = "AcmeAudioLevels";
    private static final int SOUND_DEVICE_SLOT = 0; // 0 = the sound device
    private static final int PJSUA_STATE_RUNNING = 4; // any other state gives no levels
    // Room for the thread descriptor that pj_thread_register fills in.
    private static final long THREAD_DESC_BYTES = 2048L;
    /**
     * Native levels run from 0 to 255, so dividing gives 0.0 to 1.0; for example, 128 gives about
     * 0.502.
     */
    private static final double LEVEL_MAX = 255.0;
    /**
     * A single thread means every native call comes from the same registered pjlib thread, and
     * reads run in the order queued.
     */
    private static final ExecutorService reader = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "acme-audio-levels"));
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Replies with the levels or null; after the first failure it always replies null. */
    public void read(final MethodChannel.Result result) {
        if (unavailable) {
            result.success(null);
            return;
        }
        reader.execute(() -> {
            Map<String, Double> levels;
            try {
                levels = sample();
            } catch (Throwable t) {
                Log.w(TAG, "Call audio levels are unavailable: " + t.getMessage());
                unavailable = true;
                levels = null;
            }
            final Map<String, Double> reply = levels;
            // The callback always runs on the main thread, whether it gets levels or null.
            main.post(() -> result.success(reply));
        });
    }

    /** One native read on the reader thread. Null when pjsua isn't running, the thread can't be
     *  registered, there is no call, or the read fails. */
    private Map<String, Double> sample() {
        Pjsip p = pjsip;
        if (p == null) { p = Native.load("ylsdk", Pjsip.class); pjsip = p; }
        if (p.pjsua_get_state() != PJSUA_STATE_RUNNING) return null;

        // A thread must be registered with pjlib before it calls pjsua. This check makes
        // registration happen only once for the executor's one thread.
        if (p.pj_thread_is_registered() == 0) {
            Memory desc = threadDesc;
            if (desc == null) { desc = new Memory(THREAD_DESC_BYTES); threadDesc = desc; }
            desc.clear();
            if (p.pj_thread_register("acme-levels", desc, new PointerByReference()) != 0) return null;
        }
        if (p.pjsua_call_get_count() == 0) return null;

        IntByReference rx = new IntByReference();
        IntByReference tx = new IntByReference();
        if (p.pjsua_conf_get_signal_level(SOUND_DEVICE_SLOT, rx, tx) != 0) return null;
        // tx is what the sound device sends, reported as "you"; rx is what it receives, reported
        // as "them".
        return MapsKt.mapOf(new Pair<>("you", tx.getValue() / LEVEL_MAX), new Pair<>("them", rx.getValue() / LEVEL_MAX));
    }

    private static Memory threadDesc;
}
