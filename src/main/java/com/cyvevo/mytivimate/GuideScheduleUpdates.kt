/*
 * Merges a fresh schedule fetch for some leagues into the current sections. It keeps current rows
 * that the fetch does not cover and drops games whose usable(now) is false. The result is split
 * again into live and upcoming by game state and start time, each sorted by start. automatic
 * removes manual game-only alternatives from every row.
 */
package com.cyvevo.mytivimate

/**
 * Folds freshly fetched schedule rows for the given leagues into the cached guide.
 */
internal object GuideScheduleUpdates {
    fun merge(
        current: SportsSchedule.Sections,
        fresh: SportsSchedule.Sections,
        leagues: Set<GameLeague>,
        now: Long,
        until: Long
    ): SportsSchedule.Sections {
        fun eligible(entry: SportsSchedule.Entry) =
            entry.scheduledGame?.league in leagues
        val fetched = (fresh.now + fresh.upcoming).filter(::eligible)
        val fetchedKeys = fetched.map(SportsSchedule.Entry::key).toHashSet()
        val retained = (current.now + current.upcoming).filterNot { existing ->
            // Current rows of a refreshed league that start before the refresh
            // horizon are replaced by the fetched ones; later rows are kept.
            existing.key in fetchedKeys ||
                (existing.scheduledGame?.let { it.league in leagues && it.start < until } ?: false)
        }
        val merged = (retained + fetched)
            .filter { it.scheduledGame?.usable(now) != false }
            .distinctBy(SportsSchedule.Entry::key)
        return current.copy(
            now = merged.filter { entry ->
                when (val event = entry.scheduledGame) {
                    // Game-less entries stay in the section they came from; a game that is neither
                    // live and started nor pre-game and future, such as a finished one, leaves
                    // both lists.
                    null -> entry in current.now
                    else -> event.state == "in" && event.start <= now
                }
            }.sortedBy(SportsSchedule.Entry::start),
            upcoming = merged.filter { entry ->
                when (val event = entry.scheduledGame) {
                    null -> entry in current.upcoming
                    else -> event.state == "pre" && event.start > now
                }
            }
                .sortedBy(SportsSchedule.Entry::start)
        )
    }

    private fun automaticRows(rows: List<SportsSchedule.Entry>) = rows.map { row ->
        if (row.alternatives.any { it.note == "Manual · this game only" }) {
            row.copy(alternatives = row.alternatives.filterNot { it.note == "Manual · this game only" })
        } else row
    }

    fun automatic(sections: SportsSchedule.Sections) = sections.copy(
        now = automaticRows(sections.now),
        upcoming = automaticRows(sections.upcoming)
    )
}
