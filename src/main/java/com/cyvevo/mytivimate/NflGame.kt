/*
 * A channel matches when its name parses as a non-idle slot label whose title contains each team's
 * last word, whole-word and case-insensitive.
 */
package com.cyvevo.mytivimate

data class NflGame(val id: String, val away: String, val home: String, val start: Long, val status: String) {
    fun matches(channel: Channel): Boolean =
        NflSlotLabels.parse(channel.name)?.let { !it.idle && matchesTeam(it, away) && matchesTeam(it, home) } == true
    private fun matchesTeam(label: GuideLabel, team: String) =
        Regex("(?i)\\b${Regex.escape(team.substringAfterLast(' '))}\\b").containsMatchIn(label.title)
}
