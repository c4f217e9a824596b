package com.cyvevo.mytivimate

/**
 * Opens the recording settings page on the activity when invoked.
 */
internal class MainActivityRecordingSettings14(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.recordingSettings()
    }
}
