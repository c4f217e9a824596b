/*
 * Tests settings pages, group and channel options, and backup export and restore on a Robolectric
 * MainActivity. Channels are either set straight on the repository or imported from a playlist
 * served through Hosts, and the pages are driven through Screen by exact label. Results are
 * checked in the repository's prefs, channels, playlists and favourites and in the shown texts.
 * After each test the repository's channels, playlists, favourites and prefs are cleared so that
 * the next test starts empty.
 */
package com.cyvevo.mytivimate

import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.cyvevo.mytivimate.hosts.Hosts
import java.io.File
import org.junit.After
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
class SettingsTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Two channels share the "UK News" group and one is in "US News", all from playlist "p".
     */
    private val bbc = Channel("bbc1", "UK: BBC One", "UK News", "http://127.0.0.1:1/bbc1", playlist = "p")
    private val itv = Channel("itv1", "UK: ITV1", "UK News", "http://127.0.0.1:1/itv1", playlist = "p")
    private val cnn = Channel("cnn", "US: CNN", "US News", "http://127.0.0.1:1/cnn", playlist = "p")
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * A getter, so each use reads the prefs of the current activity's repository.
     */
    private val prefs get() = activity.repo.prefs

    @After
    fun clear() {
        activity.repo.channels = emptyList()
        activity.repo.playlists.clear()
        activity.repo.favorites.clear()
        prefs.edit().clear().commit()
    }

    @Test
    fun aSettingsRowChangesItsPrefAndThePageRedraws() {
        activity.openSettings()
        click("General")
        assertFalse(switch("Start with the last channel").isChecked)
        // Clicking the row writes the pref, and the page redraws so that the switch shows the new
        // value.
        click("Start with the last channel")
        assertTrue(prefs.getBoolean("startup_channel", false))
        assertTrue(switch("Start with the last channel").isChecked)
    }

    @Test
    fun integerSettingsOfferOnlyValuesInsideTheirRanges() {
        activity.appearanceSettings()
        click("Screen size")
        // Only values from 80 to 100 in steps of 5 are offered.
        assertEquals(listOf("Screen size", "80 %", "85 %", "90 %", "95 %", "100 %"), Screen.panelTexts())
        click("100 %")
        assertEquals(100, prefs.getInt("screen_size", 0))
        // Picking a value returns to the Appearance page, which shows it.
        assertTrue(Screen.panelTexts().containsAll(listOf("Appearance", "100 %")))
        // Each page is set to a value at the edge of its range.
        activity.skipSettings(); click("Rewind step"); click("300 s")
        activity.epgSettings(); click("Guide time offset"); click("-180 min")
        activity.playbackSettings(); click("Buffer size"); click("120 s")
        activity.frameRateSettings(); click("Delay before switching"); click("10 s")
        // Repository's own checks accept every value the pages wrote.
        activity.repo.restore(activity.repo.export())
        // The buffer row shows seconds but stores milliseconds, so "120 s" becomes 120_000.
        assertEquals(listOf(300, -180, 120_000, 10), listOf("seek_back", "epg_offset", "buffer_ms", "afr_delay").map { prefs.getInt(it, 0) })
    }

    @Test
    fun aRenamedGroupAndAHiddenChannelShowInTheGuide() {
        channels(bbc, itv, cnn)
        // Long OK on the first row, BBC One, opens its channel actions.
        Screen.longOk(activity)
        click("Channel options")
        click("Group options")
        // The "UK News" group is renamed to "British news".
        click("Rename"); type("British news"); click("Save")
        activity.channelOptions(itv)
        click("Hide channel")
        Screen.run(300)
        // Selects the collection for BBC One's group, keyed through GroupOptions.
        activity.guide.selectCollection(GroupOptions(prefs).key(bbc))
        // ITV1 is hidden, so only BBC One is left in the group.
        assertEquals(listOf("UK: BBC One"), activity.guide.rows.map { it.name })
        click("Add to a group")
        // The group chooser lists the renamed group under its new name.
        assertEquals(listOf("Choose a group", "British news", "US News"), Screen.panelTexts())
        activity.guide.selectCollection("All channels")
        // The hidden channel is left out of all channels as well.
        assertEquals(listOf("UK: BBC One", "US: CNN"), activity.guide.rows.map { it.name })
    }

    @Test
    fun aBackupRestoredOnAFreshInstallBringsBackPlaylistsFavouritesAndSettings() {
        File(folder.root, "127.0.0.1/list.m3u").apply { parentFile!!.mkdirs() }
            .writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://127.0.0.1:1/one.ts\n")
        Hosts(folder.root).route().use { hosts ->
            val repo = activity.repo
            // The import fetches the served playlist, giving a single channel.
            repo.importPlaylist(Playlist("home", "Home", "${hosts.origin}/list.m3u", ""))
            repo.toggleFavorite(repo.channels.single())
            prefs.edit().putInt("screen_size", 85).commit()
            activity.openSettings()
            click("Backup and restore")
            click("Export backup")
            Screen.run(500)
            // The message lists the texts on screen if the export did not report where it saved.
            assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).any { it.startsWith("Saved to") })
            // A fresh install: no playlists, playlist files, favourites or settings.
            repo.remove(repo.playlists.single())
            repo.favorites.clear()
            prefs.edit().clear().commit()
            // With the playlist removed, reloading leaves no channels.
            repo.reloadChannels(false)
            assertTrue(repo.channels.isEmpty())
            click("Restore backup")
            // The restore re-imports the playlist, so the test waits for it to load.
            Screen.run(1_000)
            assertEquals(listOf("Home"), repo.playlists.map { it.name })
            assertEquals(listOf("News One"), repo.channels.map { it.name })
            // The favourite is matched to the channel's id after the import.
            assertEquals(setOf(repo.channels.single().id), repo.favorites)
            assertEquals(85, prefs.getInt("screen_size", 0))
        }
    }

    @Test
    fun aBackupWithABadValueIsRefusedWithItsMessage() {
        prefs.edit().putInt("screen_size", 95).commit()
        // The external documents directory is used, or filesDir when that is null.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: activity.filesDir, "my_tivimate-backup.json")
        file.parentFile!!.mkdirs()
        // Exports the current backup and puts 120 in place of 95, outside the 80 to 100 range that
        // the page offers.
        file.writeText(AppBackup.export(activity, activity.repo).replace("\"screen_size\": 95", "\"screen_size\": 120"))
        activity.openSettings()
        click("Backup and restore")
        click("Restore backup")
        Screen.run(500)
        val texts = Screen.texts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Restore backup failed", "Setting outside supported range")))
        // The refused restore leaves screen_size at its earlier value.
        assertEquals(95, prefs.getInt("screen_size", 0))
    }

    private fun channels(vararg list: Channel) {
        activity.repo.channels = list.toList()
        activity.changed()
        Screen.run(300)
    }

    /**
     * Finds the row's title in the newest dialog, then the single Switch under that title's
     * parent.
     */
    private fun switch(label: String): Switch {
        Screen.run(100)
        val title = Screen.views(Screen.top()).filterIsInstance<TextView>().first { it.text.toString() == label }
        return Screen.views(title.parent as View).filterIsInstance<Switch>().single()
    }

    /**
     * The newest dialog must contain exactly one EditText.
     */
    private fun type(text: String) {
        Screen.run(100)
        Screen.views(Screen.top()).filterIsInstance<EditText>().single().setText(text)
    }

    /**
     * Matches the whole label, not a prefix.
     */
    private fun click(label: String) = Screen.click { it == label }
}
