/*
 * The home-screen callbacks widget. renderAll draws every placed widget from WidgetStore's cached
 * summary and state, choosing the small (figures only), medium (owed rows) or large (figures and
 * owed rows) layout by how many rows WidgetFit says the widget's height holds. A row's call button
 * opens MainActivity to dial that number, the header opens the callbacks list, and the refresh
 * button comes back to this provider, which asks WidgetRefresh for fresh data.
 */
package `in`.qall.mobile.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import `in`.qall.mobile.MainActivity
import `in`.qall.mobile.R

/** Callbacks owed and today's calls, on the home screen. */
class CallbacksWidget : AppWidgetProvider() {

    /** Placed, or the launcher asks again (after a restart): draw from the cache, then fetch. */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Drawing from the cache first lets the widget show the last known figures while
        // WidgetRefresh is still fetching.
        renderAll(context)
        WidgetRefresh.now(context, "widget update")
    }

    /** Resized: the size picks the layout. */
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        // Redraws every placed widget, not only appWidgetId; each one still gets the layout its
        // own size picks.
        renderAll(context)
    }

    /** The first widget: the periodic refresh starts. */
    override fun onEnabled(context: Context) {
        WidgetRefresh.syncSchedule(context, hasWidgets = true)
    }

    /** The last widget gone: the periodic refresh stays only for the badge. */
    override fun onDisabled(context: Context) {
        WidgetRefresh.syncSchedule(context, hasWidgets = false)
    }

    /**
     * The refresh button's broadcast, built in render with ACTION_REFRESH and this class as its
     * target, arrives here; any other action goes to AppWidgetProvider, which turns the system's
     * widget broadcasts into onUpdate, onEnabled and the other callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_REFRESH) WidgetRefresh.now(context, "refresh tapped")
        else super.onReceive(context, intent)
    }

    private class Row(
        val root: Int, val avatar: Int, val name: Int, val number: Int, val tried: Int, val wait: Int, val call: Int
    )

    companion object {
        private const val ACTION_REFRESH = "in.qall.mobile.widget.REFRESH"

        /**
         * Index i holds the ids of w_row{i}; ROWS.size both caps the owed rows drawn and is the
         * row count handed to WidgetFit, so a new row needs its ids here and in the layouts.
         */
        private val ROWS = arrayOf(
            Row(R.id.w_row0, R.id.w_row0_avatar, R.id.w_row0_name, R.id.w_row0_number, R.id.w_row0_tried, R.id.w_row0_wait, R.id.w_row0_call),
            Row(R.id.w_row1, R.id.w_row1_avatar, R.id.w_row1_name, R.id.w_row1_number, R.id.w_row1_tried, R.id.w_row1_wait, R.id.w_row1_call),
            Row(R.id.w_row2, R.id.w_row2_avatar, R.id.w_row2_name, R.id.w_row2_number, R.id.w_row2_tried, R.id.w_row2_wait, R.id.w_row2_call),
            Row(R.id.w_row3, R.id.w_row3_avatar, R.id.w_row3_name, R.id.w_row3_number, R.id.w_row3_tried, R.id.w_row3_wait, R.id.w_row3_call),
            Row(R.id.w_row4, R.id.w_row4_avatar, R.id.w_row4_name, R.id.w_row4_number, R.id.w_row4_tried, R.id.w_row4_wait, R.id.w_row4_call),
        )
        /**
         * AVATAR_BG and AVATAR_FG are read with the same index from WidgetFormat.avatar, so they
         * must keep the same length and order.
         */
        private val AVATAR_BG = intArrayOf(
            R.drawable.widget_avatar0_bg, R.drawable.widget_avatar1_bg, R.drawable.widget_avatar2_bg,
            R.drawable.widget_avatar3_bg, R.drawable.widget_avatar4_bg,
        )
        private val AVATAR_FG = intArrayOf(
            R.color.widget_avatar0_fg, R.color.widget_avatar1_fg, R.color.widget_avatar2_fg,
            R.color.widget_avatar3_fg, R.color.widget_avatar4_fg,
        )

        /** Draws every placed widget from the cache. */
        fun renderAll(ctx: Context) {
            val manager = AppWidgetManager.getInstance(ctx)
            for (id in manager.getAppWidgetIds(ComponentName(ctx, CallbacksWidget::class.java))) {
                manager.updateAppWidget(id, render(ctx, manager.getAppWidgetOptions(id)))
            }
        }

        private fun render(ctx: Context, options: Bundle): RemoteViews {
            val scale = ctx.resources.configuration.fontScale
            // Bundle.getInt gives 0 when no height has been reported; 0 or less falls back to 110
            // dp.
            val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).takeIf { it > 0 } ?: 110
            val fit = WidgetFit.INSTANCE.rows(height.toFloat(), scale, ROWS.size)
            // The figures take about a row's room: the large layout needs all rows and one more.
            val (layout, rows) = when {
                // The order matters: no room for a row means the small layout even if the large
                // test would pass. With five rows, a height holding three rows but under
                // heightFor(6) gives medium with three rows; heightFor(6) or more gives large with
                // all five.
                fit == 0 -> R.layout.widget_small to 0
                height >= WidgetFit.INSTANCE.heightFor(ROWS.size + 1, scale) -> R.layout.widget_large to ROWS.size
                else -> R.layout.widget_medium to fit
            }
            val views = RemoteViews(ctx.packageName, layout)
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android; FLAG_UPDATE_CURRENT
            // lets a redraw replace the extras of an existing PendingIntent with the same request
            // code.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val open = Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_CALLBACKS)
            views.setOnClickPendingIntent(R.id.w_header, PendingIntent.getActivity(ctx, 0, open, flags))
            views.setOnClickPendingIntent(R.id.w_refresh, PendingIntent.getBroadcast(ctx, 0,
                Intent(ctx, CallbacksWidget::class.java).setAction(ACTION_REFRESH), flags))

            val summary = WidgetStore.summary(ctx)
            val state = WidgetStore.state(ctx)
            // Signed-out and forbidden win over any cached summary; without a summary, offline and
            // never-loaded get different text; with a summary the message is null even when
            // offline, and offline is noted in the updated line instead.
            val message = when {
                state == WidgetStore.State.SIGNED_OUT -> "Open Qall and sign in to see callbacks."
                state == WidgetStore.State.FORBIDDEN -> "Callbacks aren't available to you."
                summary == null -> if (state == WidgetStore.State.OFFLINE) "Can't reach Qall right now." else "Open Qall to load callbacks."
                else -> null
            }
            val fetched = WidgetStore.fetchedAt(ctx)
            // Joins the parts present with a middle dot; with no fetch time and no offline note
            // the line is empty.
            views.setTextViewText(R.id.w_updated, listOfNotNull(
                fetched?.let { "Updated " + WidgetFormat.ago(it, System.currentTimeMillis()) },
                "offline".takeIf { state == WidgetStore.State.OFFLINE && summary != null },
            ).joinToString(" \u00b7 "))
            views.setViewVisibility(R.id.w_body, if (message == null) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.w_message, if (message == null) View.GONE else View.VISIBLE)
            views.setTextViewText(R.id.w_message, message)
            // From here summary is non-null and no message shows; the header, refresh button and
            // updated line are already set for every outcome.
            if (summary == null || message != null) return views

            val callbacks = summary.callbacks
            // Small and large show the figures; medium shows only the owed rows.
            if (layout != R.layout.widget_medium) {
                text(views, R.id.w_missed, bold(WidgetFormat.missedPill(callbacks.missed)))
                text(views, R.id.w_tried, bold(WidgetFormat.triedPill(callbacks.tried)))
                text(views, R.id.w_on_call, bold(WidgetFormat.onCall(summary.team?.onCall)))
                text(views, R.id.w_calls, bold(WidgetFormat.callsPill(summary.calls?.total)))
                val change = WidgetFormat.change(callbacks.owed, callbacks.owedYesterday)
                text(views, R.id.w_change, change.text)
                val worse = change.trend == WidgetFormat.Trend.WORSE
                views.setInt(R.id.w_change, "setBackgroundResource",
                    if (worse) R.drawable.widget_trend_worse_bg else R.drawable.widget_trend_better_bg)
                views.setTextColor(R.id.w_change,
                    ContextCompat.getColor(ctx, if (worse) R.color.widget_worse else R.color.widget_better))
            }
            if (layout == R.layout.widget_small) return views

            views.setTextViewText(R.id.w_owed, callbacks.owed.toString())
            views.setTextViewText(R.id.w_owed_label, if (callbacks.owed == 1) "person needs a callback" else "people need a callback")
            // Entries are cut to the rows there is room for, so medium fitting three shows the
            // first three; owedVisible false shows none.
            val owed = if (summary.owedVisible) summary.owed.take(rows) else emptyList()
            val showNames = WidgetStore.showNames(ctx)
            // Every row is visited so rows past the shown entries are set GONE explicitly rather
            // than left to the layout's default.
            ROWS.forEachIndexed { i, row ->
                val entry = owed.getOrNull(i)
                views.setViewVisibility(row.root, if (entry == null) View.GONE else View.VISIBLE)
                if (entry == null) return@forEachIndexed
                val name = entry.name?.takeIf { showNames }
                val look = WidgetFormat.avatar(entry.mobileNumber)
                views.setTextViewText(row.avatar, WidgetFormat.initials(name))
                views.setInt(row.avatar, "setBackgroundResource", AVATAR_BG[look])
                views.setTextColor(row.avatar, ContextCompat.getColor(ctx, AVATAR_FG[look]))
                text(views, row.name, name)
                views.setTextViewText(row.number, WidgetFormat.number(entry.mobileNumber))
                text(views, row.tried, WidgetFormat.rowChip(entry))
                views.setTextColor(row.tried, ContextCompat.getColor(ctx,
                    if (WidgetFormat.takenByOther(entry)) R.color.widget_worse else R.color.widget_fg2))
                text(views, row.wait, WidgetFormat.waited(entry.waitingHours))
                val dial = Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_WIDGET_DIAL)
                    .putExtra(MainActivity.EXTRA_NUMBER, entry.mobileNumber)
                // Row intents differ only in their extra, which PendingIntent matching ignores, so
                // each row needs its own request code; i + 1 keeps clear of the header's 0, and
                // with one shared code FLAG_UPDATE_CURRENT would make every row dial the last
                // number set.
                views.setOnClickPendingIntent(row.call, PendingIntent.getActivity(ctx, i + 1, dial, flags))
            }
            // Counts owed entries not drawn: owedMore plus those take(rows) cut off. With owedMore
            // 6, four owed entries and three rows shown, hidden is 6 + 1 = 7, shown as +7 more;
            // with owedVisible false only owedMore counts.
            val hidden = summary.owedMore + (if (summary.owedVisible) summary.owed.size - owed.size else 0)
            text(views, R.id.w_more, if (hidden > 0) "+$hidden more" else null)
            views.setOnClickPendingIntent(R.id.w_more, PendingIntent.getActivity(ctx, 0, open, flags))
            return views
        }

        /** Sets the text, hiding the view when there is none. */
        private fun text(views: RemoteViews, id: Int, text: CharSequence?) {
            views.setViewVisibility(id, if (text == null) View.GONE else View.VISIBLE)
            views.setTextViewText(id, text)
        }

        private fun bold(pill: WidgetFormat.Pill?): CharSequence? = pill?.let {
            SpannableString(it.text).apply {
                // Pill.bold is an inclusive IntRange while setSpan's end is exclusive, hence last
                // + 1: bold 0..2 styles the first three characters. An empty range adds no span,
                // and a null pill gives null, which text then hides.
                if (!it.bold.isEmpty()) setSpan(StyleSpan(Typeface.BOLD), it.bold.first, it.bold.last + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
