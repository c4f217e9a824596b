package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.app.job.JobScheduler
import android.widget.EditText
import com.cyvevo.mytivimate.hosts.Hosts
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    @get:Rule val folder = TemporaryFolder()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val now = System.currentTimeMillis()

    @Before @After
    fun freshRepository() = Screen.freshRepository()

    @Test
    fun m3uPlaylistWithItsGuideIsAddedFromTheForm() {
        Hosts(folder.root).route().use { hosts ->
            provider("list.m3u", "#EXTM3U x-tvg-url=\"${hosts.origin}/guide.xml\"\n" +
                "#EXTINF:-1 tvg-id=\"one.uk\" group-title=\"News\",One\n${hosts.origin}/one.ts\n" +
                "#EXTINF:-1 tvg-id=\"two.uk\" group-title=\"News\",Two\n${hosts.origin}/two.ts\n")
            provider("guide.xml", guide("one.uk" to "Morning Show", "two.uk" to "Quiz Hour"))
            activity.playlistForm()
            submit("My M3U", "${hosts.origin}/list.m3u")
            until { shown("Loaded My M3U · 2 channels · guide loaded") }
            val (one, two) = activity.repo.channels
            assertEquals(listOf("One", "Two"), listOf(one.name, two.name))
            assertEquals(listOf("Morning Show"), activity.programmes(one).map { it.title })
            assertEquals(listOf("Quiz Hour"), activity.programmes(two).map { it.title })
        }
    }

    @Test
    fun xtreamProviderIsAddedFromTheFormWithItsGuideAndCatchUp() {
        Hosts(File("src/test/resources/hosts")).route().use { hosts ->
            activity.playlistForm()
            submit("My Xtream", hosts.origin, "demo", "demo-pass")
            until { shown("Loaded My Xtream · 2 channels · guide loaded") }
            val (news, film) = activity.repo.channels
            assertEquals("${hosts.origin}/live/demo/demo-pass/101.ts", news.url)
            assertEquals(listOf("News", "xtream", "Movies", ""), listOf(news.group, news.catchupMode, film.group, film.catchupMode))
            assertEquals("${hosts.origin}/xmltv.php?username=demo&password=demo-pass", activity.repo.playlists.single().epg)
            assertTrue(activity.programmes(news).any { it.start <= now && now < it.end })
        }
    }

    @Test
    fun badAddressEmptyPlaylistAndWrongPasswordShowTheirErrors() {
        Hosts(folder.root).route().use { hosts ->
            provider("empty.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nrtsp://127.0.0.1/radio\n")
            val cases = mapOf(
                "ftp://127.0.0.1/list.m3u" to "Enter an http or https URL.",
                "${hosts.origin}/empty.m3u" to "No HTTP stream channels found in the playlist.",
                "${hosts.origin}/missing.m3u" to "Server returned HTTP 404. Check the address and provider account.")
            cases.forEach { (url, error) ->
                activity.`import`(Playlist("bad", "Bad", url))
                until { shown(error) }
                assertTrue(Screen.texts(activity).contains("Unable to add playlist"))
            }
            assertTrue(activity.repo.playlists.isEmpty())
        }
        Hosts(File("src/test/resources/hosts")).route().use { hosts ->
            activity.`import`(Playlist("bad", "Bad", "${hosts.origin}/get.php?username=demo&password=wrong"))
            until { shown("Server returned HTTP 401. Check the address and provider account.") }
        }
    }

    @Test
    fun providerSentFromAPhoneIsImportedOnceTheTvConfirms() {
        Hosts(File("src/test/resources/hosts")).route().use { hosts ->
            activity.phoneSetup()
            val url = Screen.texts(activity).single { it.startsWith("Scan with") }.lines().last()
            val page = URL(url).openConnection() as HttpURLConnection
            page.doOutput = true
            page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            page.outputStream.use { it.write("name=Phone+TV&type=xtream&server=${hosts.origin}&username=demo&password=demo-pass&m3u=&epg=".toByteArray()) }
            assertEquals(200, page.responseCode)
            until { Screen.texts(activity).contains("Add provider") }
            assertFalse(Screen.texts(activity).any { it.startsWith("Scan with") })
            click("Add provider")
            until { shown("Loaded Phone TV · 2 channels") }
            assertEquals("${hosts.origin}/get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts", activity.repo.playlists.single().url)
        }
    }

    @Test
    fun phoneFormGivesXtreamOrM3uAddressesAndRejectsTheRest() {
        assertEquals(ProviderPhoneSession.Input("A", "http://h:8080/get.php?username=u+1&password=p&type=m3u_plus&output=ts", "http://h:8080/xmltv.php?username=u+1&password=p"),
            ProviderPhoneSession.parse("name=A&type=xtream&server=http%3A%2F%2Fh%3A8080%2F&username=u+1&password=p"))
        assertEquals(ProviderPhoneSession.Input("B", "https://x/l.m3u", ""), ProviderPhoneSession.parse("name=B&type=m3u&m3u=https%3A%2F%2Fx%2Fl.m3u&epg="))
        listOf("name=C&type=ftp", "name=D&type=m3u&m3u=ftp://x", "name=E&name=F&type=m3u&m3u=https://x", "name=&type=m3u&m3u=https://x",
            "name=G&type=xtream&server=https://x&username=u&password=").forEach { assertTrue(it, runCatching { ProviderPhoneSession.parse(it) }.isFailure) }
    }

    @Test
    fun sampleGuideLoadsAndRemovingItDeletesThePlaylistAndItsFiles() {
        activity.loadSample()
        until { shown("Sample guide · 3 channels with example listings") }
        assertEquals(listOf("Sample News", "Sample Movies", "Sample Kids"), activity.repo.channels.map { it.name })
        activity.repo.channels.forEach { c -> assertTrue(activity.programmes(c).any { it.start <= now && now < it.end }) }
        activity.playlistList()
        click("Sample guide")
        click("Remove")
        until { shown("Removed Sample guide") }
        assertTrue(activity.repo.playlists.isEmpty() && activity.repo.channels.isEmpty())
        assertFalse(File(activity.filesDir, "sample.m3u").exists() || File(activity.filesDir, "sample.xml").exists())
    }

    @Test
    fun updateGuideDownloadsEverySourceAgainAndShowsTheStatus() {
        Hosts(folder.root).route().use { hosts ->
            importOneChannel(hosts, "Old Show")
            provider("guide.xml", guide("one.uk" to "New Show"))
            activity.updateGuide()
            until { shown("1 EPG sources updated") }
            assertEquals(listOf("New Show"), activity.programmes(activity.repo.channels.single()).map { it.title })
        }
    }

    @Test
    fun guideUpdateIsScheduledEveryIntervalTheSettingsGive() {
        activity.repo.prefs.edit().putInt("epg_interval", 6).apply()
        Screen.run(100)
        assertEquals(6 * 3_600_000L, job().intervalMillis)
        activity.repo.prefs.edit().putInt("epg_interval", 0).apply()
        Screen.run(100)
        assertEquals(null, activity.getSystemService(JobScheduler::class.java).getPendingJob(EpgUpdateJob.ID))
    }

    @Test
    fun dailyModeBooksOneRunAtTheNext4amAndRefreshesOnlyGuidesOlderThanIt() {
        activity.repo.prefs.edit().putInt("epg_interval", 6).putBoolean("epg_daily_4am", true).apply()
        Screen.run(100)
        val job = job()
        val next = EpgRefreshPolicy.nextDaily(System.currentTimeMillis())
        assertEquals("daily4", job.extras.getString("mode"))
        assertTrue(job.extras.getLong("target") in now + 30_000..next && job.intervalMillis == 0L)
        val four = EpgRefreshPolicy.latestDaily(now)
        assertTrue(EpgRefreshPolicy.due(6, four - 60_000, 0, now, daily = true))
        assertFalse(EpgRefreshPolicy.due(6, four + 1, 0, maxOf(now, four + 1), daily = true))
    }

    @Test
    fun dailyUpdateIsBookedAt4amWhenTheUsLocalsSourceIsNotUsed() {
        Hosts(folder.root).route().use { hosts ->
            importOneChannel(hosts, "Show")
            // EpgUpdateJob books its next run so after a daily run.
            EpgUpdateJob.schedule(activity, force = true)
            assertEquals(EpgRefreshPolicy.nextDaily(System.currentTimeMillis()), job().extras.getLong("target"))
        }
    }

    private fun importOneChannel(hosts: Hosts, show: String) {
        provider("list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"one.uk\",One\n${hosts.origin}/one.ts\n")
        provider("guide.xml", guide("one.uk" to show))
        activity.`import`(Playlist("p1", "Mine", "${hosts.origin}/list.m3u", "${hosts.origin}/guide.xml"))
        until { shown("Loaded Mine · 1 channels · guide loaded") }
    }

    private fun job() = activity.getSystemService(JobScheduler::class.java).getPendingJob(EpgUpdateJob.ID)!!

    // A file the hosts stand-in serves at http://127.0.0.1:<port>/<name>.
    private fun provider(name: String, text: String) =
        File(folder.root, "127.0.0.1/$name").apply { parentFile!!.mkdirs(); writeText(text) }

    // One listing per channel, running now.
    private fun guide(vararg rows: Pair<String, String>): String {
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        val (start, stop) = time.format(Instant.ofEpochMilli(now - 1_800_000)) to time.format(Instant.ofEpochMilli(now + 1_800_000))
        return "<tv>" + rows.joinToString("") { (id, title) ->
            "<channel id=\"$id\"><display-name>$id</display-name></channel><programme start=\"$start\" stop=\"$stop\" channel=\"$id\"><title>$title</title></programme>"
        } + "</tv>"
    }

    private fun submit(vararg values: String) {
        val dialog = Screen.dialogs().last() as AlertDialog
        Screen.views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun shown(text: String) = Screen.texts(activity).any { it.startsWith(text) }

    private fun until(condition: () -> Boolean) { Screen.until(activity, 15) { condition().takeIf { it } } }

    private fun click(text: String) = Screen.click { it == text }
}
