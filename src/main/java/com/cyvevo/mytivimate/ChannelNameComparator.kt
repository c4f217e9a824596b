package com.cyvevo.mytivimate

import java.util.Comparator

// Orders channels by lower-cased name.
internal class ChannelNameComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to Channel, so any other element type throws ClassCastException.
     */
    override fun compare(a: T, b: T) =
        compareValues((a as Channel).name.lowercase(), (b as Channel).name.lowercase())
}
