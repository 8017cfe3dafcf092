/*
 * Turns summary values into the short strings shown on the widget. All helpers are pure, take raw
 * numbers or summary fields, and return either text or null when nothing should be shown. Pills
 * pair their text with the index range of the first digit run so that figure can be styled, and
 * figurePill derives that range. Badge text combines up to BADGE_NAMES names with the longest
 * wait.
 */
package `in`.qall.mobile.widget

import kotlin.math.max
import kotlin.math.roundToLong

object WidgetFormat {

    /**
     * avatar always returns a value from 0 up to AVATARS − 1.
     */
    const val AVATARS = 5

    /** [bold] is the range of the first run of digits in [text]. */
    data class Pill(val text: String, val bold: IntRange, val dot: Int? = null)

    /**
     * Only three shapes are regrouped. "+919812345678" has 12 digits and becomes "+91 98123
     * 45678". "+1" with 11 digits is split 3-3-4. A bare string of exactly ten digits is split
     * 5-5. Anything else is returned trimmed but unchanged.
     */
    fun number(raw: String): String {
        val s = raw.trim()
        val digits = s.filter { it.isDigit() }
        return when {
            s.startsWith("+91") && digits.length == 12 ->
                "+91 ${digits.substring(2, 7)} ${digits.substring(7)}"
            s.startsWith("+1") && digits.length == 11 ->
                "+1 ${digits.substring(1, 4)} ${digits.substring(4, 7)} ${digits.substring(7)}"
            !s.startsWith("+") && digits.length == 10 && digits == s ->
                "${digits.substring(0, 5)} ${digits.substring(5)}"
            else -> s
        }
    }

    /**
     * Converts hours to rounded minutes with a minimum of 1, then truncates to the largest unit.
     * For example, 0.001 gives "1m", 1.5 (90 minutes) gives "1h", and 30 (1800 minutes) gives
     * "1d". Null, NaN and negative input give null.
     */
    fun waited(hours: Double?): String? {
        if (hours == null || hours.isNaN() || hours < 0) return null
        val minutes = max(1L, (hours * 60.0).roundToLong())
        return when {
            minutes < 60 -> "${minutes}m"
            minutes < 60 * 24 -> "${minutes / 60}h"
            else -> "${minutes / (60 * 24)}d"
        }
    }

