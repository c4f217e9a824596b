/*
 * Picks the TV channels that may carry a scheduled game, attaches guide evidence to a schedule
 * entry, and ranks the channel options shown for it. match, collegePriority and nbaFallback follow
 * the same path: they check the game is current, narrow the channel list with candidates, and read
 * guide programmes near kickoff. They then pass those programmes to GameAgenda or NbaStations and
 * return the rebuilt entry for the same game, or the input entry if none is found. options ranks
 * the cached alternatives by their match label. Timing strings go to the shared volatile
 * lastTiming or to a per-thread value.
 */
package com.cyvevo.mytivimate

import java.text.Normalizer

/** Finds the channels that may carry a scheduled game. */
object GameStations {
    /**
     * Written only by match; volatile so other threads read the latest string.
     */
    @Volatile
    internal var lastTiming = ""
        private set
    /**
     * Thread-local, so only the thread that ran collegePriority sees its timing; empty if it never
     * ran there.
     */
    internal val lastPriorityTiming: String
        get() = priorityTiming.get().orEmpty()
    private val priorityTiming = ThreadLocal<String>()
    /**
     * Runs of anything other than lowercase letters and digits become one space, so "Fox Sports-1"
     * normalizes to "fox sports 1".
     */
    private val nonWords = Regex("[^a-z0-9]+")
    /**
     * After NFD decomposition this strips combining marks, so accented letters keep only their
     * base letter.
     */
    private val marks = Regex("\\p{M}+")
    /**
     * Team tokens equal to these words are ignored because many team names share them.
     */
    private val common = setOf(
        "state", "university", "college", "football", "basketball",
        "north", "south", "east", "west", "saint"
    )
    /**
     * Keys are normalized network names from the schedule, and values are the channel-name
     * fragments that count as that network; "Big Ten Network" maps to btn, big ten network and
     * b1g.
     */
    private val linear = mapOf(
        "abc" to listOf("abc"), "nbc" to listOf("nbc"),
        "cbs" to listOf("cbs"), "fox" to listOf("fox"), "espn" to listOf("espn"),
        "espn2" to listOf("espn2"), "espnu" to listOf("espnu"), "fs1" to listOf("fs1", "fox sports 1"),
        "fs2" to listOf("fs2", "fox sports 2"), "btn" to listOf("btn", "big ten network", "b1g"),
        "big ten network" to listOf("btn", "big ten network", "b1g"), "accn" to listOf("accn", "acc network"),
        "acc network" to listOf("accn", "acc network"), "secn" to listOf("secn", "sec network"),
        "sec network" to listOf("secn", "sec network"), "cbssn" to listOf("cbssn", "cbs sports"),
        "cbs sports network" to listOf("cbssn", "cbs sports"),
        "usa" to listOf("usa network"), "usa network" to listOf("usa network"),
        "usa net" to listOf("usa network"), "tnt" to listOf("tnt"),
        "tbs" to listOf("tbs"), "trutv" to listOf("trutv"),
        "cw" to listOf("cw"), "the cw" to listOf("cw")
    )
    /**
     * Schedule networks matching this (for example "ESPN +") are dropped before mapping to linear
     * channels.
     */
    private val streaming = Regex("(?i)ESPN\\s*\\+|EXPN\\s*\\+|BTN\\s*\\+")
    // Brands whose "+" channels are streaming-only feeds.
    private val streamingBrands = listOf("ESPN", "EXPN", "BTN")

    /**
     * Identity ignores state and fetch time, so the same game fetched twice still compares equal.
     */
    fun sameGame(a: ScheduledGame?, b: ScheduledGame?) =
        a != null && b != null && a.key == b.key && a.start == b.start && a.home.id == b.home.id &&
            a.away.id == b.away.id

    /**
     * Compares every field except fetched, and both games must be usable at the given time.
     */
    internal fun sameLookup(a: ScheduledGame?, b: ScheduledGame?, at: Long) =
        a != null && b != null && a.usable(at) && b.usable(at) && a.copy(fetched = 0L) == b.copy(fetched = 0L)

    private fun prefixes(league: GameLeague) =
        league.slotPrefixes

    /**
     * True when the game is usable and the newest fetch of its key, if any is at least as new, is
     * still the same game, usable, and in the same state; with no such fetch, true.
     */
    fun current(game: ScheduledGame, games: List<ScheduledGame>, at: Long) =
        game.usable(at) && (games.filter { it.key == game.key && it.fetched >= game.fetched }
            .maxByOrNull { it.fetched }?.let { fresh -> sameGame(game, fresh) && fresh.usable(at) && fresh.state == game.state } ?: true)

