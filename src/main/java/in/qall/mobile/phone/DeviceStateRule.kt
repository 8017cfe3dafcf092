/*
 * Decides whether a new device reading should be sent by comparing a small snapshot of it with the
 * last one sent and the time since then. Snapshot.of pulls the compared fields from the raw
 * reading map, encode and parse carry a snapshot through a pipe-joined string for storage, and
 * worthSending applies its checks in a fixed order so ringer and do-not-disturb changes beat the
 * quiet window.
 */
package `in`.qall.mobile.phone

import kotlin.math.abs

/**
 * When a fresh reading is worth sending, and when it is not.
 *
 * A reading is sent when there is no previous one, when the ringer or do-not-disturb state changed,
 * or when [EVERY_MS] has passed since the last send. Within [QUIET_MS] of a send nothing else goes
 * out; after that, charging, power-save, large volume and battery moves are sent too.
 */
object DeviceStateRule {

    /** The parts of a reading the rule compares. */
    data class Snapshot(
        val ringer: String?,
        val dnd: Boolean?,
        val ringVolume: Int?,
        val level: Int?,
        val charging: Boolean?,
        val powerSave: Boolean?,
    ) {
        /** Stored between sends and read back only by [parse]. */
        fun encode(): String =
            listOf(ringer, dnd, ringVolume, level, charging, powerSave).joinToString("|") { it?.toString().orEmpty() }

        companion object {
            /**
             * Missing keys or values of another type become null instead of failing; level and
             * charging come from a nested "battery" map, and any Number is truncated to Int.
             */
            fun of(state: Map<String, Any?>): Snapshot = Snapshot(
                ringer = state["ringer"] as? String,
                dnd = state["dnd"] as? Boolean,
                ringVolume = (state["ringVolume"] as? Number)?.toInt(),
                level = ((state["battery"] as? Map<*, *>)?.get("level") as? Number)?.toInt(),
                charging = (state["battery"] as? Map<*, *>)?.get("charging") as? Boolean,
                powerSave = state["powerSave"] as? Boolean,
            )

            /** Anything not in six parts gives null, which costs one extra send. */
            fun parse(s: String): Snapshot? {
                // Empty means unknown; any other text but "true" reads as false.
                fun b(part: String): Boolean? = if (part.isEmpty()) null else part == "true"
                // Empty or non-numeric text gives null.
                fun i(part: String): Int? = part.toIntOrNull()

                // For example, "normal|false|5|80|true|" gives six parts with powerSave null, and
                // "|||||" gives a snapshot of all nulls.
                val parts = s.split("|")
                if (parts.size != 6) return null
                return Snapshot(
                    ringer = parts[0].ifEmpty { null },
                    dnd = b(parts[1]),
                    ringVolume = i(parts[2]),
                    level = i(parts[3]),
                    charging = b(parts[4]),
                    powerSave = b(parts[5]),
                )
            }
        }
    }

    /**
     * @param elapsedMs time since the previous send; negative means the clock moved back.
     */
    fun worthSending(
        last: Snapshot?,
        current: Snapshot,
        elapsedMs: Long,
    ): Boolean {
        // For example, ten seconds after a send, a ringer change still returns true, because it is
        // checked before the quiet window.
        if (last == null || elapsedMs < 0 || elapsedMs >= EVERY_MS) return true
        if (last.ringer != current.ringer || last.dnd != current.dnd) return true
        if (elapsedMs < QUIET_MS) return false
        // For example, twenty seconds after a send, charging going from false to true returns
        // true.
        if (last.charging != current.charging || last.powerSave != current.powerSave) return true
        // Muted or unmuted, or a volume move of at least 20.
        if (last.ringVolume != null && current.ringVolume != null &&
            ((last.ringVolume == 0) != (current.ringVolume == 0) ||
                abs(last.ringVolume - current.ringVolume) >= 20)
        ) return true
        // A battery move of at least 5 points, or crossing 15 percent.
        if (last.level != null && current.level != null &&
            (abs(last.level - current.level) >= 5 ||
                (last.level > 15) != (current.level > 15))
        ) return true
        // Sent when a battery level appears or disappears; volume has no such check, so its
        // appearing alone is not sent.
        return (last.level == null) != (current.level == null)
    }

    /** After this long a reading is always sent. */
    const val EVERY_MS: Long = 30 * 60_000L

    /** Within this long after a send only ringer and do-not-disturb changes are sent. */
    const val QUIET_MS: Long = 15_000L
}
