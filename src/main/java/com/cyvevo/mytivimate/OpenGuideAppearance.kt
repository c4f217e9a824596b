/*
 * Wraps the activity's guide appearance screen as a no-argument function.
 */
package com.cyvevo.mytivimate

internal class OpenGuideAppearance(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.guideAppearance()
    }
}
