/*
 * Opens the YouTube library through MainActivity, with routing from the shared host fixtures. The
 * tests add links through the library's header buttons and dialog, check a child's pending
 * approval, and check that the player page starts at the saved time and stores polled progress.
 * They also check that a home card intent asks for the admin PIN while profiles are on. The
 * library's views are found by walking every open dialog's view tree.
 */
package com.cyvevo.mytivimate

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import com.cyvevo.mytivimate.hosts.Hosts
import com.cyvevo.mytivimate.youtube.FeedVideo
import com.cyvevo.mytivimate.youtube.WatchState
import com.cyvevo.mytivimate.youtube.YouTubeFeedClient
import com.cyvevo.mytivimate.youtube.YouTubeFeedView
import com.cyvevo.mytivimate.youtube.YouTubeHome
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The YouTube library as MainActivity opens it, behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class YouTubeLibraryTest {
    private val data = File("src/test/resources/hosts")

    @Test
    fun addedLinkIsStoredAndSyncFillsTitleAndLength() = Hosts(data).route().use {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showYouTube(null, "adult")
        // The ?t=90 parameter becomes a saved position of 90 seconds.
        addLink("https://youtu.be/GardenTour1?t=90")
        // Lets the add and the following sync fill in title, channel and duration from the
        // fixtures.
        Screen.run(1_500)
        val entry = YouTubeFeedClient.get(activity, "adult").entry("GardenTour1")!!
        assertEquals(listOf("A walk round the allotment", "Green Plot", 754L, 90L),
            listOf(entry.video.title, entry.video.channel, entry.video.duration, entry.progress.position))
    }

    @Test
    fun childsAddedVideoWaitsForApproval() = Hosts(data).route().use {
        // Profiles are switched on before the activity is built, so the user selection below
        // applies.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_profiles", 0).edit().putBoolean("enabled", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.selectUser(UserProfiles.User.KIDS)
        activity.showYouTube(null, "young")
        addLink("https://www.youtube.com/watch?v=GardenTour1")
        Screen.run(1_500)
        assertTrue(Screen.texts(activity).contains("Sent for approval"))
        val client = YouTubeFeedClient.get(activity, "young")
        // A child's unapproved video is hidden from the normal lookup. The admin lookup still
        // finds it, marked not approved.
        assertEquals(null, client.entry("GardenTour1"))
        assertFalse(client.entry("GardenTour1", admin = true)!!.approved)
    }

    @Test
    fun playerStartsAtTheSavedTimeAndSavesProgress() = Hosts(data).route().use {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = YouTubeFeedClient.get(activity, "adult").store
        // The last argument, 90, is the position the player page is later expected to start from.
        store.save(listOf(FeedVideo("GardenTour1", "A walk round the allotment", duration = 754)), null, true, 90)
        activity.showYouTube("GardenTour1", "adult")
        val web = views<WebView>().single()
        val page = shadowOf(web).lastLoadDataWithBaseURL
        // The page is loaded as data with this base URL.
        assertEquals("https://com.cyvevo.mytivimate", page.baseUrl)
        assertTrue(page.data.contains("videoId:'GardenTour1'") && page.data.contains("start:90"))
        // No script runs here: the poll's reply is what the page's window.gf would give.
        Screen.run(1_200)
        // The reply is a JSON string inside a JS string, as evaluateJavascript returns it. time
        // 200 with state 1 is expected to be saved as position 200, in progress.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"ready\\\":true,\\\"time\\\":200,\\\"duration\\\":754,\\\"state\\\":1}\"")
        val progress = store.entry("GardenTour1")!!.progress
        assertEquals(200L to WatchState.IN_PROGRESS, progress.position to progress.state)
    }

    @Test
    fun homeCardAsksForTheAdminPinWhileProfilesAreOn() = Hosts(data).route().use {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_profiles", 0).edit().putBoolean("enabled", true).commit()
        // The same extra the home card's intent carries.
        val card = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(YouTubeHome.EXTRA_VIDEO, "GardenTour1")
        val activity = Robolectric.buildActivity(MainActivity::class.java, card).setup().get()
        Screen.run(200)
        assertTrue(Screen.texts(activity).contains("Admin PIN"))
        // Asking for the PIN means the library itself has not opened.
        assertTrue(views<YouTubeFeedView>().isEmpty())
    }

    private fun addLink(link: String) {
        val library = views<YouTubeFeedView>().single()
        // Header buttons: Search, Sort, Add link.
        listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER).forEach {
            library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }
        views<EditText>().single().setText(link)
        // button1 is the positive button of the most recently opened dialog, which is the add-link
        // dialog.
        Screen.dialogs().last().findViewById<View>(android.R.id.button1).performClick()
    }

    /**
     * Only views inside open dialogs are searched, not the activity's own content.
     */
    private inline fun <reified T : View> views(): List<T> = Screen.dialogs().flatMap { all(it.window!!.decorView) }.filterIsInstance<T>()

    /**
     * Returns the view followed by all its descendants, depth first.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
}
