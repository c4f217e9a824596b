/*
 * Decides which visible channels may take extra guide listings from reviewed native sources and
 * refreshes those sources. Channels with a manual EPG assignment are left out. Every path starts
 * from visible() and skips manual() channels. Review rows and decide() record approvals in
 * NativeGuideStore. update() and refreshReview() pass a station selector to refresh(), which runs
 * NativeGuideClient, saves the attempt time and status in prefs, and calls
 * repo.nativeGuideChanged(). Both refresh entry points are @Synchronized on the manager, so they
 * never run at the same time on one instance.
 */
package com.cyvevo.mytivimate

import androidx.core.content.edit
import java.io.File

class NativeGuideManager(private val repo: Repository, directory: File) {
    internal val store = NativeGuideStore(directory)
    private val client = NativeGuideClient()

    /**
     * Empty after a successful refresh. After a failure it holds the exception's simple name plus
     * the first stack frame from a NativeGuide-prefixed class, or the text "null" when there is no
     * such frame.
     */
    internal var lastFailure = ""
        private set

    /**
     * Keeps the order of repo.channels. A channel is dropped if its id is in hidden_channels, its
     * group is hidden, or the policy rejects it.
     */
    private fun visible(): List<Channel> {
        val groupVisible = GroupVisibility(repo.prefs).snapshot()
        val hidden = repo.prefs.getStringSet("hidden_channels", emptySet()) ?: emptySet()
        return repo.channels.filter { it.id !in hidden && groupVisible(it) && NativeGuidePolicy.accepts(it) }
    }

    /**
     * The channel-id key counts as manual once it is present, even with an empty value. The source
     * key counts only when it is non-blank.
     */
    private fun manual(c: Channel): Boolean = repo.prefs.contains("epg_channel_id_" + c.id) ||
            !repo.prefs.getString("epg_source_for_channel_" + c.id, "").isNullOrBlank()

    /**
     * Manual channels get base back unchanged, so native rows never mix with a manual assignment.
     */
    fun fill(c: Channel, base: List<Programme>, now: Long = System.currentTimeMillis()) =
        if (manual(c)) base else store.fill(c, base, now)

    /**
     * Builds one NativeCandidate for each selectable channel and station pair, then orders them by
     * review priority, which takes favourites and the current time into account.
     */
    internal fun reviewRows(source: NativeGuideSource, now: Long = System.currentTimeMillis()): List<NativeCandidate> {
        val snapshot = store.snapshot(source)
        val channels = visible()
        val candidates = NativeGuidePolicy.candidates(channels, snapshot.stations, source)
        val reviews = store.records(source).associateBy { it.channelId }
        return channels.flatMap { channel ->
            val programmes = repo.programmesFor(channel)
            val review = reviews[channel.id]
            val reviewedStation = review?.stationId?.let { snapshot.stations[it] }
            // An approved review that still matches its station, with that station still in the
            // catalogue, narrows the list to that station alone. Otherwise the policy candidates
            // come first and the reviewed station is added last; distinctBy keeps the first copy
            // of each id.
            val rankedCandidates = if (review?.decision == NativeDecision.APPROVED && review != null &&
                reviewedStation != null && NativeGuidePolicy.matches(review, channel, reviewedStation)) listOf(reviewedStation)
            else (candidates[channel.id].orEmpty() + listOfNotNull(reviewedStation)).distinctBy { it.id }
            // Unreviewed channels that already have a useful current listing are not offered
            val selectable = if (manual(channel)) emptyList() else rankedCandidates.filter { review != null ||
                programmes.none { it.start <= now && it.end > now && NativeGuidePolicy.useful(it) }
            }
            // The mismatch flag is true when this channel's review does not match this station. A
            // missing fetch time becomes 0. rankedCandidates.size is passed even after filtering.
            selectable.map { station ->
                NativeCandidate(channel, station, store.decision(source, channel, station),
                    snapshot.rows[station.id].orEmpty(), snapshot.fetched[station.id] ?: 0,
                    programmes, review != null && !NativeGuidePolicy.matches(review, channel, station),
                    rankedCandidates.size)
            }
        }.let { NativeGuideReviewPriority.sort(it, source, repo.favorites.toSet(), now) }
    }

