/*
 * Compares pairs of strings through compareValues, which uses String natural ordering and is
 * case-sensitive.
 */
package com.cyvevo.mytivimate

import kotlin.comparisons.compareValues

internal class PairSecondComparator : Comparator<Pair<String, String>> {

    /**
     * Pairs whose second values are equal compare as zero, whatever their first values.
     */
    override fun compare(
        a: Pair<String, String>,
        b: Pair<String, String>,
    ): Int {
        // Orders by the second element only.
        return compareValues(a.second, b.second)
    }
}
