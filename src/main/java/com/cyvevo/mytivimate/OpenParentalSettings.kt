/*
 * Wraps the activity's parental settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenParentalSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.parentalSettings()
    }
}
