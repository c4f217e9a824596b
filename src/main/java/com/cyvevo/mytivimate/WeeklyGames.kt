package com.cyvevo.mytivimate

import java.text.Normalizer
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Gathers league grouping, week-window filtering, feed labelling and channel ordering for the
 * weekly sports schedule; it holds no mutable state, only precompiled patterns.
 */
internal object WeeklyGames {
    /**
     * Each guide key maps to the set of leagues that share it, so one key can stand for several
     * leagues.
     */
    val groups: Map<String, Set<GameLeague>> = GameLeague.entries.groupBy { it.guideKey }.mapValues { it.value.toSet() }
    /**
     * A key counts as supported if it names a league group, or if its parent in the guide
     * hierarchy is "builtin:pro".
     */
    fun supported(key: String) = key in groups || GuideSportsHierarchy.parent(key) == "builtin:pro"
    /**
     * Keeps games in state "in" that started at or before `at` and are still usable. Each becomes
     * an entry on a placeholder channel "schedule:<key>". Unlike upcomingRows, this does not
     * deduplicate or sort.
     */
    fun liveRows(snapshot: GameSchedules.Snapshot, at: Long): List<SportsSchedule.Entry> =
        snapshot.games.filter { it.state == "in" && it.start <= at && it.usable(at) }.map {
            SportsSchedule.Entry(Channel("schedule:${it.key}", "No channel match", "", ""), it.title, scheduledGame = it)
        }

    /**
     * Upcoming games must be "pre", start strictly after `at` and before the Friday cutoff.
     * distinctBy keeps the first game per key, before sorting by start.
     */
    fun upcomingRows(snapshot: GameSchedules.Snapshot, at: Long, leagues: Set<GameLeague>): List<SportsSchedule.Entry> {
        val end = endOfWeek(at)
        return snapshot.games
            .filter { it.league in leagues && it.state == "pre" && it.start > at && it.start < end && it.usable(at) }
            .distinctBy { it.key }
            .sortedBy { it.start }
            .map { SportsSchedule.Entry(Channel("schedule:${it.key}", "No channel match", "", ""), it.title, scheduledGame = it) }
    }

    /**
     * Refreshes provider data only for the leagues asked for: NFL labels and guide when NFL is
     * present, event names when any other league is present. It then refreshes schedules and
     * builds the agenda.
     */
    fun discover(
        repo: Repository,
        schedules: GameSchedules,
        manual: ManualSports,
        visible: List<Channel>,
        leagues: Set<GameLeague>,
        programmes: (Channel) -> List<Programme>,
    ): SportsSchedule.Sections? {
        if (GameLeague.NFL in leagues) {
            repo.refreshNflLabels()
            repo.refreshNflProviderGuide()
        }
        if (leagues.any { it != GameLeague.NFL }) repo.refreshSportsEventNames()
        val snapshot = schedules.refresh(System.currentTimeMillis(), weekLeagues = leagues)
        // Read after the refresh, so the week window and usability checks use the time once
        // refreshing has finished.
        val now = System.currentTimeMillis()
        val end = endOfWeek(now)
        val games = snapshot.games.filter { it.league in leagues && it.start < end && it.usable(now) }
        // Nothing usable and the refresh failed: report failure instead of an empty schedule.
        if (games.isEmpty() && snapshot.failures > 0) return null
        val ids = visible.mapTo(HashSet()) { it.id }
        // With no games, channel filtering is skipped, but sections and agenda are still built
        // from an empty channel list.
        val channels = if (games.isEmpty()) emptyList()
        else repo.channels.filter { it.id in ids && SportsScope.allowed(it) }
        val sections = SportsSchedule.build(channels, now, programmes = programmes)
        val agenda = GameAgenda.build(games, channels, sections, now)
            .let { if (GameLeague.NBA in leagues) NbaStations.add(it, channels, now, programmes) else it }
        // Manual assignments are applied last, on top of the generated agenda.
        return manual.apply(agenda, channels, now)
    }
    // Explains why a feed is offered for a game; null when the guide shows something else at game time.
    fun matchLabel(
        game: ScheduledGame,
        feed: SportsSchedule.Entry,
        channel: Channel,
        now: Long,
        listings: List<Programme>,
    ): String? {
        // A channel without a URL never gets a label.
        if (channel.url.isBlank()) return null
        val live = game.state == "in"
        // For a live game, the programme must be airing now. It must also appear in this channel's
        // listings. A null guide passes, because the `!= false` test accepts null.
        val programme = feed.programme?.takeIf {
            (!live || (now in it.start until it.end && it.start <= now)) && it in listings &&
                it.guide?.let { guide -> !guide.stale && !guide.notLive } != false
        }
        return when {
            programme != null ->
                programme.guide?.let { "${it.source} schedule matches teams and time · playback unverified" }
                    ?: "Guide matches teams and time"
            feed.note == "Manual · this game only" -> "Your assignment for this game"
            // Used only when the feed has no programme. For a live game, nothing may be airing on
            // the channel right now.
            feed.programme == null && feed.note.startsWith("Provider event name") &&
                (!live || listings.none { now in it.start until it.end && it.start <= now }) ->
                "Provider lists this matchup"
            // The reference time is now for live games and game start otherwise. The channel's
            // listings must be empty at that moment.
            feed.note == "Scheduled broadcaster · feed unverified" &&
                CollegeNetworkFeeds.matches(game, channel) &&
                listings.none { (if (live) now else game.start) in it.start until it.end } ->
                feed.note
            feed.note in listOf("Team station · coverage unconfirmed", "Scheduled NBA broadcaster · coverage unconfirmed") &&
                listings.none {
                    (if (live) now else game.start) in it.start until it.end
                } -> feed.note
            else -> null
        }
    }

