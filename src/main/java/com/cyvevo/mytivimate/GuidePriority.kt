package com.cyvevo.mytivimate

/**
 * Ranks channel groups in the order the guide lists its group folders: playlist by playlist, each
 * playlist's groups in provider order, or by name where that playlist's groups are sorted
 * (GroupVisibility.sorted, pref sort_groups). Lower ranks first; unknown groups last.
 */
object GuidePriority {
    private var channels: List<Channel>? = null
    private var sorting: List<Pair<String, Boolean>> = emptyList()
    private var ranks: Map<String, Int> = emptyMap()

    // Called from sort comparators, so the ranks are rebuilt only when the channels or the sort
    // settings change.
    @Synchronized
    fun groupRank(repo: Repository, group: String): Int {
        val all = repo.channels
        val visibility = GroupVisibility(repo.prefs)
        val sorted = repo.playlists.map { it.id to visibility.sorted(it.id, "tv") }
        if (all !== channels || sorted != sorting) {
            val byPlaylist = all.groupBy { it.playlist }
            val byName = sorted.toMap()
            val order = LinkedHashSet<String>()
            (byName.keys + byPlaylist.keys).forEach { playlist ->
                val groups = byPlaylist[playlist].orEmpty().mapTo(LinkedHashSet()) { it.group }.toList()
                order += if (byName[playlist] ?: visibility.sorted(playlist, "tv")) groups.sortedWith(String.CASE_INSENSITIVE_ORDER) else groups
            }
            ranks = order.withIndex().associate { it.value to it.index }
            channels = all
            sorting = sorted
        }
        return ranks[group] ?: Int.MAX_VALUE
    }
}
