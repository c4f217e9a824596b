package com.cyvevo.mytivimate

/**
 * Shows the playlist list on the activity when invoked.
 */
internal class MainActivityPlaylistMenu1(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.showPlaylists()
    }
}
