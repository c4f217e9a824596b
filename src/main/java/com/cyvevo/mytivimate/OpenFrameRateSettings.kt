/*
 * Wraps the activity's frame rate settings as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenFrameRateSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.frameRateSettings()
    }
}
