/*
 * Orders schedule entries by ascending start value.
 */
package com.cyvevo.mytivimate

import java.util.Comparator

internal class EntryStartComparator : Comparator<SportsSchedule.Entry> {
    override fun compare(a: SportsSchedule.Entry, b: SportsSchedule.Entry) =
        compareValues(a.start, b.start)
}
