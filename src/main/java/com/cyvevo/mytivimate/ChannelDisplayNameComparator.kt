/*
 * Orders channels alphabetically by the name that the view's host gives for each, ignoring letter
 * case.
 */
package com.cyvevo.mytivimate

import kotlin.comparisons.compareValues

internal class ChannelDisplayNameComparator(
    private val view: GuideView,
) : Comparator<Channel> {
    override fun compare(
        a: Channel,
        b: Channel,
    ): Int {
        return compareValues(view.host.channelName(a).lowercase(), view.host.channelName(b).lowercase())
    }
}
