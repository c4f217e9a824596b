package com.cyvevo.mytivimate

import kotlin.math.abs
import kotlin.math.max

object GuideGameHints {
    data class Hint(
        val channelName: String,
        val epgId: String,
        val game: ScheduledGame,
        val source: String,     // "Guide match" | "Your assignment" | "Provider listing" | "Possible feed"
        val tentative: Boolean = false,  // set for "Possible feed" hints
    )

    data class Cell(
        val hint: Hint,
        val start: Long,        // window/grid clipped start
        val end: Long,          // clipped end
    )

    /**
     * Keyed by channel id; each list is sorted by start, and channels left with no hints are
     * omitted.
     */
    fun index(sections: SportsSchedule.Sections): Map<String, List<Hint>> {
        val byKey = LinkedHashMap<String, MutableList<Hint>>()
        for (entry in sections.now + sections.upcoming) {
            val game = entry.scheduledGame ?: continue
            if (!game.timeKnown) continue
            // Each alternative is labelled by where its coverage comes from; alternatives with no
            // recognised origin are skipped.
            for (alternative in entry.alternatives) {
                val source = when {
                    alternative.programme != null -> "Guide match"
                    alternative.note == "Manual \u00b7 this game only" -> "Your assignment"
                    alternative.note.startsWith("Provider event name") -> "Provider listing"
                    alternative.note == "Scheduled broadcaster \u00b7 feed unverified" ||
                        alternative.note == "Team station \u00b7 coverage unconfirmed" ||
                        alternative.note == "Scheduled NBA broadcaster \u00b7 coverage unconfirmed" -> "Possible feed"
                    else -> null
                } ?: continue
                // Alternatives whose channel has a blank URL produce no hint.
                if (alternative.channel.url.isBlank()) continue
                byKey.getOrPut(alternative.channel.id) { mutableListOf() }
                    .add(Hint(alternative.channel.name, alternative.channel.epgId, game, source, tentative = source == "Possible feed"))
            }
        }
        return byKey.mapValues { (_, list) ->
            // One hint per game, preferring non-tentative ones. A tentative hint is dropped when
            // another game on the same channel starts within two hours of it.
            val margin = 2 * 60 * 60 * 1000L
            // false sorts before true and the sort is stable, so distinctBy keeps the
            // non-tentative hint for each game key when one exists.
            val distinct = list.sortedBy { it.tentative }
                .distinctBy { it.game.key }
            distinct
                .filter { hint ->
                    !hint.tentative || distinct.none { other ->
                        other.game.key != hint.game.key && abs(other.game.start - hint.game.start) < margin
                    }
                }
                .sortedBy { it.game.start }
        }.filterValues { it.isNotEmpty() }
    }

    /**
     * Name and epgId must both still match, so a hint no longer lines up with a channel whose name
     * or EPG id has changed.
     */
    private fun valid(hint: Hint, channel: Channel, now: Long) =
        hint.channelName == channel.name && hint.epgId == channel.epgId && hint.game.timeKnown &&
            hint.game.usable(now)

    fun window(
        hints: List<Hint>,
        channel: Channel,
        from: Long,
        until: Long,
        now: Long,
    ): List<Hint> =
        hints
            .filter {
                // A game that began before `from` is kept only when it is live ("in") and the slot
                // contains `now`.
                valid(it, channel, now) && it.game.start < until &&
                    (it.game.start >= from ||
                        it.game.state == "in" && from <= now && now < until)
            }
            .sortedBy { it.game.start }

    fun select(hints: List<Hint>, channel: Channel, from: Long, until: Long, now: Long): ScheduledGame? =
        window(hints, channel, from, until, now).firstOrNull()?.game

    // Only event channels get the next game, and only while the slot contains `now`.
    fun next(
        hints: List<Hint>,
        channel: Channel,
        from: Long,
        until: Long,
        now: Long,
        eventChannel: Boolean,
    ): Hint? {
        if (!eventChannel || from > now || now >= until) return null
        return hints
            .filter { valid(it, channel, now) && it.game.start >= until }
            .minByOrNull { it.game.start }
    }

    // Hints fill only where no titled programme covers their start. Each cell ends at the next
    // titled programme, the next hinted game or the window end, whichever comes first.
    fun cells(
        hints: List<Hint>,
        channel: Channel,
        from: Long,
        until: Long,
        now: Long,
        programmes: List<Programme>,
    ): List<Cell> {
        val win = window(hints, channel, from, until, now)
        // Placeholder programmes without a real title do not count as cell content.
        val real = programmes.filter { !ProviderEventText.missing(it.title) }
        val out = ArrayList<Cell>()
        for ((i, hint) in win.withIndex()) {
            // A game already running when the window opens is clipped to begin at `from`.
            val start = max(from, hint.game.start)
            // A titled programme covers the start when start falls in its half-open span [start,
            // end); such a hint gets no cell.
            if (real.any { start < it.end && it.start <= start }) continue
            val nextProg = real.filter { it.start > start }.minOfOrNull { it.start } ?: until
            val nextGame = win.getOrNull(i + 1)?.game?.start ?: until
            val end = minOf(until, nextProg, nextGame)
            // Two games with the same start give the first a zero-length cell, which is dropped
            // here.
            if (end > start) out.add(Cell(hint, start, end))
        }
        return out
    }
}
