/*
 * Claims a phone number on a server-side callback queue before dialling it, so two people do not
 * call the same number. The claim is posted on a single background thread; a success, a 409
 * refusal or an unreachable server then decides on the main thread whether to dial. A taken claim
 * goes into an in-memory map. A five-second main-thread loop, plus a tick on each call change,
 * compares that map with the numbers in use: it renews claims on live calls and releases them by
 * DELETE once their call has ended or never appeared. The map, loop flag and listener flag are
 * shared state, changed here only from main-thread posts.
 */
package `in`.qall.mobile.phone

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import `in`.qall.mobile.widget.WidgetRefresh
import `in`.qall.mobile.widget.WidgetStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Call Back Queue claims.
 *
 * Any number we are about to dial gets claimed first. A 409 means somebody
 * else is on it: we do not dial. A claim we took is held (and renewed) while
 * the call it got is live, and handed back once that call is gone.
 */
internal object CallbackClaims {
    private const val TAG = "QallClaims"

    /**
     * The three results drive claimThenDial: Refused stops the dial, while Taken and Unavailable
     * both dial, and only Taken also holds the claim.
     */
    sealed class Outcome {
        object Taken : Outcome()
        data class Refused(val message: String) : Outcome()
        object Unavailable : Outcome()
    }

    /** Blocking — callers must be off the main thread. */
    private fun claim(
        context: Context,
        number: String,
        companyName: String?,
        interactionId: String?,
    ): Outcome {
        // The field "since" is sent only when an interaction id is given, so renewals from tick,
        // which pass null, post just the number and company.
        val body = JSONObject().apply {
            put("number", number)
            if (companyName != null) put("company", companyName)
            if (interactionId != null) put("since", interactionId)
        }.toString()
        // A network failure or no session (e.g. token expiry) means the claim
        // endpoint is unreachable — NOT that somebody ELSE is on the call. Fail
        // open to a plain dial so offline/auth trouble never strands a manager.
        val (code, text) = request(context, "POST", "/calls/callback-queue/claim", body)
            ?: return Outcome.Unavailable

        return when (code) {
            in 200..299 -> Outcome.Taken
            // The server's error.message is used when the body parses and it is non-blank after
            // trimming; optString gives an empty string for a missing field, so a missing field, a
            // blank message or an unparseable body all fall back to the default text.
            409 -> Outcome.Refused(
                runCatching { JSONObject(text).optJSONObject("error")?.optString("message")?.trim() }
                    .getOrNull()?.takeUnless { it.isNullOrEmpty() }
                    ?: "Somebody else is calling them.",
            )
            else -> {
                // Anything else (5xx, rate limit): a claim we cannot get must
                // not strand the manager — warn, then call.
                Log.w(TAG, "claim: HTTP $code, calling anyway")
                Outcome.Unavailable
            }
        }
    }

    // ── The claim-held loop ──────────────────────────────────────────────────
    //
    // Bounded by construction: each claim lives only while its call does.

    /** One claim being held for one active call. */
    class Held(
        val number: String,
        val company: String?,
        val claimedAt: Long,
    ) {
        /**
         * Set once the number appears among the calls in use; until then only START_GRACE_MS can
         * release the claim.
         */
        var seen: Boolean = false
        /**
         * Start of the current absence of a seen call; reset to null whenever the call shows up
         * again, so a brief drop does not release it.
         */
        var goneAt: Long? = null
        var renewedAt: Long = claimedAt
    }

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // Held claims, by number: added on hold, removed on release. An empty map
    // stops the loop.
    private val held = mutableMapOf<String, Held>()
    /**
     * With ticking set, a later hold does not schedule a second loop chain; loop clears it when
     * the map empties.
     */
    private var ticking = false      // a loop is scheduled — main-thread only
    /**
     * Set once and never cleared, so only one call-change listener is ever added, however many
     * holds there are.
     */
    private var listening = false

    private const val TICK_MS = 5_000L

    // How often a claim on a live call is renewed.
    private const val RENEW_MS = 30_000L

    // How long a seen call must stay gone before its claim is released.
    private const val END_GRACE_MS = 3_000L

    // How long a claim waits for its call to show up at all.
    private const val START_GRACE_MS = 25_000L

    /**
     * Claim [number] on a background thread, then dial [target] on the main
     * thread unless somebody else holds the claim. [callback] gets the refusal
     * message or the dial's result.
     */
    fun claimThenDial(
        context: Context,
        target: String,
        number: String,
        companyName: String?,
        interactionId: String?,
        callback: (String?) -> Unit,
    ) {
        val appContext = context.applicationContext
        ioExecutor.execute {
            // Report back on the main thread.
            val outcome = claim(appContext, number, companyName, interactionId)
            // The outcome is handled on the main thread, which keeps the held map and the dial
            // call on that one thread.
            mainHandler.post {
                when (outcome) {
                    is Outcome.Refused -> {
                        // Somebody beat us to it: refresh the queue.
                        WidgetRefresh.now(appContext, "callback claim refused")
                        callback(outcome.message)
                    }
                    Outcome.Taken -> {
                        // It is OURS — hold it until the phone lets it go.
                        hold(number, companyName)
                        callback(PhoneManager.dial(target))
                    }
                    Outcome.Unavailable -> {
                        callback(PhoneManager.dial(target))
                    }
                }
            }
        }
    }

