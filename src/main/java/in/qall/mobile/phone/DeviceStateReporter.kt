/*
 * Reads the device state, compares it with the snapshot of the last successful send kept in
 * private preferences, and posts it to the session's presence endpoint when the rule or a forcing
 * caller allows. Broadcasts, listen, maybeSend and report queue the work on one single-thread
 * worker, while checkInNow and sendNowIfWorthIt run the same path on the caller's thread. Every
 * path ends in sendIfWorthIt, which needs a stored session and token, asks DeviceStateRule, posts,
 * and only on a 2xx answer records the new snapshot and its time before handing the answer body to
 * ForcedUpdate. The listen and stop methods share the listening flag.
 */
package `in`.qall.mobile.phone

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import `in`.qall.mobile.update.ForcedUpdate
import `in`.qall.mobile.widget.WidgetStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Pushes the readings from [DeviceState] to the presence endpoint, gated by [DeviceStateRule].
 *
 * Woken by the broadcasts that mean the readings may have moved, so nothing has to poll.
 *
 * ### Failure
 * Never raised at the caller: failures are logged and the next send tries again.
 */
object DeviceStateReporter {

    private const val TAG = "QallDeviceState"
    private const val PREFS = "qall.device_state"
    /**
     * LAST holds the text from Snapshot.encode and LAST_AT the wall-clock millis of that send;
     * both are written together and only after a 2xx answer.
     */
    private const val LAST = "last"
    private const val LAST_AT = "last_at"

    /** One worker, so two wake-broadcasts never send at the same time. */
    private val worker = Executors.newSingleThreadExecutor()

    /** Whether [receiver] is registered, so it is registered only once. */
    @Volatile
    private var listening = false

    /**
     * Does no work itself: each matching broadcast just queues a gated send, with the action as
     * the logged reason.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) =
            maybeSend(ctx.applicationContext, intent.action ?: "broadcast")
    }

    /**
     * Take a look at the readings on the worker and send them only if [DeviceStateRule] finds them
     * worth sending. Ok to call as often as needed.
     */
    fun maybeSend(ctx: Context, reason: String) {
        // Taken before queuing so the queued task holds the application context rather than a
        // possibly short-lived caller context.
        val appContext = ctx.applicationContext
        worker.execute { sendIfWorthIt(appContext, reason) }
    }

    /**
     * Check-in: send the readings right now on the calling thread, whether or not anything moved.
     */
    fun checkInNow(ctx: Context, reason: String) {
        // Forced past the rule, but still skipped without a session or token, and the caller waits
        // for the post, up to the connect and read timeouts.
        sendIfWorthIt(ctx.applicationContext, reason, force = true)
    }

