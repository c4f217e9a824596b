/*
 * Lists the supported leagues, each with a display label, a sport/league path, a sport and a
 * level. Derived properties build from these the scoreboard group codes, a guide key and the name
 * prefixes used to recognize a league's slots. College leagues share keys by sport. Pro leagues
 * share a key only within soccer.
 */
package com.cyvevo.mytivimate

enum class GameLeague(
    val label: String,
    val path: String,
    val sport: String,
    val level: String,
) {
    NFL("NFL", "football/nfl", "Football", "Pro"),
    NBA("NBA", "basketball/nba", "Basketball", "Pro"),
    NHL("NHL", "hockey/nhl", "Hockey", "Pro"),
    MLB("MLB", "baseball/mlb", "Baseball", "Pro"),
    WNBA("WNBA", "basketball/wnba", "Basketball", "Pro"),
    MLS("MLS", "soccer/usa.1", "Soccer", "Pro"),
    EPL("Premier League", "soccer/eng.1", "Soccer", "Pro"),
    UCL("Champions League", "soccer/uefa.champions", "Soccer", "Pro"),
    NWSL("NWSL", "soccer/usa.nwsl", "Soccer", "Pro"),
    CFB("College football", "football/college-football", "Football", "College"),
    CBB("College basketball (men)", "basketball/mens-college-basketball", "Basketball", "College"),
    WCBB("College basketball (women)", "basketball/womens-college-basketball", "Basketball", "College"),
    MCH("College hockey (men)", "hockey/mens-college-hockey", "Hockey", "College"),
    WCH("College hockey (women)", "hockey/womens-college-hockey", "Hockey", "College");

    val womenCompetition get() = this in setOf(WNBA, NWSL, WCBB, WCH)

    /**
     * Other leagues yield one empty string, so the list is never empty.
     */
    val scoreboardGroups get() = when (this) {
        CFB -> listOf("80", "81")
        CBB, WCBB -> listOf("50")
        else -> listOf("")
    }

    /**
     * "builtin:college/football" for CFB. Every pro soccer league gets "builtin:sports/soccer",
     * while other pro leagues use their enum name, e.g. "builtin:sports/nba".
     */
    val guideKey get() = if (level == "College") "builtin:college/${sport.lowercase()}" else "builtin:sports/${sport.lowercase().takeIf { sport == "Soccer" } ?: name.lowercase()}"

    /**
     * Men's and women's college leagues share one prefix list.
     */
    val slotPrefixes: List<String> get() = when (this) {
        CFB -> listOf("NCAAF", "CFB")
        CBB, WCBB -> listOf("NCAAB", "NCAAM", "NCAAW", "CBB", "WCBB")
        MCH, WCH -> listOf("NCAAH", "NCAAMH", "NCAAWH", "MCH", "WCH")
        EPL -> listOf("EPL", "PREMIER LEAGUE")
        UCL -> listOf("UCL", "UEFA", "CHAMPIONS LEAGUE")
        else -> listOf(name)
    }
}
