/*
 * Shows a wrap-up notification and brings the app forward when a server reports calls still
 * waiting to be wraped up, polling for them after calls end. onCallsEnded sets a quiet period,
 * then starts a chain of lookups. Each lookup fetches on its own thread and hands the result back
 * to the main handler, which reports it, retries on the WrapUpLooks schedule or stops. The shared
 * search counter marks a chain as current, and report, a new call end or sign-out moves it on so
 * older chains drop their results. quietUntil defers every bring-forward until the call screen's
 * quiet period is over.
 */
package `in`.qall.mobile.phone

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import `in`.qall.mobile.widget.WidgetStore
import java.net.HttpURLConnection
import java.net.URL

object WrapUpReturn {

    private const val TAG = "TarvoWrapUp"

    // How long the call screen is left alone after the last call ends.
    private const val CALL_SCREEN_MS = 5_000L

    private val main = Handler(Looper.getMainLooper())

    // Bumped whenever a running lookup goes stale; a lookup only acts while
    // the number it was started with is still the current one.
    private var search = 0

    /**
     * Gets the count, call ends and sign-outs, and through take() decides whether each
     * bring-forward may go ahead.
     */
    private val turns = WrapUpTurns()

    fun report(
        context: Context,
        count: Int,
        customer: String?
    ) {
        val app = context.applicationContext
        // A count of zero clears the notification instead of showing an empty one.
        if (count > 0) {
            CallNotifications.wrapUp(app, count, customer)
        } else {
            CallNotifications.clearWrapUp(app)
        }
        turns.report(count)
        // Something was found, so the running lookup can stop.
        if (count > 0) {
            search++
        }
        comeForward(app)
    }

    // Drawing over other apps only needs the permission from Android 10 on.
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            Settings.canDrawOverlays(context)

    // Leave the call screen alone for a moment, then start looking for
    // wrap-ups.
    fun onCallsEnded(context: Context) {
        val app = context.applicationContext
        turns.callEnded()
        quietUntil = SystemClock.elapsedRealtime() + CALL_SCREEN_MS
        comeForward(app)
        // The chain keeps this value, so any chain from an earlier call end is now stale.
        val current = ++search
        val started = SystemClock.elapsedRealtime()

        // The first lookup waits out the same quiet period as the call screen.
        main.postDelayed({ look(app, current, started) }, CALL_SCREEN_MS)
    }

    private fun look(context: Context, search: Int, startedAt: Long) {
        // A chain that finds a live call ends here and is not rescheduled.
        if (search != this.search || PhoneManager.isInCall()) return

        Thread({
            val found = fetch(context)

            main.post {
                // By the time this can be acted on, the lookup may have gone
                // stale; the sign-in being gone ends it too.
                if (search != this.search || found == Found.Stop) return@post

                when (found) {
                    is Found.Pending -> if (found.pending.count > 0) {
                        report(context, found.pending.count, found.pending.customer)
                        return@post
                    }

                    Found.Stop, Found.Unknown -> {}
                }

                // The delay depends on how long this chain has run, and a null delay ends the
                // chain.
                val wait = WrapUpLooks.INSTANCE.nextDelayMs(SystemClock.elapsedRealtime() - startedAt)
                if (wait != null) {
                    main.postDelayed({ look(context, search, startedAt) }, wait)
                }
            }
        }, "tarvo-wrap-up").start()
    }

    private fun fetch(context: Context): Found {
        // Without a session or token there is nothing to ask, so the chain stops rather than
        // retrying.
        val session = WidgetStore.session(context) ?: return Found.Stop
        val token = WidgetStore.token(context) ?: return Found.Stop

        val connection = try {
            URL("${session.apiBase}/call-wrap-ups/pending").openConnection() as HttpURLConnection
        } catch (e: Throwable) {
            Log.w(TAG, "wrap-ups: ${e.javaClass.simpleName}")
            return Found.Stop
        }

        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-Tarvo-Background", "1")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "TarvoAndroid/1.0.0-beta.28 (wrap-up)")
            }

            // Rejected credentials stop polling, and any other status is treated as passing and
            // retried.
            when (val code = connection.responseCode) {
                200 -> {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    Found.Pending(WrapUpsPending.parse(body))
                }

                401, 403 -> Found.Stop
                else -> {
                    Log.w(TAG, "wrap-ups: HTTP $code")
                    Found.Unknown
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "wrap-ups: ${e.javaClass.simpleName}")
            Found.Unknown
        } finally {
            connection.disconnect()
        }
    }

    sealed class Found {
        data class Pending(val pending: WrapUpsPending) : Found()
        object Stop : Found()
        object Unknown : Found()
    }

    /**
     * Elapsed-realtime deadline set by onCallsEnded, and zero until then.
     */
    private var quietUntil = 0L

    private fun comeForward(context: Context) {
        val wait = quietUntil - SystemClock.elapsedRealtime()

        // If the deadline is 3000 ms away, the attempt is reposted for 3000 ms later and checked
        // again then.
        if (wait > 0) {
            main.postDelayed({ comeForward(context) }, wait)
            return
        }

        // A live call or no overlay permission can turn this attempt down.
        if (!turns.take(PhoneManager.isInCall(), allowed(context))) return

        // Starting an activity from the background can throw, and that failure is only logged.
        try {
            context.startActivity(CallNotifications.openQall(context))
            Log.i(TAG, "a call to wrap up: Tarvo brought forward")
        } catch (e: Throwable) {
            Log.w(TAG, "couldn't bring Tarvo forward: ${e.javaClass.simpleName}")
        }
    }

    fun signedOut(context: Context) {
        // Any lookup in flight sees a changed value and drops its result.
        search++
        turns.clear()
        CallNotifications.clearWrapUp(context.applicationContext)
    }
}
