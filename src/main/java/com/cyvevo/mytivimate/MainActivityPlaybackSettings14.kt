package com.cyvevo.mytivimate

/**
 * Opens the playback settings page on the activity when invoked.
 */
internal class MainActivityPlaybackSettings14(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.playbackSettings()
    }
}
