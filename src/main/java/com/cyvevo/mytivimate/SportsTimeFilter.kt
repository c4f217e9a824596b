/*
 * Sorts sports schedule entries into time windows for filtering. includes turns an entry into a
 * start and end time, and accepts tests them against the window in the given zone. description
 * builds header text ending with the zone abbreviation for now.
 */
package com.cyvevo.mytivimate

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

enum class SportsTimeFilter(val label: String) {
    NOW("On now"),
    TONIGHT("Tonight"),
    TOMORROW("Tomorrow"),
    WEEK("This week");

    /**
     * A live entry gets end now+1 so it still counts as unfinished; otherwise the end is the
     * programme end, or start+1 when there is none.
     */
    fun includes(
        entry: SportsSchedule.Entry,
        live: Boolean,
        now: Long
    ): Boolean =
        // "On now" is decided by the live state alone; games without a known
        // start time only belong to the weekly view.
        if (this == NOW) live
        else if (entry.scheduledGame?.timeKnown == false) this == WEEK
        else accepts(entry.start, if (live) now + 1L else entry.programme?.end ?: (entry.start + 1L), now)

    fun accepts(
        start: Long,
        end: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault()
    ) =
        when (this) {
            NOW -> start <= now && now < end
            TONIGHT -> SportsBroadcast.tonight(
                start,
                now,
                zone
            ) && end > now
            // Tomorrow spans from the local midnight after now up to the next midnight; e.g. now
            // Tuesday 22:00 accepts starts from Wednesday 00:00 until before Thursday 00:00.
            TOMORROW ->
                start >= Instant.ofEpochMilli(now)
                    .atZone(zone)
                    .toLocalDate()
                    .plusDays(1)
                    .atStartOfDay(zone)
                    .toInstant()
                    .toEpochMilli() && start < Instant.ofEpochMilli(now).atZone(zone)
                    .toLocalDate()
                    .plusDays(2)
                    .atStartOfDay(zone)
                    .toInstant()
                    .toEpochMilli()
            // Keeps anything not yet ended that starts before the week end computed by
            // WeeklyGames.
            WEEK -> end > now && start < WeeklyGames.endOfWeek(
                now,
                zone
            )
        }

    fun description(
        now: Long,
        zone: ZoneId = ZoneId.systemDefault()
    ): String {
        val prefix = when (this) {
            NOW -> label
            TONIGHT -> "$label · 5 PM–4 AM"
            TOMORROW -> label
            WEEK -> "Through Thursday · week starts Friday"
        }
        val zoneName = DateTimeFormatter
            .ofPattern("z")
            .withZone(zone)
            .format(java.time.Instant.ofEpochMilli(now))
        return "$prefix · $zoneName"
    }
}
