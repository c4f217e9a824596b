/*
 * Tracks which channels a user ticks for addition, keyed by ProfileChannels entries, and treats
 * already approved channels as fixed. additions maps the picks back onto a fresh channel list.
 */
package com.cyvevo.mytivimate

class StarterSelection(channels: List<Channel>, approved: (Channel) -> Boolean) {
    val rows = channels.distinctBy { it.id }
    private val existing = rows.filter(approved)
        .mapTo(HashSet(), ProfileChannels::entry)
    private val selected = LinkedHashSet<String>()

    val count get() = selected.size

    fun alreadyApproved(c: Channel) = ProfileChannels.entry(c) in existing
    fun checked(c: Channel): Boolean =
        alreadyApproved(c) || ProfileChannels.entry(c) in selected
    fun toggle(c: Channel) {
        if (alreadyApproved(c) || c !in rows) return
        val key = ProfileChannels.entry(c)
        // A failed add means the key was already present, so a second tap removes it.
        if (!selected.add(key)) selected.remove(key)
    }

    // Resolves each selected entry to its single matching channel in [current];
    // null when an entry is missing or its id is ambiguous.
    fun additions(current: List<Channel>): List<Channel>? {
        if (selected.isEmpty()) return emptyList()
        val selectedIds = selected.mapTo(HashSet()) { it.substringBeforeLast('\u001F') }
        val visible = current.filter { it.id in selectedIds }
        if (visible.groupingBy { it.id }.eachCount().any { it.value > 1 }) return null
        val byKey = visible.associateBy(ProfileChannels::entry)
        if (selected.any { it !in byKey }) return null
        return selected.map { byKey.getValue(it) }
    }
}
