/*
 * Fetches the widget's call summary over HTTP and records the result in WidgetStore. fetch checks
 * the store's gate, session and token, marks an attempt, then sends an authenticated GET with the
 * device time zone, a limit of 5 and an optional company. Each response is mapped to both an
 * Outcome and a stored state: 200 saves the body, 401 goes to tokenRejected, 403 records
 * FORBIDDEN, and any other code or exception records OFFLINE. The connection is disconnected in
 * every case once it has been opened.
 */
package `in`.qall.mobile.widget

import android.content.Context
import android.util.Log
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TimeZone

object WidgetFetcher {

    private const val TAG = "QallWidget"

    /**
     * Skipped means no request was sent. Failed carries either "HTTP <code>" or the simple class
     * name of the exception.
     */
    sealed class Outcome {
        object Ok : Outcome()
        object Skipped : Outcome()
        object SignedOut : Outcome()
        object Forbidden : Outcome()
        data class Failed(val why: String) : Outcome()
    }

    /**
     * The query is built outside both try blocks, so an encoding failure propagates to the caller
     * instead of becoming an Outcome.
     */
    @Throws(UnsupportedEncodingException::class)
    fun fetch(context: Context): Outcome {
        val store = WidgetStore
        if (!store.canFetch(context)) return Outcome.Skipped
        val session = store.session(context) ?: return Outcome.Skipped
        val token = store.token(context) ?: return Outcome.Skipped
        // This is recorded before any network work, so a request that fails or throws still counts
        // as an attempt.
        store.markAttempt(context)
        // For example, the zone Asia/Kolkata encodes to timezone=Asia%2FKolkata&limit=5, and
        // &company=… is appended only when session.company is non-null.
        val query = StringBuilder()
            .append("timezone=").append(
                URLEncoder.encode(TimeZone.getDefault().id, "UTF-8"),
            )
            .append("&limit=5")
            .apply {
                session.company?.let {
                    append("&company=").append(URLEncoder.encode(it, "UTF-8"))
                }
            }
        // A failure here returns Failed without changing stored state. The finally below is not
        // reached, because conn was never assigned.
        val conn = try {
            URL("${session.apiBase}/calls/widget-summary?$query")
                .openConnection() as HttpURLConnection
        } catch (e: Throwable) {
            return Outcome.Failed(e.javaClass.simpleName)
        }
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            // Redirects are not followed, so any 3xx response falls to the else branch and is
            // recorded as OFFLINE.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Qall-Background", "1")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "QallAndroid/1.0.0-beta.28 (widget)")

            // Reading responseCode is what sends the request, so connection and timeout errors
            // raised here go to the catch.
            when (val code = conn.responseCode) {
                200 -> {
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
                    // Parsed only to reject malformed bodies before they are stored.
                    WidgetSummary.parse(body)
                    // If parse throws, these two steps are skipped and the catch records OFFLINE.
                    // The previously saved summary is left untouched.
                    store.saveSummary(context, body)
                    store.setState(context, WidgetStore.State.OK)
                    Log.i(TAG, "widget summary updated")
                    Outcome.Ok
                }
                401 -> {
                    Log.i(TAG, "widget summary: 401, signed out")
                    // Unlike the other branches, no state is set here; the store's response to the
                    // rejected token is left to tokenRejected.
                    store.tokenRejected(context)
                    Outcome.SignedOut
                }
                403 -> {
                    Log.i(TAG, "widget summary: 403, role can't see call stats")
                    store.setState(context, WidgetStore.State.FORBIDDEN)
                    Outcome.Forbidden
                }
                else -> {
                    Log.w(TAG, "widget summary: HTTP $code")
                    store.setState(context, WidgetStore.State.OFFLINE)
                    Outcome.Failed("HTTP $code")
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "widget summary failed: " + e.javaClass.simpleName)
            store.setState(context, WidgetStore.State.OFFLINE)
            Outcome.Failed(e.javaClass.simpleName)
        } finally {
            conn.disconnect()
        }
    }
}
