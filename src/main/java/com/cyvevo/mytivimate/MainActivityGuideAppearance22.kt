package com.cyvevo.mytivimate

/**
 * Opens the guide appearance page on the activity when invoked.
 */
internal class MainActivityGuideAppearance22(private val `receiver`: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.guideAppearance()
    }
}
