package com.cyvevo.mytivimate

/**
 * Starts the add-playlist flow on the activity when invoked.
 */
internal class MainActivityOfferWelcome11(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.addPlaylist()
    }
}
