package com.cyvevo.mytivimate

import java.time.Instant
import java.time.ZoneId

/** Central sports-specific replay and studio-show rules. */
object SportsBroadcast {
    /**
     * Word boundaries keep "repeat" from matching inside longer words such as "repeated".
     */
    private val replayTitle = Regex(
        """(?i)\b(?:replay|replays|re-run|rerun|repeat|rebroadcast|encore|""" +
        """highlights|classic match|classic game|condensed game)\b"""
    )

    // Description phrases that explicitly identify a recording.
    private val replayDescription = Regex(
        """(?i)(?:^|[.!?]\s+)(?:watch\s+)?(?:the\s+)?(?:highlights\s+""" +
        """(?:of|from)|(?:a\s+)?(?:replay|rerun|repeat|rebroadcast|""" +
        """recorded coverage)\s+(?:of|from)|relive\b)"""
    )

    /**
     * A bare "live" counts only at the very start followed by a colon, space or dash; elsewhere it
     * needs "live coverage" or "live broadcast".
     */
    private val live = Regex(
        """(?i)(?:^live\s*[: -]|\blive coverage\b|\blive broadcast\b)"""
    )

    // Studio/news/preview shows must not imply current game coverage.
    private val talk = Regex(
        """(?i)\b(?:pregame|pre-game|postgame|post-game|halftime|news|talk|""" +
        """sportscenter|boomer|insiders|fantasy|countdown|preview|analysis|""" +
        """interview|press conference|good morning|gameday|game day|""" +
        """total access|first take|get up|pat mcafee|dan patrick|""" +
        """rich eisen|the herd|undisputed|football focus|""" +
        """football night in america|nba today|nfl today|sports report|""" +
        """sports desk)\b"""
    )

    /** Event words expected when a title names a current contest. */
    private val contest = Regex(
        """(?i)\b(?:football|basketball|baseball|hockey|soccer|rugby|volleyball|""" +
        """tennis|golf|race|racing|grand prix|qualifying|match|tournament|""" +
        """championship|vs\.?|v(?=\.))\b"""
    )

    /** Known studio-program titles that guide metadata may miss. */
    private val studioTitles = Regex(
        """(?i)\b(?:the B1G show|(?:BTN|B1G) live|college football scoreboard|premier league mornings)\b"""
    )

    /** Guide genres used for sports panels and talk shows. */
    private val studioGenre = Regex(
        """(?i)\b(?:sports[ -]non[ -]event|sports[ -]talk|talk|news)\b"""
    )

    /** Recorded classic-sport packages some guide providers use as a genre. */
    private val replayGenre = Regex(
        """(?i)\b(?:classic sports?|classic sport event|classic boxing|replay|rebroadcast)\b"""
    )

    /** Indicates the title or description marks the programme as a recording. */
    fun replay(title: String, description: String = ""): Boolean =
        replayTitle.containsMatchIn(title) || replayDescription.containsMatchIn(description.trim())

    /** Indicates a known sports news/talk program rather than game coverage. */
    fun studio(title: String, genre: String = ""): Boolean =
        talk.containsMatchIn(title) || studioTitles.containsMatchIn(title) ||
        studioGenre.containsMatchIn(genre)

    /** Detects *classic* sports explicitly. */
    fun recordedSport(genre: String): Boolean = replayGenre.containsMatchIn(genre)

    /** Identifies on-air game coverage only when the wording names an event. */
    fun liveGame(title: String, description: String = ""): Boolean {
        // Replays and studio titles are rejected before live wording is checked, so "Live: NFL
        // Today" is not a game.
        if (replay(title, description) || studio(title)) return false
        val text = "$title $description"
        // Without a contest word, a "Team at Team" or "Team v Team" shape in the title counts,
        // after dropping a leading "Live: ".
        return live.containsMatchIn(text) &&
            (contest.containsMatchIn(text) ||
             Regex("""(?i)[a-z]+ (?:at|v) [a-z]+""").containsMatchIn(title.removePrefix("Live: ")))
    }

    /** True through 4:00 AM of a sports broadcast day that starts at 5:00 PM. */
    fun tonight(start: Long, now: Long, zone: ZoneId): Boolean {
        val current = Instant.ofEpochMilli(now).atZone(zone)
        // Before 4 AM the broadcast day is still yesterday: at 01:30 on the 10th the window runs
        // 17:00 on the 9th to 04:00 on the 10th.
        val day = current.toLocalDate().minusDays(if (current.hour < 4) 1 else 0)
        val begin = day.atTime(17, 0).atZone(zone).toInstant().toEpochMilli()
        val end = day.plusDays(1).atTime(4, 0).atZone(zone).toInstant().toEpochMilli()
        // Begin is inclusive and end exclusive, so a start at exactly 04:00 is not tonight.
        return start in begin until end
    }
}
