/*
 * Tests recording, reminder and saved-programme scheduling on a Robolectric MainActivity, from
 * choosing a programme in the guide through alarms, boot re-arming, the recordings pages, the
 * recording service and the JSON store. Each test builds its data either as files the repository
 * loads or directly through RecordingStore, then drives the UI through Screen helpers that run the
 * main looper. Results are checked in the store and in the shadow AlarmManager,
 * NotificationManager and application. The lazy fields launch the activity only on first use, and
 * the repository singleton is reset around each test.
 */
package com.cyvevo.mytivimate

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.KeyEvent
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    /**
     * Built on first access, so nothing launches until a test touches activity, store or alarms;
     * the later lazies all depend on this one.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val store by lazy { RecordingStore(activity) }
    /**
     * The shadow exposes every scheduled alarm with its trigger time and PendingIntent, which the
     * tests read back and deliver by hand.
     */
    private val alarms by lazy { shadowOf(activity.getSystemService(AlarmManager::class.java)) }
    /**
     * Truncated to whole seconds, for example 12_345 ms becomes 12_000 ms, because the guide's
     * time pattern keeps only seconds, so programme times written from this value parse back to
     * exactly the same millis.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    private val hour = 3_600_000L

    /**
     * Reset both before and after, so no test inherits a repository and none leaves one behind.
     */
    @Before @After
    fun freshRepository() = Screen.freshRepository()

    @Test
    fun recordFromTheGuideSchedulesTheNextProgrammeWithItsAlarmAtTheStart() {
        // Two minutes of lead time: this is why the entry's start is expected 120_000 ms before
        // the programme's start.
        activity.repo.prefs.edit().putInt("record_before", 2).commit()
        // One programme covers now and the next starts an hour later, so moving right once selects
        // "Later Show".
        guide("On Now" to (now - hour to now + hour), "Later Show" to (now + hour to now + 2 * hour))
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Long OK opens the channel actions for the selected programme, and "Record" there stores
        // the entry.
        Screen.longOk(activity)
        click("Record")
        val entry = store.all().single()
        assertEquals(listOf("Later Show", "News One", "http://127.0.0.1:1/one.ts", "recording", "Scheduled"),
            listOf(entry.title, entry.channel, entry.url, entry.kind, entry.state))
        // Worked through: the programme starts at now + 3_600_000, and 2 minutes of lead time
        // gives now + 3_480_000.
        assertEquals(now + hour - 120_000, entry.start)
        // The alarm fires at the padded start, and its intent carries the entry id that
        // RecordingAlarm uses to find the entry.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(entry.start, alarm.triggerAtTime)
        assertEquals(entry.id, shadowOf(alarm.operation).savedIntent.getStringExtra("id"))
    }

    @Test
    fun aReminderAlarmPostsItsNotificationWhoseTapOpensTheChannelBehindTheLicenceCheck() {
        guide("On Now" to (now - hour to now + hour))
        // Starts a second in the past, with kind "reminder", so the alarm is due at once.
        val reminder = RecordingEntry("r1", "On Now", "News One", "http://127.0.0.1:1/one.ts", now - 1_000, now + hour, "reminder")
        store.schedule(reminder)
        // Hands the alarm's own saved intent to the receiver, as the system would when it fires.
        RecordingAlarm().onReceive(activity, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent)
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("On Now", shadowOf(notification).contentTitle)
        // Firing a reminder moves its stored state from Scheduled to Notified.
        assertEquals("Notified", store.all().single().state)
        // Tapping the notification targets MainActivity with the reminder id in "watch_reminder".
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("r1", open.getStringExtra("watch_reminder"))
        // The licence stand-in refuses, so the tap reaches play() and stops at its check.
        controller.newIntent(open)
        assertEquals(null, activity.playing)
    }

    @Test
    fun afterBootFutureSchedulesAreArmedAgainAndPastOnesMarkedMissed() {
        // Four entries, one future and three past, each with a different kind or state, to show
        // how the boot pass treats each one.
        store.put(RecordingEntry("later", "Later", "News One", "u", now + hour, now + 2 * hour))
        store.put(RecordingEntry("gone", "Gone", "News One", "u", now - 2 * hour, now - hour, "reminder"))
        store.put(RecordingEntry("saved", "Saved", "News One", "u", now - 2 * hour, now - hour, "bookmark"))
        store.put(RecordingEntry("done", "Done", "News One", "u", now - 2 * hour, now - hour, state = "Completed"))
        RecordingAlarm().onReceive(activity, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Only the future entry is armed again, at its own start; past entries get no alarm.
        assertEquals(listOf("later" to now + hour), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("id") to it.triggerAtTime })
        // The past reminder becomes Missed, while the bookmark stays Scheduled and the completed
        // entry is left as it is.
        assertEquals(mapOf("later" to "Scheduled", "gone" to "Missed", "saved" to "Scheduled", "done" to "Completed"),
            store.all().associate { it.id to it.state })
    }

    @Test
    fun theRecordingsListIsNewestFirstAndPlaysARecordingOnDemand() {
        store.put(RecordingEntry("old", "Old Film", "News One", "u", now - 3 * hour, now - 2 * hour, state = "Completed", bytes = 3))
        store.put(RecordingEntry("new", "New Film", "News One", "u", now - hour, now, state = "Completed", bytes = 3))
        store.put(RecordingEntry("b2", "Second Saved", "News One", "u", now - hour, now, "bookmark"))
        store.put(RecordingEntry("b1", "First Saved", "News One", "u", now - 3 * hour, now - 2 * hour, "bookmark"))
        // Only "new" gets a media file, which Play later opens.
        store.mediaFile("new").writeBytes(byteArrayOf(0x47, 0, 0))
        activity.recordings()
        // The top page lists the completed recordings newest first and leaves the bookmarks out.
        assertEquals(listOf("New Film", "Old Film"), entries())
        click("Saved programmes")
        // Saved programmes are listed oldest first, the opposite of the recordings.
        assertEquals(listOf("First Saved", "Second Saved"), entries())
        // The top page is opened again so that its recording rows can be clicked.
        activity.recordings()
        click("New Film")
        // A completed recording's panel shows its title, Play and Delete.
        assertEquals(listOf("New Film", "Play", "Delete"), Screen.panelTexts())
        click("Play")
        // The playing item's id is the entry id prefixed with "recording-".
        assertEquals("recording-new", activity.playing!!.id)
        assertTrue(activity.onDemandPlayer())
        // Playback uses the local media file's URI, not the entry's stream URL.
        assertEquals(Uri.fromFile(store.mediaFile("new")), activity.player!!.currentMediaItem!!.localConfiguration!!.uri)
    }

    @Test
    fun deleteRemovesTheEntryAndItsMediaAndCancelDisarmsAScheduledOne() {
        store.put(RecordingEntry("done", "Done", "News One", "u", now - 2 * hour, now - hour, state = "Completed", bytes = 3))
        store.mediaFile("done").writeBytes(byteArrayOf(0x47))
        // schedule both stores the entry and arms its alarm, unlike put.
        store.schedule(RecordingEntry("next", "Next", "News One", "u", now + hour, now + 2 * hour))
        activity.recordings()
        click("Next")
        click("Cancel")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        click("Done")
        click("Delete")
        // Delete removes the entry from the store, and the next line checks its media file is gone
        // too.
        assertEquals(listOf("next" to "Cancelled"), store.all().map { it.id to it.state })
        assertFalse(store.mediaFile("done").exists())
        click("Next")
        // A cancelled entry's panel offers only Delete.
        assertEquals(listOf("Next", "Delete"), Screen.panelTexts())
    }

    @Test
    fun aRecordingAlarmStartsTheServiceWhichRefusesWithoutAccessAndMarksTheEntry() {
        store.schedule(RecordingEntry("rec", "Match", "News One", "http://127.0.0.1:1/one.ts", now - 1_000, now + hour))
        RecordingAlarm().onReceive(activity, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent)
        // The recording alarm starts RecordingService rather than posting a notification.
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(RecordingService::class.java.name, started.component!!.className)
        // The service is built from the started intent and receives one start command, as the
        // system would deliver it.
        val service = Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1).get()
        val entry = store.all().single()
        // Without player access the entry is marked Failed with this message.
        assertEquals("Failed" to "Open GF75 to renew or verify player access.", entry.state to entry.error)
        // The service still goes to the foreground with a notification before it stops itself.
        assertTrue(shadowOf(service).lastForegroundNotification != null && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun anEntryMissingAFieldIsSkippedAndASaveKeepsTheOthers() {
        val kept = RecordingEntry("kept", "Kept", "News One", "u", now + hour, now + 2 * hour)
        // The second object has only an id, so it cannot form an entry.
        File(activity.filesDir, "recordings.json").writeText("[${kept.json()}, {\"id\": \"bad\"}]")
        // put reads the file, skips the incomplete entry and writes back the others plus the new
        // one.
        store.put(RecordingEntry("new", "New", "News One", "u", now + hour, now + 2 * hour))
        // The kept entry comes before the new one.
        assertEquals(listOf("kept", "new"), store.all().map { it.id })
    }

    @Test
    fun theRecordingFolderIsChosenWithTheSystemPickerAndKeptWithAPersistableGrant() {
        activity.recordingSettings()
        click("Recording folder")
        // The folder row asks the system tree picker for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARecordings")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The chosen tree is kept as a string under "recording_tree".
        assertEquals(tree.toString(), activity.repo.prefs.getString("recording_tree", null))
        // A persistable grant is taken, so access to the tree lasts across restarts.
        assertEquals(listOf(tree), activity.contentResolver.persistedUriPermissions.map { it.uri })
        // Once a folder is set, the page offers to go back to app storage.
        assertTrue(Screen.panelTexts().contains("Use app storage"))
    }

    // One channel "News One" with the given programmes, loaded as a saved playlist with its guide file, shown in the guide.
    private fun guide(vararg programmes: Pair<String, Pair<Long, Long>>) {
        // This pattern has seconds as its finest field, which is why `now` is truncated to whole
        // seconds.
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        // The tvg-id ties this channel to the guide channel with id "one".
        File(activity.filesDir, "t.m3u").writeText("#EXTM3U\n#EXTINF:-1 tvg-id=\"one\" group-title=\"News\",News One\nhttp://127.0.0.1:1/one.ts\n")
        // Each title and span becomes one programme element whose start and stop are formatted in
        // UTC.
        File(activity.filesDir, "t.xml").writeText("<tv><channel id=\"one\"><display-name>One</display-name></channel>" + programmes.joinToString("") { (title, span) ->
            "<programme start=\"${time.format(Instant.ofEpochMilli(span.first))}\" stop=\"${time.format(Instant.ofEpochMilli(span.second))}\" channel=\"one\"><title>$title</title></programme>"
        } + "</tv>")
        // The playlist is registered, saved and loaded into the cache before the activity is told
        // that its data changed.
        activity.repo.playlists += Playlist("t", "T", "t.m3u", "t.xml")
        activity.repo.save()
        activity.repo.reloadCache()
        activity.changed()
        Screen.run(300)
        // Drawing the guide loads the listings of its rows, as the screen does.
        activity.guide.draw(Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)))
        Screen.run(300)
    }

    private fun key(code: Int) {
        // A press is sent as a down and then an up event.
        activity.guide.key(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0))
        activity.guide.key(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
    }

    // The titles of the entries listed on the top page ("<time>  <title>" rows).
    private fun entries() = Screen.panelTexts().filter { "  " in it }.map { it.substringAfter("  ") }

    // [label], or an entry row of that title.
    private fun click(label: String) = Screen.click { it == label || it.endsWith("  $label") }
}
