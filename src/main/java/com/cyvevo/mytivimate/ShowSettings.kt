/*
 * Wraps the activity's settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class ShowSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.showSettings()
    }
}