    @Throws(InterruptedException::class)
    fun candidates(
        game: ScheduledGame, channels: List<Channel>, known: Set<String> = emptySet(),
        includeTeams: Boolean = true, includeNetworks: Boolean = true
    ): List<Channel> {
        // Team tokens skip short and generic words.
        val home = if (includeTeams) tokens(game.home) else emptySet()
        val away = if (includeTeams) tokens(game.away) else emptySet()
        // Networks are mapped by normalized name, and any name missing from linear contributes
        // nothing.
        val nets = game.networks.filterNot(streaming::containsMatchIn)
        val mapped = nets.flatMap { linear[normalized(it)].orEmpty() }.distinct()
        // Each mapped name yields three spellings matched case-sensitively below, for example "FOX
        // SPORTS 1", "fox sports 1" and "Fox Sports 1".
        val forms = mapped.flatMap { listOf(it.uppercase(), it, it.split(' ').joinToString(" ") { part ->
            part.replaceFirstChar { first -> first.titlecase() }
        }) }.distinct()
        val channelPrefixes = prefixes(game.league)
        // First letters of each prefix in both cases allow a cheap check before the
        // case-insensitive startsWith; each prefix must be non-empty for it[0].
        val prefixMarkers = channelPrefixes.flatMap { listOf(it[0], it[0].lowercaseChar()) }.toSet()
        // Known feeds and league slot channels always qualify; others need a network or both teams.
        return channels.filter { channel ->
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            if (channel.id in known) return@filter true
            val name = channel.name.trimStart()
            if (name.firstOrNull() in prefixMarkers && channelPrefixes.any { name.startsWith(it, true) }) return@filter true
            if (includeNetworks) {
                // The case-insensitive check on mapped names applies only when team matching is
                // on; otherwise only the exact spellings count.
                val networkMatch = forms.any(name::contains) || (
                    includeTeams && mapped.any { name.contains(it, true) }
                )
                // A network match is rejected when the name has a '+' and contains ESPN, EXPN or
                // BTN in any case.
                if (networkMatch && !(name.contains('+') && streamingBrands.any { name.contains(it) || name.contains(it, true) })) {
                    return@filter true
                }
            }
            if (!includeTeams) return@filter false
            val lower = name.lowercase()
            // Both teams need at least one token in the lowercased name, so a single team's
            // station does not qualify here.
            home.any { lower.contains(it) } && away.any { lower.contains(it) }
        }
    }

    /**
     * Keeps channels already cached as alternatives whose name and EPG id are unchanged, in the
     * order of channels.
     */
    fun currentFeeds(entry: SportsSchedule.Entry, channels: List<Channel>): List<Channel> {
        val cached = entry.alternatives.associateBy { it.channel.id }
        return channels.filter { cached[it.id]?.channel.let { fresh -> fresh != null && it.name == fresh.name && it.epgId == fresh.epgId } }
    }

    @Throws(InterruptedException::class)
    fun nbaFallback(
        entry: SportsSchedule.Entry, games: List<ScheduledGame>, channels: List<Channel>, at: Long,
        read: (Channel) -> List<Programme>
    ): SportsSchedule.Entry {
        // Only a current NBA game is handled; anything else returns the entry unchanged.
        val game = entry.scheduledGame?.takeIf {
            it.league == GameLeague.NBA && current(it, games, at)
        } ?: return entry
        // Any listed game with the same key is replaced by this game, placed last, and then only
        // usable NBA games are kept.
        val schedule = (games.filterNot { it.key == game.key } + game)
            .filter { it.league == GameLeague.NBA && it.usable(at) }
        // Each game gets a placeholder row whose channel id is "schedule:" plus the game key.
        val rows = schedule.map { SportsSchedule.Entry(Channel("schedule:${it.key}", "No channel match", "", ""), it.title, scheduledGame = it) }
        // With both flags off and no known ids, only league slot-prefixed channels pass.
        val feeds = candidates(game, channels, includeTeams = false, includeNetworks = false)
        // Games in state "in" become now rows, "pre" become upcoming rows, and the third section
        // is empty.
        val matched = NbaStations.add(SportsSchedule.Sections(
            rows.filter { it.scheduledGame!!.state == "in" },
            rows.filter { it.scheduledGame!!.state == "pre" },
            emptyList()
        ), feeds, at, read)
        return (matched.now + matched.upcoming).firstOrNull { sameGame(it.scheduledGame, game) } ?: entry
    }

    @Throws(InterruptedException::class)
    fun collegePriority(
        entry: SportsSchedule.Entry, games: List<ScheduledGame>, channels: List<Channel>, at: Long,
        read: (Channel) -> List<Programme>
    ): SportsSchedule.Entry {
        // Reset first so an early return leaves an empty timing rather than a previous call's
        // value.
        priorityTiming.set("")
        val started = System.nanoTime()
        val game = entry.scheduledGame?.takeIf { it.league.level == "College" && current(it, games, at) }
            ?: return entry
        val channelPrefixes = prefixes(game.league)
        // Only network and slot channels are considered, and a slot-prefixed channel stays only if
        // CollegeNetworkFeeds accepts it for this game.
        val feeds = candidates(game, channels, includeTeams = false).filter { channel ->
            channelPrefixes.none { channel.name.trimStart().startsWith(it, ignoreCase = true) } ||
                CollegeNetworkFeeds.matches(game, channel)
        }
        val selected = System.nanoTime()
        // With no feed to check, cached alternatives are cleared.
        if (feeds.isEmpty()) return entry.copy(alternatives = emptyList())
        val schedule = (games.filterNot { it.key == game.key } + game).filter { it.usable(at) }
        val sections = SportsSchedule.build(feeds, at) { channel ->
            read(channel).filter {
                // For a 19:00 start, programmes starting from 17:30 to 20:30 qualify if they end
                // after 19:00; one running 17:30–19:00 is excluded.
                it.start >= game.start - 90 * 60_000L && it.start <= game.start + 90 * 60_000L &&
                    it.end > game.start
            }
        }
        val evidence = System.nanoTime()
        var returnedTiming = ""
        // The callback captures GameAgenda's own timing text, which is appended after the agenda
        // figure.
        val finalSections = GameAgenda.build(schedule, feeds, sections, at) { timings ->
            returnedTiming = timings
        }
        // Nanosecond differences are divided down to whole milliseconds.
        priorityTiming.set(
            "relays=${feeds.size}, select=${(selected - started) / 1_000_000}ms, " +
                "evidence=${(evidence - selected) / 1_000_000}ms, " +
                "agenda=${(System.nanoTime() - evidence) / 1_000_000}$returnedTiming"
        )
        return (finalSections.now + finalSections.upcoming).firstOrNull { sameGame(it.scheduledGame, game) } ?: entry
    }

