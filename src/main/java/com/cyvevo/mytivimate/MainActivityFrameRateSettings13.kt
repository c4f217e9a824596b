package com.cyvevo.mytivimate

/**
 * Opens the frame rate settings page on the activity when invoked.
 */
internal class MainActivityFrameRateSettings13(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.frameRateSettings()
    }
}
