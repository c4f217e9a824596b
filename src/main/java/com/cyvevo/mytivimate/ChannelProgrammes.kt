package com.cyvevo.mytivimate

/**
 * Supplies the activity's programmes for a channel on demand.
 */
internal class ChannelProgrammes(private val activity: MainActivity) : Function1<Channel, List<Programme>> {
    override fun invoke(channel: Channel): List<Programme> {
        return activity.programmes(channel)
    }
}
