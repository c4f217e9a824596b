package com.cyvevo.mytivimate

import kotlin.comparisons.compareValues

internal class RequestIndexPairComparator<T> : Comparator<Pair<*, *>> {

    override fun compare(
        a: Pair<*, *>?,
        b: Pair<*, *>?,
    ): Int {
        // Orders by the second element only; a null argument fails the cast and throws.
        val aa = a as Pair<String, String>
        val bb = b as Pair<String, String>
        return compareValues(aa.second, bb.second)
    }
}
