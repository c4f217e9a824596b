package com.cyvevo.mytivimate

/** Keeps a sports-only agenda from rebuilding unless its inputs changed. */
internal class SportsAgendaCache {
    /**
     * Volatile so a snapshot written by put on one thread is seen as a whole by get on another.
     */
    @Volatile private var snapshot: Snapshot? = null

    /** Load time of the currently cached agenda, or 0 when nothing is cached. */
    internal val timestamp: Long get() = snapshot?.at ?: 0L

    /** Returns cached sections while channels, guide data, rules, and time are stable. */
    fun get(
        channels: List<Channel>,
        revision: Long,
        settings: Int,
        at: Long,
        maxAge: Long = 60_000
    ): SportsSchedule.Sections? {
        val cached = snapshot ?: return null
        return cached.sections.takeIf {
            // An earlier clock than the stored time misses, as does age beyond maxAge: stored at
            // 1,000 with the default 60,000, hits last until 60,999.
            at >= cached.at && at - cached.at < maxAge &&
            cached.revision == revision && cached.settings == settings &&
            cached.channels == channels
        }
    }

    /** Stores the newest immutable-ish result for later reads. Channels are copied. */
    fun put(
        channels: List<Channel>,
        revision: Long,
        settings: Int,
        at: Long,
        sections: SportsSchedule.Sections
    ) {
        // The copy keeps later changes to the caller's list from altering what get compares
        // against.
        snapshot = Snapshot(channels.toList(), revision, settings, at, sections)
    }

    /** One complete sports agenda and the inputs that made it valid. */
    private data class Snapshot(
        val channels: List<Channel>,
        val revision: Long,
        val settings: Int,
        val at: Long,
        val sections: SportsSchedule.Sections
    )
}
