package com.cyvevo.mytivimate

/**
 * Forwards a title, an option list and a choice callback to activity.menu.
 */
internal class MainActivityNativeGuideReview21(private val `receiver`: MainActivity) : Function3<String, List<String>, Function1<Int, Unit>, Unit> {
    override fun invoke(p0: String, p1: List<String>, p2: Function1<Int, Unit>) {
        receiver.menu(p0, p1, p2)
    }
}
