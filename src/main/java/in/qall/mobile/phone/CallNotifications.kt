/*
 * Builds and posts Qall's call notifications. CallService shows the ones it runs under (1001
 * ringing, 1002 in a call, 1003 waking, 1005 ready or held); the rest are posted here under their
 * own ids: 1004 waiting call, 1006 missed call (one per number), 1007 boot notice, 1008 wrap-up.
 * Their buttons are CallActionReceiver broadcasts and CallActivity intents, all as immutable
 * PendingIntents. The notification channels are created together on first use.
 */
package `in`.qall.mobile.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.jaltalin.linkus.service.call.vo.InCallVo
import `in`.qall.mobile.CallActivity
import `in`.qall.mobile.MainActivity
import `in`.qall.mobile.R

/** The ringing, in-call, connection, missed-call and wrap-up notifications. */
object CallNotifications {
    /**
     * The same id as the ringing notification CallService runs under, so postIncoming and
     * cancelIncoming act on whatever is posted under 1001 without a tag.
     */
    private const val RINGING = 1001
    private const val WAITING = 1004
    /**
     * Posted with the caller's number as its tag: a second missed call from the same number
     * replaces the first, while different numbers each get their own notification.
     */
    private const val MISSED = 1006
    private const val BOOT = 1007
    private const val WRAP_UP = 1008

    /** Rings and pops up; silent, because the SDK plays the ring and waiting tones itself. */
    private const val CH_INCOMING = "qall_incoming"
    /** The quiet status of the connection and the call in progress. */
    private const val CH_CALL = "qall_call"
    private const val CH_MISSED = "qall_missed"
    private const val CH_NOTICES = "qall_notices"

    /**
     * Set only after the channels are created. If NotificationManager is unavailable, the flag
     * stays false and the next builder call tries again.
     */
    @Volatile private var channelsMade = false