    /**
     * NFKC folds full-width characters and uppercase removes case, so "Fhd" and "ＦＨＤ" both reach
     * tier 3. Tiers are checked highest first: "ESPN 4K 1080P" gives 4. An SD tag gives 0, below
     * an untagged name's 1.
     */
    internal fun quality(name: String): Int {
        val probe = Normalizer.normalize(name, Normalizer.Form.NFKC).uppercase(Locale.ROOT)
        return when {
            uhd.containsMatchIn(probe) -> 4
            fullHd.containsMatchIn(probe) -> 3
            hd.containsMatchIn(probe) -> 2
            sd.containsMatchIn(probe) -> 0
            else -> 1
        }
    }

    /**
     * next(FRIDAY) is strictly after today. On Thursday the cutoff is the coming midnight into
     * Friday; on Friday it is seven days later.
     */
    fun endOfWeek(now: Long, zone: ZoneId = ZoneId.systemDefault()) =
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            .with(TemporalAdjusters.next(DayOfWeek.FRIDAY))
            .atStartOfDay(zone).toInstant().toEpochMilli()
    /**
     * Applies the same rules as upcomingRows, but to built sections, and lets the caller move the
     * cutoff.
     */
    fun upcoming(sections: SportsSchedule.Sections, now: Long, leagues: Set<GameLeague>, until: Long = endOfWeek(now)) =
        sections.upcoming
            .filter { item -> item.scheduledGame?.let { it.league in leagues && it.state == "pre" && it.usable(now) && it.start > now && it.start < until } == true }
            .distinctBy { it.key }.sortedBy { it.start }
    // Buckets: 4K same-sport feeds, other same-sport feeds, unrelated feeds, then broadcast affiliates and locals.
    fun <T> stationOrder(entry: SportsSchedule.Entry, items: List<T>, channel: (T) -> Channel): List<T> {
        // Fewer than two items need no reordering.
        if (items.size < 2) return items
        val college = entry.competitionLevel == "College"
        // College sports other than football and basketball leave the order unchanged, through the
        // early return inside the when.
        val collegeSport = when {
            !college -> null
            entry.sportCategory == "Football" -> collegeFootball
            entry.sportCategory == "Basketball" -> collegeBasketball
            else -> return items
        }
        // Non-college entries are reordered only when they are Pro or carry an official game.
        if (!college && entry.competitionLevel != "Pro" && entry.officialGame == null) return items
        // The league falls back in this order: the scheduled game, the entry's own league, "NFL"
        // for official games, then a pro-league match in the title and then in the channel group.
        val league = entry.scheduledGame?.league?.name ?: entry.league ?: when {
            entry.officialGame != null -> "NFL"
            else -> SportsFilter.pro.find(entry.title)?.value ?: SportsFilter.pro.find(entry.channel.group)?.value
        }
        // The league must end at a word boundary or a digit. "NFL" matches "NFL2" but not "NFLX".
        val leaguePattern = league?.let { Regex("(?i)\\b${Regex.escape(it)}(?=\\b|\\d)") }
        val groups = List(4) { mutableListOf<T>() }
        items.forEach {
            val item = channel(it)
            val station = GuideLabel.parse(item.name).station
            val collegeName = if (college) CollegeNetworkFeeds.collegeRelayName(item.name) else null
            // College relay channels never count as same-sport. Station and group are tested
            // against the sport pattern or the general college pattern.
            val channelSport = collegeSport != null && collegeName == null && listOf(station, item.group).any {
                collegeSport.containsMatchIn(it) || generalCollegeFeed.containsMatchIn(it)
            }
            val sameSport = channelSport || (!college && leaguePattern?.containsMatchIn(station) == true)
            val category = collegeName ?: station
            // Affiliates and locals are checked first, so "WABC 4K" still lands in the last
            // bucket.
            val rank =
                if (affiliate.containsMatchIn(category) || affiliate.containsMatchIn(item.group) || local.containsMatchIn(item.group))
                    3
                else if (!sameSport) 2
                else if (quality(station) == 4) 0
                else 1
            groups[rank] += it
        }
        // Buckets are joined in order, and items keep their input order within each bucket.
        return groups.flatten()
    }

