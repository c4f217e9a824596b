package com.cyvevo.mytivimate

/**
 * Opens the remote player settings page on the activity when invoked.
 */
internal class OpenRemotePlayerSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.remotePlayerSettings()
    }
}
