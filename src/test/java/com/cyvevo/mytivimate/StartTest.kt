/*
 * Checks the first start with an empty temporary hosts folder. The welcome text shows, and
 * starting the free week reports the licence server's refusal. Pressing Exit leaves the activity
 * finishing.
 */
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
            // Gives startup time to run, so the welcome texts are on screen before they are read.
            Screen.run(1_500)
            assertTrue(Screen.texts(controller.get()).any { it.contains("Welcome") })
            Screen.click { it == "Start my free week" }
            Screen.run(1_500)
            val texts = Screen.texts(controller.get())
            // Passes the collected texts as the message, so a failure shows what was actually on
            // screen.
            assertTrue(texts.toString(), texts.any { it.contains("The licence server refused access for this TV.") })
            Screen.click { it == "Exit" }
            Screen.run(100)
            // isFinishing confirms that Exit ended the activity.
            assertTrue(controller.get().isFinishing)
        }
    }
}
