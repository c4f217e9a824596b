/*
 * Turns explicit dates written in channel names into epoch-millisecond cutoffs. cutoff drops
 * disabled, 24/7, movie, series and VOD names, requires a sports word in the name or group, and
 * then delegates to anyChannelCutoff. anyChannelCutoff reads an optional zone abbreviation and
 * every date in the name, and returns the latest resulting instant. hasPassed compares such a
 * cutoff with the current time.
 */
package com.cyvevo.mytivimate

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Finds an end timestamp only when a channel name contains an explicit event
 * date.
 */
object SportsEventDate {
    // Channel name or group words that mark a sports channel.
    private val sports = Regex(
        """(?i)BTN\s*\+|B1G\s*\+|ESPN\s*\+|\bFLO(?:SPORTS|RACING|RUGBY|HOCKEY|""" +
        """CHEER|WRESTLING|GRAPPLING|TRACK|FOOTBALL|BASEBALL)?\b|""" +
        """\b(?:NFL|NBA|WNBA|NHL|MLB|UFC|DAZN|SPORTS?|FOOTBALL|BASKETBALL|""" +
        """VOLLEYBALL|SOCCER|HOCKEY|RUGBY|TENNIS|BASEBALL|SOFTBALL|RACING|""" +
        """CRICKET|GOLF|BOXING|WRESTLING)\b|\bvs\.?(?=\s)"""
    )

    private val excluded = Regex(
        """(?i)24\s*/\s*7|\b(?:MOVIES?|SERIES|VOD)\b"""
    )

    /**
     * Matches a 20xx-MM-DD date, optionally followed after spaces, T or | by HH:mm with optional
     * seconds; the digit lookarounds stop matches inside longer numbers.
     */
    private val date = Regex(
        """(?<!\d)(20\d{2})-(\d{2})-(\d{2})(?:[ T|]+(\d{2}):(\d{2})(?::(\d{2}))?)?(?!\d)"""
    )
    private val zone = Regex(
        """(?i)\b(UTC|GMT|ET|CT|MT|PT|EST|EDT|CST|CDT|MST|MDT|PST|PDT|CET|CEST)\b"""
    )

    fun cutoff(name: String, group: String, defaultZone: ZoneId = ZoneId.systemDefault()): Long? =
        name.takeUnless {
            it.trimStart().startsWith('#') || excluded.containsMatchIn(it)
        }?.takeIf { sports.containsMatchIn("$it $group") }
            ?.let { anyChannelCutoff(it, defaultZone) }

    /** Explicit name dates may cut out channels from any category. */
    fun anyChannelCutoff(
        name: String,
        defaultZone: ZoneId = ZoneId.systemDefault(),
        useEndOfDay: Boolean = false
    ): Long? {
        // A leading '#' marks a disabled channel.
        if (name.trimStart().startsWith('#')) return null
        // Only the first zone abbreviation counts; plain ET/CT/MT/PT map to regions that follow
        // daylight time, the explicit standard or daylight forms map to fixed offsets, and no
        // match falls back to defaultZone.
        val identifier = zone.find(name)?.value?.uppercase()?.let {
            when (it) {
                "UTC", "GMT" -> ZoneOffset.UTC
                "ET" -> ZoneId.of("America/New_York")
                "EST" -> ZoneOffset.ofHours(-5)
                "EDT" -> ZoneOffset.ofHours(-4)
                "CT" -> ZoneId.of("America/Chicago")
                "CDT" -> ZoneOffset.ofHours(-5)
                "CST" -> ZoneOffset.ofHours(-6)
                "MT" -> ZoneId.of("America/Denver")
                "MDT" -> ZoneOffset.ofHours(-6)
                "MST" -> ZoneOffset.ofHours(-7)
                "PT" -> ZoneId.of("America/Los_Angeles")
                "PDT" -> ZoneOffset.ofHours(-7)
                "PST" -> ZoneOffset.ofHours(-8)
                "CET" -> ZoneOffset.ofHours(1)
                "CEST" -> ZoneOffset.ofHours(2)
                else -> defaultZone
            }
        } ?: defaultZone
        // A name without any date makes the whole function return null here.
        val matchedDates = date.findAll(name).toList().ifEmpty { return null }
        // Invalid dates or times yield no cutoff.
        return runCatching {
            // One invalid date or time, such as month 13 or hour 25, makes runCatching yield null
            // for the name even when other dates in it are valid.
            matchedDates.map {
                val day = LocalDate.of(
                    it.groupValues[1].toInt(),
                    it.groupValues[2].toInt(),
                    it.groupValues[3].toInt()
                )
                val time = it.groupValues[4].takeIf(String::isNotEmpty)?.let { _ ->
                    LocalTime.of(
                        it.groupValues[4].toInt(),
                        it.groupValues[5].toInt(),
                        it.groupValues[6].ifEmpty { "0" }.toInt()
                    )
                }
                // Date-only names end at the start of the following day.
                // Explicit-time names use the detected or default timezone.
                if (useEndOfDay || it.groupValues[4].isEmpty()) {
                    // A date-only name tagged ET ends at the following midnight in New York time,
                    // and useEndOfDay applies this rule even when a time is given.
                    day.plusDays(1).atStartOfDay(identifier).toInstant().toEpochMilli()
                } else {
                    day.atTime(time).atZone(identifier).toInstant().toEpochMilli()
                }
            }.maxOrNull()
        }.getOrNull()
    }

    /**
     * A null cutoff never counts as passed, and reaching the cutoff exactly does count.
     */
    fun hasPassed(cutoff: Long?, now: Long): Boolean = cutoff != null && now >= cutoff
}
