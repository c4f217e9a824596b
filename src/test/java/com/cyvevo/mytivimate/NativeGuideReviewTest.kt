/*
 * Tests the supplemental native guide flow. This covers fetching each NativeGuideSource into a
 * NativeGuideStore, reviewing channel matches through dialogs or through repo.nativeGuides, and
 * the review ledger on disk. Hosts routes requests to per-host directories, and data and roku
 * write a two-channel playlist and a guide file there. start builds MainActivity and imports that
 * playlist. A matched channel gets programmes only after it is approved and its source is enabled;
 * a changed guide identity puts the match back to pending.
 */
package com.cyvevo.mytivimate

import android.view.View
import android.widget.TextView
import com.cyvevo.mytivimate.hosts.Hosts
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeGuideReviewTest {
    @get:Rule val folder = TemporaryFolder()
    private val now = System.currentTimeMillis()

    @Test
    fun eachSourceFetchesItsStationsAndScheduleFromTheHostsStandIn() {
        // Served from the test resources and closed by use when the block ends.
        Hosts(File("src/test/resources/hosts")).route().use {
            val store = NativeGuideStore(folder.newFolder("store"))
            // A fixed instant, so the result does not depend on the current time.
            val at = Instant.parse("2027-06-01T12:00:00Z").toEpochMilli()
            val fetched = NativeGuideSource.entries.associateWith { source ->
                assertEquals(NativeGuideClient.Result(1, 1, 0), NativeGuideClient().refresh(source, store, at) { it.keys })
                // Each snapshot must hold exactly one station and one row with one programme, or
                // single throws.
                store.snapshot(source).let { "${it.stations.values.single().name}: ${it.rows.values.single().single().title}" }
            }
            // associateWith keeps insertion order, so this list follows the order of
            // NativeGuideSource.entries.
            assertEquals(listOf("Lakeside News: Lakeside Today", "Summit Sports: Summit Sports Tonight", "Prairie Weather: Prairie Forecast",
                "Coastline Drama: Harbour Lights", "Maple Kitchen: Supper at Maple", "Canyon Classics: Trail West"), fetched.values.toList())
        }
    }

    @Test
    fun approvedMatchFillsTheChannelsGuideAndARejectedOneDoesNot() {
        Hosts(data()).route().use { hosts ->
            val activity = start(hosts)
            activity.nativeGuideReview()
            // Dialog labels are matched exactly, so any change to their wording breaks these
            // steps.
            click("5. Roku · review channel matches"); click("Find missing channel matches")
            click("US: Maple Kitchen"); click("Approve this channel match"); click("Approve")
            // Birch Garden is rejected although its guide channel has Garden Hour on now.
            click("US: Birch Garden"); click("Reject this match")
            // Waits until the review list shows again after the rejection.
            find("US: Maple Kitchen")
            activity.nativeGuideReview()
            click("5. Roku · review channel matches"); click("Enable approved matches only")
            // This label appears once supplemental listings are enabled.
            find("Disable supplemental listings")
            // Channels keep playlist order: Maple Kitchen first, then Birch Garden.
            val (maple, birch) = activity.repo.channels
            assertEquals(listOf("Supper at Maple"), activity.programmes(maple).map { it.title })
            assertEquals(emptyList<Programme>(), activity.programmes(birch))
        }
    }

    @Test
    fun changedFeedIdentityPutsTheMatchBackToReview() {
        val data = data()
        Hosts(data).route().use { hosts ->
            val activity = start(hosts)
            val guides = activity.repo.nativeGuides
            // The same review steps, called on the guides object instead of through dialogs.
            guides.refreshReview(NativeGuideSource.ROKU)
            val maple = guides.reviewRows(NativeGuideSource.ROKU).first { it.channel.name == "US: Maple Kitchen" }
            guides.decide(NativeGuideSource.ROKU, maple, NativeDecision.APPROVED)
            guides.enable(NativeGuideSource.ROKU, true)
            assertEquals(listOf("Supper at Maple"), activity.programmes(maple.channel).map { it.title })
            // Adds a second display-name to the Maple channel, which changes its identity in the
            // feed.
            roku(data, "<display-name>Maple Kitchen HD</display-name>")
            guides.refreshReview(NativeGuideSource.ROKU)
            val again = guides.reviewRows(NativeGuideSource.ROKU).first { it.channel.name == "US: Maple Kitchen" }
            assertEquals(NativeDecision.PENDING, again.decision)
            assertTrue(again.changed)
            // A pending match gives no programmes, even though listings stay enabled.
            assertEquals(emptyList<Programme>(), activity.programmes(maple.channel))
        }
    }

    @Test
    fun anUnreadableLedgerIsNotOverwrittenByAWrite() {
        val directory = folder.newFolder("store")
        // The ledger names an enabled source called GONE. forget may throw, but the file must keep
        // its exact text.
        val text = """{"version":1,"enabled":["GONE"],"reviews":[]}"""
        val ledger = File(directory, "native-guide-reviews-v1.json").apply { writeText(text) }
        runCatching { NativeGuideStore(directory).forget(NativeGuideSource.ROKU, "c1") }
        assertEquals(text, ledger.readText())
    }

    private fun start(hosts: Hosts): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.repo.importPlaylist(Playlist("reviewed", "Reviewed", "${hosts.origin}/list.m3u", ""))
        activity.changed()
        return activity
    }

    // Two Roku channels in the playlist, and the Roku guide listing both with a programme on now.
    private fun data(): File {
        val data = folder.newFolder("hosts")
        File(data, "127.0.0.1").mkdirs()
        // Stream paths come from the name length, relative to the playlist: live/13.ts for Maple
        // Kitchen and live/12.ts for Birch Garden.
        File(data, "127.0.0.1/list.m3u").writeText("#EXTM3U\n" + listOf("Maple Kitchen", "Birch Garden")
            .joinToString("") { "#EXTINF:-1 group-title=\"US| ROKU\",US: $it\nlive/${it.length}.ts\n" })
        roku(data)
        return data
    }

    private fun roku(data: File, alias: String = "") {
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC)
        // One slot from an hour before now to an hour after, so each programme is on now.
        val slot = "start=\"${time.format(Instant.ofEpochMilli(now - 3_600_000))}\" stop=\"${time.format(Instant.ofEpochMilli(now + 3_600_000))}\""
        File(data, "raw.githubusercontent.com/example-user/epg-data/master/Roku").mkdirs()
        // The channel ids are 32 a's and 32 b's, and alias is placed inside Maple's channel
        // element.
        File(data, "raw.githubusercontent.com/example-user/epg-data/master/Roku/all.xml.gz").writeText("<tv>" +
            "<channel id=\"${"a".repeat(32)}\"><display-name>Maple Kitchen</display-name>$alias</channel>" +
            "<channel id=\"${"b".repeat(32)}\"><display-name>Birch Garden</display-name></channel>" +
            "<programme channel=\"${"a".repeat(32)}\" $slot><title>Supper at Maple</title></programme>" +
            "<programme channel=\"${"b".repeat(32)}\" $slot><title>Garden Hour</title></programme></tv>")
    }

    /**
     * Searches only the TextViews of open dialogs, not the activity's, for an exact match. It
     * keeps trying for up to 5 s of wall time and runs 50 ms of work between tries.
     */
    private fun find(text: String): View {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            Screen.dialogs().flatMap { Screen.views(it.window!!.decorView) }.filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }?.let { return it }
            check(System.currentTimeMillis() < end) { "\"$text\" is not on screen" }
            Screen.run(50)
        }
    }

    /**
     * Waiting first means the click happens only once the text is on screen.
     */
    private fun click(text: String) { find(text); Screen.click { it == text } }
}
