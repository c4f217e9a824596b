/*
 * Matches scheduled college basketball games to playlist channels whose names describe a single
 * contest with a start time. match keeps only CBB and WCBB games with known times, and turns each
 * channel into a Listing through listing. listing checks the channel family and guide label, reads
 * the start time from one of three date forms, infers the division, and splits the title into two
 * normalized team sides. Each listing is then paired with the one game that starts within the
 * tolerance and whose team aliases cover both sides in either order. A listing whose zone was not
 * stated is kept only if its playlist and family matched at least three distinct games.
 */
package com.cyvevo.mytivimate

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Month
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object EspnCollegeEvents {
    /**
     * Allowed gap in milliseconds between a listing's start and a game's start, in either
     * direction: 300,000 ms is five minutes.
     */
    private const val tolerance = 300_000L
    private data class Listing(val channel: Channel,val family: String,val first: String,val second: String,val start: Long,val explicitZone: Boolean,val division: GameLeague?)

    private val iso = Regex("""\((20\d\d-\d\d-\d\d \d\d:\d\d:\d\d)\)\s*$""")
    private val inlineDate = Regex("""(?i)\s+(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\s+\d{1,2}\s+\d.*$""")
    private val namedDate = Regex("""(?i)\b(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\s+(\d{1,2})\s+(\d{1,2}:\d{2})\s*(AM|PM)\b""")
    private val vipDate = Regex("""(?i)\b(\d{1,2})\s+(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\s+(\d{1,2}:\d{2})\b""")
    private val zone = Regex("""(?i)\b(ET|CT|MT|PT|EST|EDT|CST|CDT|MST|MDT|PST|PDT|UTC|GMT)\b""")
    private val separator = Regex("""(?i)\s+(?:vs\.?|at|@)\s+""")
    private val rank = Regex("""#\d+\s*""")
    private val prefix = Regex("""(?i)^(?:ESPN\+|NCAA (?:Men|Women)[’'`]?s Basketball|NCAAM|NCAAW|Basketball \([MW]\)|SEC Network \+|ACC Network Extra):\s*""")
    private val nonBasketball = Regex("""(?i)\b(?:volleyball|soccer|football|hockey|baseball|softball|wrestling|tennis)\b""")
    private val women = Regex("""(?i)NCAA Women|NCAAW|Basketball \(W\)|\bWomen['’`]?s\b""")
    private val men = Regex("""(?i)NCAA Men|NCAAM|Basketball \(M\)|\bMen['’`]?s\b""")
    private val east = ZoneId.of("America/New_York")

    fun match(games: List<ScheduledGame>, channels: Collection<Channel>): List<Pair<ScheduledGame, Channel>> {
        val basketball = games.filter { it.timeKnown && it.league in setOf(GameLeague.CBB, GameLeague.WCBB) }
        if (basketball.isEmpty()) return emptyList()
        /**
         * The earliest game start is the reference year anchor for dates without a year, so a "Dec
         * 31" listing seen in early January resolves to the previous year.
         */
        val listings = channels.mapNotNull { listing(it, basketball.minOf { game -> game.start }) }
        if (listings.isEmpty()) return emptyList()
        val aliases = basketball.flatMap { listOf(it.away, it.home) }.distinct().associateWith { team -> CollegeTeamNames.aliases(team) }
        /**
         * A listing yields a pair only when exactly one game fits, so zero or several candidates
         * drop it. A null division accepts either league.
         */
        val matched = listings.mapNotNull { item ->
            basketball.filter { game ->
                kotlin.math.abs(item.start - game.start) <= tolerance && (item.division == null || item.division == game.league) && run {
                val away = aliases.getValue(game.away)
                val home = aliases.getValue(game.home)
                (item.first in away && item.second in home) || (item.second in away && item.first in home)
            } }.singleOrNull()?.let { it to item }
        }
        /**
         * Counts distinct game keys matched per playlist and family pair.
         */
        val auditedFamilies = matched.groupBy { it.second.channel.playlist to it.second.family }.mapValues { grouped -> grouped.value.map { it.first.key }.distinct().size }
        /**
         * Listings whose time was read with an explicit zone are always kept. The others, which
         * fell back to Eastern time, survive only if their family matched three or more distinct
         * games.
         */
        return matched.filter { (_, item) -> item.explicitZone || auditedFamilies.getValue(item.channel.playlist to item.family) >= 3 }.map { it.first to it.second.channel }
    }

    /**
     * Any parse exception inside the block becomes null, including minBy on an empty list from
     * yearless.
     */
    private fun listing(channel: Channel, reference: Long): Listing? = runCatching {
        if (!SportsScope.allowed(channel)) return null
        val family = SportsEventNames.slotKey(channel.name)?.substringBefore(':') ?: return null
        if (family !in setOf("ESPN+", "EXPN+", "BTN+", "NCAAB", "NCAAM", "NCAAW", "FLO", "FLOCOLLEGE", "FLOSPORTS", "PEACOCK")) return null
        if (SportsFilter.contradictsSport(channel.name, "Basketball")) return null
        val label = GuideLabel.parse(channel.name)
        if (!label.event || label.idle || label.ended || SportsBroadcast.replay(label.title) || SportsBroadcast.studio(label.title) || nonBasketball.containsMatchIn(label.title)) return null
        val contestTitle = label.title
        val explicitZone = timezone(channel.name)
        // Start time sources are tried in this order: a trailing "(yyyy-MM-dd HH:mm:ss)" stamp,
        // then "12 Jan 19:30" in 24-hour form, then "Jan 12 7:30 PM". Each falls back to
        // America/New_York when no zone follows the time.
        val start = iso.find(channel.name)?.let { exact ->
            LocalDateTime.parse(exact.groupValues[1].replace(' ', 'T')).atZone(explicitZone ?: east).toInstant().toEpochMilli()
        } ?: if (vipDate.containsMatchIn(channel.name)) vipDate.find(channel.name)!!.let { parsed ->
            val month = month(parsed.groupValues[2]); val day = parsed.groupValues[1].toInt(); val time = LocalTime.parse(parsed.groupValues[3], DateTimeFormatter.ofPattern("H:mm"))
            yearless(month, day, time, reference, explicitZone ?: east)
        } else if (namedDate.containsMatchIn(channel.name)) namedDate.find(channel.name)!!.let { parsed ->
            val month = month(parsed.groupValues[1]); val day = parsed.groupValues[2].toInt()
            val time = LocalTime.parse(parsed.groupValues[3] + " " + parsed.groupValues[4].uppercase(), DateTimeFormatter.ofPattern("h:mm a", Locale.US))
            yearless(month, day, time, reference, explicitZone ?: east)
        } else return null
        // Women is checked first, so a title matching both patterns counts as WCBB.
        val division = when {
            women.containsMatchIn(contestTitle) -> GameLeague.WCBB
            men.containsMatchIn(contestTitle) -> GameLeague.CBB
            else -> null
        }
        // Strips the leading network or league prefix, everything from an inline month-day-time
        // onward, and a trailing parenthetical containing vs or at together with whatever follows
        // it.
        val descriptor = contestTitle.replaceFirst(prefix, "").replace(inlineDate, "").replace(Regex("""\s+\([^)]*(?:vs\.?| at )[^)]*\).*$""", RegexOption.IGNORE_CASE), "")
        if ('•' in descriptor || ':' in descriptor) return null
        val parts = descriptor.split(separator)
        // For example, "#5 Duke vs North Carolina" splits into "#5 Duke" and "North Carolina", and
        // side removes "#5 " before normalizing.
        if (parts.size != 2) return null
        fun side(value: String) = CollegeTeamNames.normalize(value.replace(rank, ""))
        Listing(channel, family, side(parts[0]), side(parts[1]), start, explicitZone != null, division)
    }.getOrNull()

    // Uses the first zone abbreviation that directly follows a time.
    private fun timezone(value: String): ZoneId? {
        // An abbreviation counts only when the text before it ends in a digit, optionally followed
        // by AM or PM. So "7:30 PM ET" yields ET, and the first such match wins.
        val abbreviation = zone.findAll(value).firstOrNull { it.range.first.let { first -> Regex("""(?i)\d\s*(?:AM|PM)?\s*$""").containsMatchIn(value.take(first)) } }?.value?.uppercase() ?: return null
        // Region names use zone rules that follow daylight saving. Seasonal abbreviations map to
        // fixed offsets, so EST and CDT both give UTC-5.
        return when (abbreviation) {
            "CT" -> ZoneId.of("America/Chicago")
            "ET" -> east
            "MT" -> ZoneId.of("America/Denver")
            "PT" -> ZoneId.of("America/Los_Angeles")
            "CDT", "EST" -> ZoneOffset.ofHours(-5)
            "CST", "MDT" -> ZoneOffset.ofHours(-6)
            "EDT" -> ZoneOffset.ofHours(-4)
            "MST", "PDT" -> ZoneOffset.ofHours(-7)
            "PST" -> ZoneOffset.ofHours(-8)
            "UTC", "GMT" -> ZoneOffset.UTC
            else -> null
        }
    }

    /**
     * Normalizes case before parsing, so "JAN" and "jan" both become "Jan" for the US-locale short
     * month pattern.
     */
    private fun month(value: String): Month = Month.from(DateTimeFormatter.ofPattern("MMM", Locale.US).parse(value.lowercase().replaceFirstChar { it.uppercase() }))
    /**
     * Tries the reference's year in the given zone, the year before and the year after. It drops
     * invalid dates such as Feb 29 in non-leap years and returns the candidate closest to the
     * reference.
     */
    private fun yearless(month: Month, day: Int, time: LocalTime, reference: Long, zone: ZoneId): Long {
        val year = Instant.ofEpochMilli(reference).atZone(zone).year
        return ((year - 1)..(year + 1)).mapNotNull {
            runCatching { LocalDate.of(it, month, day).atTime(time).atZone(zone).toInstant().toEpochMilli() }.getOrNull()
        }.minBy { kotlin.math.abs(it - reference) }
    }
}
