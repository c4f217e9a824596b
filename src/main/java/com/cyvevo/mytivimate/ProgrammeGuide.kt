/*
 * Holds one programme's schedule metadata and turns it into a one-line status note and a display
 * title.
 */
package com.cyvevo.mytivimate

data class ProgrammeGuide(
    val source: String,
    val episode: String = "",
    val teams: List<String> = emptyList(),
    val sport: String = "",
    val league: String = "",
    val live: Boolean? = null,
    val delayed: Boolean = false,
    val originalAirDate: String = "",
    val stale: Boolean = false,
) {
    /**
     * True only when the schedule explicitly says not live or the broadcast is delayed; an unknown
     * live value (null) does not count.
     */
    val notLive get() = live == false || delayed

    fun note(reviewed: Boolean = true) = buildList {
        add(source)
        add(
            when {
                stale -> "Schedule update overdue"
                delayed -> "Delayed broadcast"
                live == true -> "Live according to schedule"
                live == false -> "Not live according to schedule"
                else -> "Live status unconfirmed"
            },
        )
        add(if (reviewed) "Reviewed channel match · playback unverified" else "Proposed channel match · playback unverified")
    }.joinToString(" · ")

    /**
     * For example, title "Match" with episode "Final" gives "Match: Final"; a blank episode, or
     * one equal to the title, leaves the title unchanged.
     */
    fun displayTitle(title: String) = if (episode.isNotBlank() && episode != title) "$title: $episode" else title
}