    /**
     * When full is true, the same show PendingIntent is also the full-screen intent, which can
     * bring the call screen up over the lock screen.
     */
    fun incoming(ctx: Context, call: InCallVo, full: Boolean): Notification {
        val actions = CallActionReceiver.Companion
        val screens = CallActivity.Companion
        val show = activity(ctx, call.callId, screens.showIntent(ctx))
        // Example: with a contact name as the title, the number appears underneath. With no name
        // at all, the title is the number itself, numberUnder gives null, and the text reads
        // "Incoming call".
        return builder(ctx, CH_INCOMING)
            .setContentTitle(nameOf(call))
            .setContentText(numberUnder(call) ?: "Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(show)
            .apply { if (full) setFullScreenIntent(show, true) }
            .addAction(0, "Decline", broadcast(ctx, actions.intent(ctx, CallActionReceiver.ACTION_DECLINE, call.callId)))
            .addAction(0, "Answer", activity(ctx, call.callId, screens.answerIntent(ctx, call.callId)))
            .build()
    }

    /** The ringing notification without the service, when the service could not start. */
    fun postIncoming(ctx: Context, call: InCallVo) = post(ctx, RINGING, incoming(ctx, call, true))

    /**
     * Removes only the untagged notification with id 1001.
     */
    fun cancelIncoming(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(RINGING)

    /**
     * callers, when given, replaces the call's own name as the title.
     */
    fun ongoing(
        ctx: Context, call: InCallVo, connectedAt: Long?, muted: Boolean, speaker: Boolean,
        callers: String?, onHold: Boolean
    ): Notification {
        val actions = CallActionReceiver.Companion
        val screens = CallActivity.Companion
        val id = call.callId
        return builder(ctx, CH_CALL)
            .setContentTitle(callers ?: nameOf(call))
            .setContentText(
                when {
                    // The order of these checks matters: a held call reads "On hold" even if it is
                    // muted, and an unconnected call reads "Calling…" even if it is muted.
                    onHold -> "On hold"
                    connectedAt == null -> "Calling\u2026"
                    muted -> "On a call \u00b7 muted"
                    else -> "On a call"
                }
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply {
                // The chronometer counts up from connectedAt. It is shown only once the call is
                // through, so a call still ringing shows no timer.
                if (connectedAt != null) setWhen(connectedAt).setShowWhen(true).setUsesChronometer(true)
            }
            .setContentIntent(activity(ctx, id, screens.showIntent(ctx)))
            .addAction(0, "Hang up", broadcast(ctx, actions.intent(ctx, CallActionReceiver.ACTION_HANGUP, id)))
            .addAction(0, if (muted) "Unmute" else "Mute", broadcast(ctx, actions.intent(ctx, CallActionReceiver.ACTION_MUTE, id)))
            .addAction(0, if (speaker) "Earpiece" else "Speaker", broadcast(ctx, actions.intent(ctx, CallActionReceiver.ACTION_SPEAKER, id)))
            .build()
    }

    /** Connecting to the phone system, for the caller a push announced when there is one. */
    fun waking(ctx: Context, caller: PhoneManager.PushCaller?, full: Boolean): Notification {
        // With no announced caller, this is a quiet connecting notice on the call channel: it has
        // no full-screen intent and opens the main screen.
        if (caller == null) return builder(ctx, CH_CALL)
            .setContentTitle("Connecting\u2026")
            .setOngoing(true)
            .setContentIntent(activity(ctx, 0, openQall(ctx)))
            .build()
        val screens = CallActivity.Companion
        val show = activity(ctx, 0, screens.showIntent(ctx))
        // The name comes from the push's name if it is not blank, then from the phone's contacts,
        // then from the bare number.
        val name = caller.name?.takeIf { it.isNotBlank() }
            ?: ContactNames.forNumber(ctx, caller.number)?.name ?: caller.number
        // There are no Answer or Decline buttons, because PushCaller carries no call id to act on.
        return builder(ctx, CH_INCOMING)
            .setContentTitle(name)
            .setContentText("Incoming call \u00b7 connecting\u2026")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(show)
            .apply { if (full) setFullScreenIntent(show, true) }
            .build()
    }

    /** Always connected: Qall is ready for calls, with a button that turns this off. */
    fun ready(ctx: Context, who: String?): Notification {
        // Turn off uses call id -1, which broadcast() makes its request code.
        val actions = CallActionReceiver.Companion
        return builder(ctx, CH_CALL)
            .setContentTitle("Ready for calls")
            .apply { if (who != null) setContentText(who) }
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(activity(ctx, 0, openQall(ctx)))
            .addAction(0, "Turn off", broadcast(ctx, actions.intent(ctx, CallActionReceiver.ACTION_ALWAYS_CONNECTED_OFF, -1)))
            .build()
    }

    /** Always connected, with this phone set to ring a while after the others (RingOrder's hold). */
    fun held(ctx: Context): Notification {
        // Example: a hold of 10 gives "This phone rings 10 s after your others". A hold of 0
        // passes null, so no text is shown at all; readyText is not used in this mode.
        val hold = RingOrder.holdSeconds(ctx)
        return ready(ctx, if (hold > 0) "This phone rings $hold s after your others" else null)
    }

    /** A second call while one is in progress. */
    fun showWaiting(ctx: Context, call: InCallVo) {
        val actions = CallActionReceiver.Companion
        val screens = CallActivity.Companion
        // Uses high rather than max priority and has no full-screen intent, so it does not take
        // over the screen of the call in progress. It is posted untagged under 1004, so a newer
        // waiting call replaces the older one.
        post(ctx, WAITING, builder(ctx, CH_INCOMING)
            .setContentTitle(nameOf(call))
            .setContentText("Call waiting")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(activity(ctx, call.callId, screens.showIntent(ctx)))
            .addAction(0, "Decline", broadcast(ctx, actions.intent(ctx, CallActionReceiver.ACTION_DECLINE, call.callId)))
            .build())
    }

    fun cancelWaiting(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(WAITING)

    fun showMissed(ctx: Context, number: String, contact: ContactNames.Contact?) {
        // The text is "name · number" when the contact has a name, otherwise the number, or
        // "Unknown number" when the number is empty. Auto-cancel removes it when tapped.
        val missed = builder(ctx, CH_MISSED)
            .setContentTitle("Missed call")
            .setContentText(contact?.name?.let { "$it \u00b7 $number" } ?: number.ifEmpty { "Unknown number" })
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(activity(ctx, 0, openQall(ctx)))
        // The large icon is set only when the contact has a picture.
        contact?.bitmap?.let { missed.setLargeIcon(it) }
        NotificationManagerCompat.from(ctx).notify(number, MISSED, missed.build())
    }

    /** After a restart on Android 15+, Qall has to be opened once before calls can ring. */
    fun showBootNotice(ctx: Context) = post(ctx, BOOT, builder(ctx, CH_NOTICES)
        .setContentTitle("Open Qall to get calls")
        .setContentText("The phone restarted. Calls ring again once Qall is opened.")
        .setAutoCancel(true)
        .setContentIntent(activity(ctx, 0, openQall(ctx)))
        .build())

    /**
     * A count of 1 gives "1 call to wrap up" and 3 gives "3 calls to wrap up". Posting again with
     * a new count updates the text without alerting again.
     */
    fun wrapUp(ctx: Context, count: Int, customer: String?) = post(ctx, WRAP_UP, builder(ctx, CH_NOTICES)
        .setContentTitle(if (count == 1) "1 call to wrap up" else "$count calls to wrap up")
        .setContentText(customer?.let { "Last call: $it" } ?: "Open Qall to finish them")
        .setOnlyAlertOnce(true)
        .setContentIntent(activity(ctx, 0, openQall(ctx)))
        .build())

    fun clearWrapUp(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(WRAP_UP)

    /** Brings Qall's main screen forward, from any context. */
    fun openQall(ctx: Context): Intent =
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Order of preference: the phone's contact, then the SDK's non-blank callName, then the
     * number, then "Unknown number".
     */
    private fun nameOf(call: InCallVo): String =
        PhoneManager.contact(call)?.name ?: call.callName?.takeIf { it.isNotBlank() }
            ?: call.callNumber ?: "Unknown number"

    /** The number, when the title shows a name instead. */
    private fun numberUnder(call: InCallVo): String? = call.callNumber?.takeIf { it != nameOf(call) }

    /**
     * Each builder ensures the channels exist first, so every notification built here has its
     * channel in place.
     */
    private fun builder(ctx: Context, channel: String): NotificationCompat.Builder {
        makeChannels(ctx)
        return NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_qall)
            .setColor(ContextCompat.getColor(ctx, R.color.qall_purple))
    }

    private fun makeChannels(ctx: Context) {
        if (channelsMade) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // All four channels are created in one call, so later posts never meet a missing channel.
        // Sound on the incoming channel is turned off here.
        nm.createNotificationChannels(listOf(
            NotificationChannel(CH_INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null) },
            NotificationChannel(CH_CALL, "Connection and calls", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CH_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_NOTICES, "Notices", NotificationManager.IMPORTANCE_DEFAULT),
        ))
        channelsMade = true
    }

    /**
     * Untagged, so it replaces whatever this object last posted under the same id.
     */
    private fun post(ctx: Context, id: Int, notification: Notification) =
        NotificationManagerCompat.from(ctx).notify(id, notification)

    /**
     * The request code keeps PendingIntents apart only if their intents also differ by
     * filterEquals; extras do not count. With FLAG_UPDATE_CURRENT, a match has its extras replaced
     * by the newest ones.
     */
    private fun activity(ctx: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(ctx, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The request code is the intent's EXTRA_CALL_ID, or 0 when the extra is absent. Turn off
     * gives -1, and the call buttons give their own call id.
     */
    private fun broadcast(ctx: Context, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(ctx, intent.getIntExtra(CallActionReceiver.EXTRA_CALL_ID, 0), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
