/*
 * Keeps this install's FCM token registered with the PBX and tracks enough state to report on it.
 * init checks Firebase, stores the context and listener, and fetches a token. register,
 * onConnected and onNewToken mark a registration as wanted and go through sendSoon, which fetches
 * a token first if none is held, then send, which calls setPushInfo. Every reply is posted to the
 * main looper and handled in finished, which either records the accepted token or counts the
 * failure and schedules a backed-off retry. reset drops the acceptance and pending work, and
 * snapshot exposes the resulting state.
 */
package `in`.qall.mobile.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.jaltalin.linkus.service.base.YlsBaseManager
import com.jaltalin.linkus.service.callback.RequestCallback
import com.jaltalin.linkus.service.login.YlsLoginManager

/**
 * Owns the whole push lifecycle: registers with Firebase, hands the FCM token to the PBX, and
 * reports what happened.
 */
object PushRegistrar {
    private const val TAG = "QallPush"

    /**
     * Set only by init. Until then lastPushAt returns null, because the !! throw is caught, and
     * onPushReceived skips the write.
     */
    private var appContext: Context? = null
    private var onChange: (() -> Unit)? = null
    private var token: String? = null
    /**
     * Holds the exact token string the PBX last confirmed. A rotated token makes registered false
     * without clearing this.
     */
    private var acceptedToken: String? = null
    /**
     * Time of the last success, which onConnected compares against REREGISTER_MAX_AGE_MS.
     */
    private var acceptedAt = 0L

    /** True while the current token is the one the PBX accepted. */
    val registered: Boolean
        get() = acceptedToken != null && acceptedToken == token

    /** The last time a call push reached this device, across restarts. */
    fun lastPushAt(): Long? {
        return try {
            // A stored 0, meaning no push recorded yet, is turned into null by takeIf.
            appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(LAST_PUSH, 0L)
                .takeIf { it > 0 }
        } catch (_: Throwable) { null }
    }
    /** Whether this build was set up with Firebase. */
    val configured: Boolean = true

    /** Whether Firebase actually initialised -- distinct from [configured]. */
    @Volatile
    var available: Boolean = false
        private set

    /** Whether FCM is holding a usable token for this install. */
    @Volatile
    var hasToken: Boolean = false
        private set

    /** The last thing that went wrong, in a sentence a user can act on. Null while things are fine. */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Both are cleared only by a success in finished or by reset. failingSince keeps the time of
     * the first failure in the current streak.
     */
    private var failuresInRow = 0
    private var failingSince = 0L

    /** Whether registration has been failing long enough to be worth surfacing: three failures in a
     *  row, or more than ten minutes of failing while connected. */
    private fun failing(): Boolean = !registered &&
        (failuresInRow >= 3 ||
            (failingSince > 0 &&
                System.currentTimeMillis() - failingSince > 10 * 60_000 &&
                isConnected()))

    private const val PREFS = "qall_push"
    private const val LAST_PUSH = "last_push_at"

    /** Delays before retrying a failed registration, by number of failures in a row. */
    private val RETRY_MS = longArrayOf(30_000, 120_000, 300_000)

    /**
     * wanted means a registration is still owed. inFlight blocks a second setPushInfo while one
     * awaits its reply. retry keeps the pending delayed runnable so it can be removed.
     */
    private var wanted = false
    private var inFlight = false
    private var retry: Runnable? = null
    private val main = Handler(Looper.getMainLooper())

    /** Wires the registrar to Firebase. */
    fun init(context: Context, onChange: () -> Unit) {
        appContext = context.applicationContext
        this.onChange = onChange
        available = if (!configured) {
            false
        } else {
            try {
                // Either check passing is enough. Any exception leaves available false.
                FirebaseApp.getApps(context).isNotEmpty() || FirebaseApp.initializeApp(context) != null
            } catch (e: Exception) {
                Log.w(TAG, "Firebase did not initialise: ${e.javaClass.simpleName}")
                false
            }
        }
        lastError = when {
            !configured ->
                "This build has no Firebase configuration, so calls only ring while Qall is running."
            !available ->
                "Firebase could not start, so calls only ring while Qall is running."
            else -> null
        }
        Log.i(TAG, "push: configured=$configured, Firebase available=$available")
        // Without Firebase no token is fetched, and register and onConnected return early, so
        // nothing is ever sent.
        if (available) fetchToken()
    }