    /**
     * Start hearing the broadcasts that mean the readings may have moved, and send once right away.
     *
     * Idempotent: a second registered receiver would double-send, so there is only one.
     */
    fun listen(ctx: Context) {
        if (listening) return
        val filter = IntentFilter().apply {
            addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
            addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            // Frequent, but [DeviceStateRule] keeps most of them from being sent.
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        try {
            // Never exported: only the system's broadcasts are wanted here.
            ContextCompat.registerReceiver(ctx.applicationContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            // Set only after registration succeeds, so a failed registration leaves the next
            // listen call free to try again.
            listening = true
            // Goes through the rule; with no stored snapshot yet it always passes.
            maybeSend(ctx.applicationContext, "listening")
        } catch (t: Throwable) {
            Log.w(TAG, "could not listen for device changes: ${t.javaClass.simpleName}")
        }
    }

    /**
     * Report an update's state: sends the readings on the worker regardless of the gate, with the
     * state attached.
     */
    fun report(ctx: Context, at: String, state: String, message: String?) {
        val appContext = ctx.applicationContext
        // For example, report(ctx, "t", "done", null) attaches {"at":"t","state":"done"} under
        // "update" in the posted data; "message" is added only when not null.
        val task = JSONObject().put("at", at).put("state", state)
        message?.let { task.put("message", it) }
        worker.execute { sendIfWorthIt(appContext, "update $state", force = true, update = task) }
    }

    /** Like [maybeSend], but on the calling thread. */
    fun sendNowIfWorthIt(ctx: Context, reason: String) {
        sendIfWorthIt(ctx.applicationContext, reason)
    }

    /**
     * Stop hearing the broadcasts.
     */
    fun stop(ctx: Context) {
        if (!listening) return
        // Cleared before unregistering, so even if unregistering throws, a later listen registers
        // afresh.
        listening = false
        try {
            ctx.applicationContext.unregisterReceiver(receiver)
        } catch (_: Throwable) {
        }
    }

    /** Sends the readings if signed in and either [force] is set or the gate lets them through. */
    private fun sendIfWorthIt(ctx: Context, reason: String, force: Boolean = false, update: JSONObject? = null) {
        try {
            // Without a session or token nothing is read, sent or stored.
            val session = WidgetStore.session(ctx) ?: return
            val token = WidgetStore.token(ctx) ?: return
            val current = DeviceState.INSTANCE.read(ctx)
            val snapshot = DeviceStateRule.Snapshot.of(current)
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val previous = prefs.getString(LAST, null)?.let(DeviceStateRule.Snapshot::parse)
            // With no stored time the default 0 makes this the whole epoch, far past EVERY_MS; a
            // clock set back makes it negative, which the rule also treats as send.
            val elapsedMs = System.currentTimeMillis() - prefs.getLong(LAST_AT, 0L)
            if (!(force || DeviceStateRule.worthSending(previous, snapshot, elapsedMs))) return
            // A failed post leaves LAST alone, so the next call tries again.
            val answer = post(session.apiBase, token, current, update) ?: return
            // Forced sends also reset the stored time, so after a forced report a fresh quiet
            // window begins.
            prefs.edit()
                .putString(LAST, snapshot.encode())
                .putLong(LAST_AT, System.currentTimeMillis())
                .apply()
            Log.i(TAG, "device state sent ($reason)")
            // Runs only after a 2xx answer; the body is cut to MAX_ANSWER characters before it
            // reaches here.
            ForcedUpdate.heard(ctx, ForcedUpdate.parse(answer))
        } catch (t: Throwable) {
            Log.w(TAG, "device state not sent ($reason): ${t.javaClass.simpleName}")
        }
    }

    /** The longest answer body kept; anything beyond it is cut off. */
    private const val MAX_ANSWER = 16384

    /**
     * One POST of the readings. Returns the answer body, or null when the server did not answer
     * with a 2xx code.
     */
    private fun post(apiBase: String, token: String, readings: Map<String, Any?>, update: JSONObject?): String? {
        // Null readings are dropped rather than sent as JSON null, and the app object is added
        // beside them.
        val data = JSONObject(readings.filterValues { it != null })
            .put("app", JSONObject().put("kind", "android").put("version", "1.0.0-beta.28"))
        update?.let { data.put("update", it) }
        // The body is shaped {"data":{readings…,"app":{…},"update":{…}}}, with "update" present
        // only when update was given.
        val body = JSONObject().put("data", data).toString()
        val conn = URL("${apiBase}/presence/device").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            // A redirect would lead to an address we did not ask for, and [token] would go with it.
            conn.instanceFollowRedirects = false
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Qall-Background", "1")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", "QallAndroid/1.0.0-beta.28 (device)")
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Since redirects are not followed, a 3xx lands here outside 200..299 and returns
            // null, so nothing is recorded.
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.i(TAG, "device state: HTTP $code")
                return null
            }
            // The whole body is read first; take then keeps at most the first 16384 characters.
            return conn.inputStream.bufferedReader().use { it.readText().take(MAX_ANSWER) }
        } finally {
            // Runs on both returns and when an exception passes through, which then reaches the
            // catch in sendIfWorthIt.
            conn.disconnect()
        }
    }
}
