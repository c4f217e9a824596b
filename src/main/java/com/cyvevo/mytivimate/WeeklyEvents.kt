/*
 * Narrows a sports schedule to live, non-replay "Pro" games of one sport, and ranks the channels
 * that can show a chosen game. rows() keeps the games on now plus those starting before the end of
 * the week, each list sorted by start time. stations() checks each candidate channel against its
 * guide as read.
 */
package com.cyvevo.mytivimate

object WeeklyEvents {
    fun rows(source: SportsSchedule.Sections, key: String, now: Long): SportsSchedule.Sections {
        val sport = GuideSportsHierarchy.scheduleSport(key)
        val livePage = SportsSchedule.atTime(source, now)
        val live = livePage.now.filter { accepts(sport, it) }.sortedBy { it.start }
        val upcoming = livePage.upcoming
            .filter { accepts(sport, it) && it.start < WeeklyGames.endOfWeek(now) }
            .sortedBy { it.start }
        // The third section is always empty here.
        return SportsSchedule.Sections(live, upcoming, emptyList())
    }

    private fun accepts(sport: String, entry: SportsSchedule.Entry) = entry.liveGame &&
        !entry.replay && SportsFilter.matches(entry, sport, "Pro") && entry.programme != null

    fun stations(
        entry: SportsSchedule.Entry,
        channels: List<Channel>,
        favorites: Set<String>,
        now: Long,
        read: (Channel) -> List<Programme>
    ): List<Channel> {
        val entries = entry.alternatives.ifEmpty { listOf(entry) }.associateBy { it.channel.id }
        val available = channels.filter { channel ->
            val programme = entries[channel.id]?.programme ?: return@filter false
            // A channel qualifies only if its programme has not ended, still appears in that
            // channel's guide, and is not flagged stale or not-live. A missing guide passes this
            // check. Its title and description must also not read as a replay.
            programme.end > now && read(channel).contains(programme) && programme.guide?.let {
                !it.stale && !it.notLive
            } != false && !SportsBroadcast.replay(programme.title, programme.description)
        }
        return WeeklyGames.stationOrder(entry, WeeklyGames.ranked(available, favorites)) { it }
    }
}
