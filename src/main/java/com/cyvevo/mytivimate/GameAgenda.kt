/*
 * Matches scheduled games to channels from three sources (guide airings, channels whose names read
 * as events, and college relay feeds), then turns each game into one schedule row that lists its
 * matched channels. build collects links per game key league by league, drops channels claimed by
 * more than one game, and splits the rows into live and later sections. Team recognition runs
 * through normalize and an alias index built per set of league teams. Those indexes are kept
 * across calls in a small shared cache, and per-call maps cache text-to-team lookups. candidates
 * and primaryPair turn a text into an unordered pair of team ids and keep only the league games
 * with that pair near the source's time.
 */
package com.cyvevo.mytivimate

import java.text.Normalizer
import kotlin.math.abs

object GameAgenda {
    /**
     * Links provider guide airings, provider event channels and college relay
     * channels to scheduled games, then returns the current and later game rows.
     *
     * Guide airings are linked by their teams plus broadcast time. Event-name and
     * relay links are labelled as unverified feeds.
     */
    fun build(
        games: List<ScheduledGame>,
        channels: List<Channel>,
        guide: SportsSchedule.Sections,
        at: Long,
        timing: ((String) -> Unit)? = null
    ): SportsSchedule.Sections {
        // The clock and timings are only used when timing is non-null; each phase call appends the
        // milliseconds since the previous call and restarts the clock.
        var clock = System.nanoTime()
        val timings = StringBuilder()
        fun phase(name: String) {
            timing ?: return
            val now = System.nanoTime()
            timings.append("$name=${(now - clock) / 1_000_000}")
            clock = now
        }
        // Duplicate keys keep their first game, so evidence has exactly one map per key; the later
        // getValue calls rely on every linked game's key being present.
        val usableGames = games.filter { it.usable(at) }.distinctBy { it.key }
        // Insertion-ordered maps matter because the first channel linked to a game becomes its
        // row's primary channel when rows are built.
        val evidence = usableGames.associate { it.key to linkedMapOf<String, SportsSchedule.Entry>() }
        // If two allowed channels share an id, associateBy keeps the later one.
        val available = channels.asSequence()
            .filter(SportsScope::allowed)
            .associateBy(Channel::id)
        // An item with alternatives is replaced by them, and an item without any stands for
        // itself; replays, studio shows and channels outside available are then removed.
        val airings = (guide.now + guide.upcoming).flatMap { item ->
            item.alternatives.ifEmpty { listOf(item) }
        }.filter { item ->
            item.channel.id in available &&
                !item.replay &&
                !SportsBroadcast.studio(
                    item.title,
                    item.programme?.guide?.sport.orEmpty()
                )
        }
        // Airings of the same programme are grouped so that one decision links every channel
        // showing it; the group's first airing stands in for the whole group.
        val programmeGroups = airings.filter { it.programme != null }
            .groupBy { it.programme!! }
        val airingGroups = programmeGroups.values.toList()

        data class Named(
            val channel: Channel,
            val title: String,
            val time: Long?,
            val category: String,
            val level: String
        )

        // A channel qualifies when its name parses as an event or begins with a league slot prefix
        // followed by a number. Parsed event titles are used as they are; slot channels keep their
        // raw name as the title.
        val providerEvents = available.values.mapNotNull { source ->
            val label = GuideLabel.parse(source.name)
            val numberedMatchdayFeed = namedSlot.containsMatchIn(source.name)
            if ((label.event || numberedMatchdayFeed) && !label.blank(at) &&
                !SportsBroadcast.replay(label.title) &&
                !SportsBroadcast.studio(label.title)
            ) {
                val entry = SportsSchedule.Entry(source, label.title)
                Named(
                    source,
                    if (label.event) label.title else source.name,
                    label.cutoff?.takeIf {
                        // The cutoff is kept only when the name holds a clock time such as 7:30
                        // and ProviderGameDate.zoned accepts it. Otherwise time is null, and the
                        // event match falls back to a date check.
                        matchdayFeedDate.containsMatchIn(source.name) && ProviderGameDate.zoned(source.name)
                    },
                    entry.sportCategory,
                    entry.competitionLevel
                )
            } else null
        }
        phase("prepare")
        val teamText = HashMap<String, String>()
        // With no available channels nothing can be linked, so the loop stops and every game keeps
        // an empty evidence map.
        for ((league, games) in usableGames.groupBy(ScheduledGame::league)) {
            if (available.isEmpty()) break
            val leagueSport = league.sport
            val leagueLevels = setOf(league.level, "Unclassified")
            // This pre-check skips building an alias index when no guide group or provider event
            // could fit this league's sport and level.
            val guideCandidate = airingGroups.any { candidate ->
                val entry = candidate.first()
                entry.sportCategory == leagueSport &&
                    entry.competitionLevel in leagueLevels
            }
            val providerCandidate = providerEvents.any { event ->
                (event.category == "Other / Unclassified" || event.category == leagueSport) &&
                    event.level in leagueLevels
            }
            if (!guideCandidate && !providerCandidate) continue
            val collegeLeague = league.level == "College"
            val aliasIndex = this.aliasIndex(collegeLeague, games.flatMap {
                listOf(it.home, it.away)
            })
            phase("${league.name} aliases")
            // teamTexts is per league because each league has its own alias index, while teamText
            // only caches normalize output, so it is shared by all leagues.
            val teamTexts = HashMap<String, Set<String>>()
            // The key is an unordered set of ids, so home and away order in a text does not
            // matter; a game whose two ids are equal gives a one-element key that candidates never
            // looks up.
            val rowsByPair = games.groupBy { setOf(it.home.id, it.away.id) }
            for (group in airingGroups) {
                val first = group.first()
                if (first.sportCategory != league.sport ||
                    first.competitionLevel !in setOf(league.level, "Unclassified")
                ) continue
                val programme = first.programme!!
                val provider = programme.guide
                if (provider != null && (provider.notLive || provider.stale)) continue

                // Women and men are matched as whole words, so the men pattern does not fire on
                // "women": the word boundary before "m" fails because it follows "o".
                val providerMetadata = programme.guide?.let { g -> normalize("${g.league} ${g.sport}") }.orEmpty()
                if ((!league.womenCompetition && women.containsMatchIn(providerMetadata)) ||
                    (league.womenCompetition && men.containsMatchIn(providerMetadata)) ||
                    (programme.guide != null && SportsFilter.contradictsSport(first.title, league.sport))
                ) continue
                // Up to three pairs are resolved: from the title, from the description's lead
                // text, and from the guide's team list when it has exactly two teams.
                val providerPair = primaryPair(teamTexts, aliasIndex, teamText, first.title)
                val description = ProgrammeMatchText.lead(programme.description)
                val descriptionPair = description?.let {
                    primaryPair(teamTexts, aliasIndex, teamText, it)
                }
                val providerTeams = programme.guide?.teams
                    ?.takeIf { it.size == 2 }?.joinToString(" vs ")
                val supplierPair = providerTeams?.let {
                    primaryPair(teamTexts, aliasIndex, teamText, it)
                }
                // The guide names two teams, but the title has match parts that resolve to no
                // single pair, so the title is taken to describe some other match.
                val teamless = supplierPair != null && providerPair == null &&
                    ProgrammeMatchText.parts(first.title).isNotEmpty()
                val contradiction = supplierPair != null &&
                    ((providerPair != null && providerPair != supplierPair) ||
                        (descriptionPair != null && descriptionPair != supplierPair))
                val descriptionContradiction = providerPair != null &&
                    descriptionPair != null && providerPair != descriptionPair
                // Conflicting pairs from the title, description or guide teams link nothing.
                val timed = when {
                    teamless -> emptyList()
                    contradiction || descriptionContradiction -> emptyList()
                    // A guide team pair takes priority over the title pair; the guide league is
                    // added to the text so that candidates' women and men check sees it.
                    supplierPair != null -> candidates(
                        league, rowsByPair, teamTexts, aliasIndex, teamText,
                        "${first.title} ${programme.guide?.league.orEmpty()}",
                        programme.start, programme.end, supplierPair
                    )
                    providerPair != null -> candidates(
                        league, rowsByPair, teamTexts, aliasIndex, teamText,
                        first.title, programme.start, programme.end, providerPair
                    )
                    // When no pair was resolved, a description that ProgrammeMatchText excludes
                    // stops the group from linking.
                    description != null && ProgrammeMatchText.excluded(description) -> emptyList()
                    else -> {
                        // The title and full description are tried together first. The description
                        // pair is retried alone only if that finds nothing, the title names no
                        // teams and a description pair exists.
                        val titleAndDescription = candidates(
                            league, rowsByPair, teamTexts, aliasIndex, teamText,
                            "${first.title} ${programme.description}", programme.start, programme.end
                        )
                        if (titleAndDescription.isNotEmpty() ||
                            teams(teamTexts, aliasIndex, teamText, first.title).isNotEmpty() ||
                            descriptionPair == null
                        ) titleAndDescription else candidates(
                            league, rowsByPair, teamTexts, aliasIndex, teamText,
                            "${first.title} $description", programme.start, programme.end,
                            descriptionPair
                        )
                    }
                }
                // Only a single matching game links, so two games of the same pair within the time
                // window link neither. Each airing is stored under its own channel id with its
                // alternatives cleared.
                if (timed.size == 1) timed.single().let { game ->
                    for (airing in group) {
                        evidence.getValue(game.key)[airing.channel.id] = airing.copy(
                            note = "EPG teams + broadcast time" +
                                programme.guide?.let { " · " + it.note() }.orEmpty(),
                            alternatives = emptyList(),
                            scheduledGame = game
                        )
                    }
                }
            }
            // Event links use putIfAbsent, so a guide link already stored for the same game and
            // channel stays.
            for (event in providerEvents) {
                if (SportsFilter.contradictsSport(event.channel.name, league.sport)) continue
                // For college leagues, channels named as junior, youth or U10 to U21 events are
                // skipped.
                if (league.level == "College" && juniorEvent.containsMatchIn(event.channel.name)) {
                    continue
                }
                if ((event.category != "Other / Unclassified" &&
                        event.category != league.sport) ||
                    event.level !in setOf(league.level, "Unclassified")
                ) continue
                // When the event has no time there is no time window, so a game is kept only if
                // the channel name's date matches its start.
                val timed = candidates(
                    league, rowsByPair, teamTexts, aliasIndex, teamText,
                    event.title, event.time
                ).filterNot { event.time == null && !ProviderGameDate.matches(event.channel.name, it.start) }
                if (timed.size == 1) timed.single().let { game ->
                    evidence.getValue(game.key).putIfAbsent(
                        event.channel.id,
                        SportsSchedule.Entry(
                            event.channel,
                            game.title,
                            note = "Provider event name · feed unverified",
                            providerStart = game.start,
                            scheduledGame = game
                        )
                    )
                }
            }
            phase("${league.name} evidence")
        }
        // These matches replace only empty slots or provider-event-name links, so guide-based
        // links win over them.
        for ((game, channel) in EspnCollegeEvents.match(usableGames, available.values)) {
            val current = evidence.getValue(game.key)[channel.id]
            if (current == null || current.note.startsWith("Provider event name")) {
                evidence.getValue(game.key)[channel.id] = SportsSchedule.Entry(
                    channel,
                    game.title,
                    note = "Provider event name · teams and tip time",
                    providerStart = game.start,
                    scheduledGame = game
                )
            }
        }
        phase("event slots")
        // Relay links are added with putIfAbsent and never replace a stronger link for the same
        // game and channel.
        val relays = available.values.filter { channel ->
            CollegeNetworkFeeds.isRelay(channel)
        }
        for (game in usableGames.filter { it.league.level == "College" }) {
            for (feed in relays.filter { CollegeNetworkFeeds.matches(game, it) }) {
                evidence.getValue(game.key).putIfAbsent(
                    feed.id,
                    SportsSchedule.Entry(
                        feed,
                        game.title,
                        note = "Scheduled broadcaster · feed unverified",
                        providerStart = game.start,
                        scheduledGame = game
                    )
                )
            }
        }
        phase("relays")
        // A channel that carries more than one game at the same start time is
        // dropped from every one of those games.
        val providedConflicts = evidence.flatMap { (gameKey, byChannel) ->
            byChannel.values.map {
                val programme = it.programme
                // The conflict time is the programme start for guide links and the entry start for
                // relay links. Every other link uses 0, so one channel linked by event name to two
                // games conflicts whatever their times.
                Triple(it.channel.id, if (programme != null) programme.start
                    else if (it.note == "Scheduled broadcaster · feed unverified") it.start else 0L, gameKey)
            }
        }.groupBy { it.first to it.second }.values.filter { it.map(Triple<String, Long?, String>::third).distinct().size > 1 }
        for (conflict in providedConflicts) for ((channelId, _, gameKey) in conflict) {
            evidence.getValue(gameKey).remove(channelId)
        }
        // Relay links that still share a channel and game start with another game are dropped.
        val relayConflicts = evidence.flatMap { (gameKey, byChannel) ->
            byChannel.values.map { it.channel.id to it.scheduledGame!!.start to gameKey }
        }.groupBy { (slot, _) -> slot }.values.filter { it.map(Pair<Pair<String, Long>, String>::second).distinct().size > 1 }
        // This second pass keys on the scheduled game start, which every stored entry sets, and
        // removes only relay links; guide and event links in the same slot stay.
        for (conflict in relayConflicts) for ((slot, gameKey) in conflict) {
            val existing = evidence.getValue(gameKey)[slot.first]
            if (existing?.note == "Scheduled broadcaster · feed unverified") {
                evidence.getValue(gameKey).remove(slot.first)
            }
        }
        // Every usable game gets a row, even without channels; a placeholder channel with id
        // "schedule:" plus the game key stands in for the missing channel.
        val promoted = usableGames.map { game ->
            val entries = evidence.getValue(game.key).values.toList()
            SportsSchedule.Entry(
                entries.firstOrNull()?.channel ?: Channel(
                    "schedule:${game.key}",
                    "No channel match",
                    "",
                    ""
                ),
                "${game.league.label}: ${game.title}",
                providerStart = game.start,
                alternatives = entries,
                scheduledGame = game
            )
        }
        phase("ambiguity and rows")
        timing?.invoke(timings.toString())
        // Live rows need state "in" and a start at or before at, so a game that has started but is
        // not "in" appears in neither list; the third section is always empty.
        val nowRows = promoted
            .filter { it.scheduledGame!!.state == "in" && it.start <= at }
            .sortedBy(SportsSchedule.Entry::start)
        val laterRows = promoted
            .filter { it.start > at }
            .sortedBy(SportsSchedule.Entry::start)
        return SportsSchedule.Sections(nowRows, laterRows, emptyList())
    }

