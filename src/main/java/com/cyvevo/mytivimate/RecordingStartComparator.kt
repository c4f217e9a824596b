package com.cyvevo.mytivimate

class RecordingStartComparator : Comparator<RecordingEntry> {
    override fun compare(a: RecordingEntry, b: RecordingEntry): Int {
        // Ascending by start time, so the oldest recording comes first.
        return compareValues(a.start, b.start)
    }
}
