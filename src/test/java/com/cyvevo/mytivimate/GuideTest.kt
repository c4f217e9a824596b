/*
 * Drives MainActivity's channel guide end to end on a television-sized screen. Before each test, a
 * host directory gets a four-channel M3U playlist, a logo and an XMLTV guide whose programmes sit
 * at minute offsets from the current half hour. The repository imports and updates from these
 * files, the activity starts, settle waits for the rows, and the start dialogs are dismissed.
 * Tests then send remote keys or call guide methods, and read guide.rows and guide.cells.
 */
package com.cyvevo.mytivimate

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.cyvevo.mytivimate.hosts.Hosts
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class GuideTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var hosts: Hosts
    private lateinit var activity: MainActivity
    /**
     * Read once per test instance, so every offset below is relative to the same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * This is the origin of programme's minute offsets: programme(…, -30, 30, …) spans 30 minutes
     * before half to 30 minutes after it.
     */
    private val half = GuideTime.halfHour(now)
    /**
     * The number of minutes from half to GuideJump.target(2, now), so Evening Film starts exactly
     * where timeJumpMovesTheGrid expects the Tomorrow choice to land.
     */
    private val tomorrow = ((GuideJump.target(2, now) - half) / 60_000L).toInt()
    /**
     * A getter, so each use reads the activity's current guide.
     */
    private val guide get() = activity.guide

    @Before
    fun start() {
        Screen.freshRepository()
        // Files under this directory are what hosts.origin serves, and the playlist, logo and
        // guide addresses rely on that.
        val site = File(folder.root, "127.0.0.1").apply { mkdirs() }
        hosts = Hosts(folder.root).route()
        // A 64 × 36 logo; the logo test expects it back scaled to 32 × 18.
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
            .compress(Bitmap.CompressFormat.PNG, 100, File(site, "news.png").outputStream())
        // The third channel's tvg-id matches no guide channel, so that channel has no listings.
        File(site, "list.m3u").writeText("""
            #EXTM3U x-tvg-url="${hosts.origin}/guide.xml"
            #EXTINF:-1 tvg-id="news.one" tvg-logo="${hosts.origin}/news.png" group-title="News",News One
            ${hosts.origin}/live/1.ts
            #EXTINF:-1 tvg-id="sports.two" group-title="Sports",Sports Two
            ${hosts.origin}/live/2.ts
            #EXTINF:-1 tvg-id="none" group-title="Kids",24/7 Cartoons HD
            ${hosts.origin}/live/3.ts
            #EXTINF:-1 tvg-id="films.four" group-title="Movies",Films Four
            ${hosts.origin}/live/4.ts
        """.trimIndent())
        File(site, "guide.xml").writeText("""
            <tv><channel id="news.one"><display-name>News One</display-name></channel>
            <channel id="sports.two"><display-name>Sports Two</display-name></channel>
            <channel id="films.four"><display-name>Films Four</display-name></channel>
            ${programme("news.one", -30, 30, "Morning News")}
            ${programme("news.one", 30, 90, "World Report")}
            ${programme("sports.two", 0, 120, "Match Day")}
            ${programme("films.four", 0, 120, "Late Film")}
            ${programme("films.four", tomorrow, tomorrow + 120, "Evening Film")}
            </tv>
        """.trimIndent())
        val repo = Repository.shared(RuntimeEnvironment.getApplication())
        // updateEpg takes the playlist that importPlaylist returns, and both run before the
        // activity is built, so the guide opens with data.
        repo.updateEpg(repo.importPlaylist(Playlist("p1", "Test TV", "${hosts.origin}/list.m3u")))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // The licence dialog the start shows is closed to reach the guide behind it.
        Screen.dialogs().forEach { it.dismiss() }
    }

    @After
    fun stop() = hosts.close()

    /**
     * XMLTV start and stop times are written in UTC with a zone field, counted in minutes from
     * half.
     */
    private fun programme(channel: String, from: Int, until: Int, title: String): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun t(minutes: Int) = format.format(Date(half + minutes * 60_000L))
        return """<programme channel="$channel" start="${t(from)}" stop="${t(until)}"><title>$title</title><desc>About $title</desc></programme>"""
    }

    /** Lets the start's loading and the guide's workers run, drawing as frames would, until the rows have loaded. */
    private fun settle() {
        val canvas = Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888))
        // Forty rounds of 100 ms bound the wait; if the rows never load, settle returns anyway and
        // the test's own assertions report it.
        repeat(40) {
            Screen.run(100)
            activity.window.decorView.draw(canvas)
            val loading = Screen.texts(activity).any { it.endsWith("…") }
            // A text ending in an ellipsis means something is still loading. A row counts as
            // loaded once cells for the one-millisecond span at now is non-null.
            if (!loading && guide.rows.isNotEmpty() && guide.rows.all { guide.cells(it, now, now + 1) != null }) return
        }
    }

    /**
     * A tap is a down event and an up event 80 ms later. A hold adds a repeat flagged as a long
     * press at 800 ms and lifts at 900 ms. Then 100 ms of work runs so the action takes effect.
     */
    private fun press(code: Int, hold: Boolean = false) {
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        if (hold) activity.dispatchKeyEvent(KeyEvent(down, down + 800, KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS))
        activity.dispatchKeyEvent(KeyEvent(down, down + if (hold) 900 else 80, KeyEvent.ACTION_UP, code, 0))
        Screen.run(100)
    }

    private fun names() = guide.rows.map { it.name }

    private fun click(text: String) = Screen.click { it == text }

    @Test
    fun guideShowsImportedChannelsAndTheirProgrammesInTimeCells() {
        // Rows keep the playlist order.
        assertEquals(listOf("News One", "Sports Two", "24/7 Cartoons HD", "Films Four"), names())
        val cells = guide.cells(guide.rows[0], guide.start, guide.start + 4 * 1_800_000L)!!
        // The window is four half hours from guide.start; Morning News began 30 minutes before
        // half and keeps its real start.
        assertEquals(listOf("Morning News" to half - 1_800_000L, "World Report" to half + 1_800_000L), cells.map { it.title to it.start })
        // With no listings, the Cartoons row still gets one cell, titled from the channel name.
        assertEquals(listOf("24/7 • Cartoons"), guide.cells(guide.rows[2], guide.start, guide.start + 4 * 1_800_000L)!!.map { it.title })
        Screen.screenshot(activity, File("target/guide.png"))
    }

    @Test
    fun keysMoveTheCursorAndOkAsksMainActivityToPlay() {
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Sports Two", guide.selected?.name)
        // OK on Sports Two asks to play it.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The licence check refuses here, which shows that play was asked.
        assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).any { it.contains("GF75 access") })
        // Even though play is refused, the channel is put in Recent.
        guide.selectCollection("Recent")
        assertEquals(listOf("Sports Two"), names())
    }

    @Test
    fun groupChoiceNarrowsTheRows() {
        // This key sequence ends on the Kids group, whose one channel then becomes the only row.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("24/7 Cartoons HD"), names())
    }

    @Test
    fun timeJumpMovesTheGrid() {
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Holding OK on Films Four opens the menu that offers Go to time.
        press(KeyEvent.KEYCODE_DPAD_CENTER, hold = true)
        click("Go to time")
        click("Tomorrow")
        // Computed after the jump: the grid starts at this target's half hour, and the focus is
        // the target itself.
        val target = GuideJump.target(2, System.currentTimeMillis())
        assertEquals(GuideTime.halfHour(target), guide.start)
        assertEquals(target, guide.focus)
        // Only Evening Film, placed at the tomorrow offset, falls in the first half hour after the
        // jump.
        assertEquals("Evening Film", guide.cells(guide.selected!!, guide.start, guide.start + 1_800_000L)!!.single().title)
    }

    @Test
    fun remappedKeyRunsItsNewAction() {
        // A tap of MEDIA_STOP in the guide is remapped to the action named last.
        activity.repo.prefs.edit().putString("remote_guide_${KeyEvent.KEYCODE_MEDIA_STOP}_tap", "last").apply()
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        // With four rows, last puts the cursor on index 3, and no favourite is toggled, unlike
        // unmapped MEDIA_STOP in the next test.
        assertEquals(3, guide.cursor)
        assertTrue(activity.repo.favorites.isEmpty())
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        // Channel up from the last row lands on row 0.
        assertEquals(0, guide.cursor)
    }

    @Test
    fun favouriteTogglesAndTheFavoritesCollection() {
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Unmapped, MEDIA_STOP toggles the favourite of the selected row.
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        assertEquals(setOf(guide.rows[1].id), activity.repo.favorites)
        guide.selectCollection("Favorites")
        assertEquals(listOf("Sports Two"), names())
        // A row toggled off while viewing Favorites leaves the collection at once.
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun channelInformationTellsTheListingStateAndItsSource() {
        // The hold lands on the first row, News One, whose current programme is Morning News.
        press(KeyEvent.KEYCODE_DPAD_CENTER, hold = true)
        click("Channel information")
        val text = Screen.texts(activity).joinToString("\n")
        assertTrue(text, text.contains("A current programme is saved.") && text.contains("Now: Morning News"))
        // The source line must match what the repository reports for the only playlist.
        assertTrue(text, text.contains("Guide source: " + activity.repo.epgSourceStatus(activity.repo.playlists.single())))
    }

    @Test
    fun namePrefsAndGuideOffsetsApply() {
        val news = guide.rows[0]
        // remove_suffixes "One" shortens News One to News. The global offset is +30 min, and News
        // One's own offset is −60 min.
        activity.repo.prefs.edit().putBoolean("name_editor", true).putString("remove_suffixes", "One")
            .putInt("epg_offset", 30).putInt("epg_offset_channel_${news.id}", -60).apply()
        assertEquals("News", activity.channelName(news))
        // Both offsets add up: Morning News at half − 30 min moves by +30 and −60 minutes, to half
        // − 60 min.
        assertEquals(half - 3_600_000L, activity.programmes(news).first().start)
    }

    @Test
    fun sourceOffsetAndABackgroundUpdateShowInTheOpenGuide() {
        val news = guide.rows[0]
        val canvas = Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888))
        // The guide's first listing on News One, as drawn.
        fun first() = guide.draw(canvas).let { guide.cells(news, half, half + 4 * 1_800_000L)?.first()?.let { it.title to it.start } }
        // A +60 min source offset moves Morning News from half − 30 min to half + 30 min.
        activity.epgSettings(); click("Test TV"); click("Time offset"); click("+60 min")
        Screen.until(activity) { first()?.takeIf { it == "Morning News" to half + 1_800_000L } }
        // The rewritten guide keeps only Breaking News, in the same slot.
        File(folder.root, "127.0.0.1/guide.xml").writeText("<tv>${programme("news.one", -30, 30, "Breaking News")}</tv>")
        activity.repo.updateEpg(activity.repo.playlists.single())
        // Fifteen seconds of main-looper time pass before polling for the updated listing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // The source offset still applies to the new listing.
        Screen.until(activity) { first()?.takeIf { it == "Breaking News" to half + 1_800_000L } }
    }

    @Test
    fun duplicateRowsOfOneIdAreListedOnceEachInTheirSavedCategory() {
        // Two equal rows that share the id dup.
        val rows = List(2) { Channel("dup", "Dup", "News", "u") }
        val categories = SavedCategories(folder.newFile()) { mapOf("category:news" to it) }
        // Both rows come back under the category; neither is dropped as a duplicate.
        assertEquals(rows, categories.resolve(rows)["category:news"])
    }

    @Test
    fun logosLoadInTheBackgroundAndFailuresAreNotFetchedAgain() {
        var loaded = 0
        // The callback counts finished loads; after the first wait it has run for both the good
        // address and the missing one.
        val logos = LogoLoader({ loaded++ }, 32, 1024)
        val good = "${hosts.origin}/news.png"
        val missing = "${hosts.origin}/missing.png"
        // The first get for each address returns null and starts a load in the background.
        assertEquals(null, logos.get(good))
        assertEquals(null, logos.get(missing))
        Screen.run(500)
        assertEquals(2, loaded)
        // The 64 × 36 logo comes back 32 wide and keeps its shape at 32 × 18.
        assertEquals(listOf(32, 18), logos.get(good)!!.let { listOf(it.width, it.height) })
        assertEquals(null, logos.get(missing))
        Screen.run(300)
        // The missing logo was asked for again but not fetched again, so the count stays at 2.
        assertEquals(2, loaded)
        logos.close()
        // After close, even a loaded logo is no longer returned.
        assertEquals(null, logos.get(good))
    }
}