    fun options(entry: SportsSchedule.Entry, channels: List<Channel>, favorites: Set<String>,
                at: Long, read: (Channel) -> List<Programme>
    ): List<Pair<Channel, String>> {
        // An unusable game has no options.
        val game = entry.scheduledGame?.takeIf { it.usable(at) } ?: return emptyList()
        val cached = entry.alternatives.associateBy { it.channel.id }
        // currentFeeds returns only ids present in cached, so getValue finds each; channels with
        // no label are dropped.
        val matched = WeeklyGames.ranked(currentFeeds(entry, channels), favorites).mapNotNull { channel ->
            WeeklyGames.matchLabel(game, cached.getValue(channel.id), channel, at, read(channel))?.let { channel to it }
        }
        // sortedBy is stable, so stationOrder's order holds within a rank: teams-and-time and
        // native guide labels rank 0, assignment 1, provider 2, unknown labels 3, team station 4.
        return WeeklyGames.stationOrder(entry, matched) { it.first }.sortedBy {
            when (it.second) {
                "Guide matches teams and time" -> 0
                "Your assignment for this game" -> 1
                in NativeGuideSource.entries.map {
                    "${it.label} schedule matches teams and time · playback unverified"
                } -> 0
                "Provider lists this matchup" -> 2
                "Team station · coverage unconfirmed" -> 4
                else -> 3
            }
        }
    }

    @Throws(InterruptedException::class)
    fun match(
        entry: SportsSchedule.Entry, games: List<ScheduledGame>, channels: List<Channel>,
        at: Long, includeTeams: Boolean = true, includeNetworks: Boolean = true,
        read: (Channel) -> List<Programme>
    ): SportsSchedule.Entry {
        val selectStarted = System.nanoTime()
        val game = entry.scheduledGame ?: return entry
        // A stale or superseded game loses its alternatives.
        if (!current(game, games, at)) { return entry.copy(alternatives = emptyList()) }
        // Channels already listed as alternatives pass candidates unconditionally.
        val known = entry.alternatives.mapTo(HashSet()) { it.channel.id }
        val feeds = candidates(game, channels, known, includeTeams, includeNetworks).also {
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
        }
        val evidenceStarted = System.nanoTime()
        val selectMillis = (evidenceStarted - selectStarted) / 1_000_000
        // The schedule puts this game last and replaces any other fetch with the same key, then
        // drops unusable games.
        val schedule = (games.filterNot { it.key == game.key } + game).filter { it.usable(at) }
        val sections = SportsSchedule.build(feeds, at) { channel ->
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            read(channel).filter { it.start >= game.start - 90 * 60_000L && it.start <= game.start + 90 * 60_000L && it.end > game.start }
        }
        val agendaStarted = System.nanoTime()
        val evidenceMillis = (agendaStarted - evidenceStarted) / 1_000_000
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        // NBA results also get NbaStations feeds added after the agenda is built.
        val withEvidence = GameAgenda.build(schedule, feeds, sections, at).let {
            if (game.league == GameLeague.NBA) NbaStations.add(it, feeds, at, read) else it
        }
        val agendaMillis = (System.nanoTime() - agendaStarted) / 1_000_000
        // Overwritten only when a call gets this far, so early returns keep the previous timing.
        lastTiming = "candidates=${feeds.size}/${channels.size}, games=${schedule.size}, " +
            "select=${selectMillis}ms, evidence=${evidenceMillis}ms, match=${agendaMillis}"
        return (withEvidence.now + withEvidence.upcoming).firstOrNull { sameGame(it.scheduledGame, game) } ?: entry
    }

    private fun normalized(value: String) =
        Normalizer.normalize(value, Normalizer.Form.NFD).replace(marks, "")
            .lowercase().replace(nonWords, " ").trim()

    private fun tokens(team: GameTeam) =
        (team.aliases + CollegeTeamNames.aliases(team)).flatMap { normalized(it).split(' ') }
            .filter { it.length >= 4 && it !in common }.toSet()
}
