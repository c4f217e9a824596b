/*
 * Robolectric tests for the sports features. They cover the scoreboard games browser and its feed
 * picker, the refresh job that caches the week's schedules, the expiry of a manual station
 * assignment, and the weekly games and events panels. They also cover the college station check
 * report and the parsers that read guide labels and match listings to games. Most tests write
 * fixture files under the temporary folder by host name, route requests through Hosts, and import
 * a generated M3U playlist and XMLTV guide. They then poll the screen with until or waitUntil
 * until the asynchronous loading shows the expected state.
 */
package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.app.job.JobParameters
import android.os.Looper
import com.cyvevo.mytivimate.hosts.Hosts
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SportsTest {
    /**
     * A new folder for each test. Its root is handed to Hosts, and fixtures are written beneath it
     * under host-named paths such as site.api.espn.com/scoreboard.json.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy, so the activity is built only when a test first touches it, which happens inside the
     * Hosts use block after routing is in place.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * One timestamp shared by the scoreboard offsets, the guide programme times and the
     * manual-assignment test, so they all agree.
     */
    private val now = System.currentTimeMillis()
    // A live NBA game and an NFL game later this week (weeks end at Friday midnight).
    private val knicksAtCeltics = """{"basketball/nba": [{"id": "401700001", "minutes": -30, "state": "in", "broadcasts": ["ESPN"],
        "home": ${team("2", "Boston", "Celtics", "BOS")}, "away": ${team("18", "New York", "Knicks", "NY")}}],
        "football/nfl": [{"id": "401700002", "minutes": ${(WeeklyGames.endOfWeek(now) - now) / 120_000}, "broadcasts": ["FOX"],
        "home": ${team("9", "Green Bay", "Packers", "GB")}, "away": ${team("3", "Chicago", "Bears", "CHI")}}]}"""

    /**
     * Runs both before and after each test, so repository state never carries from one test into
     * the next.
     */
    @Before @After
    fun freshRepository() = Screen.freshRepository()

    @Test
    fun gamesBrowserShowsTheScoreboardsGamesAndPlaysTheStationWhoseGuideCarriesTheGame() {
        Hosts(folder.root).route().use { hosts ->
            write("site.api.espn.com/scoreboard.json", knicksAtCeltics)
            // One station whose guide title names the live NBA game. That guide match is what lets
            // the browser offer the station as a feed.
            sportsPlaylist(hosts, "US: ESPN" to "NBA Basketball: New York Knicks at Boston Celtics")
            activity.sportsGames()
            // The titles are formatted as "league: away at home". The section labels count the
            // live and upcoming games separately.
            waitUntil { texts().containsAll(listOf("On now (1)", "Upcoming (1)", "NBA: New York Knicks at Boston Celtics")) }
            val browser = activity.sportsBrowser!!
            // Section 1 is Upcoming, which holds only the later NFL game.
            browser.showSection(1)
            assertEquals(listOf("NFL: Chicago Bears at Green Bay Packers"), browser.entries.map { it.title })
            browser.showSection(0)
            browser.gameOptions(browser.entries.single())
            // The feed lookup runs asynchronously, so this polls for the first alert dialog whose
            // list has at least one row.
            val feeds = until { Screen.dialogs().filterIsInstance<AlertDialog>().mapNotNull { it.listView }.firstOrNull { it.count > 0 } }
            // A row reads "station · group · playlist", then a newline, then the reason for the
            // match.
            assertTrue(feeds.getItemAtPosition(0).toString().startsWith("US: ESPN · US| Sports · Sports\nGuide match"))
            feeds.performItemClick(null, 0, 0)
            assertEquals("US: ESPN", activity.playing?.name)
            // Starting playback from the feed list puts the browser into its suspended state.
            assertTrue(browser.suspendedForPlayback)
        }
    }

    @Test
    fun gameOptionsTakeStationsFoundAfterTheFirstListReplacedTheWaitingDialog() {
        Hosts(folder.root).route().use { hosts ->
            write("site.api.espn.com/scoreboard.json", knicksAtCeltics)
            // Enough stations that the lookup's last stage ends well after its first list is shown.
            sportsPlaylist(hosts, *Array(1000) { "US: ESPN $it" to "NBA Basketball: New York Knicks at Boston Celtics" })
            activity.sportsGames()
            val browser = activity.sportsBrowser!!
            // The listed game knows one of the stations; the lookup finds the others after it.
            val entry = until { browser.entries.singleOrNull()?.takeIf { it.alternatives.size == 1000 } }
            // Passes a copy that knows only the first station. The dialog must then pick up the
            // other 999 from the lookup, which ends after the first list is shown.
            browser.gameOptions(entry.copy(alternatives = entry.alternatives.take(1)))
            // Passes only when the open feed dialog has grown to all 1000 rows.
            until { browser.feedDialog?.listView?.count?.takeIf { it == 1000 } }
        }
    }

    @Test
    fun refreshJobStoresTheWeeksSchedulesAndNflComGivesTheFixtures() {
        Hosts(folder.root).route().use {
            write("site.api.espn.com/scoreboard.json", knicksAtCeltics)
            // The NFL fixture carries no state field, which is why the cached game is expected as
            // "pre" below.
            write("www.nfl.com/schedules.json", """[{"id": "10012", "away": "Chicago Bears", "home": "Green Bay Packers", "minutes": 60, "status": "SCHEDULED"}]""")
            val context = org.robolectric.RuntimeEnvironment.getApplication()
            val job = Robolectric.buildService(SportsUpdateJob::class.java).create().get()
            // JobParameters is built by reflection, choosing its constructor by parameter count,
            // so this depends on the SDK level Robolectric runs with.
            job.onStartJob(JobParameters::class.java.constructors.single { it.parameterCount == 13 }
                .newInstance(null, null, 73021, null, null, null, 0, false, false, false, null, null, null) as JobParameters)
            // The job stores its results asynchronously, so this polls the cache until both games
            // are present.
            val games = until { GameSchedules(context).cached(System.currentTimeMillis()).games.takeIf { it.size == 2 } }
            // Keys are formed as "league:id", and networks come from each scoreboard entry's
            // broadcasts list.
            assertEquals(listOf("NBA:401700001" to listOf("ESPN"), "NFL:401700002" to listOf("FOX")), games.map { it.key to it.networks })
            assertEquals(listOf("in", "pre"), games.map { it.state })
            // This reads the nfl.com fixture. The assertion checks that its away and home names
            // come through in that order.
            val fixture = NflSchedule(context).games(System.currentTimeMillis()).single()
            assertEquals(listOf("Chicago Bears", "Green Bay Packers"), listOf(fixture.away, fixture.home))
        }
    }

    @Test
    fun manualAssignmentHoldsUntilTwelveHoursAfterKickoff() {
        // The assignment lives in this file. Every ManualSports below is a new instance, so each
        // check reads back what was persisted.
        val file = folder.newFile("manual.bin")
        // Kickoff one hour from now, in milliseconds.
        val start = now + 3_600_000L
        val game = ScheduledGame("401700003", GameLeague.NBA, GameTeam("2", "Boston Celtics", emptyList()), GameTeam("18", "New York Knicks", emptyList()), start, "pre", listOf("TNT"), now)
        val channel = Channel("tnt", "US: TNT", "US| Sports", "http://127.0.0.1/tnt.ts")
        ManualSports(file).assign(game, channel, now)
        // Right after assign, the stored choice is returned with the manual note.
        assertEquals(ManualSports.NOTE, ManualSports(file).feed(game, listOf(channel), now)?.note)
        // The late copy is marked live and fetched two minutes before the twelve-hour mark after
        // kickoff.
        val late = game.copy(state = "in", fetched = start + 12 * 3_600_000L - 120_000L)
        // One minute before kickoff plus twelve hours, the assignment still returns its channel.
        assertEquals("US: TNT", ManualSports(file).feed(late, listOf(channel), start + 12 * 3_600_000L - 60_000L)?.channel?.name)
        // At exactly kickoff plus 12 × 3,600,000 ms, the assignment no longer applies.
        assertNull(ManualSports(file).feed(late, listOf(channel), start + 12 * 3_600_000L))
        // This repeats the call from the start of the test, which returned a feed then. Getting
        // null now shows that the expired lookup removed the stored assignment from the file.
        assertNull(ManualSports(file).feed(game, listOf(channel), now))
    }

    @Test
    fun weeklyGamesPanelListsTheLeaguesGamesAndPlaysAStation() {
        Hosts(folder.root).route().use { hosts ->
            write("site.api.espn.com/scoreboard.json", knicksAtCeltics)
            sportsPlaylist(hosts, "US: ESPN" to "NBA Basketball: New York Knicks at Boston Celtics")
            // Opens the panel for the builtin NBA source.
            activity.weeklyGames("builtin:sports/nba")
            // Live rows start with "LIVE" followed by two spaces. The station count is shown as
            // its own text.
            waitUntil { texts().containsAll(listOf("LIVE  New York Knicks at Boston Celtics", "1 station")) }
            click("LIVE  New York Knicks at Boston Celtics")
            // The station row uses the "station · group · playlist" form. The match reason is
            // shown as a separate line.
            waitUntil { texts().containsAll(listOf("US: ESPN · US| Sports · Sports", "Guide matches teams and time")) }
            click("US: ESPN · US| Sports · Sports")
            // Lets the click's playback start. Once it does, the panel has closed and the station
            // is playing.
            Screen.run(100)
            assertEquals("US: ESPN", activity.playing?.name)
            assertNull(activity.weeklyGamesPanel)
        }
    }

    @Test
    fun weeklyEventsPanelReloadsWhenTheGuideRevisionChanges() {
        Hosts(folder.root).route().use { hosts ->
            val playlist = sportsPlaylist(hosts, "US: Golf Channel" to "Live: PGA Tour Golf - Final Round")
            activity.weeklyEvents("builtin:sports/golf")
            waitUntil { "LIVE  Live: PGA Tour Golf - Final Round" in texts() }
            // Rewrites the guide file with a new title for the same channel.
            guide("US: Golf Channel" to "Live: LPGA Tour Golf - Round Two")
            activity.repo.updateEpg(playlist)
            // Advances the main looper by 15 seconds, so delayed work after the guide update can
            // run before the panel is polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            waitUntil { "LIVE  Live: LPGA Tour Golf - Round Two" in texts() }
        }
    }

    @Test
    fun collegeCheckReportsMatchedAndMissingCohortGamesAndPlaysAMatchedStation() {
        Hosts(folder.root).route().use { hosts ->
            write("site.api.espn.com/scoreboard.json", """{"basketball/mens-college-basketball": [{"id": "401820001", "minutes": -10, "state": "in",
                "broadcasts": ["ESPN+"], "home": ${team("150", "Duke", "Blue Devils", "DUKE")}, "away": ${team("2305", "Kansas", "Jayhawks", "KU")}}]}""")
            // The tip time is formatted in New York time, ten minutes ago and truncated to the
            // minute. This matches the scoreboard game's offset of -10 minutes, so the channel
            // name's time agrees with the game.
            val tip = DateTimeFormatter.ofPattern("MMM d h:mm a", Locale.US).format(Instant.now().truncatedTo(ChronoUnit.MINUTES).minusSeconds(600).atZone(ZoneId.of("America/New_York")))
            // An Xtream fixture whose stream name puts the teams the other way round ("Kansas vs
            // Duke") and ends with the tip time in ET.
            write("127.0.0.1/xtream.json", """{"username": "demo", "password": "demo-pass", "live_categories": [{"category_id": "1", "category_name": "US| ESPN+"}],
                "live_streams": [{"stream_id": 501, "name": "US: ESPN+ 01: Kansas vs Duke @ $tip ET", "category_id": "1"}]}""")
            // The get.php credentials are the same ones the Xtream fixture declares.
            activity.`import`(Playlist("espn", "ESPN+", "${hosts.origin}/get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts", ""))
            until { activity.repo.channels.takeIf { it.isNotEmpty() } }
            CollegeStationChecks.run(activity)
            CollegeCheckReport.show(activity)
            waitUntil { texts().any { it.contains("1 matched · 184 missing") } }
            // The report is the alert dialog whose list has exactly one row.
            val report = Screen.dialogs().filterIsInstance<AlertDialog>().single { it.listView?.count == 1 }
            val row = report.listView.getItemAtPosition(0).toString()
            // A row starts with "New · away at home" and a newline, and ends with the station
            // label without its "US: " prefix.
            assertTrue(row, row.startsWith("New · Kansas Jayhawks at Duke Blue Devils\n") && row.endsWith(" · ESPN+ 01"))
            report.listView.performItemClick(null, 0, 0)
            // Clicking the matched row plays the stream whose name starts with that station.
            until { activity.playing?.name?.takeIf { it.startsWith("US: ESPN+ 01") } }
        }
    }

    @Test
    fun eventChannelNamesAndAccentedTeamNamesAreRead() {
        // Reduces a parse to station, title, detail and event flag, so each case compares as one
        // list.
        fun parsed(name: String) = GuideLabel.parse(name).let { listOf(it.station, it.title, it.detail, it.event) }
        assertEquals(listOf("US: ESPN+ 01", "Kansas vs Duke", "Nov 11 7:00 PM ET", true), parsed("US: ESPN+ 01: Kansas vs Duke @ Nov 11 7:00 PM ET"))
        // A name without a "US:" prefix and with a numeric date still splits into station, title
        // and time.
        assertEquals(listOf("NCAAB 12", "Michigan vs Ohio State", "2026-11-12 19:30", true), parsed("NCAAB 12: Michigan vs Ohio State 2026-11-12 19:30"))
        // "FLOHOCKEY" is read as "FLO Hockey", and a "|" separates the time from the teams.
        assertEquals(listOf("FLO Hockey", "Team A vs Team B", "Mar 3 8:00 PM ET", true), parsed("FLOHOCKEY: Team A vs Team B | Mar 3 8:00 PM ET"))
        // A plain channel name is not an event. Its title is the name without the prefix, and its
        // detail is empty.
        assertEquals(listOf("US: ESPN HD", "ESPN HD", "", false), parsed("US: ESPN HD"))
        val past = GuideLabel.parse("US: ESPN+ 03: Old Game 01/10/2020")
        // A listing whose date has passed is still an event, but it counts as expired at the
        // current time.
        assertTrue(past.event && past.expired(now))
        assertTrue(GuideLabel.parse("US: ESPN+ 04: No Event Streaming").idle)
        // Normalizing lowercases the text and removes accents.
        assertEquals("quebec vs montreal", CollegeTeamNames.normalize("Québec vs Montréal"))
    }

    @Test
    fun espnPlusListingWithAnAtSignBetweenTheTeamsMatchesTheGame() {
        // 7:00 PM in New York on Nov 11. This is the same local time the channel name states in
        // ET.
        val start = java.time.ZonedDateTime.of(2026, 11, 11, 19, 0, 0, 0, ZoneId.of("America/New_York")).toInstant().toEpochMilli()
        // Each team carries a short name ("Duke", "Kansas"), which the listing below uses instead
        // of the full display name.
        val game = ScheduledGame("401820002", GameLeague.CBB, GameTeam("150", "Duke Blue Devils", listOf("Duke")), GameTeam("2305", "Kansas Jayhawks", listOf("Kansas")), start, "pre", listOf("ESPN+"), now)
        // The listing separates the teams with "@" and puts the away team first.
        val channel = Channel("501", "US: ESPN+ 01: Kansas @ Duke Nov 11 7:00 PM ET", "US| ESPN+", "http://127.0.0.1/501.ts")
        assertEquals(listOf(game to channel), EspnCollegeEvents.match(listOf(game), listOf(channel)))
    }

    @Test
    fun liveTitleWithTwoTeamsSeparatedByVDotIsALiveGame() {
        assertTrue(SportsBroadcast.liveGame("Live: Arsenal v. Chelsea"))
    }

    private fun team(id: String, location: String, name: String, abbreviation: String) =
        """{"id": "$id", "displayName": "$location $name", "shortDisplayName": "$name", "location": "$location", "abbreviation": "$abbreviation", "name": "$name"}"""

    /**
     * Creates the host directory first, so a path like "site.api.espn.com/scoreboard.json" can be
     * written into a fresh folder.
     */
    private fun write(path: String, text: String) = File(folder.root, path).apply { parentFile.mkdirs(); writeText(text) }

    // An M3U playlist of US sports channels and a guide in which each shows its programme from 35 minutes ago for two hours.
    private fun sportsPlaylist(hosts: Hosts, vararg shows: Pair<String, String>): Playlist {
        // Each channel gets the tvg-id "c<index>.us", which the guide reuses to attach its
        // programme. Its stream is served from hosts.origin.
        write("127.0.0.1/list.m3u", "#EXTM3U\n" + shows.withIndex().joinToString("") { (i, show) ->
            "#EXTINF:-1 tvg-id=\"c$i.us\" group-title=\"US| Sports\",${show.first}\n${hosts.origin}/c$i.ts\n" })
        // The guide is written with the same index order, so channel i and programme i share an
        // id.
        guide(*shows)
        val playlist = Playlist("sports", "Sports", "${hosts.origin}/list.m3u", "${hosts.origin}/guide.xml")
        activity.`import`(playlist)
        // Import finishes asynchronously. This waits until every channel exists and the first has
        // guide programmes.
        waitUntil { activity.repo.channels.size == shows.size && activity.programmes(activity.repo.channels.first()).isNotEmpty() }
        return playlist
    }

    private fun guide(vararg shows: Pair<String, String>) {
        // XMLTV times in UTC, with a numeric "+0000" offset after the digits.
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        // Each call overwrites guide.xml. The guide-revision test relies on this when it changes a
        // title.
        write("127.0.0.1/guide.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" + shows.withIndex().joinToString("") { (i, show) ->
            "<channel id=\"c$i.us\"><display-name>${show.first}</display-name></channel>\n" +
                "<programme start=\"${time.format(Instant.ofEpochMilli(now - 35 * 60_000L))}\" stop=\"${time.format(Instant.ofEpochMilli(now + 2 * 3_600_000L))}\" " +
                "channel=\"c$i.us\"><title>${show.second}</title></programme>\n" } + "</tv>\n")
    }

    private fun click(label: String) = Screen.click { it == label }

    private fun texts() = Screen.texts(activity)

    /**
     * takeIf turns false into null, so until keeps polling and returns only once the condition
     * holds.
     */
    private fun waitUntil(condition: () -> Boolean) { until { condition().takeIf { it } } }

    /**
     * Polling is delegated to Screen.until against this test's activity, which also builds the
     * activity if it has not been built yet.
     */
    private fun <T : Any> until(value: () -> T?): T = Screen.until(activity, value = value)
}
