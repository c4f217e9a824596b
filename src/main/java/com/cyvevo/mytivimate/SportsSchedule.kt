package com.cyvevo.mytivimate

/**
 * Builds the sports pane's sections (now, upcoming, listed, replays) from channels, their guide rows and
 * official NFL fixtures.
 */
object SportsSchedule {
    data class Entry(
        val channel: Channel,
        val title: String,
        /** Real programme row; null for a schedule-only row. */
        val programme: Programme? = null,
        val note: String = "",
        /** Kickoff taken from a timed provider label or an official fixture. */
        val providerStart: Long? = null,
        /** Other physical feeds carrying the same broadcast; the row remains one logical show. */
        val alternatives: List<Entry> = emptyList(),
        /** Official NFL game behind this row. */
        val officialGame: NflGame? = null,
        /** Scheduled fixture behind this row. */
        val scheduledGame: ScheduledGame? = null,
    ) {
        /** Replay/rerun detection from the title and description wording, or from the programme's guide
         *  data (delayed, a non-live two-team game, or a recorded sport). */
        val replay: Boolean by lazy {
            SportsBroadcast.replay(title, programme?.description ?: "") ||
                programme?.guide?.let {
                    it.delayed || (it.live == false && it.teams.size == 2) ||
                        SportsBroadcast.recordedSport(it.sport)
                } ?: false
        }

        val liveGame: Boolean by lazy {
            // Rows backed by a scheduled or official fixture always count as live.
            if (scheduledGame != null || officialGame != null) return@lazy true
            val guide = programme?.guide
            if (guide != null) {
                return@lazy guide.live == true && !guide.stale && !guide.delayed && !replay &&
                    !SportsBroadcast.studio(title, guide.sport)
            }
            // Without guide data, only real programme rows can be live, judged from title and
            // description.
            programme != null && SportsBroadcast.liveGame(title, programme.description)
        }

        /** League of the scheduled fixture when it is a known league, otherwise the classified one. */
        val league: String? by lazy {
            scheduledGame?.league?.name?.takeIf(SportsFilter.leagues::contains)
                ?: SportsFilter.classifyLeague(this)
        }

        /** Sport of the scheduled fixture's league, otherwise the classified one. */
        val sportCategory: String by lazy {
            scheduledGame?.league?.sport ?: SportsFilter.classify(this)
        }

        /** Level of the scheduled fixture's league, otherwise the classified one. */
        val competitionLevel: String by lazy {
            scheduledGame?.league?.level ?: SportsFilter.classifyLevel(this)
        }

        /**
         * A result of 0 means no known start. atTime relies on this.
         */
        val start: Long
            get() = scheduledGame?.start ?: programme?.start ?: providerStart ?: 0L
        /**
         * Without a fixture, identity is channel id, title and start, so two rows on one channel
         * with the same title and start share a key.
         */
        val key: String
            get() = scheduledGame?.key ?: "${channel.id}|$title|$start"
    }

    data class Sections(
        /** Rows airing now. */
        val now: List<Entry>,
        /** Rows with a start inside the lookahead. */
        val upcoming: List<Entry>,
        /** Event labels without a usable start. */
        val listed: List<Entry>,
        /** Replay/rerun rows. */
        val replays: List<Entry> = emptyList(),
    )

    /** Lookahead horizon for upcoming rows. */
    const val LOOKAHEAD_DAYS: Int = 7
    /**
     * 7 * 86,400,000 = 604,800,000 ms. The Long literal keeps the product in Long.
     */
    const val LOOKAHEAD_MS = LOOKAHEAD_DAYS * 86_400_000L

    /** Channel name/group words that mark a sports channel. */
    private val sports = Regex(
        "(?i)ESPN|BTN\\+|B1G|\\bFLO(?:\\b|SPORTS|RACING|RUGBY|HOCKEY|CHEER|WRESTLING|GRAPPLING|TRACK|FOOTBALL|BASEBALL|MARCHING)|" +
            "DIRTVISION|MATCHROOM|\\bFIFA|\\bF1\\b|DAZN|NCAAF|NCAAB|NCAAW|ACC NETWORK|SEC NETWORK|BIG TEN|" +
            "\\bSPORTS?\\b|\\bNFL\\b|\\bNBA\\b|\\bWNBA\\b|\\bNHL\\b|\\bMLB\\b|\\bUFC\\b|" +
            "RACING|GOLF|TENNIS|FOOTBALL|SOCCER|VOLLEYBALL|BASKETBALL|BASEBALL|HOCKEY|RUGBY"
    )

