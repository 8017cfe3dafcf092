/*
 * Carries a request, delivered by push, to move the app to a target version, through to an
 * install. parse turns the payload into an Asked, and heard stores it in its own preferences and
 * enqueues ForcedUpdateWorker. run reads the stored ask back, checks for the update, then either
 * asks for permission or starts the install and follows its progress. Every step reports through
 * tell, which stores the state against the ask's at. The stored at, state and tried_at values are
 * what due uses to throttle repeats of the same ask.
 */
package `in`.qall.mobile.update

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import `in`.qall.mobile.BuildConfig
import `in`.qall.mobile.phone.DeviceStateReporter
import `in`.qall.mobile.phone.PhoneManager
import `in`.qall.mobile.push.QchatPush
import `in`.qall.mobile.store.AppPrefs

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

// Handles a remotely requested update to a named app version: the ask arrives
// in a push payload, is stored, and a worker checks for and installs it.
object ForcedUpdate {

    /**
     * Preferences file holding the one current ask: at, by, target, state and tried_at.
     */
    private const val PREFS = "qall.forced_update"
    private const val TAG = "QallForcedUpdate"

    // How long to follow an install once it has been started.
    private const val FOLLOW_MS = 9 * 60_000L
    /**
     * Seconds run waits for the update check callback before reading the status anyway.
     */
    private const val CHECK_TIMEOUT_S = 60L
    /**
     * Delay before the next try when a call is in progress.
     */
    private const val AFTER_CALL_MINUTES = 2L
    private const val WORK = "qall-forced-update"
    /**
     * Delayed retries use their own unique name, so an immediate enqueue with REPLACE doesn't
     * cancel a pending after-call retry, and a retry doesn't cancel an immediate run.
     */
    private const val WORK_LATER = "qall-forced-update-later"

    // Accepted form of a requested target version.
    private val VERSION = Regex("^[0-9A-Za-z.+-]{1,64}$")

    /**
     * at identifies the ask and keys both the stored state and the reports.
     */
    data class Asked(val at: String, val by: String?, val target: String)

    fun isCheckIn(data: Map<String, String>): Boolean = data["qall_kind"] == "check_in"

    // Reads data.update from a push payload; null unless it carries an `at`
    // and a well-formed target.
    fun parse(data: String): Asked? = try {
        // If any level is missing, update is null, and orEmpty turns the values into empty strings,
        // so the check below rejects the ask.
        val update = JSONObject(data).optJSONObject("data")?.optJSONObject("update")
        val at = update?.optString("at").orEmpty()
        val target = update?.optString("target").orEmpty()
        // The isNull check keeps a JSON null target from being read as text. For example, target
        // "1.2.0" passes VERSION, while "1.2 beta" fails on the space.
        if (update == null || update.isNull("target") || at.isEmpty() || !VERSION.matches(target)) null
        else Asked(
            at = at,
            by = update.optString("by").let { if (it.isBlank() || update.isNull("by")) null else it.take(80) },
            target = target
        )
    } catch (e: Exception) {
        // Malformed JSON gives null, the same as no ask at all.
        null
    }

    // Maps the AppUpdates status to the state and message reported for an ask.
    fun progress(status: Map<String, Any?>): Pair<String, String?> = when (status["state"]) {
        "downloading" -> "downloading" to null
        "waiting" -> "waiting" to "On a call"
        "installing" -> (if (status["confirm"] == true) "confirm" else "installing") to null
        "needsPermission" -> "permission" to null
        "failed" -> "failed" to (status["message"] as? String)
        "available" -> (if (status["message"] != null) "failed" to (status["message"] as? String) else "looking" to null)
        "unsupported" -> "failed" to "This is a development build, which doesn’t update itself."
        else -> "looking" to null
    }

    // Stores an ask for a version newer than this build and schedules the work
    // when it is due; without such an ask, any stored one is cleared.
    fun heard(context: Context, asked: Asked?) {
        val app = context.applicationContext
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // A missing ask, or a target not above this build's version, clears everything stored,
        // so due treats any later ask as new.
        if (asked == null || Versions.INSTANCE.compare(BuildConfig.VERSION_NAME, asked.target) >= 0) {
            // Clearing only when something is stored avoids a needless write.
            if (p.contains("at")) p.edit().clear().apply()
            return
        }

        val now = System.currentTimeMillis()
        // A repeat of the stored ask inside its retry window is dropped without touching storage.
        if (!due(p.getString("at", null), p.getString("state", null), p.getLong("tried_at", 0), asked.at, now)) return
        // state is removed so the new attempt starts unreported, and tried_at restarts the retry
        // window.
        p.edit().putString("at", asked.at).putString("by", asked.by)
            .putString("target", asked.target).remove("state").putLong("tried_at", now).apply()
        Log.i(TAG, "asked to update to ${asked.target}")
        enqueue(app, 0)
    }

