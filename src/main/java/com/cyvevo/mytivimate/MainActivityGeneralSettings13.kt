package com.cyvevo.mytivimate

/**
 * Opens the general settings page on the activity when invoked.
 */
internal class MainActivityGeneralSettings13(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.generalSettings()
    }
}