    /** A date and time inside a channel label. */
    private val timedDate = Regex("""20\d{2}-\d{2}-\d{2}[ T|]+\d{2}:\d{2}""")

    /** Filler titles of a channel that has no meaningful programme. */
    private val placeholders = setOf(
        "no information", "no program information", "no programme information",
        "no event", "off air", "no programming", "tba", "to be announced",
    )

    /**
     * A name starting with '#' is never eligible. "pickleball" is matched case-insensitively
     * outside the regex.
     */
    fun eligible(c: Channel) = !c.name.trimStart().startsWith('#') && (sports.containsMatchIn(c.name + " " + c.group) || c.name.contains("pickleball", true))

    /**
     * Build the sports model. [programmes] resolves a channel's real programme rows; [official] optionally
     * contributes NFL fixtures for games in the lookahead window.
     *  - NOW    : rows airing at [at], plus official games in progress.
     *  - NEXT   : rows starting within the lookahead, timed channel labels and upcoming official games.
     *  - LISTED : event labels of eligible channels that have no guide rows in the lookahead.
     * Rows of one channel are deduped by title+start.
     */
    fun build(channels: List<Channel>, at: Long, official: List<NflGame> = emptyList(), programmes: (Channel) -> List<Programme>): Sections {
        val buildStarted = System.nanoTime()
        var guideReadNanos = 0L
        var labelNanos = 0L
        val now = mutableListOf<Entry>()
        val next = mutableListOf<Entry>()
        val listed = mutableListOf<Entry>()
        // This caches per title for the whole build, so each distinct title is classified once
        // across all channels.
        val explicitSports = HashMap<String, Boolean>()
        // The first channel of each id is kept. Names starting with '#' after leading whitespace
        // are skipped.
        val liveChannels = channels.distinctBy { it.id }.filter { !it.name.trimStart().startsWith('#') }
        for (c in liveChannels) {
            val eligibleByName = eligible(c)
            val guideRead = System.nanoTime()
            val rows = programmes(c)
            guideReadNanos += System.nanoTime() - guideRead
            val aired = rows.filter { p ->
                // Drop blank titles, filler sentinels and empty spans.
                if (p.title.isBlank()) return@filter false
                val title = p.title.trim()
                if (title.lowercase() in placeholders || p.end <= p.start) return@filter false
                // Channels not eligible by name keep only rows whose sport or title explicitly names a sport.
                eligibleByName || p.guide?.sport?.let(SportsFilter::explicitSport) == true ||
                    explicitSports.getOrPut(p.title) { SportsFilter.explicitSport(p.title) }
            }
            // Start is inclusive and end exclusive, so a row ending exactly at [at] is not
            // current.
            val airing = aired.filter { it.start <= at && it.end > at }.distinctBy { it.title to it.start }
            now += airing.map { entryFor(c, it) }
            // Start is exclusive of [at] and inclusive of the horizon: at=0 admits starts
            // 1..604,800,000.
            val future = aired.filter { it.start > at && it.start <= at + LOOKAHEAD_MS }.distinctBy { it.title to it.start }
            next += future.map { entryFor(c, it) }
            // Eligible channels without guide rows in the lookahead fall back to their channel label.
            if (eligibleByName && aired.none { it.end > at && it.start <= at + LOOKAHEAD_MS }) {
                val labelStarted = System.nanoTime()
                val label = GuideLabel.parse(c.name)
                labelNanos += System.nanoTime() - labelStarted
                if (label.event && !label.blank(at) && label.title.isNotBlank()) {
                    val kickoff = label.cutoff
                    // Provider time is used only when the label holds a date and time and its
                    // cutoff falls inside the window. Otherwise the label is listed without a
                    // start.
                    if (timedDate.containsMatchIn(c.name) && kickoff != null && kickoff > at && kickoff <= at + LOOKAHEAD_MS) {
                        next += Entry(c, SportsGuide.matchup(label), note = "Provider time",
                            providerStart = kickoff)
                    } else {
                        listed += Entry(c, SportsGuide.matchup(label), note = SportsGuide.eventNote(label))
                    }
                }
            }
        }
        // Official games run after the guide pass so they can replace listed rows of the same
        // feeds.
        addOfficial(channels, official, at, now, next, listed)
        // Compute the lazy classification once per final entry so later reads are cached.
        val classificationStarted = System.nanoTime()
        listOf(now, next, listed).flatten().forEach { entry ->
            entry.sportCategory
            entry.competitionLevel
            entry.liveGame
        }
        val classificationNanos = System.nanoTime() - classificationStarted
        // Replays are taken before collapsing and are dropped from upcoming, but airing replays
        // also stay in now.
        val replays = (now + next).filter { it.replay }
        val sections = Sections(
            collapse(now).sortedWith(compareBy({ it.programme?.end ?: Long.MAX_VALUE }, { it.title }, { it.channel.name })),
            collapse(next.filter { !it.replay }).sortedWith(compareBy({ it.start }, { it.title }, { it.channel.name })),
            listed.filter { !it.replay }.sortedBy { it.title },
            collapse(replays + listed.filter { it.replay }).sortedWith(compareBy({ it.start }, { it.title }, { it.channel.name })),
        )
        // Integer division truncates each timing to whole milliseconds.
        lastBuildTiming = "channels=${channels.size}, read=${guideReadNanos / 1_000_000}ms, " +
            "labels=${labelNanos / 1_000_000}ms, classify=${classificationNanos / 1_000_000}ms, " +
            "total=${(System.nanoTime() - buildStarted) / 1_000_000}ms"
        return sections
    }

