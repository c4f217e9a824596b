/*
 * Adapts the activity's add-playlist action to a no-argument function.
 */
package com.cyvevo.mytivimate

internal class AddPlaylist(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.addPlaylist()
    }
}
