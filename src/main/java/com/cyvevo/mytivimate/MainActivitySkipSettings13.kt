package com.cyvevo.mytivimate

/**
 * Opens the skip settings page on the activity when invoked.
 */
internal class MainActivitySkipSettings13(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.skipSettings()
    }
}
