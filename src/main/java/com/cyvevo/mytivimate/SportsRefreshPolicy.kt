/*
 * Decides whether sports data needs refreshing and reduces a schedule to usable games, split into
 * live and upcoming lists sorted by start time.
 */
package com.cyvevo.mytivimate

object SportsRefreshPolicy {
    const val INTERVAL = 10 * 60_000L

    /**
     * True when never set, when now precedes last, or once ten minutes have passed.
     */
    fun due(last: Long, now: Long): Boolean =
        last <= 0L || now < last || now - last >= INTERVAL

    fun games(source: SportsSchedule.Sections, now: Long): SportsSchedule.Sections {
        val games = (source.now + source.upcoming)
            .distinctBy { it.key }
            .filter { it.scheduledGame?.usable(now) == true }
        return SportsSchedule.Sections(
            games
                .filter { it.scheduledGame!!.state == "in" && it.start <= now }
                .sortedBy { it.start },
            games.filter { it.start > now }.sortedBy { it.start },
            emptyList()
        )
    }
}
