package com.cyvevo.mytivimate

class RecordingStartDescendingComparator : Comparator<RecordingEntry> {
    override fun compare(a: RecordingEntry, b: RecordingEntry): Int {
        // The arguments are swapped, so the newest recording start comes first.
        return compareValues(b.start, a.start)
    }
}
