package com.cyvevo.mytivimate

class PlaylistIdOrderComparator : Comparator<Playlist> {
    override fun compare(a: Playlist, b: Playlist): Int {
        // Orders playlists by id, so the result doesn't depend on input order.
        return compareValues(a.id, b.id)
    }
}
