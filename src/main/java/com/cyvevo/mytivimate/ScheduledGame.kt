package com.cyvevo.mytivimate

/**
 * start and fetched are millisecond timestamps, going by the limits in usable.
 */
data class ScheduledGame(
    val id: String,
    val league: GameLeague,
    val home: GameTeam,
    val away: GameTeam,
    val start: Long,
    val state: String,
    val networks: List<String>,
    val fetched: Long,
    val timeKnown: Boolean = true
) {
    /**
     * Prefixed by league so identical ids from different leagues stay distinct.
     */
    val key get() = "${league.name}:$id"

    val title get() = "${away.name} at ${home.name}"

    // Fetched within the last day, starting within a week, and either upcoming or live with data under 15 minutes old.
    fun usable(now: Long) = now >= fetched && now - fetched < 86_400_000L && state in setOf("pre", "in") && start <= 604_800_000L + now && (start > now || (state == "in" && now - fetched < 15L * 60_000))
}
