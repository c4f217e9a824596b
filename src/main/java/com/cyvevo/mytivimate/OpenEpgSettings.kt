/*
 * Wraps the activity's EPG settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenEpgSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.epgSettings()
    }
}
