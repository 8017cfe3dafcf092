/*
 * Keeps a stored hold, the seconds this phone waits before it rings, in step with the server.
 * refresh hands fetch to a single background worker, guarded by inFlight and a 30-second throttle
 * on lastAttempt. fetch asks the ringing endpoint with the stored session and token and saves the
 * answer in shared preferences. holdSeconds reads that answer back, and startPolling repeats
 * refresh on the main handler.
 */
package `in`.qall.mobile.phone

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import `in`.qall.mobile.widget.WidgetStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object RingOrder {
  private const val TAG = "QallRingOrder"

  /** How long this phone waits before it starts ringing, as last stored (0 to 60 seconds). */
  fun holdSeconds(context: Context): Int {
    // A missing key reads as 0, and a stored value out of range is clamped, so 90 reads as 60.
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt(KEY_HOLD, 0)
        .coerceIn(minSeconds, maxSeconds)
  }

  /**
   * Re-read the ring window from the server, off the main thread, and quietly.
   *
   * It never throws, and never surfaces a failure: when the server cannot be
   * asked, the answer already on disk stays. At most one refresh runs at a time,
   * and refreshes are throttled unless [force] is set. [callback] gets the new
   * hold on the main thread when the server gave one.
   */
  fun refresh(context: Context, force: Boolean = false, callback: ((Int) -> Unit)? = null) {
    // Only the application context goes to the worker, so no activity is held by a pending fetch.
    val app = context.applicationContext
    val now = System.currentTimeMillis()

    // inFlight is cleared only in the worker's finally block, so a call made while a fetch runs is
    // dropped, even when forced.
    if (inFlight) return
    // A call 10 s after the last attempt gives 10000 < 30000 and returns early; at 30 s or more it
    // goes ahead.
    if (!force && now - lastAttempt < THROTTLE_MS) return
    inFlight = true
    // lastAttempt is set when an attempt starts, not when it succeeds, so a failed fetch still
    // throttles the next one.
    lastAttempt = now

    worker.execute {
      // finally clears inFlight even if fetch throws, so a later refresh can still run.
      val held = try {
        fetch(app)
      } finally {
        inFlight = false
      }
      // A null result, meaning no usable answer, skips the callback; a 0 from sign-out or refusal
      // still reaches it.
      if (held != null && callback != null) main.post { callback(held) }
    }
  }

  /** Re-read the ring window now, and again every ten minutes. */
  fun startPolling(context: Context) {
    // A second call is ignored, so only one polling loop ever runs.
    if (polling != null) return
    val app = context.applicationContext
    polling = object : Runnable {
      override fun run() {
        // Each tick goes through refresh, so the throttle and inFlight guard apply, and a tick
        // that comes during a fetch is skipped, not queued.
        refresh(app) { PhoneManager.emit() }
        // The runnable schedules itself again, which keeps the loop going every REFRESH_MS; its
        // first run is posted at once.
        main.postDelayed(this, REFRESH_MS)
      }
    }.also { main.post(it) }

  }

  /**
   * Ask the server, and persist the answer.
   *
   * Returns the fresh hold, 0 when signed out or refused, or null when the
   * server gave no usable answer (the one on disk then stays).
   */
  private fun fetch(context: Context): Int? {
    val session = WidgetStore.session(context)
    val token = WidgetStore.token(context)

    // Signed out: nothing to ask about, and nobody to hold. Say so on disk.
    if (session == null || token == null) {
      // Saving 0 makes holdSeconds report immediate ringing after sign-out.
      save(context, 0)
      return 0
    }

    val conn = try {
      // A malformed apiBase fails here and returns null, which keeps the stored hold.
      URL("${session.apiBase}/users/me/ringing").openConnection() as HttpURLConnection
    } catch (e: Throwable) {
      return null
    }

    return try {
      conn.requestMethod = "GET"
      conn.connectTimeout = 10_000
      conn.readTimeout = 10_000
      // Redirects are not followed, so any 3xx status falls into the else branch below and keeps
      // the last answer.
      conn.instanceFollowRedirects = false
      conn.setRequestProperty("Authorization", "Bearer $token")
      conn.setRequestProperty("X-Qall-Background", "1")
      conn.setRequestProperty("Accept", "application/json")
      conn.setRequestProperty("User-Agent", "QallAndroid/1.0.0-beta.28 (phone)")

      val code = conn.responseCode
      when {
      code == 200 -> {
        // A body that is not JSON makes JSONObject throw, and the catch below turns that into
        // null.
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val data = JSONObject(body).optJSONObject("data")
        // A missing data object or hold_seconds gives 0, and values are clamped: 75 becomes 60 and
        // -5 becomes 0.
        val held = ((data?.optInt("hold_seconds", 0)) ?: 0).coerceIn(minSeconds, maxSeconds)
        save(context, held)
        Log.i(
            TAG,
            if (held > 0) "another device rings first: this phone waits ${held}s"
            else "this phone rings at once")
        held
      }

      // Not authorised: ring at once.
      code == 401 || code == 403 -> {
        save(context, 0)
        Log.i(TAG, "HTTP $code: ringing at once")
        0
      }

      else -> {
        Log.w(TAG, "HTTP $code: keeping the last answer")
        null
      }
      }
    } catch (e: Throwable) {
      Log.w(TAG, "could not read the ring order (${e.javaClass.simpleName}): keeping the last answer")
      null
    } finally {
      // disconnect runs on every path, including each branch's return value and the catch.
      conn.disconnect()
    }
  }


  private fun save(context: Context, held: Int) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_HOLD, held).apply()
  }

  private const val PREFS = "qall_ring_order"
  private const val KEY_HOLD = "hold"

  /** Bounds of the hold, in seconds. */
  private const val minSeconds = 0
  private const val maxSeconds = 60

  /** How often a visible app re-reads the window. */
  private const val REFRESH_MS = 10L * 60 * 1000

  /** The least time between two refreshes, unless forced. */
  private const val THROTTLE_MS = 30L * 1000

  /**
   * These are volatile because refresh reads and sets them on the caller's thread while the worker
   * clears inFlight.
   */
  @Volatile private var inFlight = false
  @Volatile private var lastAttempt = 0L

  /**
   * Set once by startPolling; non-null means a polling loop is already running.
   */
  private var polling: Runnable? = null

  private val main = Handler(Looper.getMainLooper())
  /**
   * A single thread runs fetches one at a time, in the order they were submitted.
   */
  private val worker = Executors.newSingleThreadExecutor()
}
