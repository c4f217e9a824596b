package com.cyvevo.mytivimate

/**
 * Forwards a title, an option list and a choice callback to activity.menu.
 */
internal class ShowMenu(private val activity: MainActivity) : Function3<String, List<String>, Function1<Int, Unit>, Unit> {
    override fun invoke(title: String, options: List<String>, choose: Function1<Int, Unit>) {
        activity.menu(title, options, choose)
    }
}
