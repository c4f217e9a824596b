package com.cyvevo.mytivimate

/**
 * Imports the given playlist through the activity when invoked.
 */
internal class MainActivityProviderPhoneSetup21(private val `receiver`: MainActivity) : Function1<Playlist, Unit> {
    override fun invoke(p0: Playlist) {
        receiver.`import`(p0)
    }
}
