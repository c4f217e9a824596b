/*
 * Starts MainActivity as a landscape TV screen with native graphics. It serves host data from the
 * directory in the hosts.data property, or from src/test/resources/hosts if that is unset. After
 * three seconds it prints the visible texts and saves a screenshot to target/start.png.
 */
package com.cyvevo.mytivimate

import com.cyvevo.mytivimate.hosts.Hosts
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The host's part of a start: run with the README's start command, left out of the plain test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartExample {
    @Test
    fun start() {
        val data = File(System.getProperty("hosts.data", "src/test/resources/hosts"))
        Hosts(data).route().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Three seconds of runtime to let startup requests and screens settle before anything
            // is read.
            Screen.run(3_000)
            println("== On screen")
            Screen.texts(activity).forEach { println(it) }
            // The path is relative to the working directory of the test run.
            val shot = File("target/start.png")
            Screen.screenshot(activity, shot)
            println("== Screenshot: ${shot.absolutePath}")
        }
    }
}
