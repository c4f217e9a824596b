/*
 * Keeps per-day, per-channel totals of watched milliseconds in memory. add merges a sample into
 * the row for its day and channel, then trims the list through rows, so stored rows never outlast
 * the 30-day window or the 1000-row cap.
 */
package com.cyvevo.mytivimate

import java.time.LocalDate

class ChannelViewingLedger(initial: List<ChannelViewingDay> = emptyList()) {
    private val entries = initial.toMutableList()

    fun rows(today: LocalDate): List<ChannelViewingDay> {
        // Going back 29 days gives a 30-day window that includes today. The ISO yyyy-MM-dd strings
        // compare correctly as text, so the string range filters by date.
        val earliest = today.minusDays(29).toString()
        val newest = today.toString()
        return entries
            .filter { it.day in earliest..newest }
            .sortedByDescending { it.lastAt }
            .take(1000)
    }

    fun add(day: LocalDate, key: String, name: String, ms: Long, wallMs: Long) {
        // Samples outside 1..3000 ms are ignored
        if (ms !in 1L..3000L) return
        val dayKey = day.toString()
        val index = entries.indexOfFirst { it.day == dayKey && it.channelKey == key }
        val previous = entries.getOrNull(index)
        val next = ChannelViewingDay(
            dayKey,
            key,
            name.take(200),
            ((previous?.watchedMs ?: 0L) + ms).coerceAtMost(90_000_000L),
            wallMs
        )
        if (index >= 0) entries[index] = next else entries.add(next)
        // Keep only the rows of the last 30 days
        val kept = rows(day)
        entries.clear()
        entries.addAll(kept)
    }
}
