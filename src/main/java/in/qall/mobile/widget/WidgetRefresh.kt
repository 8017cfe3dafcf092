/*
 * Decides when the home-screen widget and the callback badge get fresh data. syncSchedule keeps or
 * cancels a single unique periodic job, depending on whether anything shows the data and whether
 * WidgetStore allows a fetch. Every one-off trigger goes through now, which either enqueues a
 * unique WidgetRefreshWorker or, when no fetch is possible, redraws straight from the disk cache.
 * Timestamps kept in WidgetStore throttle the foreground and session triggers.
 */
package `in`.qall.mobile.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules widget refreshes: a periodic worker while the widget or badge is in use, and
 * one-off refreshes on session changes, app foreground and call end.
 */
object WidgetRefresh {
    private const val PERIODIC = "qall-widget-periodic"
    private const val NOW = "qall-widget-now"
    private const val TAG = "QallWidget"

    /** Minimum gap since the last fetch attempt before a foreground refresh. */
    private const val FOREGROUND_MIN_MS = 30_000L

    /** Cached data younger than this is not refetched after a known data session. */
    private const val FRESH_MS = 120_000L

    /**
     * Any failure from the widget manager counts as having no widgets, so scheduling then depends
     * on the badge alone.
     */
    fun hasWidgets(ctx: Context): Boolean = runCatching {
        AppWidgetManager.getInstance(ctx)
            .getAppWidgetIds(ComponentName(ctx, CallbacksWidget::class.java)).isNotEmpty()
    }.getOrDefault(false)

    /**
     * The default argument lets a caller that has already counted widgets skip a second lookup.
     */
    private fun wanted(ctx: Context, hasWidgets: Boolean = hasWidgets(ctx)): Boolean =
        hasWidgets || CallbackBadge.enabled(ctx)

    // ---- App lifecycle -------------------------------------------------------

    /** The periodic refresh only runs while someone might be looking at it. */
    fun syncSchedule(ctx: Context, hasWidgets: Boolean = hasWidgets(ctx)) {
        val wm = WorkManager.getInstance(ctx)
        // When nothing shows the data, or there is no usable session, the schedule is cancelled so
        // the worker never runs with nothing to fetch or draw.
        if (!wanted(ctx, hasWidgets) || !WidgetStore.canFetch(ctx)) {
            wm.cancelUniqueWork(PERIODIC)
            return
        }
        // 15 min is the platform floor for PeriodicWorkRequest.
        val request = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing schedule as it is, so calling this repeatedly does not restart
        // the 15-minute period.
        wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * After a data session arrives: a new session always refreshes, a known one only when the
     * cached data is stale.
     */
    fun afterSession(ctx: Context, newSession: Boolean) {
        // The schedule is synced first, so a session that has just become usable also starts the
        // periodic job.
        syncSchedule(ctx)
        // With no recorded fetch the age is Long.MAX_VALUE, which makes a known session stale. For
        // example, data fetched 90 s ago gives 90000 ≤ 120000, so the call returns; at 150 s it
        // refreshes with "data 150s old".
        val age = WidgetStore.fetchedAt(ctx)?.let { System.currentTimeMillis() - it } ?: Long.MAX_VALUE
        if (!newSession && age <= FRESH_MS) return
        now(ctx, if (newSession) "new data session" else "data session, data ${age / 1000}s old")
    }

    /**
     * Cancels both the periodic schedule and any pending one-off refresh, by their unique names.
     */
    fun cancelAll(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        wm.cancelUniqueWork(PERIODIC)
        wm.cancelUniqueWork(NOW)
    }

    /** The user is looking at the app; the data may already be minutes old. */
    fun onAppForeground(ctx: Context) {
        // Throttle on the *last attempt*, not the last success.
        val sinceAttempt = System.currentTimeMillis() - WidgetStore.lastAttemptAt(ctx)
        // lastAttemptAt is 0 before any attempt, so the very first foreground always refreshes. An
        // attempt 20 s ago gives 20000 < 30000, and the call is skipped.
        if (sinceAttempt < FOREGROUND_MIN_MS) return
        now(ctx, "app in front")
    }

    fun onCallEnded(ctx: Context) = now(ctx, "call ended")

    /**
     * One fetch + redraw, now-ish. The network never runs on the caller's thread; the fetch
     * happens in a Worker.
     */
    fun now(ctx: Context, why: String) {
        // This is checked before logging, so nothing is logged or enqueued when neither a widget
        // nor the badge exists.
        if (!wanted(ctx)) return
        Log.i(TAG, "widget refresh: $why")
        // Without a usable session, just redraw from what's on disk.
        if (!WidgetStore.canFetch(ctx)) {
            redraw(ctx)
            return
        }
        val wm = WorkManager.getInstance(ctx)
        // Unlike the periodic request, this one sets no network constraint.
        val request = OneTimeWorkRequestBuilder<WidgetRefreshWorker>()
            .build()
        // REPLACE: a newer trigger supersedes a refresh that is still pending.
        wm.enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request)
    }

    // ---- Drawing -------------------------------------------------------------

    fun redraw(ctx: Context) {
        // All widget instances are rendered before the badge, and both read the cached summary.
        CallbacksWidget.renderAll(ctx)
        // The badge draws from the same cached summary.
        CallbackBadge.update(ctx)
    }
}
