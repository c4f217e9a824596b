package com.cyvevo.mytivimate

class MainActivitySavedProgrammesSortedBy1<T> : Comparator<RecordingEntry> {
    override fun compare(a: RecordingEntry?, b: RecordingEntry?): Int {
        // Ascending by start time, so the oldest recording comes first.
        return compareValues(a!!.start, b!!.start)
    }
}
