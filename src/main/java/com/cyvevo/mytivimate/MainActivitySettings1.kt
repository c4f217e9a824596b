package com.cyvevo.mytivimate

/**
 * Shows the main settings screen on the activity when invoked.
 */
internal class MainActivitySettings1(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.showSettings()
    }
}
