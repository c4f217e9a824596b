/*
 * Turns a raw provider channel name into a GuideLabel and renders guide text from it. parse cleans
 * the name and tries its patterns in a fixed order, where the first match wins, before it falls
 * back to a plain feed label. Expiry is not stored: expired, blank, summary and caption compare
 * cutoff or listingDay against the caller's now, so one label can read differently over time.
 */
package com.cyvevo.mytivimate

import java.time.MonthDay

internal data class GuideLabel(
    val station: String,
    val title: String,
    val detail: String,
    val event: Boolean = false,
    val ended: Boolean = false,
    val idle: Boolean = false,
    val cutoff: Long? = null,
    val listingDay: MonthDay? = null
) {
    /**
     * True when the provider marked the event ended, the cutoff has passed, or the listing day is
     * past. A null listingDay counts as not past.
     */
    fun expired(now: Long) = ended ||
        SportsEventDate.hasPassed(cutoff, now) ||
        (listingDay?.let { ProviderGameDate.isPastListing(it, now) } ?: false)

    fun blank(now: Long) = idle || expired(now)

    /**
     * For example, "US: #ESPN#" loses "US: " and then the outer spaces and '#', which gives
     * "ESPN".
     */
    fun shortStation() = station.replace(shortPrefix, "").trim(' ', '#')

    fun marker() = if (event) "LISTED" else "FEED"

    /**
     * Branch order matters. Channel groups are built with idle = true, so the '#' check must come
     * before idle, and expiry must be checked before the event wording.
     */
    fun summary(now: Long) = when {
        station.startsWith('#') -> "Channel group"
        idle -> "No event listed • channel remains selectable"
        expired(now) -> "Past provider event • channel remains selectable"
        event && cutoff == null -> "Provider listing • timing unverified"
        event -> "Provider listing • not a confirmed programme schedule"
        else -> "Channel feed • episode schedule unavailable"
    }

    /**
     * This has no '#' branch, so a channel group gets the idle caption.
     */
    fun caption(now: Long) = when {
        idle -> "Provider reports no event"
        expired(now) -> "Past provider event • schedule unavailable"
        event -> "Provider event • ${detail.ifBlank { "time unavailable" }}"
        else -> "Channel feed • schedule unavailable"
    }

    companion object {
        /**
         * Matches a leading two- or three-letter code, or one of the listed tokens, followed by a
         * colon.
         */
        private val shortPrefix = Regex("^(?:[A-Z]{2,3}|AT&T|PRIME|VIP):\\s*")
        /**
         * With station(), "(US) (ESPN)" becomes "US: ESPN".
         */
        private val stationBrackets = Regex("^\\(([A-Z]{2})\\)\\s*\\(([^)]+)\\)$")
        /**
         * With station(), "US (ESPN)" becomes "US: ESPN".
         */
        private val stationParentheses = Regex("^([A-Z]{2})\\s*\\(([^)]+)\\)$")
        private val pipeParts = Regex("\\s*\\|\\s*")
        private val numberedStation = Regex("\\d+\\)?$")
        /**
         * A trailingSlot match is rejected when its leading text is only one of these prefixes.
         */
        private val barePrefix = Regex(
            "(?i)^(?:[A-Z]{2,3}|NCAAF|NCAAB|NCAAM|NCAAW|AT&T|PRIME|VIP)$"
        )
        private val networkRelay = Regex(
            "(?i)^(?:ESPN[123U]?|ESPNU|ABC|CBS|NBC|FOX|CW|CBS SPORTS|BTN|" +
                "BIG TEN NETWORK|ACC NETWORK|SEC NETWORK|USA NETWORK|FS[12]|PEACOCK)" +
                "(?: HD| FHD| 4K)?$"
        )
        private val namedService = Regex(
            "(?i)^(flo(?:live|hockey|hoops|wrestling|grappling|swimming|rugby|" +
                "football|track|racing|bikes|cheer|volleyball|baseball|softball|marching)|" +
                "varsity):\\s*(.*)$"
        )
        /**
         * Markers that may open a pipe-separated name.
         */
        private val status = Regex("(?i)^(NEXT|LIVE|END|ENDED|UPCOMING)$")
        private val idleText = Regex(
            "(?i)^(?:-\\s*)?NO EVENT(?: STREAMING)?(?: NOW)?\\s*-?$"
        )
        /**
         * Group 1 runs through the first number and group 2 is the rest. "US: NBA 05: Lakers vs
         * Celtics" gives "US: NBA 05" and "Lakers vs Celtics".
         */
        private val slot = Regex(
            "(?i)^((?:[A-Z]{2}:\\s*)?(?:NFL|NBA|WNBA|NCAAF|NCAAB|NHL|MLB|MILB|" +
                "RUGBY|SUPERCROSS|PPV EVENT|FLO[^:|]*|DIRTVISION|MATCHROOM(?: EVENT)?|" +
                "CINEMA|CM|ESPN\\+|EXPN\\+|BTN\\+|MAX|DAZN|UFC|UEFA|BOXING|LIVE FOOTBALL|" +
                "SCOTTISH CUP|PDC(?: EVENT)?|FA PLAYER|TRILLER|PSF|SUPER LEAGUE PLUS)" +
                "[^:|]*?\\d+)\\s*:\\s*(.*)$"
        )
        /**
         * "Lakers vs Celtics : NBA 05" gives the title "Lakers vs Celtics" and the slot "NBA 05".
         * The slot can be at most four words before the number.
         */
        private val trailingSlot = Regex(
            "(?i)^(.*?)\\s*:\\s*((?:[A-Z][A-Z0-9+/-]*(?: [A-Z][A-Z0-9+/-]*){0,3})\\s+\\d+)\\s*$"
        )
        /**
         * "ppv event: 12 name: Title" gives the kind "ppv", the number "12" and the title "Title".
         */
        private val structuredEvent = Regex(
            "(?i)^([a-z+]+)(?: event)?:\\s*(\\d+)\\s+name:\\s*(.*)$"
        )
        private val decoration = Regex(
            "[\u1d3f\u1d2c\u1d42\u1d34\u1d30\u1d41\u2c7d\u1d35\u1d3e\u2076\u2070\u1da0\u1d56\u02e2\u00b3\u2078\u2074\u2070\u1d3e]+"
        )
        private val whitespace = Regex("\\s+")
        /**
         * Lets a ranked matchup such as "#5 Texas vs Alabama" escape the channel-group rule.
         */
        private val rankedMatch = Regex("(?i)^#\\d{1,3}\\s+.+?\\s+(?:vs\\.?|at)\\s+\\S")

        private fun clean(s: String) = s.replace(decoration, "").replace(whitespace, " ").trim()

        private fun station(s: String) = clean(s)
            .replace(stationBrackets, "$1: $2")
            .replace(stationParentheses, "$1: $2")

        fun parse(name: String): GuideLabel {
            val s = clean(name)
            // Only this path sets both cutoff and listingDay. The later paths set listingDay only
            // when no cutoff was found.
            NflSlotLabels.parse(s)?.let {
                return it.copy(
                    cutoff = SportsEventDate.anyChannelCutoff(s),
                    listingDay = ProviderGameDate.monthAndDay(s)
                )
            }
            // A '#' name that is not a ranked matchup becomes an idle channel-group label.
            if (s.startsWith('#') && !rankedMatch.containsMatchIn(s)) {
                return GuideLabel(
                    station = s,
                    title = "Channel group",
                    detail = "",
                    idle = true
                )
            }
            val parts = s.split(pipeParts).map { it.trim() }
            val marker = parts.first()
            // A cutoff from the whole name is preferred. An explicit day end is tried only when
            // that fails.
            val cutoff = SportsEventDate.anyChannelCutoff(s)
                ?: ProviderGameDate.explicitDayEnd(s)
            val listingDay = if (cutoff == null) ProviderGameDate.monthAndDay(s) else null

            // Joins the event detail and the service with " • " and drops blanks. The label is
            // idle when ProviderEventText reports the title as missing.
            fun parseEvent(kind: String, title: String, service: String = ""): GuideLabel {
                val event = ProviderEventText.split(title)
                return GuideLabel(
                    station = station(kind),
                    title = event.title,
                    detail = listOf(event.detail, service)
                        .filter { it.isNotBlank() }
                        .joinToString(" • "),
                    event = true,
                    cutoff = cutoff,
                    listingDay = listingDay,
                    idle = ProviderEventText.missing(event.title)
                )
            }

            namedService.matchEntire(s)?.let { match ->
                val raw = match.groupValues[1].lowercase()
                // "flohockey" becomes "FLO Hockey".
                val service = if (raw == "varsity") "Varsity" else
                    "FLO ${raw.removePrefix("flo").replaceFirstChar { it.uppercase() }}"
                return parseEvent(service, match.groupValues[2])
            }
            // In "LIVE | A vs B | 7PM | EXCLUSIVE | US: ESPN", the title is "A vs B" and the
            // station is "US: ESPN". The detail is "Live (provider)", then any event detail, then
            // "7PM", because the EXCLUSIVE part is dropped.
            if (parts.size >= 2 && (
                    status.matches(marker) || idleText.matches(marker)
                    )
            ) {
                val information = parts.drop(2)
                    .dropLast(1)
                    .filterNot { it.contains("EXCLUSIVE", ignoreCase = true) }
                val event = ProviderEventText.split(parts[1])
                return GuideLabel(
                    station = station(parts.last()),
                    title = if (idleText.matches(marker)) "No event listed" else event.title,
                    detail = (
                        listOf(
                            "${marker.lowercase().replaceFirstChar { it.uppercase() }} (provider)",
                            event.detail
                        ) + information
                        ).filter { it.isNotBlank() }.joinToString(" • "),
                    event = true,
                    ended = marker.equals("end", true) || marker.equals("ended", true),
                    idle = idleText.matches(marker) || ProviderEventText.missing(parts[1]),
                    cutoff = cutoff,
                    listingDay = listingDay
                )
            }
            structuredEvent.matchEntire(s)?.let { match ->
                return parseEvent(
                    "${match.groupValues[1]} ${match.groupValues[2]}",
                    match.groupValues[3]
                )
            }
            // For "US: NBA 05", the leading text "US" matches barePrefix, so the name is not read
            // as the title "US".
            trailingSlot.matchEntire(s)?.takeIf {
                !barePrefix.matches(it.groupValues[1].trim())
            }?.let { match ->
                return parseEvent(match.groupValues[2], match.groupValues[1])
            }
            slot.matchEntire(s)?.let { match ->
                val kind = match.groupValues[2].trim()
                // Slot text that is only a network name is not taken as an event title.
                if (!networkRelay.matches(kind)) {
                    return parseEvent(match.groupValues[1], kind)
                }
            }
            // "Event 12 | A vs B" becomes the station "Event 12" with the title "A vs B". Markers
            // containing "24/7" are kept as plain feeds.
            if (parts.size >= 2 && numberedStation.containsMatchIn(marker) &&
                !marker.contains("24/7")
            ) {
                return parseEvent(marker, parts.drop(1).joinToString(" • "))
            }
            // Fallback: the title is the name without its short prefix, with no detail, but the
            // timing data is kept.
            return GuideLabel(s, s.replace(shortPrefix, ""), "", cutoff = cutoff, listingDay = listingDay)
        }
    }
}
