package com.cyvevo.mytivimate

/**
 * Opens the search settings page on the activity when invoked.
 */
internal class MainActivitySearchSettings22(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.searchSettings()
    }
}
