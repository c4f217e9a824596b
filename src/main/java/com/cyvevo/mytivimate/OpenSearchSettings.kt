/*
 * Wraps the activity's search settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenSearchSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.searchSettings()
    }
}
