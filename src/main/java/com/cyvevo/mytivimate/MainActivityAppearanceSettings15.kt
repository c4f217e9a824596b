package com.cyvevo.mytivimate

/**
 * Opens the appearance settings page on the activity when invoked.
 */
internal class MainActivityAppearanceSettings15(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.appearanceSettings()
    }
}
