package com.cyvevo.mytivimate

/**
 * Opens the EPG settings page on the activity when invoked.
 */
internal class MainActivityShowSettings11(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.epgSettings()
    }
}