    private fun fetchToken(onDone: (() -> Unit)? = null) {
        try {
            val messaging = synchronized(FirebaseMessaging::class.java) {
                FirebaseMessaging.getInstance()
            }
            messaging.token.addOnCompleteListener { task ->
                main.post {
                    val value = if (task.isSuccessful) task.result else null
                    // A failed task and a blank token are treated alike. onDone runs only for a
                    // real token, so a send waiting on this fetch is dropped until register or
                    // onConnected runs again.
                    if (value.isNullOrBlank()) {
                        hasToken = false
                        lastError = "Could not get a push token from Firebase " +
                            "(${task.exception?.javaClass?.simpleName ?: "no token"})."
                        Log.w(TAG, lastError!!)
                    } else {
                        if (!hasToken) Log.i(TAG, "FCM token obtained")
                        hasToken = true
                        token = value
                        onDone?.invoke()
                    }
                    onChange?.invoke()
                }
            }
        } catch (e: Exception) {
            lastError = "Firebase messaging is unavailable (${e.javaClass.simpleName})."
            Log.w(TAG, lastError!!)
            onChange?.invoke()
        }
    }

    /** Registers the current token with the PBX now if connected, otherwise once connected. */
    fun register(reason: String) {
        if (!available) return
        wanted = true
        // When offline only wanted is set, and onConnected later sends it.
        if (isConnected()) sendSoon(reason, byHand = false)
        else Log.i(TAG, "push registration queued until connected ($reason)")
    }

    /** Records that a call push reached this device and tells the listener. */
    fun onPushReceived() {
        try {
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()?.putLong(LAST_PUSH, System.currentTimeMillis())?.apply()
        } catch (_: Throwable) { /* status display only */ }
        main.post { notifyChange() }
    }

    /** Runs on every connect; registers unless a recent acceptance still stands. */
    fun onConnected() {
        if (!available) return
        // Removing any pending retry first keeps it from firing alongside this send.
        cancelRetry()
        // Re-registering a token the PBX already has is only worth doing once the acceptance is old.
        if (registered && System.currentTimeMillis() - acceptedAt < REREGISTER_MAX_AGE_MS) return
        // For example, an acceptance 10 minutes old with an unchanged token returns above, while
        // one 40 minutes old falls through and resends.
        wanted = true
        // byHand true skips the connectivity check in send, since this runs on a connect.
        sendSoon("connected", byHand = true)
    }

    /** How long an accepted registration is trusted before a reconnect renews it. */
    private const val REREGISTER_MAX_AGE_MS = 30 * 60 * 1000L

    /**
     * token and hasToken are kept, so the next register can send without fetching again.
     */
    fun reset() {
        acceptedToken = null
        wanted = false
        failuresInRow = 0
        failingSince = 0
        cancelRetry()
        // A build that cannot run push keeps its error.
        if (available) lastError = null
        notifyChange()
    }

    /** FCM rotated the token: keep the new one and register it. */
    fun onNewToken(fresh: String) {
        main.post {
            // A blank token clears hasToken but keeps the previous token value.
            hasToken = fresh.isNotBlank()
            if (!hasToken) return@post
            token = fresh
            Log.i(TAG, "FCM token changed")
            register("new token")
        }
    }

    /**
     * Needs both logged in and connected. Any exception reads as disconnected.
     */
    private fun isConnected(): Boolean = try {
        YlsLoginManager.getInstance().isLoginEd && YlsLoginManager.getInstance().isConnected
    } catch (_: Throwable) { false }

    private fun notifyChange() { onChange?.invoke() }

    private fun cancelRetry() {
        retry?.let(main::removeCallbacks)
        retry = null
    }

