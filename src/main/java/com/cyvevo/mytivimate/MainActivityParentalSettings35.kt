package com.cyvevo.mytivimate

/**
 * Opens the parental settings page on the activity when invoked.
 */
internal class MainActivityParentalSettings35(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.parentalSettings()
    }
}
