package com.cyvevo.mytivimate

class ProgrammeStartDescendingComparator : Comparator<Programme> {
    override fun compare(a: Programme, b: Programme): Int {
        // b and a are swapped, so the newest programme start comes first.
        return compareValues(b.start, a.start)
    }
}
