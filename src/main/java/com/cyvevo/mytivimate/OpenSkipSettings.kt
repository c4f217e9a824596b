/*
 * Wraps the activity's skip settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenSkipSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.skipSettings()
    }
}
