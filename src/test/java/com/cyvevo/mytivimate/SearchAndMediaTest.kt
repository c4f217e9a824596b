/*
 * Tests search, voice search and the movie and series pages against an Xtream provider served from
 * a temporary folder. Each test runs inside provider, which writes the site's files, routes them
 * through Hosts, imports the playlist and waits for the load message. Searches are collected
 * through performSearch callbacks, and results are checked both in callback data and in on-screen
 * texts read with Screen. Playback checks read the activity's media player, which is released
 * after each test so that its reports do not reach the next one.
 */
package com.cyvevo.mytivimate

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import com.cyvevo.mytivimate.hosts.Hosts
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchAndMediaTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * The Lazy itself is kept so release can check isInitialized without launching an activity.
     */
    private val launched = lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val activity by launched

    @Before @After
    fun freshRepository() = Screen.freshRepository()

    // A playing item's player would report into the next test.
    @After
    fun release() { if (launched.isInitialized()) launched.value.player?.release() }

    // An Xtream provider with two channels (listed daily), three movies and a two-episode series, then imported.
    private fun <T> provider(body: (Hosts) -> T): T {
        // One directory per host name under the served root.
        val site = File(folder.root, "127.0.0.1").apply { mkdirs() }
        // The movie and both episodes get small playable files of 2048 bytes.
        listOf("movie.mp4", "e1.mp4", "e2.mp4").forEach { File(site, it).writeBytes(ByteArray(2048)) }
        // The provider's whole account: credentials, live channels with daily programme times,
        // movies in two categories, and one series whose episodes name their files.
        File(site, "xtream.json").writeText("""{"username": "demo", "password": "pw",
            "live_categories": [{"category_id": "1", "category_name": "General"}],
            "live_streams": [{"stream_id": 101, "name": "Road TV", "epg_channel_id": "road.tv", "category_id": "1", "programmes": ["00:00 Open Road", "12:00 Midday"]},
                {"stream_id": 102, "name": "World News", "epg_channel_id": "world.news", "category_id": "1", "programmes": ["00:00 Night Desk"]}],
            "vod_categories": [{"category_id": "10", "category_name": "Drama"}, {"category_id": "11", "category_name": "Comedy"}],
            "vod_streams": [{"stream_id": 201, "name": "The Long Road", "category_id": "10", "container_extension": "mp4", "year": "2021",
                    "plot": "A journey across the country.", "cast": "Ann Lee", "file": "movie.mp4"},
                {"stream_id": 202, "name": "Amélie", "category_id": "11", "container_extension": "mkv"},
                {"stream_id": 203, "name": "The Dark Knight", "category_id": "10", "container_extension": "mp4"}],
            "series_categories": [{"category_id": "20", "category_name": "Sitcoms"}],
            "series": [{"series_id": 301, "name": "Flat Share", "category_id": "20", "plot": "Four friends, one flat.",
                "episodes": {"1": [{"id": "3011", "episode_num": 1, "title": "Moving In", "container_extension": "mp4", "file": "e1.mp4"},
                    {"id": "3012", "episode_num": 2, "title": "House Rules", "container_extension": "mp4", "file": "e2.mp4"}]}}]}""")
        // The route stays open only while body runs, and use closes it afterwards.
        return Hosts(folder.root).route().use { hosts ->
            activity.`import`(Playlist("xt", "Demo", "${hosts.origin}/get.php?username=demo&password=pw&type=m3u_plus&output=ts",
                "${hosts.origin}/xmltv.php?username=demo&password=pw"))
            // Waits for the status text that the import has finished before any test acts.
            until { Screen.texts(activity).any { it.startsWith("Loaded Demo") } }
            body(hosts)
        }
    }

    /**
     * Each callback stores one section's labels and fails the test if that section reports a
     * failure, and the wait ends once the expected number of sections has arrived.
     */
    private fun search(query: String, filter: SearchFilter = SearchFilter.ALL, sections: Int = 5): Map<String, List<String>> {
        // Insertion order is kept, so the keys show the order in which sections arrived.
        val found = linkedMapOf<String, List<String>>()
        activity.performSearch(query, false, null, filter) { section, items, failed -> found[section] = items.map { it.label }; assertTrue(!failed) }
        until { found.size == sections }
        return found
    }

    @Test
    fun queryFindsAChannelAProgrammeAndAMovieInTheirSections() = provider {
        val found = search("road")
        assertEquals(listOf("Games", "Channels", "TV programs", "Movies", "Shows"), found.keys.toList())
        assertEquals(listOf("Road TV · General"), found["Channels"])
        // Each programme match begins with its title and channel; the rest of the label varies.
        assertTrue(found["TV programs"]!!.isNotEmpty() && found["TV programs"]!!.all { it.startsWith("Open Road · Road TV · ") })
        assertEquals(listOf("The Long Road"), found["Movies"])
        // A section with no matches still arrives, as an empty list.
        assertEquals(emptyList<String>(), found["Shows"])
    }

    @Test
    fun accentsAndWordOrderFindTheirTitles() = provider {
        // Calls the library's search directly for the "movie" kind, using the current group
        // visibility.
        fun movies(query: String) = activity.library.search("movie", query, false, GroupVisibility(activity.repo.prefs)).map { it.name }
        // Accents are ignored, so "amelie" finds "Amélie".
        assertEquals(listOf("Amélie"), movies("amelie"))
        // Word order does not matter.
        assertEquals(listOf("The Dark Knight"), movies("knight dark"))
        // A swapped pair of letters still matches.
        assertEquals(listOf("The Dark Knight"), movies("dark knigth"))
        // Every word must match, so an absent word excludes the title.
        assertEquals(emptyList<String>(), movies("knight light"))
    }

    @Test
    fun staleRequestsAreDropped() = provider {
        val first = mutableListOf<String>()
        // The first search is cancelled and given a second to run out.
        activity.performSearch("road", false, null, SearchFilter.ALL) { section, _, _ -> first += section }
        activity.cancelSearch()
        Screen.run(1_000)
        // This request is overtaken by the one the search helper starts next.
        activity.performSearch("road", false, null, SearchFilter.ALL) { section, _, _ -> first += section }
        // The channels filter yields only one section, so the helper waits for one.
        assertEquals(mapOf("Channels" to listOf("World News · General")), search("news", SearchFilter.CHANNELS, 1))
        // Neither dropped request delivered any section.
        assertEquals(emptyList<String>(), first)
    }

    @Test
    fun voiceSearchAnswersTheOpenPanelAndNoRecogniserIsAMessage() = provider {
        activity.openSearch(false, null)
        click("Voice search")
        val request = shadowOf(activity).nextStartedActivityForResult
        // The activity asks for speech recognition with its own request code.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH to LocalVoiceSearch.REQUEST, request.intent.action to request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("road")))
        // A spoken result runs a search in the open panel, and the query appears on screen.
        until { Screen.texts(activity).contains("GF75 results for “road”") }
        assertTrue(Screen.texts(activity).contains("road"))
        // After this, starting an activity that nothing can handle fails as it would on a device,
        // so the second tap takes the no-recogniser path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click("Voice search")
        assertEquals("Voice search is not available on this device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun moviesBrowseByCategoryAndTheDetailsPagePlaysTheMovie() = provider { hosts ->
        activity.libraryPage(0)
        // Category rows show their counts.
        until { Screen.texts(activity).contains("Drama (2)") }
        // The tick marks the current tab.
        assertTrue(Screen.texts(activity).containsAll(listOf("All (3)", "Comedy (1)", "✓ Movies", "Series", "Saved", "History")))
        click("Drama (2)")
        click("Sort by")
        // After choosing Sort by, the Drama titles read in this order.
        assertEquals(listOf("The Dark Knight", "The Long Road"), Screen.texts(activity).filter { it.startsWith("The ") })
        click("The Long Road")
        // The details load asynchronously, so the test waits for the plot text.
        until { Screen.texts(activity).any { it.contains("A journey across the country.") } }
        assertTrue(Screen.texts(activity).any { it.startsWith("Movie · 2021") && it.contains("Cast: Ann Lee") })
        click("Add to saved list")
        // The button turns into its opposite once the movie is saved.
        until { Screen.texts(activity).contains("Remove from saved list") }
        click("Play")
        // The stream URL is built from the origin, the username, the password, the stream id and
        // the container extension.
        assertEquals("${hosts.origin}/movie/demo/pw/201.mp4", activity.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(activity.onDemandPlayer() && activity.full)
        // Playing adds a history id made of the playlist id, the kind and the stream id; the saved
        // list holds the movie's name.
        assertEquals(listOf("xt:movie:201") to listOf("The Long Road"), activity.library.history() to activity.library.savedItems().map { it.name })
    }

    @Test
    fun episodeKeepsItsPositionResumesAndTheNextOneIsQueuedAtTheEnd() = provider { hosts ->
        val show = activity.library.catalog("series").single()
        activity.mediaDetails(show)
        until { Screen.texts(activity).contains("Season 1") }
        click("S1 E1 · Moving In")
        // The series' two episodes, in order.
        val (first, second) = activity.mediaParent!!.episodes
        assertEquals("${hosts.origin}/series/demo/pw/3011.mp4", activity.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        activity.player!!.pause()
        // Paused first, so the position stays at 90 s when the test switches episodes.
        activity.player!!.seekTo(90_000)
        // Switching episodes saves the current episode's position and records the new one as the
        // series' current episode.
        activity.media(activity.mediaParent!!, second, false)
        assertEquals(90_000L, activity.library.position("xt:series:301:3011"))
        assertEquals("3012", activity.library.episode("xt:series:301"))
        // Going back to the first episode resumes at its saved position.
        activity.media(activity.mediaParent!!, first, true)
        assertTrue(activity.player!!.currentPosition >= 90_000)
        activity.player!!.play()
        until { activity.player!!.playbackState == androidx.media3.common.Player.STATE_ENDED }
        // Gives the player's end-of-playback handling time to run before the checks.
        Screen.run(100)
        // At the end the position starts over and PlayerEventListener queues the episode after the current one.
        assertEquals(0L, activity.library.position("xt:series:301:3011"))
        // The current episode is followed by the second one in the parent's list.
        assertEquals(second, activity.mediaParent!!.episodes[activity.mediaParent!!.episodes.indexOf(activity.currentEpisode) + 1])
    }

    /**
     * Adapts a Boolean check to Screen.until, where false becomes null and means keep waiting, for
     * at most 10 seconds.
     */
    private fun until(condition: () -> Boolean) { Screen.until(activity, 10) { condition().takeIf { it } } }

    /**
     * Matches on a prefix, so labels with counts or extra text can be clicked by their start.
     */
    private fun click(text: String) = Screen.click { it.startsWith(text) }
}
