/*
 * Shows how many people are owed a callback as a quiet notification, drawn from the same cached
 * summary as the widget. Its count also feeds the launcher badge. Dismissing it records the count
 * in private preferences, and the badge stays away until the count changes. The user turns it off
 * by turning off its notification channel, which enabled reads.
 */
package `in`.qall.mobile.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import `in`.qall.mobile.MainActivity
import `in`.qall.mobile.R

/** The "people need a callback" notification. */
object CallbackBadge {
    private const val CHANNEL = "qall_callbacks"
    private const val ID = 1101
    private const val PREFS = "qall_badge"
    /** The owed count the user last dismissed. */
    private const val DISMISSED = "dismissed"

    /** Whether the badge may show: notifications allowed and its channel not turned off. */
    fun enabled(ctx: Context): Boolean {
        val nm = NotificationManagerCompat.from(ctx)
        return nm.areNotificationsEnabled() &&
            nm.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** Redraws the badge from the cached summary. */
    fun update(ctx: Context) {
        val nm = NotificationManagerCompat.from(ctx)
        val summary = WidgetStore.summary(ctx)
        val owed = summary?.callbacks?.owed ?: 0
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Signed out, or nobody owed: nothing to show, and a later count shows again.
        if (summary == null || owed == 0 || WidgetStore.state(ctx) == WidgetStore.State.SIGNED_OUT) {
            nm.cancel(ID)
            prefs.edit().remove(DISMISSED).apply()
            return
        }
        if (prefs.getInt(DISMISSED, -1) == owed) return
        prefs.edit().remove(DISMISSED).apply()

        val showNames = WidgetStore.showNames(ctx)
        val names = if (!summary.owedVisible) emptyList() else summary.owed.map {
            it.name?.takeIf { showNames } ?: WidgetFormat.number(it.mobileNumber)
        }
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Callbacks owed", NotificationManager.IMPORTANCE_LOW)
        )
        val open = Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_CALLBACKS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val dismiss = Intent(ctx, CallbackBadgeReceiver::class.java)
            .setAction("in.qall.mobile.widget.BADGE_DISMISSED").putExtra("count", owed)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        nm.notify(ID, NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_qall)
            .setColor(ContextCompat.getColor(ctx, R.color.qall_purple))
            .setContentTitle(WidgetFormat.badgeTitle(owed))
            .setContentText(WidgetFormat.badgeText(names, owed, summary.callbacks.longestWaitHours))
            .setNumber(owed)
            .setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(ctx, ID, open, flags))
            .setDeleteIntent(PendingIntent.getBroadcast(ctx, ID, dismiss, flags))
            .build())
    }

    /** The user swiped the badge away while it showed [count]. */
    fun dismissed(ctx: Context, count: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(DISMISSED, count).apply()
    }
}
