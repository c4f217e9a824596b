package com.cyvevo.mytivimate

import kotlin.comparisons.compareValues

internal class RequestIndexChannelComparator<T>(
    private val view: GuideView,
) : Comparator<Channel> {
    override fun compare(
        a: Channel,
        b: Channel,
    ): Int {
        // Orders channels by display name, ignoring case by lowercasing both names first.
        val aa = view.host.channelName(a).lowercase()
        val bb = view.host.channelName(b).lowercase()
        return compareValues(aa, bb)
    }
}
