/*
 * Wraps the activity's remote settings screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenRemoteSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.remoteSettings()
    }
}
