/*
 * Wraps the activity's recording settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenRecordingSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.recordingSettings()
    }
}
