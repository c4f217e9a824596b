package com.cyvevo.mytivimate

/**
 * Opens the remote settings page on the activity when invoked.
 */
internal class MainActivityRemoteSettings12(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.remoteSettings()
    }
}