    /**
     * Selects stations that could fill visible non-manual channels lacking a useful programme now,
     * plus every reviewed station still present in the catalogue. Reviewed feeds therefore stay
     * current even when the channel is covered.
     */
    @Synchronized
    fun refreshReview(source: NativeGuideSource, now: Long = System.currentTimeMillis()): String {
        val uncovered = visible().filter { !manual(it) &&
            repo.programmesFor(it).none { programme -> programme.start <= now && programme.end > now &&
                NativeGuidePolicy.useful(programme) } }
        val records = store.records(source)
        return refresh(source, now) { stations ->
            NativeGuidePolicy.candidates(uncovered, stations, source).values.flatten().map { it.id }.toSet() +
                records.mapNotNull { it.stationId }.filter { it in stations }
        }
    }

    /**
     * The attempt time is written before the client runs, so a failed run still spaces out later
     * attempts in update() and nextRun(). Example success status: "label: 3/5 schedules refreshed
     * · 2 unavailable; saved listings retained".
     */
    private fun refresh(source: NativeGuideSource, now: Long, select: (Map<String, NativeStation>) -> Set<String>): String {
        repo.prefs.edit { putLong("epg_native_attempt_" + source.key, now) }
        val result = runCatching { client.refresh(source, store, now, select) }
        lastFailure = result.exceptionOrNull()?.let {
            it.javaClass.simpleName + ": " + it.stackTrace.firstOrNull {
                frame -> frame.className.startsWith("com.cyvevo.mytivimate.NativeGuide")
            }
        } ?: ""
        val status = result.fold( { report ->
            source.label + ": " + report.updated + "/" + report.requested + " schedules refreshed" +
                (if (report.failed > 0) " · " + report.failed + " unavailable; saved listings retained" else "") +
                (if (report.deferred > 0) " · " + report.deferred + " waiting for next batch; find matches again to continue" else "")
        }, { source.label + ": update unavailable; saved listings retained" } )
        repo.prefs.edit { putString("epg_native_status_" + source.key, status) }
        repo.nativeGuideChanged()
        return status
    }

    /**
     * Uses the shortest interval among enabled sources, and 144 hours when none is enabled.
     */
    fun refreshHours() = NativeGuideSource.entries.filter { store.isEnabled(it) }
        .minOfOrNull { it.refreshHours } ?: 144

    /**
     * A manual assignment or a policy rejection returns a single message. Otherwise the per-source
     * blocks are joined with blank lines, and sources for which GuideInformation returns null are
     * left out.
     */
    fun channelStatus(channel: Channel, now: Long): String {
        if (manual(channel)) {
            return "A manual EPG assignment is active. Reviewed sources do not override it."
        }
        if (!NativeGuidePolicy.accepts(channel)) {
                return "Reviewed sources are limited to matching US linear feeds. Event slots and provider 24/7 loops need their own schedule evidence."
        }
        return NativeGuideSource.entries.mapNotNull { source ->
            GuideInformation.source(source, channel, store.snapshot(source),
                store.records(source).firstOrNull { it.channelId == channel.id },
                store.isEnabled(source), now)
        }.joinToString("\n\n")
    }

    fun enabled() = NativeGuideSource.entries.any(store::isEnabled)

