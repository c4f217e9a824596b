/*
 * Orders channels by the repository's guide locality key, smallest first.
 */
package com.cyvevo.mytivimate

import java.util.Comparator

internal class LocalityComparator(
    private val repository: Repository
) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel) =
        compareValues(repository.guideLocalityKey(a), repository.guideLocalityKey(b))
}
