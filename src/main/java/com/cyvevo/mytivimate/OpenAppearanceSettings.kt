package com.cyvevo.mytivimate

/**
 * Opens the appearance settings page on the activity when invoked.
 */
internal class OpenAppearanceSettings(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.appearanceSettings()
    }
}