    /**
     * A single thread runs claims, renewals and releases in the order they were queued, so a
     * release queued after a claim on the same number is sent after it.
     */
    private val ioExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Hold the claim on [number] until its call ends, listening to call
     * changes and starting the tick loop if they are not running yet.
     */
    fun hold(number: String, companyName: String?) {
        // Holding the same number again replaces its entry.
        held[number] = Held(number, companyName, System.currentTimeMillis())

        if (!listening) {
            listening = true
            // A call change triggers an extra tick on top of the five-second loop, so grace
            // timings can start sooner than the next scheduled tick.
            PhoneManager.addListener {
                mainHandler.post { tickIfHeld() }
            }
        }

        if (!ticking) {
            ticking = true
            mainHandler.postDelayed({ loop() }, TICK_MS)
        }
    }

    /**
     * Skips the tick when nothing is held, since the listener stays installed after the map
     * empties.
     */
    private fun tickIfHeld() {
        if (held.isNotEmpty()) tick()
    }

    private fun loop() {
        tick()
        // Never keep a loop alive with nothing to hold. The next `hold`
        // schedules a fresh one.
        if (held.isEmpty()) {
            ticking = false
            return
        }
        mainHandler.postDelayed({ loop() }, TICK_MS)
    }

    private fun tick() {
        // The tick reads only the live call list and compares it with what
        // each held claim has recorded.
        val now = System.currentTimeMillis()

        // If reading the calls in use throws, every held number counts as not live for this tick:
        // seen calls start their end grace and unseen ones move towards START_GRACE_MS.
        val liveNumbers = try {
            PhoneManager.numbersInUse()
        } catch (_: Throwable) {
            emptyList()
        }

        // Iterates over a copy because release removes entries from held during the loop.
        held.values.toList().forEach { h ->
            val stillLive = liveNumbers.any { sameNumber(it, h.number) }
            if (stillLive) {
                h.seen = true
                h.goneAt = null
                // renewedAt starts at claimedAt, so with ticks every 5 s a claim made at t=0 and
                // live throughout is renewed at the tick at t=30 s; the renewal's outcome is
                // ignored.
                if (now - h.renewedAt >= RENEW_MS) {
                    h.renewedAt = now
                    ioExecutor.execute(DeferredCall(0, h))
                }
            } else if (h.seen) {
                val goneAt = h.goneAt
                // Example: a seen call is missing at t=10 s, so goneAt becomes 10 s; if it is
                // still missing at t=15 s, 5 s ≥ 3 s and the claim is released.
                if (goneAt == null) {
                    h.goneAt = now
                } else if (now - goneAt >= END_GRACE_MS) {
                    release(h)
                }
            } else if (now - h.claimedAt > START_GRACE_MS) {
                // Never seen live: a dial that reached no call.
                release(h)
            }
        }
    }

    /** Renew a held claim; blocking, like claim. */
    @JvmStatic
    fun claimHeld(h: Held) {
        claim(PhoneManager.app, h.number, h.company, null)
    }

    /** Hand back a claim we no longer need. */
    private fun release(h: Held) {
        // The claim leaves the map at once on the main thread; the DELETE is queued afterwards and
        // its result is not checked.
        held.remove(h.number)
        val number = h.number
        val company = h.company
        val appContext = PhoneManager.app
        ioExecutor.execute {
            val encoded = buildString {
                append("number=").append(URLEncoder.encode(number, "UTF-8"))
                if (company != null) append("&company=").append(URLEncoder.encode(company, "UTF-8"))
            }
            request(appContext, "DELETE", "/calls/callback-queue/claim?$encoded", null)
        }
    }

    /**
     * @return HTTP status + response body, or null when no request could be
     * made or it failed.
     */
    private fun request(
        context: Context,
        method: String,
        path: String,
        body: String?,
    ): Pair<Int, String>? {
        // Returns null with no session or token, or when the session's expiry has passed; claim
        // reports this as Unavailable, so the dial goes ahead.
        val session = WidgetStore.session(context) ?: return null
        val token = WidgetStore.token(context) ?: return null
        val expiresAtMs = session.expiresAtMs
        if (expiresAtMs != null && expiresAtMs <= System.currentTimeMillis()) return null

        val connection = try {
            URL(session.apiBase + path).openConnection() as HttpURLConnection
        } catch (_: Throwable) {
            return null
        }
        return try {
            connection.apply {
                requestMethod = method
                connectTimeout = 8_000
                readTimeout = 10_000
                // Redirects are not followed, so a redirect status reaches claim as a plain code
                // and falls into its else branch.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "QallAndroid/1.0.0-beta.28 (callbacks)")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Responses of 400 or above are read from errorStream, which lets the 409 body supply
            // the refusal message; a null stream gives empty text.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.let { s ->
                s.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.orEmpty()
            code to text
        } catch (error: Throwable) {
            Log.w(TAG, "$method claim failed: ${error.javaClass.simpleName}")
            null
        } finally {
            // Runs for both success and failure, after the body has been read into text.
            connection.disconnect()
        }
    }

    /**
     * Compares digits only and ignores formatting. Example: "+1 555-123-4567" and "(555) 123-4567"
     * give "15551234567" and "5551234567"; both have at least 7 digits, so n = 10 and the last
     * ten digits match.
     */
    fun sameNumber(first: String, second: String): Boolean {
        val da = first.filter { it.isDigit() }
        val db = second.filter { it.isDigit() }
        if (da.isEmpty() || db.isEmpty()) return false
        // Short numbers must match exactly.
        if (minOf(da.length, db.length) < ContactNumbers.MIN_EXTERNAL_DIGITS) return da == db
        // Only the trailing digits, up to ten, are compared, so a country code or trunk prefix on
        // the longer number is ignored.
        val n = minOf(10, minOf(da.length, db.length))
        return da.takeLast(n) == db.takeLast(n)
    }
}
