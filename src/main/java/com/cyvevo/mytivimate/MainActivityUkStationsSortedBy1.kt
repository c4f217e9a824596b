package com.cyvevo.mytivimate

class MainActivityUkStationsSortedBy1<T> : Comparator<Channel> {
    override fun compare(a: Channel?, b: Channel?): Int {
        // Name order ignoring case; lowercase() uses the root locale.
        return compareValues(a!!.name.lowercase(), b!!.name.lowercase())
    }
}