    /**
     * Duplicate ids keep their first channel. Order is quality descending, then favorites, then
     * name ignoring case.
     */
    fun ranked(channels: List<Channel>, favorites: Set<String>) = channels
        .distinctBy { it.id }
        .sortedWith(compareByDescending<Channel> { quality(GuideLabel.parse(it.name).station) }
            .thenByDescending { it.id in favorites }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    fun live(sections: SportsSchedule.Sections, now: Long, leagues: Set<GameLeague>) = sections.now
        .filter { item -> item.scheduledGame?.let { it.league in leagues && it.state == "in" && it.start <= now && it.usable(now) } == true }
        .distinctBy { it.key }
        .sortedBy { it.start }

    /**
     * Allows an optional K/W call-sign prefix and a trailing digit ("KNBC", "FOX 5"). It excludes
     * network-branded names such as "FOX SPORTS" or "NBC NEWS".
     */
    private val affiliate = Regex("(?i)\\b[KW]?(?:ABC|NBC|CBS|FOX)(?=\\b|\\d)(?!\\s*(?:SPORTS?|NEWS|BUSINESS|WEATHER|NATION))")
    private val local = Regex("(?i)\\bLOCALS?\\b")
    private val collegeFootball =
        Regex("(?i)\\b(?:NCAAFB?|CFB|FBS|FCS|(?:NCAA|COLLEGE) FOOTBALL)(?=\\b|\\d)")
    private val collegeBasketball = Regex(
        "(?i)\\b(?:NCAAB|NCAAM|NCAAW|NCAAMB|NCAAWB|CBB|WCBB|(?:NCAA|COLLEGE) BASKETBALL)(?=\\b|\\d)"
    )
    private val generalCollegeFeed = Regex(
        "(?i)\\b(?:FLO\\s*COLLEGE|(?:NCAA|COLLEGE)(?:\\s+(?:PPV|EVENTS?|4K|UHD|\\d+)|\\s*[:|]|$))"
    )
    /**
     * No case flag is needed, because quality matches against text that is already uppercased.
     */
    private val uhd = Regex("\\b(?:8K|4K|UHD|2160P|3840P)\\b")
    private val fullHd = Regex("\\b(?:FHD|FULL HD|1080[PI]?)\\b")
    private val hd = Regex("\\b(?:HD|720P?)\\b")
    private val sd = Regex("\\b(?:SD|480[PI]?|576[PI]?)\\b")
}
