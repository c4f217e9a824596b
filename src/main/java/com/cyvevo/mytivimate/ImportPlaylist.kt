package com.cyvevo.mytivimate

/**
 * Imports the given playlist through the activity when invoked.
 */
internal class ImportPlaylist(private val activity: MainActivity) : Function1<Playlist, Unit> {
    override fun invoke(playlist: Playlist) {
        activity.`import`(playlist)
    }
}
