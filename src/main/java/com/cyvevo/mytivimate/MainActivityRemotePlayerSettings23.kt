package com.cyvevo.mytivimate

/**
 * Opens the remote player settings page on the activity when invoked.
 */
internal class MainActivityRemotePlayerSettings23(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.remotePlayerSettings()
    }
}