    private fun scheduleRetry() {
        cancelRetry()
        // failuresInRow 1 picks 30 s, 2 picks 120 s, and 3 or more stay at 300 s.
        val delay = RETRY_MS[failuresInRow.minus(1).coerceIn(0, RETRY_MS.lastIndex)]
        // The runnable clears retry first, then sends only if a registration is still wanted and
        // the device is connected.
        Runnable { retry = null; if (wanted && isConnected()) sendSoon("retry", byHand = false) }
            .also { main.postDelayed(it, delay) }
            .let { retry = it }
    }

    /** Sends a registration, fetching a token first if FCM has none yet. */
    private fun sendSoon(reason: String, byHand: Boolean) {
        // While a request is out, this call is dropped rather than queued. finished compares
        // tokens afterwards and catches any change.
        if (inFlight) return
        if (token == null) {
            // wanted and inFlight are checked again because reset or another send may have run
            // while the fetch was pending.
            fetchToken { if (wanted && !inFlight) send(reason, byHand) }
        } else {
            send(reason, byHand)
        }
    }

    private fun send(reason: String, byHand: Boolean) {
        // With no token, nothing is sent and nothing is logged.
        val current = token ?: return
        if (!byHand && !isConnected()) {
            Log.i(TAG, "push registration queued until connected ($reason)")
            return
        }
        inFlight = true
        // Cleared on send. A failure in finished sets it again.
        wanted = false
        Log.i(TAG, "registering this device for call push with the PBX ($reason)")
        // The reply is matched to the token that was sent, not to whatever the token is by then.
        YlsBaseManager.getInstance().setPushInfo(
            "firebase",
            current,
            object : RequestCallback<Any> {
                override fun onSuccess(data: Any?) {
                    main.post { finished(current, null) }
                }

                override fun onFailed(errorCode: Int) {
                    main.post { finished(current, errorCode) }
                }

                override fun onException(e: Throwable?) {
                    // Int.MIN_VALUE gives an exception a non-null code, so finished counts it as a
                    // failure, and the message uses the exception class name.
                    main.post { finished(current, Int.MIN_VALUE, error = e?.javaClass?.simpleName) }
                }
            },
        )
    }

    /**
     * sent is the token this reply answers for. A null code means success.
     */
    private fun finished(sent: String?, code: Int?, error: String? = null) {
        inFlight = false
        if (code == null) {
            acceptedToken = sent
            acceptedAt = System.currentTimeMillis()
            failuresInRow = 0
            failingSince = 0
            lastError = null
            cancelRetry()
            Log.i(TAG, "the PBX accepted this device for call push")
        } else {
            // Each failure lengthens the next delay chosen by scheduleRetry.
            failuresInRow++
            if (failingSince == 0L) failingSince = System.currentTimeMillis()
            lastError = when {
                error != null -> "Push registration failed ($error); retrying."
                code == -3 -> "The phone system did not answer the push registration in time (code -3); retrying."
                else -> "The phone system did not accept the push registration (code $code); retrying."
            }
            Log.w(TAG, "setPushInfo failed: ${error ?: code} (attempt $failuresInRow); retrying")
            wanted = true
            scheduleRetry()
        }
        if (code == null) {
            // A token that arrived while the old one was on its way to the PBX is still an update.
            val current = token
            // For example, if the token rotates from A to B while A is in flight, A's acceptance
            // leaves B unequal to acceptedToken, so B is sent next.
            wanted = current != null && current != acceptedToken
            if (wanted && isConnected()) sendSoon("token changed", byHand = false)
        }
        // The listener is told after every reply, whether it succeeded or failed.
        notifyChange()
    }

    /** Plain facts about the push state. */
    fun snapshot(): Map<String, Any?> = mapOf(
        "configured" to configured,
        "available" to available,
        "hasToken" to hasToken,
        "registered" to registered,
        "error" to lastError,
        "failing" to failing(),
        "retrying" to (!registered && (wanted || inFlight) && available),
        // Unix ms of the last call push this device received, across restarts.
        "lastPushAt" to lastPushAt(),
    )
}