    /**
     * For each enabled source with requested ids, the oldest fetch time (or catalogueAt) plus
     * refreshMs is the due time. A base of 0 or a base in the future means due now. The result is
     * the earliest time across sources, or null.
     */
    fun nextRun(now: Long): Long? = NativeGuideSource.entries.filter(store::isEnabled).mapNotNull { source ->
        val ids = visible().filter { !manual(it) }.let { store.requestedIds(source, it) }
        if (ids.isEmpty()) return@mapNotNull null
        val snapshot = store.snapshot(source)
        val base = ids.minOf { snapshot.fetched[it] ?: snapshot.catalogueAt }
        val due = if (base <= 0 || base > now) now else base + source.refreshMs
        val attempt = repo.prefs.getLong("epg_native_attempt_" + source.key, 0)
        // Attempts are spaced at least 30 minutes apart
        maxOf(due, if (attempt in 1..now) attempt + NativeGuidePolicy.RETRY_MS else now)
    }.minOrNull()

    @Synchronized
    fun update(force: Boolean = false, now: Long = System.currentTimeMillis()): String? {
        if (!enabled()) {
            return null
        }
        // Computed once and shared by every enabled source in the loop below.
        val visible = visible().filter { !manual(it) }
        return NativeGuideSource.entries.filter(store::isEnabled).mapNotNull { source ->
            val ids = store.requestedIds(source, visible)
            if (ids.isEmpty()) return@mapNotNull null
            val snapshot = store.snapshot(source)
            val attempt = repo.prefs.getLong("epg_native_attempt_" + source.key, 0)
            // RETRY_MS is 30 minutes. A stored attempt later than now gives a negative
            // difference and does not block.
            if (!force && now - attempt in 0..<NativeGuidePolicy.RETRY_MS) return@mapNotNull null
            // Skips the source unless some id is stale, meaning its age falls outside 0 until
            // refreshMs. A future fetch time gives a negative age and counts as stale. Example:
            // refreshMs of 6h and a fetch 7h ago leads to a refresh. force bypasses this check and
            // the retry check above.
            if (!force && ids.none { now - (snapshot.fetched[it] ?: snapshot.catalogueAt) !in 0..<source.refreshMs }) return@mapNotNull null
            // Ids missing from the current catalogue are dropped from the request.
            refresh(source, now) { stations -> ids.filter { it in stations }.toSet() }
        }.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /**
     * Checks the candidate against current state. A channel that is no longer visible raises
     * IllegalStateException. A channel that is now manual, or whose policy key changed, raises
     * IllegalArgumentException. Hold and reject decisions skip the schedule check below.
     */
    internal fun decide(source: NativeGuideSource, candidate: NativeCandidate, decision: NativeDecision,
               now: Long = System.currentTimeMillis()) {
        val currentChannel = visible().firstOrNull { it.id == candidate.channel.id }
            ?: throw IllegalStateException("Channel is no longer visible")
        if (manual(currentChannel) || NativeGuidePolicy.channelKey(currentChannel) !=
            NativeGuidePolicy.channelKey(candidate.channel)) throw IllegalArgumentException("Channel changed; review again")
        if (decision == NativeDecision.APPROVED) {
            val fetched = store.snapshot(source).fetched[candidate.station.id]
            // An approval goes through only if the fetch time still equals the one shown and the
            // shown rows contain a programme airing now.
            if (fetched != candidate.fetched || candidate.rows.none { it.start <= now && it.end > now }) {
                throw IllegalArgumentException("Schedule changed; review again")
            }
        }
        store.decide(source, currentChannel, candidate.station, decision, now)
        repo.nativeGuideChanged()
    }

    /**
     * Hands the store the visible non-manual channels and the current time along with the new
     * flag.
     */
    fun enable(source: NativeGuideSource, value: Boolean) {
        val channels = visible().filter { !manual(it) }
        store.setEnabled(source, value, channels, System.currentTimeMillis())
        repo.nativeGuideChanged()
    }

    /**
     * Reports how many approvals are valid, overdue, inapplicable, on hold or rejected, then adds
     * the refresh frequency and the last saved status.
     */
    fun status(source: NativeGuideSource, now: Long = System.currentTimeMillis()): String {
        val snapshot = store.snapshot(source)
        val decisions = store.records(source)
        val channels = visible().associateBy(Channel::id)
        // An approval is held when its channel is not visible, is now manual, its station is
        // missing, or it no longer matches. The != true check also covers the null results.
        val heldApproval = decisions.count { review ->
            review.decision == NativeDecision.APPROVED && channels[review.channelId]?.takeUnless { manual(it) }?.let { channel ->
                snapshot.stations[review.stationId]?.let { NativeGuidePolicy.matches(review, channel, it) }
            } != true
        }
        // Approved ids with no fetch time are checked as fetched at 0.
        val overdue = store.approvedIds(source, channels.values.toList())
            .count { !NativeGuidePolicy.fresh(snapshot.fetched[it] ?: 0, now, source) }
        val frequency = if (repo.prefs.getBoolean("epg_daily_4am", false) ||
            repo.prefs.getInt("epg_interval", 0) > 0) {
            "Approved feeds refresh about every ${source.refreshHours} hours.\n"
        } else {
            "Automatic guide updates are Off. Refresh manually or enable them in EPG settings.\n"
        }
        return source.label + " · " + (if (store.isEnabled(source)) "On · approved matches only" else "Off · review only") + "\n" +
            (decisions.count { it.decision == NativeDecision.APPROVED } - heldApproval).toString() + " valid approvals · " + overdue + " updates overdue\n" +
            heldApproval.toString() + " approvals not currently applicable\n" +
                decisions.count { it.decision == NativeDecision.HOLD }.toString() + " on hold · " + decisions.count { it.decision == NativeDecision.REJECTED }.toString() + " rejected\n" +
            frequency +
            (repo.prefs.getString("epg_native_status_" + source.key, "No schedules downloaded") ?: "")
    }

    /**
     * For each visible channel, compares base listings with filled listings and with the fill made
     * with the extra true argument, whose count is reported as the approved preview. Gaining
     * entries is the net difference of the current-listing counts.
     */
    fun comparison(now: Long = System.currentTimeMillis()): String {
        val channels = visible()
        val gainedFeeds = LinkedHashSet<String>()
        var currentBefore = 0
        var currentAfter = 0
        var fullBefore = 0
        var fullAfter = 0
        var preview = 0
        for (channel in channels) {
            val base = repo.baseProgrammesFor(channel)
            val filled = fill(channel, base, now)
            val previewRows = if (manual(channel)) base else store.fill(channel, base, now, true)
            val before = current(now, base)
            val after = current(now, filled)
            if (before) {
                currentBefore++
            }
            if (after) {
                currentAfter++
            }
            if (current(now, previewRows)) {
                preview++
            }
            if (!before && after) {
                // The LinkedHashSet counts each programme channel once, even when several
                // duplicate entries gain it.
                filled.firstOrNull { it.start <= now && it.end > now }?.channel?.let { gainedFeeds.add(it) }
            }
            // Counts as full next-day coverage from 23h59m onwards
            if (NativeGuidePolicy.coverage(base, now) >= 86_340_000L) {
                fullBefore++
            }
            if (NativeGuidePolicy.coverage(filled, now) >= 86_340_000L) {
                fullAfter++
            }
        }
        return "Visible eligible US entries: " + channels.size + "\nUseful current listings: " + currentBefore + " → " + currentAfter +
            "\nEntries gaining listings: " + (currentAfter - currentBefore) + "\nDistinct source feeds gained: " + gainedFeeds.size +
            "\nFull next-day coverage: " + fullBefore + " → " + fullAfter +
            "\nApproved preview, including disabled sources: " + preview +
            "\n\nCounts include duplicate provider entries. Programme and playback agreement still needs checking."
    }

    /**
     * A programme counts when it airs now (start inclusive, end exclusive) and the policy judges
     * it useful.
     */
    private fun current(now: Long, rows: List<Programme>) = rows.any { programme ->
        programme.start <= now && programme.end > now && NativeGuidePolicy.useful(programme)
    }
}
