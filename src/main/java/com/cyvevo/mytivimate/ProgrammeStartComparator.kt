/*
 * Orders programmes by their start value, earliest first.
 */
package com.cyvevo.mytivimate

internal class ProgrammeStartComparator : Comparator<Programme> {
    override fun compare(a: Programme, b: Programme): Int = compareValues(a.start, b.start)
}