    /**
     * A negative gap counts as zero, so a future timestamp reads "just now". For example, a gap of
     * 90,000 ms is 1 minute and gives "1m ago".
     */
    fun ago(then: Long, now: Long): String {
        val minutes = ((now - then).let { if (it < 0) 0L else it }) / 60_000
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "${minutes}m ago"
            minutes < 60 * 24 -> "${minutes / 60}h ago"
            else -> "${minutes / (60 * 24)}d ago"
        }
    }

    fun missedPill(count: Int): Pill = figurePill("$count missed")

    fun triedPill(count: Int): Pill = figurePill("$count tried")

    /**
     * Setting dot = 0 marks the leading bullet character. The bold range covers only the count, so
     * "● 3 on a call" gives 2 until 3.
     */
    fun onCall(busy: Int?): Pill? = busy?.let { figurePill("\u25cf $it on a call").copy(dot = 0) }

    fun callsPill(n: Int?): Pill? = n?.let { figurePill(if (it == 1) "1 call" else "$it calls") }

    /**
     * A busy entry always takes precedence over a tried entry. Only the first whitespace-separated
     * word of the name is used, and an unnamed on_call entry reads as ringing in or on a call
     * depending on its direction.
     */
    fun rowChip(owed: WidgetSummary.Owed): String? {
        val busy = owed.busy
        if (busy != null) {
            val first = busy.name?.trim()?.split(Regex("\\s+"))?.firstOrNull()
                ?.takeIf { it.isNotEmpty() }
            return when {
                busy.mine -> "you're calling"
                busy.kind == "on_call" && first == null ->
                    if (busy.inbound) "ringing in" else "on a call"
                busy.kind == "on_call" -> "$first on call"
                else -> "${first ?: "someone"} calling"
            }
        }
        val tried = owed.tried
        // A tried count that is null or zero gives no chip.
        return if ((tried?.count ?: 0) > 0) "called ${tried!!.count}\u00d7" else null
    }

    /**
     * This is false both when there is no busy entry and when the busy entry is the user's own.
     */
    fun takenByOther(owed: WidgetSummary.Owed): Boolean =
        owed.busy?.mine == false

    fun avatar(phone: String): Int {
        val digits = phone.filter { it.isDigit() }
        // Only digits are hashed, so differently formatted copies of the same number get the same
        // avatar. floorMod keeps the result non-negative when hashCode is negative.
        return Math.floorMod(digits.hashCode(), AVATARS)
    }

    enum class Trend { WORSE, BETTER, SAME }
    data class Change(val trend: Trend, val by: Int) {
        val text: String? get() = when (trend) {
            Trend.WORSE -> "\u25B2 $by vs yesterday"
            Trend.BETTER -> "\u25BC $by vs yesterday"
            Trend.SAME -> null
        }
    }

    /**
     * by is always non-negative. For example, needs 7 against yesterday 4 gives WORSE 3, shown as
     * "▲ 3 vs yesterday". A missing yesterday value gives SAME.
     */
    fun change(needs: Int, yesterday: Int?): Change {
        if (yesterday == null) return Change(Trend.SAME, 0)
        val delta = needs - yesterday
        return when {
            delta > 0 -> Change(Trend.WORSE, delta)
            delta < 0 -> Change(Trend.BETTER, -delta)
            else -> Change(Trend.SAME, 0)
        }
    }

    /**
     * The hidden count uses whichever is larger, total or the list size. For example, names [a, b,
     * c, d] with total 6 give "a, b, c and 3 more", while [a, b] with total 2 give "a and b". The
     * wait is capitalised only when there is no name part in front of it.
     */
    fun badgeText(names: List<String>, total: Int, oldestHours: Double?): String? {
        val shown = names.take(BADGE_NAMES)
        var muted = max(total, names.size) - shown.size
        if (muted < 0) muted = 0
        val head = when {
            shown.isEmpty() -> null
            muted > 0 -> shown.joinToString(", ") + " and $muted more"
            shown.size == 1 -> shown[0]
            else -> shown.dropLast(1).joinToString(", ") + " and " + shown.last()
        }
        val wait = waited(oldestHours)
        return listOfNotNull(
            head,
            wait?.let { if (head == null) "Longest wait $it" else "longest wait $it" },
        ).joinToString(" \u00b7 ").ifEmpty { return null }
    }

    fun badgeTitle(owed: Int): String =
        if (owed == 1) "1 person needs a callback" else "$owed people need a callback"

    const val BADGE_NAMES = 3

    /**
     * Words that do not start with a letter are dropped. If none remain the result is "#";
     * otherwise it is the first letters of the first and last words, or of the only word.
     */
    fun initials(name: String?): String {
        val words = name?.trim()?.split(Regex("\\s+"))
            ?.filter { it.isNotEmpty() && it[0].isLetter() } ?: emptyList()
        return when {
            words.isEmpty() -> "#"
            words.size == 1 -> words[0].take(1).uppercase()
            else -> (words.first().take(1) + words.last().take(1)).uppercase()
        }
    }

    /**
     * If the text has no digit, start is 0 and the range becomes 0 until 0, which is empty. For
     * example, "12 missed" gives 0 until 2.
     */
    private fun figurePill(text: String): Pill {
        val start = text.indexOfFirst { it.isDigit() }.let { if (it < 0) 0 else it }
        val end = (start until text.length).firstOrNull { !text[it].isDigit() } ?: text.length
        return Pill(text, start until end)
    }
}
