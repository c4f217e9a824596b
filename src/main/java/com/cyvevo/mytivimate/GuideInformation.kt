/*
 * Classifies a channel's saved programmes at a given moment and turns the result into guide text,
 * and it also builds a one-line status for a native guide source. inspect keeps only the rows that
 * NativeGuidePolicy.useful accepts, then picks the current, previous and next programmes and a
 * State. describe renders that Listing using a caller-supplied formatter for epoch milliseconds.
 * source returns null for a source the policy rejects. Otherwise it reports the saved review, or
 * counts the candidate feeds when there is no settled review.
 */
package com.cyvevo.mytivimate

object GuideInformation {
  enum class State { CURRENT, PLACEHOLDER, ENDED, NOT_STARTED, GAP, EMPTY }
  data class Listing(val state: State, val current: Programme? = null, val previous: Programme? = null, val next: Programme? = null)

  fun inspect(rows: List<Programme>, now: Long): Listing {
    val useful = rows.filter(NativeGuidePolicy::useful)
    val current = useful.firstOrNull { it.start <= now && it.end > now }
    /**
     * End is exclusive, so a row ending exactly at now counts as previous, not current.
     */
    val previous = useful.filter { it.end <= now }.maxByOrNull { it.end }
    val next = useful.filter { it.start > now }.minByOrNull { it.start }
    val state = when {
      current != null -> State.CURRENT
      // Checks the unfiltered rows: a row covering now that was dropped as not useful gives
      // PLACEHOLDER rather than GAP or ENDED.
      rows.any { it.start <= now && it.end > now } -> State.PLACEHOLDER
      // For example, useful rows at 9–10 and 11–12 with now at 10:30 give GAP.
      previous != null && next != null -> State.GAP
      previous != null -> State.ENDED
      next != null -> State.NOT_STARTED
      else -> State.EMPTY
    }
    return Listing(state, current, previous, next)
  }

  /**
   * Null sections are dropped and the rest are joined with blank lines. The previous programme's
   * end is shown only when there is no current programme.
   */
  fun describe(listing: Listing, time: (Long) -> String): String {
    val heading = when (listing.state) {
      State.CURRENT -> "A current programme is saved."
      State.PLACEHOLDER -> "The source supplied a placeholder instead of a useful current programme."
      State.ENDED -> "The saved schedule has ended. Update the guide to check for newer listings."
      State.NOT_STARTED -> "The saved schedule starts later. No current programme was supplied."
      State.GAP -> "There is a gap between saved programmes at this time."
      State.EMPTY -> "No useful programmes are saved for this channel. This alone cannot tell whether the channel is unmatched or its source has no schedule."
    }
    // Falls back to the raw title when the programme has no guide.
    fun Programme.title() = guide?.displayTitle(title) ?: title
    return listOf(
      heading,
      listing.current?.let { "Now: ${it.title()}\n${time(it.start)} – ${time(it.end)}${it.guide?.let { guide -> "\n${guide.note()}" }.orEmpty()}" },
      listing.previous?.takeIf { listing.current == null }?.let { "Last programme ended: ${time(it.end)}" },
      listing.next?.let { "Next: ${it.title()}\n${time(it.start)}" }
    ).filterNotNull().joinToString("\n\n")
  }

  internal fun source(
    source: NativeGuideSource,
    channel: Channel,
    snapshot: NativeSnapshot,
    review: NativeReview?,
    enabled: Boolean,
    now: Long
  ): String? {
    if (!NativeGuidePolicy.accepts(source, channel)) return null
    val on = if (enabled) "On" else "Off"
    if (snapshot.stations.isEmpty()) return "${source.label}: $on · no saved catalogue; find matches to check"
    // A stationId missing from the catalogue leaves station null, so the review counts as invalid
    // below.
    val station = review?.stationId?.let(snapshot.stations::get)
    val valid = review != null && station != null && NativeGuidePolicy.matches(review, channel, station)
    // Any saved review that no longer matches returns here, before its decision is reported.
    if (review != null && !valid) return "${source.label}: $on · saved decision no longer matches the channel/feed identity; review again"
    // A valid PENDING review falls through to candidate counting.
    if (valid && review != null && station != null && review.decision != NativeDecision.PENDING) {
      val current = snapshot.rows[station.id].orEmpty().any {
        it.start <= now && it.end > now && NativeGuidePolicy.useful(it)
      }
      // A station with no fetch time is passed to fresh as 0L.
      val fresh = NativeGuidePolicy.fresh(snapshot.fetched[station.id] ?: 0L, now, source)
      val state = when (review.decision) {
        NativeDecision.APPROVED -> "approved"
        NativeDecision.REJECTED -> "rejected"
        NativeDecision.HOLD -> "on hold"
        NativeDecision.PENDING -> "pending"
      }
      return "${source.label}: $on · $state · " +
        (if (current) "current listing saved" else "no current listing saved") +
        (if (!fresh) " · refresh overdue" else "")
    }
    val candidates = NativeGuidePolicy.candidates(listOf(channel), snapshot.stations, source)[channel.id].orEmpty()
    if (candidates.isEmpty()) return "${source.label}: $on · no exact match in its saved catalogue"
    // Counts only the candidates that are fresh and also have a useful row covering now.
    val useful = candidates.count { candidate ->
      NativeGuidePolicy.fresh(snapshot.fetched[candidate.id] ?: 0L, now, source) &&
        snapshot.rows[candidate.id].orEmpty().any { it.start <= now && it.end > now && NativeGuidePolicy.useful(it) }
    }
    // For example, one candidate with one fresh current row reads "1 possible feed; 1 with fresh
    // current listings".
    return "${source.label}: $on · ${candidates.size} possible ${if (candidates.size == 1) "feed" else "feeds"}; " +
      "$useful with fresh current listings · pending review"
  }
}
