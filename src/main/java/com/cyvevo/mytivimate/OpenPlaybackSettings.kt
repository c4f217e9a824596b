/*
 * Wraps the activity's playback settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenPlaybackSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.playbackSettings()
    }
}
