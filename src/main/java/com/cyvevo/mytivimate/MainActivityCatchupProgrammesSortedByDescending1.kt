package com.cyvevo.mytivimate

class MainActivityCatchupProgrammesSortedByDescending1<T> : Comparator<Programme> {
    override fun compare(a: Programme?, b: Programme?): Int {
        // b and a are swapped, so the newest programme start comes first.
        return compareValues(b!!.start, a!!.start)
    }
}
