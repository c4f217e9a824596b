/*
 * Reads dates written into provider event names and checks them against a programme start time or
 * today's date. Day-month, month-day and numeric forms share one lookup, with numeric dates read
 * day first. In `matches`, an ISO yyyy-MM-dd date overrides the others.
 */
package com.cyvevo.mytivimate

import java.time.LocalDate
import java.time.ZoneId

internal object ProviderGameDate {
    private val months = "jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec"
    private val iso = Regex("20\\d\\d-\\d\\d-\\d\\d")
    private val dayMonth = Regex("(?i)\\b(\\d{1,2})(?:st|nd|rd|th)?\\s+($months)[a-z]*\\b")
    private val monthDay = Regex("(?i)\\b($months)[a-z]*\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b")
    private val numeric = Regex("(?<![\\d/])(?!24/7(?!\\d))(\\d{1,2})/(\\d{1,2})(?!\\d)")
    private val dayFirst = Regex("\\b(\\d{1,2})/(\\d{1,2})/(20\\d\\d)\\b")
    private val year = Regex("\\b20\\d\\d\\b")
    private val zones = Regex("(?i)\\b(?:UTC|GMT|ET|CT|MT|PT|EST|EDT|CST|CDT|MST|MDT|PST|PDT|CET|CEST)\\b")

    /**
     * Reads a dd/mm/yyyy date and returns the epoch millis of the following midnight in the system
     * zone. For example, "12/03/2025" gives 13 March 2025 00:00, and an impossible date yields
     * null.
     */
    fun explicitDayEnd(name: String): Long? =
        dayFirst.find(name)?.let {
            runCatching {
                LocalDate.of(it.groupValues[3].toInt(), it.groupValues[2].toInt(), it.groupValues[1].toInt())
                    .plusDays(1)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            }.getOrNull()
        }

    /**
     * True when the name holds a whole-word zone abbreviation such as ET or CEST.
     */
    fun zoned(name: String): Boolean =
        zones.containsMatchIn(name)

    // Returns (day of month, month number), or null when no date is listed.
    private fun listedDay(name: String): Pair<Int, Int>? =
        dayMonth.find(name)?.let { match ->
            val parts = months.split('|')
            match.groupValues[1].toInt() to parts.indexOfFirst { it.equals(match.groupValues[2], true) }.plus(1)
        } ?: monthDay.find(name)?.let { match ->
            val parts = months.split('|')
            match.groupValues[2].toInt() to parts.indexOfFirst { it.equals(match.groupValues[1], true) }.plus(1)
        } ?: numeric.find(name)?.let { it.groupValues[1].toInt() to it.groupValues[2].toInt() }

    fun monthAndDay(name: String): java.time.MonthDay? =
        listedDay(name)?.let { (day, month) -> runCatching { java.time.MonthDay.of(month, day) }.getOrNull() }

    /**
     * Places the month-day in last, this or next year and keeps the one nearest today. It then
     * reports whether that date lies before today: on 2 January, a 30 December listing falls three
     * days back and counts as past.
     */
    fun isPastListing(day: java.time.MonthDay, now: Long): Boolean {
        val today = java.time.Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        return (today.year - 1..today.year + 1)
            .filter(day::isValidYear)
            .map(day::atYear)
            .minByOrNull { kotlin.math.abs(it.toEpochDay() - today.toEpochDay()) }
            ?.isBefore(today) == true
    }

    /**
     * A name with no date matches any start. Otherwise the day and month must equal the start's
     * local date, and a year, if written, must match too.
     */
    fun matches(name: String, start: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val local = java.time.Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
        iso.find(name)?.let { return it.value == local.toString() }
        val listed = listedDay(name) ?: return true
        if (listed.first != local.dayOfMonth || listed.second != local.monthValue) return false
        year.find(name)?.value?.let { return it.toInt() == local.year }
        return true
    }
}
