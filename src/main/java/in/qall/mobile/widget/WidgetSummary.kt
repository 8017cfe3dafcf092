/*
 * Turns a JSON widget summary body into immutable value objects. parse reads either the root
 * object or its nested data object, then builds Callbacks, optional Calls and Team, and a list of
 * Owed entries, each with optional Tried and Busy parts. The private helpers map absent or
 * JSON-null keys to null, so optional fields stay null instead of taking a default. Callback
 * counts and owed_more are clamped to zero or more.
 */
package `in`.qall.mobile.widget

import org.json.JSONObject

/** A parsed widget summary payload. */
data class WidgetSummary(
    val generatedAt: String?,
    val timezone: String?,
    val callbacks: Callbacks,
    val calls: Calls?,
    val team: Team?,
    val owed: List<Owed>,
    val owedMore: Int,
    /** Defaults to true when the payload omits `owed_visible` or sends null. */
    val owedVisible: Boolean = true,
) {
    data class Callbacks(
        val owed: Int,
        val tried: Int,
        val owedYesterday: Int?,
        val missed: Int,
        val longestWaitHours: Double?,
    )

    data class Calls(val total: Int, val inbound: Int, val outbound: Int, val answered: Int)

    data class Team(val onCall: Int, val available: Int, val active: Int, val total: Int)

    /**
     * Only mobile_number is required; parse skips entries without it.
     */
    data class Owed(
        val mobileNumber: String,
        val name: String?,
        val attempts: Int,
        val lastMissedAt: String?,
        val waitingHours: Double?,
        val tried: Tried?,
        val company: String? = null,
        val busy: Busy? = null,
    )

    data class Busy(val kind: String, val name: String?, val mine: Boolean, val inbound: Boolean)

    data class Tried(val count: Int, val lastAt: String?, val lastAgent: String?)

    companion object {
        /**
         * Trims the text and returns null for blank text, so an all-whitespace value counts as
         * missing.
         */
        private fun stringOrNull(obj: JSONObject, key: String): String? =
            if (!obj.has(key) || obj.isNull(key)) null else obj.optString(key).trim().takeIf { it.isNotEmpty() }

        /**
         * optDouble yields NaN when the value is not numeric, and that case also becomes null.
         */
        private fun doubleOrNull(obj: JSONObject, key: String): Double? =
            if (!obj.has(key) || obj.isNull(key)) null else obj.optDouble(key).takeIf { !it.isNaN() }

        /**
         * Only absent or null keys give null; a present non-numeric value comes back as 0 from
         * optInt.
         */
        private fun intOrNull(obj: JSONObject, key: String): Int? =
            if (!obj.has(key) || obj.isNull(key)) null else obj.optInt(key)

        /** Parses the JSON body, unwrapping an optional `data` object; throws on malformed JSON. */
        fun parse(json: String): WidgetSummary {
            val root = JSONObject(json)
            // If a data object exists, only its fields are read and the root's own fields are
            // ignored; otherwise the root holds the fields.
            val data = root.optJSONObject("data") ?: root

            // A missing callbacks object gives zero counts and null optionals rather than failing;
            // a negative count such as -3 becomes 0.
            val cb = data.optJSONObject("callbacks") ?: JSONObject()
            val callbacks = Callbacks(
                owed = cb.optInt("owed", 0).coerceAtLeast(0),
                tried = cb.optInt("tried", 0).coerceAtLeast(0),
                owedYesterday = intOrNull(cb, "owed_yesterday"),
                missed = cb.optInt("missed", 0).coerceAtLeast(0),
                longestWaitHours = doubleOrNull(cb, "longest_wait_hours"),
            )

            // Calls and Team stay null when their object is absent, unlike Callbacks, so callers
            // can tell a missing section from one with zero counts.
            val calls = data.optJSONObject("calls")?.let {
                Calls(it.optInt("total", 0), it.optInt("inbound", 0), it.optInt("outbound", 0), it.optInt("answered", 0))
            }
            val team = data.optJSONObject("team")?.let {
                Team(it.optInt("on_call", 0), it.optInt("available", 0), it.optInt("active", 0), it.optInt("total", 0))
            }

            val owed = mutableListOf<Owed>()
            data.optJSONArray("owed")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Non-object items and entries without a non-blank mobile_number are skipped,
                    // so owed can be shorter than the JSON array.
                    val o = arr.optJSONObject(i) ?: continue
                    val number = stringOrNull(o, "mobile_number") ?: continue
                    // Tried is built only when tried is an object; a missing count becomes 0.
                    val tried = o.optJSONObject("tried")?.let { t ->
                        Tried(t.optInt("count", 0), stringOrNull(t, "last_at"), stringOrNull(t, "last_agent"))
                    }
                    // `busy` is optional; tolerate its absence.
                    val busy = o.optJSONObject("busy")?.let { b ->
                        Busy(
                            kind = stringOrNull(b, "kind") ?: "calling",
                            name = b.optJSONObject("user")?.let { u -> stringOrNull(u, "name") },
                            mine = b.optBoolean("mine", false),
                            inbound = b.optBoolean("inbound", false),
                        )
                    }
                    // The first six arguments are positional and must keep the order of Owed's
                    // constructor.
                    owed += Owed(
                        number, stringOrNull(o, "name"), o.optInt("attempts", 0),
                        stringOrNull(o, "last_missed_at"), doubleOrNull(o, "waiting_hours"), tried,
                        company = stringOrNull(o, "company"), busy = busy,
                    )
                }
            }
            // The owed list is copied to a read-only list. A present owed_visible value that
            // optBoolean cannot read as a boolean also yields true.
            return WidgetSummary(
                generatedAt = stringOrNull(data, "generated_at"),
                timezone = stringOrNull(data, "timezone"),
                callbacks = callbacks,
                calls = calls,
                team = team,
                owed = owed.toList(),
                owedMore = data.optInt("owed_more", 0).coerceAtLeast(0),
                owedVisible = if (!data.has("owed_visible") || data.isNull("owed_visible")) true else data.optBoolean("owed_visible", true),
            )
        }
    }
}
