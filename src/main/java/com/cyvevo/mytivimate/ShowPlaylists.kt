/*
 * Wraps the activity's playlist screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class ShowPlaylists(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.showPlaylists()
    }
}
