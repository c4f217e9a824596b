package com.cyvevo.mytivimate

import java.util.Comparator

// Orders channels by lower-cased name.
internal class ChannelNameComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
