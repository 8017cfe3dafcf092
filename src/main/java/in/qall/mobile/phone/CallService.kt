/*
 * Keeps one foreground service alive while Qall has call work to do, and swaps its notification to
 * match the mode PhoneManager reports. Callers go through sync, which hands the current mode to
 * the running instance or starts the service. The running instance does the same in apply, which
 * picks a notification id and key for the mode and redraws only when the key or foreground types
 * change. The shown id, key, types and waiting key persist between apply calls and are cleared by
 * finish. While running, the service also forwards the device's own call-state changes to
 * PhoneManager.
 */
package `in`.qall.mobile.phone

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.PermissionChecker
import com.jaltalin.linkus.service.call.YlsCallManager

/**
 * Foreground service that keeps Qall's call connection running and shows the notification
 * that matches what the phone is doing: waking, ready, held, ringing or in a call.
 */
class CallService : Service() {

    companion object {
        private const val TAG = "QallCallService"

        /**
         * Set in onCreate and onStartCommand and cleared in onDestroy and finish, so a non-null
         * value means sync can update a live service instead of starting another.
         */
        @Volatile private var instance: CallService? = null
        /**
         * True from the startForegroundService request until onStartCommand, onDestroy or a failed
         * start clears it, so repeated sync calls do not queue duplicate starts.
         */
        private var starting = false

        /** Whether a deferred start has already been logged, so the reason is not logged again and again. */
        private var loggedDeferred = false

        /**
         * Bring the service into line with what the phone is doing right now: update the running
         * service, or start it when there is something for it to do.
         */
        fun sync(context: Context) {
            val mode = PhoneManager.serviceMode()
            val running = instance
            // A running service takes every mode, including NONE, which makes apply stop it.
            if (running != null) {
                running.apply(mode)
                return
            }
            if (mode == PhoneManager.ServiceMode.NONE || starting) {
                return              // a start already on its way is still on its way
            }

            // When the start is not allowed, the deferral is logged once; the flag is reset on the
            // next real start so a later deferral logs again.
            if (!PhoneManager.mayStartService(mode)) {
                if (!loggedDeferred) Log.i(
                    TAG, "always connected: will start when Qall is next opened or woken by a push"
                )
                loggedDeferred = true
                return
            }
            loggedDeferred = false
            starting = true
            try {
                val intent = Intent(context, CallService::class.java)
                // A service started this way must call startForeground soon, which is why apply
                // shows a notification even for NONE before stopping.
                context.startForegroundService(intent)
                Log.i(TAG, "call service starting (${mode.name.lowercase()})")
            } catch (e: Exception) {
                // The service could not be started; a ringing call still gets its notification.
                starting = false
                Log.w(TAG, "could not start the call service (${mode.name.lowercase()}): " +
                        e.javaClass.simpleName)
                // Only the incoming-call notification is posted without the service; other modes
                // just wait for the next sync.
                if (mode == PhoneManager.ServiceMode.RINGING) PhoneManager.firstCall()?.let {
                    CallNotifications.postIncoming(context, it)
                }
            }
        }
    }

    /** The foreground service types the service is currently running with. */
    private var shownTypes = 0

    /** Phone-call type, plus microphone when RECORD_AUDIO is granted (API 30+). */
    private fun activeTypes(): Int {
        // On API 30+ with RECORD_AUDIO granted this gives PHONE_CALL | MICROPHONE; on API 29 it is
        // PHONE_CALL alone, and below 29 it is 0.
        var types = phoneCallType()
        if (Build.VERSION.SDK_INT >= 30 &&
            PermissionChecker.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        return types
    }

    /** The last notification shown, so it is only rewritten when it has actually changed. */
    private var shownKey: String? = null
    /**
     * 0 means the service is not yet in the foreground; otherwise it is the id passed to
     * startForeground last: 1001 ringing, 1002 ongoing, 1003 waking, 1005 ready or held.
     */
    private var shownId = 0
    /**
     * Key of the waiting-call notification now shown, or null when none is shown.
     */
    private var shownWaiting: String? = null

    private fun phoneCallType(): Int {
        return if (Build.VERSION.SDK_INT >= 29) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        } else 0
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        listenForSystemCalls()
        DeviceStateReporter.listen(this)
    }

    // Listener for the state of the device's own (system) calls.
    private var telephonyCallback: Any? = null

    private fun listenForSystemCalls() {
        // Without READ_PHONE_STATE nothing is registered and telephonyCallback stays null, so the
        // stop step does nothing.
        if (PermissionChecker.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                val callback = SystemCallCallback()
                // Callbacks run on the main thread through mainExecutor.
                tm.registerTelephonyCallback(mainExecutor, callback)
                // Stored as Any because it holds either a TelephonyCallback or a
                // PhoneStateListener, depending on the API level.
                telephonyCallback = callback
            } else {
                val listener = object : PhoneStateListener() {
                    override fun onCallStateChanged(
                        state: Int, phoneNumber: String?
                    ) {
                        PhoneManager.onSystemCallState(state)
                    }
                }
                @Suppress("DEPRECATION") tm.listen(
                    listener, PhoneStateListener.LISTEN_CALL_STATE
                )
                telephonyCallback = listener
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not watch system calls: ${e.javaClass.simpleName}")
        }
    }