    /**
     * Data class equality over the sorted, deduplicated team list means the same team set gives a
     * cache hit whatever order the games listed them in.
     */
    private data class AliasContext(
        val college: Boolean,
        val teams: List<GameTeam>
    )
    // Least-recently-used cache of the last eight alias indexes.
    private val aliasIndexes = object : LinkedHashMap<AliasContext, TeamAliasIndex>(8, .75f, true) {
        /**
         * The true flag selects access order, so a plain get changes the map; that is why every
         * access holds the map's lock. After each insert, removeEldestEntry trims the map back to
         * eight.
         */
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<AliasContext, TeamAliasIndex>?
        ) = size > 8
    }

    // Builds (or reuses) an index from normalized team aliases to team ids for
    // the given teams. College teams also get their college name aliases.
    internal fun aliasIndex(
        college: Boolean,
        teams: List<GameTeam>
    ): TeamAliasIndex {
        // The sort by id and the distinct step make the key independent of game order; the first
        // team seen for each id is the one kept.
        val unique = teams.distinctBy { it.id }.map { team ->
            // Copy the aliases so the cache key holds its own snapshot.
            team.copy(aliases = team.aliases.toList())
        }.sortedBy { it.id }
        val context = AliasContext(college, unique)
        // The lock is released while the index is built, so two threads may build the same index;
        // the store below keeps whichever was cached first.
        synchronized(aliasIndexes) { aliasIndexes[context] }?.let { return it }

        val built = LinkedHashMap<String, MutableSet<String>>()
        for (team in unique) {
            val names = if (college) team.aliases + CollegeTeamNames.aliases(team) else team.aliases
            for (name in names) {
                val clean = normalize(name)
                // Aliases shorter than three characters after normalizing are skipped; for example
                // "LA" becomes "la" and is dropped.
                if (clean.length < 3) continue
                // An alias shared by several teams maps to all their ids; TeamAliasIndex decides
                // how such entries are resolved.
                built.getOrPut(clean) { LinkedHashSet() }.add(team.id)
                // A college alias such as "iowa state" is also indexed as "iowa", which can put
                // two teams' ids under one key.
                if (college && "state" in clean.split(' ')) {
                    val withoutState = clean.split(' ').filter { it != "state" }.joinToString(" ")
                    built.getOrPut(withoutState) { LinkedHashSet() }.add(team.id)
                }
            }
        }
        val index = TeamAliasIndex(built)
        return synchronized(aliasIndexes) {
            aliasIndexes[context]
                ?: index.also { aliasIndexes[context] = it }
        }
    }

    // A pair is an unordered set of team ids. A timed source keeps only games
    // with a known time within 90 minutes of it that start before its end.
    private fun candidates(
        league: GameLeague,
        rowsByPair: Map<Set<String>, List<ScheduledGame>>,
        teamTexts: HashMap<String, Set<String>>,
        aliasIndex: TeamAliasIndex,
        teamText: HashMap<String, String>,
        text: String,
        time: Long?,
        sourceEnd: Long? = null,
        resolvedPair: Set<String>? = null
    ): List<ScheduledGame> {
        // A resolved pair skips text matching, but the text is still used below for the women and
        // men check.
        val pair = resolvedPair ?: teams(teamTexts, aliasIndex, teamText, text)
        if (pair.size != 2) return emptyList()
        // The text is only lowercased, not normalized; "Women's" becomes "women's", and the
        // apostrophe still gives a word boundary.
        val metadata = text.lowercase()
        if (!league.womenCompetition && women.containsMatchIn(metadata)) return emptyList()
        if (league.womenCompetition && men.containsMatchIn(metadata)) return emptyList()
        // Example: for a source at 19:00, a game at 20:30 is exactly 90 minutes away and is kept,
        // while 20:31 is dropped. With a time given, games whose time is unknown are also dropped,
        // and sourceEnd excludes a game starting exactly at it.
        return rowsByPair[pair].orEmpty().filter { game ->
            time == null || (game.timeKnown && abs(game.start - time) <= 90 * 60_000L &&
                (sourceEnd == null || game.start < sourceEnd))
        }
    }

    // The single distinct team pair named by the text's match parts, or null.
    private fun primaryPair(
        teamTexts: HashMap<String, Set<String>>,
        aliasIndex: TeamAliasIndex,
        teamText: HashMap<String, String>,
        text: String
    ): Set<String>? {
        val direct = teams(teamTexts, aliasIndex, teamText, text)
        // The whole text must name two or three teams. Then every match part's two sides must each
        // resolve to exactly one team, and all parts together must give one distinct pair.
        if (direct.size in 2..3) {
            return ProgrammeMatchText.parts(text).mapNotNull { (home, away) ->
                val left = teams(teamTexts, aliasIndex, teamText, home).singleOrNull()
                val right = teams(teamTexts, aliasIndex, teamText, away).singleOrNull()
                if (left != null && right != null && left != right) setOf(left, right) else null
            }.distinct().singleOrNull()
        }
        return null
    }

    // Team ids named by the text, cached per raw text.
    private fun teams(
        teamTexts: HashMap<String, Set<String>>,
        aliasIndex: TeamAliasIndex,
        teamText: HashMap<String, String>,
        value: String
    ): Set<String> = teamTexts.getOrPut(value) {
        // The normalized form is cached in teamText and reused by every league, while the team set
        // is cached per league in teamTexts.
        aliasIndex.find(teamText.getOrPut(value) { normalize(value) })
    }

    private val marks = Regex("\\p{M}+")
    // All matching happens on lowercase a-z/0-9 words separated by single spaces.
    // Only non-ASCII input is decomposed and stripped of marks.
    internal fun normalize(value: String): String {
        // Only text with non-ASCII characters is decomposed, so that marks can be stripped;
        // "Señor" becomes "senor". Letters outside a to z still act as separators afterwards.
        val folded = (if (value.any { it >= '\u0080' }) {
            Normalizer.normalize(value, Normalizer.Form.NFD).replace(marks, "")
        } else value)
            .lowercase()
        val text = StringBuilder(folded.length)
        var separated = false
        for (character in folded) {
            // Example: "St. Mary's (CA)" becomes "st mary s ca"; leading separators add no space
            // because the builder is still empty.
            val letterOrDigit = character in 'a'..'z' || character in '0'..'9'
            if (letterOrDigit) {
                if (separated && text.isNotEmpty()) text.append(' ')
                text.append(character)
                separated = false
            } else separated = true
        }
        return text.toString()
    }
    private val women = Regex("\\bwomens?\\b")
    private val men = Regex("\\bmens?\\b")
    /**
     * This pattern is case-insensitive, unlike the women and men patterns, whose inputs are
     * lowercased first.
     */
    private val juniorEvent = Regex("(?i)\\b(?:juniors?|youth|u1[0-9]|u2[01])\\b")
    /**
     * A name matches when it starts with any league's slot prefix, has an optional separator, and
     * then a number; the prefixes are escaped so they match as literal text.
     */
    private val namedSlot = Regex("(?i)^\\s*(?:" + GameLeague.entries.flatMap {
        it.slotPrefixes
    }.distinct().joinToString("|") { Regex.escape(it) } + ")\\s*[|:-]?\\s*\\d+")
    /**
     * This matches a clock time with one or two hour digits, such as 7:30 or 19:30.
     */
    private val matchdayFeedDate = Regex("\\b\\d{1,2}:\\d{2}\\b")
}
