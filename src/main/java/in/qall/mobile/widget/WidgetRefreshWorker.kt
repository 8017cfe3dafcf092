/*
 * Runs one fetch through WidgetFetcher, gives DeviceStateReporter a chance to send, then redraws
 * the widget and the badge from the cache whatever the outcome.
 */
package `in`.qall.mobile.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import `in`.qall.mobile.phone.DeviceStateReporter

/**
 * One fetch, then redraw. Runs on WorkManager's own pool, never the caller's thread.
 */
class WidgetRefreshWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val outcome = WidgetFetcher.fetch(applicationContext)

        DeviceStateReporter.sendNowIfWorthIt(applicationContext, "periodic")

        // Redraw regardless of outcome.
        WidgetRefresh.redraw(applicationContext)

        // A sign-out (or a 403) leaves nothing to fetch, so the schedule is re-evaluated.
        if (outcome is WidgetFetcher.Outcome.SignedOut || outcome is WidgetFetcher.Outcome.Forbidden) {
            // Once signed out or forbidden, canFetch returns false, so this resync cancels the
            // periodic job.
            WidgetRefresh.syncSchedule(applicationContext)
        }
        // Success is returned even after a failed fetch, so WorkManager never retries. The next
        // period or trigger fetches again.
        return Result.success()
    }
}
