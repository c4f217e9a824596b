package com.cyvevo.mytivimate

/**
 * Derives sport tags and display text from guide labels (see [GuideLabel]).
 */
internal object SportsGuide {
    private val nflStation = Regex("(?i)\\bNFL\\b")

    /**
     * Looks only at the station, never the title.
     */
    fun isNfl(label: GuideLabel) = nflStation.containsMatchIn(label.station)

    // Patterns are tried against the event title first, then the station name.
    private val kinds = listOf(
        "VOLLEY" to "VOLLEYBALL|\\bLOVB\\b",
        "HOOPS" to "BASKETBALL|\\bNBA\\b|\\bWNBA\\b|\\bHOOPS\\b",
        "FOOTBALL" to "FOOTBALL|\\bNFL\\b|\\bNCAAF\\b|\\bCFL\\b",
        "SOCCER" to "SOCCER|\\bFIFA\\b",
        "HOCKEY" to "HOCKEY|\\bNHL\\b",
        "BASEBALL" to "BASEBALL|SOFTBALL|\\bMLB\\b",
        "PICKLEBALL" to "\\bPICKLEBALL(?:TV)?\\b",
        "TENNIS" to "TENNIS",
        "GOLF" to "\\b(?:GOLF|PGA|LPGA)\\b|RYDER CUP",
        "RUGBY" to "RUGBY",
        "CRICKET" to "\\bCRICKET\\b",
        "FIGHTS" to "BOXING|\\bUFC\\b|\\bMMA\\b",
        "F1" to "\\bF1\\b|FORMULA 1",
        "RACING" to "RACING|DIRTVISION|SPEEDWAY|NASCAR|SUPERCROSS|INDYCAR|MOTOGP"
    ).map { (kind, pattern) -> kind to Regex(pattern, RegexOption.IGNORE_CASE) }

    /**
     * Matched only against the station, and yields the generic "SPORT" tag.
     */
    private val sportsService =
        Regex("(?i)ESPN|BTN\\+|B1G|\\bFLO(?:\\b|SPORTS|RACING|RUGBY|HOCKEY|CHEER|WRESTLING|GRAPPLING|TRACK|FOOTBALL|BASEBALL|MARCHING)|DAZN|MATCHROOM")

    fun tag(label: GuideLabel): String? {
        // Stations starting with '#' get no tag, even when the title names a sport.
        if (label.station.startsWith('#')) return null
        // The title wins over the station, and within each the earlier kind wins. "Soccer
        // Football" is FOOTBALL and "Formula 1 Racing" is F1.
        kinds.firstOrNull { (_, pattern) -> pattern.containsMatchIn(label.title) }
            ?.let { return it.first }
        kinds.firstOrNull { (_, pattern) -> pattern.containsMatchIn(label.station) }
            ?.let { return it.first }
        // Reached only when no kind matched, so a "College Basketball" station is HOOPS.
        if (label.station.contains("College", true)) return "COLLEGE"
        if (sportsService.containsMatchIn(label.station)) return "SPORT"
        return null
    }

    // Strips a leading "Sport:" prefix from a title.
    private val leadingSport = Regex("(?i)^(?:Football|Basketball|Soccer|Baseball|Hockey|Tennis|Golf|Rugby|Hoops):\\s*")
    /**
     * "Live (provider) • 7:00 PM" becomes "7:00 PM".
     */
    private val providerState = Regex("(?i)^(?:Next|Live|Upcoming) \\(provider\\)\\s*•?\\s*")

    /**
     * Only a leading prefix is removed: "Hoops: A vs B" becomes "A vs B".
     */
    fun matchup(label: GuideLabel) = label.title.replace(leadingSport, "")

    // Falls back to "Time unconfirmed" when nothing remains after removing the
    // provider state prefix.
    fun eventNote(label: GuideLabel) =
        label.detail.replace(providerState, "").ifBlank { "Time unconfirmed" }
}
