package com.cyvevo.mytivimate

/**
 * Opens the remote guide settings page on the activity when invoked.
 */
internal class MainActivityRemoteGuideSettings22(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.remoteGuideSettings()
    }
}