    /**
     * Volatile makes the latest summary visible to readers on other threads.
     */
    @Volatile internal var lastBuildTiming: String = ""
        private set

    private fun entryFor(c: Channel, p: Programme): Entry {
        // The guide data supplies the displayed title and note; without it the plain title and "" are used.
        val g = p.guide
        return Entry(c, g?.displayTitle(p.title) ?: p.title, p, g?.note() ?: "")
    }

    /** Add official NFL fixtures within the lookahead on their matching slot feeds; those feeds' listed rows
     *  are replaced. */
    private fun addOfficial(
        channels: List<Channel>, official: List<NflGame>, at: Long,
        now: MutableList<Entry>, next: MutableList<Entry>, listed: MutableList<Entry>,
    ) {
        // Feed labels are parsed only when there are fixtures to match.
        val rawFeeds = if (official.isEmpty()) emptyList()
        else channels.filter { NflSlotLabels.parse(it.name) != null && SportsScope.allowed(it) }
        // Games already started are kept only while IN_PROGRESS. Games after the lookahead are
        // ignored.
        for (g in official.filter { it.start <= at + LOOKAHEAD_MS && (it.start > at || it.status == "IN_PROGRESS") }) {
            val matches = rawFeeds.filter { g.matches(it) }
            val entries = matches.distinctBy { it.id }.map {
                Entry(it, "NFL: ${g.away} at ${g.home}", note = "NFL.com kickoff · provider feed unverified",
                    providerStart = g.start, officialGame = g)
            }
            // A fixture with no matching slot feed adds nothing.
            if (entries.isEmpty()) continue
            // Keep one logical game: drop the feeds' listed rows and carry the feeds as alternatives.
            val ids = entries.map { it.channel.id }.toSet()
            listed.removeAll { it.channel.id in ids }
            // The alternatives include the first feed itself, so atTime can expand them back to
            // every physical feed.
            val logical = if (entries.size > 1) entries.first().copy(alternatives = entries) else entries.first()
            // A game with start <= at reaches here only when IN_PROGRESS, so it goes to now.
            if (g.start > at) next += logical else now += logical
        }
    }

