/*
 * Ranks native guide candidates for review and labels each one. Ready rows come first, then rows
 * whose existing listings lack a current programme, then favourites, single-feed rows, live sport
 * and longer coverage, with names and ids as tie-breakers.
 */
package com.cyvevo.mytivimate

internal object NativeGuideReviewPriority {
    private val sports = Regex(
        "(?i)\\b(?:sports?|hockey|baseball|basketball|football|volleyball|soccer|cricket|rugby|tennis|golf|racing|NHL|NBA|NFL|MLB|WNBA|NCAA|LOVB)\\b"
    )

    /**
     * Returns the first useful programme airing at now, with start inclusive and end exclusive, or
     * null if there is none.
     */
    private fun current(rows: List<Programme>, now: Long): Programme? = rows
        .firstOrNull { now in it.start until it.end && NativeGuidePolicy.useful(it) }

    /**
     * A row is ready when its identity is unchanged, its fetch is still fresh for this source, and
     * its fetched rows have a current programme.
     */
    fun ready(row: NativeCandidate, source: NativeGuideSource, now: Long): Boolean =
        !row.changed && NativeGuidePolicy.fresh(row.fetched, now, source) && current(row.rows, now) != null

    private fun sportPriority(row: NativeCandidate, now: Long): Int {
        val programme = current(row.rows, now) ?: return 0
        val guide = programme.guide
        val hasTeams = (guide?.teams?.size ?: 0) >= 2
        val text = listOf(programme.title, guide?.episode, guide?.sport, guide?.league)
            .joinToString(" ")
        // Two or more teams count as sport even when the joined title, episode, sport and league
        // text has no keyword.
        if (!hasTeams && !sports.containsMatchIn(text)) return 0
        // Live sport scores 2 unless it is flagged not-live or stale, and other sport scores 1.
        return if (guide?.live == true && !guide.notLive && !guide.stale) 2 else 1
    }

    fun sort(
        rows: List<NativeCandidate>,
        source: NativeGuideSource,
        favorites: Set<String>,
        now: Long
    ): List<NativeCandidate> {
        data class Ranked(
            val row: NativeCandidate,
            val ready: Boolean,
            val missing: Boolean,
            val sport: Int,
            val hours: Long
        )

        // False sorts before true, so each flag is negated to put true first. Sport and hours are
        // negated to sort in descending order.
        return rows
            .map { row ->
                Ranked(
                    row,
                    ready(row, source, now),
                    current(row.existing, now) == null,
                    sportPriority(row, now),
                    NativeGuidePolicy.coverage(row.rows, now)
                )
            }
            .sortedWith(
                compareBy<Ranked> { !it.ready }
                    .thenBy { !it.missing }
                    .thenBy { row -> !favorites.contains(row.row.channel.id) }
                    .thenBy { row -> row.row.alternatives > 1 }
                    .thenBy { -it.sport }
                    .thenBy { -it.hours }
                    .thenBy { it.row.channel.group }
                    .thenBy { it.row.channel.name }
                    .thenBy { it.row.station.name }
                    .thenBy { it.row.station.id }
            )
            .map { it.row }
    }

    /**
     * Checks run in priority order, so a changed channel gets only the identity message even when
     * it is also stale.
     */
    fun label(row: NativeCandidate, source: NativeGuideSource, now: Long): String {
        if (row.changed) return "Channel identity changed"
        if (!NativeGuidePolicy.fresh(row.fetched, now, source)) return "Refresh before review"
        if (current(row.rows, now) == null) return "No current programme"
        if (row.alternatives > 1) return "${row.alternatives} possible feeds"
        val programme = current(row.rows, now)!!
        val guide = programme.guide
        return guide?.displayTitle(programme.title) ?: programme.title
    }
}
