package com.cyvevo.mytivimate

import com.cyvevo.mytivimate.hosts.Hosts
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun startShowsWelcomeAndTheLicenceRefusal() {
        Hosts(folder.root).route().use {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            Screen.run(1_500)
            assertTrue(Screen.texts(controller.get()).any { it.contains("Welcome") })
            button("Start my free week").performClick()
            Screen.run(1_500)
            val texts = Screen.texts(controller.get())
            assertTrue(texts.toString(), texts.any { it.contains("The licence server refused access for this TV.") })
            button("Exit").performClick()
            Screen.run(100)
            assertTrue(controller.get().isFinishing)
        }
    }

    private fun button(text: String) = Screen.dialogs().flatMap { buttons(it.window!!.decorView) }.first { it.text == text }

    private fun buttons(view: android.view.View): List<android.widget.TextView> = when (view) {
        is android.widget.TextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
