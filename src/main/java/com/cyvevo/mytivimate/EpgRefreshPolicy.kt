/*
 * Decides when EPG refreshes may run, either every few hours or once a day from 04:00 local time,
 * waiting ten minutes after any attempt. latestDaily and nextDaily bound the daily window, which
 * nextDailyAttempt and due check against now, all in epoch milliseconds.
 */
package com.cyvevo.mytivimate

import java.time.Instant
import java.time.ZoneId

object EpgRefreshPolicy {
    private const val RETRY_MS = 600_000L

    /** The most recent 04:00 local time at or before [now]. */
    fun latestDaily(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        val current = Instant.ofEpochMilli(now).atZone(zone)
        val four = current.toLocalDate().atTime(4, 0).atZone(zone)
        // At 02:30 the result is 04:00 of the day before.
        return (if (current.isBefore(four)) four.minusDays(1) else four).toInstant().toEpochMilli()
    }

    fun nextDaily(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(latestDaily(now, zone)).atZone(zone).plusDays(1).toInstant().toEpochMilli()


    fun nextDailyAttempt(
        modified: Long,
        attempted: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault()
    ): Long {
        // A refresh has already happened since the last 04:00, so wait for the next one.
        if (latestDaily(now, zone) <= modified && modified <= now) {
            return nextDaily(now, zone)
        }
        if (attempted > 0 && (now - attempted) in 0 until RETRY_MS) {
            return minOf(attempted + RETRY_MS, nextDaily(now, zone))
        }
        return now
    }

    /** Whether an EPG refresh should run at [now]. */
    fun due(
        hours: Int,
        modified: Long,
        attempted: Long,
        now: Long,
        daily: Boolean = false,
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        if (daily) return nextDailyAttempt(modified, attempted, now, zone) <= now
        if (hours <= 0) return false
        // The interval is clamped to 2..144 hours, so hours = 1 waits two hours.
        val intervalDue = modified <= 0 || now - modified !in 0 until hours.coerceIn(2, 144) * 3_600_000L
        return intervalDue && (attempted <= 0 || now - attempted !in 0 until RETRY_MS)
    }
}
