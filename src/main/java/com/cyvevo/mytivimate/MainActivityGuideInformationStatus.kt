package com.cyvevo.mytivimate

/**
 * Exposes the repository's epgSourceStatus as a playlist-to-text function.
 */
internal class MainActivityGuideInformationStatus(private val `receiver`: Repository) : Function1<Playlist, String> {
    override fun invoke(p0: Playlist): String {
        return receiver.epgSourceStatus(p0)
    }
}
