/*
 * Wraps the activity's general settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenGeneralSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.generalSettings()
    }
}
