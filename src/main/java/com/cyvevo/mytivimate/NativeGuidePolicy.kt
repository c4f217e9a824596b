/*
 * Decides which US channels get native guide data, which programme rows count as real listings,
 * and when cached guide data is fresh. Channels pass accepts, then candidates pairs them with
 * stations whose aliases equal the channel's scoped name or epgId. Fetched rows go through clean,
 * which rejects bad or overlapping times before filtering with useful. fill and coverage reuse
 * useful to merge supplements and to measure listed time.
 */
package com.cyvevo.mytivimate

import java.security.MessageDigest

object NativeGuidePolicy {
    /**
     * Six hours in milliseconds, 21,600,000.
     */
    const val REFRESH_MS = 6L * 60L * 60_000
    const val RETRY_MS = 30L * 60_000
    const val STALE_MS = 12L * 60L * 60_000
    private val placeholder = Regex(
        "(?i)^(?:no (?:program(?:me)? )?information|no (?:programming|schedule)|no event|programming not available|to be announced|tba|upcoming|TUDNxtra|sign[ -]?off|off[ -]?air)[.! ]*$"
    )
    /**
     * Matched as whole words against the channel name and group together.
     */
    private val excluded = Regex("(?i)\\b(?:PPV|24\\s*/\\s*7|TEAM PASS|LEAGUE PASS)\\b")
    private val offAir = Regex("(?i)\\bsign[ -]?off\\b|\\boff[ -]?air\\b|channel no longer available|^upcoming\\b")

    /**
     * Lowercase hex, 64 characters for SHA-256, taken over the UTF-8 bytes.
     */
    fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The NUL separator keeps field boundaries distinct, so "ab"+"c" and "a"+"bc" hash
     * differently.
     */
    fun channelKey(c: Channel): String = digest(
        listOf(c.id, c.playlist, c.name, c.group, c.epgId, c.url)
            .joinToString("\u0000")
    )

    fun accepts(c: Channel): Boolean =
        EpgRepair.declaredCountry(c) == "us" &&
            !c.name.trimStart().startsWith('#') &&
            !excluded.containsMatchIn("${c.name} ${c.group}")

    fun useful(p: Programme, station: NativeStation? = null): Boolean {
        // Zero-length and reversed rows are never useful.
        if (p.title.isBlank() || p.end <= p.start) return false
        if (placeholder.matches(p.title.trim()) || offAir.containsMatchIn(p.title)) return false
        if (placeholder.matches(p.description.trim())) return false
        // A row titled after the station itself is only kept when it carries a description or a distinct episode.
        return station == null || EpgRepair.normalized(p.title) != EpgRepair.normalized(station.name) ||
            p.description.isNotBlank() || p.guide?.episode.orEmpty().let {
                it.isNotBlank() && it != p.title
            }
    }

    fun clean(rows: List<Programme>, station: NativeStation): List<Programme> {
        // One invalid row fails the whole batch with IllegalArgumentException.
        require(rows.all { it.start > 0 && it.end > it.start }) { "Invalid programme times" }
        // Sorting by start must come before the overlap check, which compares each row with the
        // previous one's end.
        val ordered = rows.distinct().sortedBy { it.start }
        var previous = Long.MIN_VALUE
        for (programme in ordered) {
            // Touching rows pass: one ending at 10:00 and the next starting at 10:00. Overlap is
            // checked before placeholder rows are filtered out.
            require(programme.start >= previous) { "Overlapping programmes" }
            previous = programme.end
        }
        return ordered.filter { useful(it, station) }
    }

    // Allows a stamp up to one minute in the future to tolerate clock skew.
    fun fresh(stamp: Long, now: Long, source: NativeGuideSource? = null): Boolean =
        stamp in 1..(now + 60_000) &&
            now - stamp < (source?.let { it.staleHours * 3_600_000L } ?: STALE_MS)

    /**
     * A blank platform accepts any group.
     */
    fun accepts(source: NativeGuideSource, c: Channel): Boolean =
        accepts(c) && (source.platform.isBlank() ||
            Regex("(?i)\\b${source.platform}\\b").containsMatchIn(c.group))

    /**
     * All four must match, so editing any field hashed by channelKey invalidates an existing
     * review.
     */
    internal fun matches(review: NativeReview, c: Channel, station: NativeStation): Boolean =
        review.channelId == c.id && review.channelKey == channelKey(c) &&
            review.stationId == station.id && review.stationKey == station.fingerprint

    fun candidates(
        channels: List<Channel>,
        stations: Map<String, NativeStation>,
        source: NativeGuideSource? = null
    ): Map<String, List<NativeStation>> =
        EpgRepair.Matcher(stations.mapValues { it.value.aliases }).let { matcher ->
            channels.filter { source?.let { item -> accepts(item, it) } ?: accepts(it) }.mapNotNull { channel ->
                val platform = source?.platform.orEmpty()
                // With platform "X", "US: X: News" becomes "News".
                val scoped = channel.copy(name = scoped(platform, channel.name), epgId = scoped(platform, channel.epgId))
                val names = listOf(scoped.name, scoped.epgId).map(EpgRepair::normalized).filter(String::isNotBlank).toSet()
                // A match must also be compatible and share a normalized alias. Channels with no
                // station are dropped. Results are keyed by id, which the copy leaves unchanged.
                matcher.candidates(scoped).filter {
                    EpgRepair.compatible(scoped, it, stations[it]?.aliases.orEmpty()) &&
                        stations[it]?.aliases.orEmpty().any { alias -> EpgRepair.normalized(alias) in names }
                }.mapNotNull { stations[it] }.takeIf(List<NativeStation>::isNotEmpty)?.let { scoped.id to it }
            }.toMap()
        }

    // Strips an optional "US:" prefix followed by the platform prefix from a channel name.
    private fun scoped(platform: String, value: String): String =
        if (platform.isBlank()) value else value.replace(
            Regex("(?i)^(?:US\\s*[:|]\\s*)?$platform\\s*[:|]\\s*"), ""
        )

    /**
     * With an empty supplement, base is returned unfiltered, placeholders included.
     */
    fun fill(base: List<Programme>, supplement: List<Programme>): List<Programme> =
        if (supplement.isEmpty()) base else EpgRepair.merge(base.filter { useful(it) }, supplement)

    fun coverage(rows: List<Programme>, now: Long): Long {
        var cursor = now; var covered = 0L
        for (row in rows.filter { useful(it) }.sortedBy { it.start }) {
            // Each row is clipped to the next 24 hours.
            val start = maxOf(now, row.start); val end = minOf(now + 24L * 60 * 60_000, row.end)
            // The cursor stops overlapping rows from being counted twice. Rows from 0–2h and 1–3h
            // give 3h, and gaps add nothing.
            if (end > maxOf(start, cursor)) { covered += end - maxOf(start, cursor); cursor = end }
        }
        return covered
    }
}
