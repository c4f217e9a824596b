package com.cyvevo.mytivimate

/**
 * Exposes the repository's epgSourceStatus as a playlist-to-text function.
 */
internal class EpgSourceStatus(private val repository: Repository) : Function1<Playlist, String> {
    override fun invoke(playlist: Playlist): String {
        return repository.epgSourceStatus(playlist)
    }
}
