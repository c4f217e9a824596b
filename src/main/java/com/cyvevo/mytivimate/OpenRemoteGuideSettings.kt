package com.cyvevo.mytivimate

/**
 * Opens the remote guide settings page on the activity when invoked.
 */
internal class OpenRemoteGuideSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.remoteGuideSettings()
    }
}