    /** Apply an official fixture list to an already-built model without re-reading the guide. */
    fun withOfficial(source: Sections, channels: List<Channel>, official: List<NflGame>, at: Long): Sections {
        // Rows are not collapsed again and replays pass through unchanged.
        val now = source.now.toMutableList()
        val next = source.upcoming.toMutableList()
        val listed = source.listed.toMutableList()
        addOfficial(channels, official, at, now, next, listed)
        return Sections(
            now.sortedWith(compareBy({ it.programme?.end ?: Long.MAX_VALUE }, { it.title }, { it.channel.name })),
            next.sortedWith(compareBy({ it.start }, { it.title }, { it.channel.name })),
            listed.sortedBy { it.title },
            source.replays,
        )
    }

    /** Recompute a cached model at [at]. Schedule-only feeds whose start has passed without being current
     *  are listed again with their label's matchup and event note, without their provider start. */
    fun atTime(source: Sections, at: Long): Sections {
        val all = (source.now + source.upcoming + source.replays).distinctBy { it.key }
        val feeds = all.flatMap {
            // Expanding alternatives yields the representative row too, because it is the first
            // element of the list.
            if (it.alternatives.isEmpty()) listOf(it) else it.alternatives
        }
        val reclassified = feeds.filter {
            // A schedule-only row whose start has passed and that is neither in progress nor
            // blank-labelled returns to listed. A start of 0 means no known start and is skipped.
            it.programme == null && it.start > 0 && it.start <= at && !isCurrent(at, it) && hasValidLabel(at, it)
        }.map {
            val label = GuideLabel.parse(it.channel.name)
            it.copy(title = SportsGuide.matchup(label), note = SportsGuide.eventNote(label),
                providerStart = null, alternatives = emptyList(), officialGame = null)
        }
        // Reclassified rows that duplicate a listed key keep the listed one.
        val listed = (source.listed + reclassified).filter { hasValidLabel(at, it) }.distinctBy { it.key }
        return Sections(
            all.filter { isCurrent(at, it) }.sortedWith(compareBy({ it.programme?.end ?: Long.MAX_VALUE }, { it.title }, { it.channel.name })),
            all.filter { isFuture(at, it) && !it.replay }.sortedWith(compareBy({ it.start }, { it.title }, { it.channel.name })),
            listed.filter { !it.replay }.sortedBy { it.title },
            (all.filter { it.replay && (isCurrent(at, it) || isFuture(at, it)) } +
                source.replays.filter { it.start == 0L && hasValidLabel(at, it) } +
                listed.filter { it.replay }).distinctBy { it.key }.sortedBy { it.start },
        )
    }

    /**
     * Schedule-only rows from a provider label are never current. Official games count only while
     * IN_PROGRESS.
     */
    private fun isCurrent(at: Long, entry: Entry) = entry.programme?.let { it.start <= at && it.end > at } ?: (entry.officialGame?.let { it.start <= at && it.status == "IN_PROGRESS" } ?: false)
    private fun isFuture(at: Long, entry: Entry) = entry.start > at && entry.start <= at + LOOKAHEAD_MS
    // Drop rows whose channel label is blank at this moment.
    private fun hasValidLabel(at: Long, entry: Entry) = GuideLabel.parse(entry.channel.name).let { !it.blank(at) }

    /** Collapse entries showing the same programme span into one logical row that carries the feeds as
     *  alternatives. Entries without a programme are grouped by their key. */
    internal fun collapse(entries: List<Entry>): List<Entry> = entries.groupBy {
        val p = it.programme
        if (p == null) {
            listOf(it.key)
        } else {
            // Feeds merge only when title, span, description, channel field, guide text, sport and
            // level all match. A feed with the same span but a different classification stays a
            // separate row.
            listOf(it.title, p.start.toString(), p.end.toString(), p.description, p.channel, p.guide.toString(),
                it.sportCategory, it.competitionLevel)
        }
    }.values.map { group ->
        if (group.size == 1) group[0] else group.first().copy(alternatives = group).also {
            // Copy builds a new Entry whose lazy values are not yet computed, so the merged row is
            // classified again here to keep reads cached.
            it.sportCategory; it.competitionLevel
        }
    }
}
