/*
 * Sorts playlists whose id equals the given id ahead of all others.
 */
package com.cyvevo.mytivimate

internal class PlaylistIdComparator(private val id: String) : Comparator<Playlist> {
    override fun compare(a: Playlist, b: Playlist): Int = compareValues(if (a.id == id) 0 else 1, if (b.id == id) 0 else 1)
}