    // Schedules the worker as unique work, under a separate name when delayed.
    private fun enqueue(context: Context, delayMinutes: Long) {
        val req = OneTimeWorkRequestBuilder<ForcedUpdateWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .build()
        // REPLACE cancels a pending request of the same name, so repeated asks never stack up
        // workers.
        WorkManager.getInstance(context).enqueueUniqueWork(
            if (delayMinutes > 0) WORK_LATER else WORK,
            ExistingWorkPolicy.REPLACE,
            req
        )
    }

    // Whether to act on an ask now: always for a new one; for the same one only
    // after a retry interval (longer while waiting on the user) or when the
    // clock went backwards.
    const val RETRY_MS = 25 * 60_000L
    const val RETRY_PERSON_MS = 4 * 60 * 60_000L
    /**
     * Worked example with the same at: state looking, tried 30 min ago, gives 30 ≥ 25, so true.
     * State confirm, tried 30 min ago, needs 4 h, so false. A tried_at in the future gives true.
     */
    fun due(storedAt: String?, storedState: String?, triedAt: Long, askedAt: String, now: Long): Boolean {
        // A differing at, including nothing stored, always counts as a new ask.
        if (storedAt != askedAt) return true
        return now - triedAt >= (if (storedState == "permission" || storedState == "confirm") RETRY_PERSON_MS else RETRY_MS) || now < triedAt
    }

    /**
     * Makes one pass over the stored ask and blocks the calling thread for up to CHECK_TIMEOUT_S
     * on the check, plus up to FOLLOW_MS while following the install.
     */
    fun run(context: Context) {
        val p = prefs(context)
        // Without a stored at or target there is no ask, so nothing is reported.
        val at = p.getString("at", null) ?: return
        val target = p.getString("target", null) ?: return
        val by = p.getString("by", null)

        // Nothing to do once this build is at or past the target.
        if (Versions.INSTANCE.compare(BuildConfig.VERSION_NAME, target) >= 0) return
        // When updates are unsupported, the status is still reported; for example, unsupported
        // becomes failed with the development-build message.
        if (!AppUpdates.supported) {
            val (st, m) = progress(AppUpdates.status())
            tell(p, at, context, st, m)
            return
        }

        // Leave it alone while the web app is on screen or an update is already
        // running; during a call, report it and try again later.
        if (QchatPush.webAppOnScreen(context) || AppUpdates.working) return
        if (PhoneManager.isInCall()) {
            tell(p, at, context, "waiting", "On a call")
            enqueue(context, AFTER_CALL_MINUTES)
            return
        }

        // Without a saved origin the ask is reported as failed, and nothing is rescheduled.
        val origin = AppPrefs.INSTANCE.origin(context)
            ?: return tell(p, at, context, "failed", "Open Qall on the phone once.")

        // check is asynchronous, so the latch makes this thread wait for its callback. The status
        // is read afterwards whether or not the callback came in time.
        val latch = CountDownLatch(1)
        AppUpdates.check(context, origin, false) { latch.countDown() }
        latch.await(CHECK_TIMEOUT_S, TimeUnit.SECONDS)
        val status = AppUpdates.status()
        // Any state but available, such as downloading or failed, is reported through progress and
        // ends this pass.
        if (status["state"] != "available") {
            val (state, message) = progress(status)
            tell(p, at, context, state, message)
            return
        }
        // The user is notified, naming the asker. The permission state then makes due wait
        // RETRY_PERSON_MS before retrying the same ask.
        if (AppUpdates.needsPermission(context)) {
            AppUpdates.notifyPermission(context, by)
            tell(p, at, context, "permission", null)
            return
        }
        // The install is started with an empty callback, and its progress is read by polling
        // below.
        AppUpdates.install(context, origin, true) {}

        // Follow the install for a while, reporting each new state, until it
        // stops working or waits on the user or a call.
        val until = System.currentTimeMillis() + FOLLOW_MS
        // last holds the previously reported state, so only changes are sent.
        var last: String? = null
        while (System.currentTimeMillis() < until) {
            val (state, message) = progress(AppUpdates.status())
            if (state != last) tell(p, at, context, state, message)
            last = state
            // Following stops once nothing is working, when the install waits for user
            // confirmation or a call, or when the thread is interrupted.
            if (!AppUpdates.working || state == "confirm" || state == "waiting") return
            try { Thread.sleep(1000) } catch (e: InterruptedException) { return }
        }
    }

    // Reports the state of an ask; it is stored only while that ask is still
    // the current one.
    private fun tell(p: SharedPreferences, at: String, context: Context, state: String, message: String?) {
        // If a newer ask replaced the stored one while this ran, its state is left alone, but the
        // report for the old at is still sent.
        if (p.getString("at", null) == at) p.edit().putString("state", state).apply()
        DeviceStateReporter.report(context, at, state, message)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
