package com.cyvevo.mytivimate

internal class MainActivityWarmGuideSportsMatchesEvidence1(private val `receiver`: MainActivity) : Function1<Channel, List<Programme>> {
    override fun invoke(p0: Channel): List<Programme> {
        // Supplies the activity's programmes for a channel on demand.
        return receiver.programmes(p0)
    }
}
