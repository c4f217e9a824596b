package com.cyvevo.mytivimate

/**
 * Supplies the activity's programmes for a channel on demand.
 */
internal class MainActivityRequestGameStationsFallbackOptions2(private val `receiver`: MainActivity) : Function1<Channel, List<Programme>> {
    override fun invoke(p0: Channel): List<Programme> {
        return receiver.programmes(p0)
    }
}