    private fun stopListeningForSystemCalls() {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        // Nothing registered means nothing to undo.
        val registered = telephonyCallback ?: return
        try {
            if (Build.VERSION.SDK_INT >= 31 && registered is TelephonyCallback) {
                tm.unregisterTelephonyCallback(registered)
            } else if (registered is PhoneStateListener) {
                @Suppress("DEPRECATION")
                tm.listen(registered, PhoneStateListener.LISTEN_NONE)
            }
        } catch (e: Exception) { }
        // Cleared even when unregistering threw, so the same object is never unregistered twice.
        telephonyCallback = null
    }

    /** Passes system call state changes on to [PhoneManager]. */
    @RequiresApi(31)
    class SystemCallCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            PhoneManager.onSystemCallState(state)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        // The requested start has arrived, so sync may request again after a later stop.
        starting = false
        apply(PhoneManager.serviceMode())
        // The system does not recreate the service after it is killed; a new sync has to start it.
        return START_NOT_STICKY
    }

    /** Removing Qall from recents keeps the service running. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "Qall cleared from recents; the call service stays (${PhoneManager.serviceMode().name.lowercase()})")
        apply(PhoneManager.serviceMode())
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        Log.i(TAG, "call service destroyed")
        stopListeningForSystemCalls()
        DeviceStateReporter.stop(this)
        // Only this instance clears the field, so a newer instance that replaced it stays
        // reachable.
        if (instance == this) instance = null
        starting = false
        super.onDestroy()
    }

    /**
     * Show the notification and foreground type that fit [mode], or stop the service when
     * there is nothing to do.
     */
    fun apply(mode: PhoneManager.ServiceMode) {
        val pm = PhoneManager
        // RINGING or ACTIVE with no call falls through to the waking branch below.
        val call = pm.firstCall()
        if (mode == PhoneManager.ServiceMode.NONE) {
            // Nothing shown yet: go into the foreground once before stopping.
            if (shownId == 0) show(
                1003, "waking",
                CallNotifications.waking(this, null, false),
                phoneCallType(),
            )
            finish()
            return
        }
        if (mode == PhoneManager.ServiceMode.READY) {
            val who = pm.readyText()
            // The ready text is part of the key, so a change in it redraws the notification.
            val key = "ready:$who"
            if (key != shownKey) show(
                1005, key, CallNotifications.ready(this, who),
                phoneCallType(),
            )
            // Leaving a call clears any ringing and waiting notifications.
            NotificationManagerCompat.from(this).cancel(null, 1001)
            CallNotifications.cancelWaiting(this)
            shownWaiting = null
            return
        }
        if (mode == PhoneManager.ServiceMode.HELD) {
            if (shownKey != "held") show(
                1005, "held", CallNotifications.held(this),
                phoneCallType(),
            )
            NotificationManagerCompat.from(this).cancel(null, 1001)
            return
        }
        if (mode == PhoneManager.ServiceMode.RINGING && call != null) {
            // True while Qall is not in front or the device is locked.
            val full = !pm.isAppInForeground() || isLocked()
            val contact = pm.contact(call)
            val key = "ringing:${call.callId}:${call.callNumber}:${call.callName}:" +
                    "${contact?.name}:$full"
            if (key != shownKey) show(
                1001, key,
                CallNotifications.incoming(this, call, full),
                phoneCallType(),
            )
            return
        }
        if (mode == PhoneManager.ServiceMode.ACTIVE && call != null) {
            val list = pm.callList()
            val conference = CallFeatures.situation(list) ==
                    CallFeatures.Situation.CONFERENCE
            val callManager = YlsCallManager.getInstance()
            // In a conference, mute and hold are read from the call manager; failures count as off.
            val muted = if (conference) runCatching { callManager.isMultipartyMute() }
                .getOrDefault(false) else call.isMute
            val onHold = if (conference) runCatching { callManager.isInMultipartyHold() }
                .getOrDefault(false) else call.isHold
            val speaker = runCatching {
                CallFeatures.currentRoute() == CallFeatures.ROUTE_SPEAKER
            }.getOrDefault(false)

            var callers: String? = null
            if (conference) {
                // Counts calls flagged multiparty and adds one; two flagged calls give "Conference
                // · 3 people".
                val members = list.count { it.isMultiparty }
                callers = "Conference \u00b7 ${members + 1} people"
            }
            val connectedAt = if (conference) {
                // A start time that is zero or negative, or a failing call, leaves connectedAt
                // null.
                runCatching { callManager.getMultipartyCallStartTime() }.getOrNull()
                    ?.takeIf { it > 0 }
            } else {
                pm.connectedAt(call.callId)
            }
            val state = pm.callState(call)
            val who = pm.contact(call)?.name
            val key = "active:${call.callId}:$state:$onHold:$muted:$speaker:$callers:" +
                    "${call.callName}:${who}:$connectedAt"
            // While Qall is in the background, keep the types the ongoing notification already has.
            val types = if (shownId == 1002 &&
                !pm.isAppInForeground()
            ) shownTypes else activeTypes()
            // A change in types alone also goes through show, which then calls startForeground
            // again.
            if (key != shownKey || types != shownTypes) show(
                1002, key,
                CallNotifications.ongoing(this, call, connectedAt, muted, speaker, callers, onHold),
                types,
            )
            NotificationManagerCompat.from(this).cancel(null, 1001)
            val waiting = CallFeatures.waitingCall(list)
            val waitingKey = waiting?.let {
                val caller = pm.contact(it)
                "${it.callId}:${it.callNumber}:${it.callName}:${caller?.name}"
            }
            // The waiting-call notification is tracked by its own key, independent of the ongoing
            // one.
            if (waitingKey != shownWaiting) {
                if (waiting != null) {
                    CallNotifications.showWaiting(this, waiting)
                } else {
                    CallNotifications.cancelWaiting(this)
                }
                shownWaiting = waitingKey
            }
            return
        }
        // Any other state: waiting to be connected, possibly for a caller announced by a push.
        val caller = pm.pushCaller()
        // The contact lookup is in the key, so a name found later for the pushed number redraws
        // the notification.
        val key = "waking:${caller?.name}:${caller?.number}:" +
                "${caller?.let { ContactNames.forNumber(this, it.number)?.name }}"
        if (key != shownKey) {
            val full = !pm.isAppInForeground() || isLocked()
            show(
                1003, key,
                CallNotifications.waking(this, caller, full),
                phoneCallType(),
            )
        }
    }

    /**
     * Show [notification] under [id]. The same id and types only update the notification;
     * anything else goes through startForeground again.
     */
    private fun show(id: Int, key: String, notification: Notification, types: Int) {
        // Same id and types: a plain notify updates the text without calling startForeground
        // again.
        if (id == shownId && types == shownTypes) {
            NotificationManagerCompat.from(this).notify(null, id, notification)
        } else {
            val used = startForegroundCompat(id, notification, types)
            Log.i(TAG, "in the foreground: ${key.substringBefore(':')} " +
                    "(types=$used)")
            // When switching ids, for example ringing 1001 to ongoing 1002, the old notification
            // is cancelled so only one remains.
            if (shownId != 0 && shownId != id) {
                NotificationManagerCompat.from(this).cancel(null, shownId)
            }
            shownId = id
            // Records the types actually granted, which may be the fallback, so apply compares
            // against what is really running.
            shownTypes = used
        }
        // The key is stored on both paths so identical redraws are skipped.
        shownKey = key
    }

    /** Returns the types the service actually runs with; falls back to the phone-call type when refused. */
    private fun startForegroundCompat(
        id: Int, notification: Notification, types: Int
    ): Int {
        return try {
            when {
                Build.VERSION.SDK_INT >= 34 -> {
                    ServiceCompat.startForeground(this, id, notification, types)
                    types
                }
                Build.VERSION.SDK_INT >= 29 -> {
                    ServiceCompat.startForeground(this, id, notification, types)
                    types
                }
                else -> {
                    // Before API 29 startForeground takes no types, so the requested value is
                    // returned unchanged.
                    startForeground(id, notification)
                    types
                }
            }
        } catch (e: Exception) {
            Log.w(
                TAG,
                "startForeground($types) refused: ${e.javaClass.simpleName}"
            )
            // The retry with the phone-call type alone happens only when something more was asked;
            // asking again for the same type would not help.
            if (types != phoneCallType()) try {
                val fallback = phoneCallType()
                when {
                    Build.VERSION.SDK_INT >= 34 -> ServiceCompat.startForeground(this, id, notification, fallback)
                    Build.VERSION.SDK_INT >= 29 -> ServiceCompat.startForeground(this, id, notification, fallback)
                    else -> startForeground(id, notification)
                }
            } catch (retryError: Exception) {
                Log.e(TAG, "startForeground refused: ${retryError.javaClass.simpleName}")
            }
            // Once the first attempt fails, the phone-call type is reported whether or not the
            // retry succeeded.
            phoneCallType()
        }
    }

    private fun isLocked(): Boolean {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        return km.isKeyguardLocked
    }

    private fun finish() {
        Log.i(TAG, "call service stopping")
        // STOP_FOREGROUND_REMOVE also removes the foreground notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Cancel every call notification id this service may have shown.
        NotificationManagerCompat.from(this).cancel(null, 1001)
        NotificationManagerCompat.from(this).cancel(null, 1002)
        NotificationManagerCompat.from(this).cancel(null, 1003)
        NotificationManagerCompat.from(this).cancel(null, 1005)
        CallNotifications.cancelWaiting(this)
        // Resetting the state means a later instance or start begins from "nothing shown".
        shownId = 0
        shownKey = null
        shownWaiting = null
        if (instance === this) instance = null
        // onDestroy follows and removes the system-call listener and the device state reporting.
        stopSelf()
    }
}
