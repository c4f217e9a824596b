package com.cyvevo.mytivimate

class MainActivityWarmGuideSportsMatchesSortedBy1<T>(private val repository: Repository) : Comparator<Channel> {
    override fun compare(a: Channel?, b: Channel?): Int {
        // Both keys are recomputed by the repository on every comparison.
        val first = repository.guideLocalityKey(a!!)
        val second = repository.guideLocalityKey(b!!)
        return compareValues(first, second)
    }
}
