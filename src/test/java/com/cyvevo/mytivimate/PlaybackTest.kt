/*
 * Tests MainActivity's playback against Provider, an HTTP server on the loopback address. Provider
 * streams synthetic MPEG-TS from ts(), serves HLS playlists and files, and answers 404 for chosen
 * paths. Each test starts with a fresh repository, a Hosts route and an activity that is set up,
 * then paused. A test tunes a channel, waits with waitFor until the player or the screen reaches a
 * state, and checks texts, media item tags, cache files or display modes. Some tests call
 * LiveBufferSource, LiveTsSegmenter and DisplayModeChoice directly. After each test the player,
 * then Provider, then Hosts are closed.
 */
package com.cyvevo.mytivimate

import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import com.cyvevo.mytivimate.hosts.Hosts
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var hosts: Hosts
    private lateinit var provider: Provider
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Its files sit in a new folder of the temporary rule, so tests share nothing on disk.
        hosts = Hosts(folder.newFolder("hosts")).route()
        provider = Provider()
        // The repository is a process singleton: each test starts from a new one over its own files and prefs.
        Screen.freshRepository()
        // Paused after the start so the refusing licence screen's tick does not pause the player every second.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().pause().get()
    }

    @After
    fun stop() {
        activity.player?.release()
        // Closing Provider sets closed, which ends every live response loop, and interrupts their
        // threads.
        provider.close()
        hosts.close()
    }

    @Test
    fun liveChannelPlaysFullScreenWithTheControls() {
        // With the live buffer off, a .ts channel plays as a plain transport stream.
        activity.repo.prefs.edit().putBoolean("live_buffer", false).apply()
        // Cleared here so the later check shows that tuning redrew the guide.
        shadowOf(activity.guide).clearWasInvalidated()
        activity.tune(channel("1"), full = true, force = false)
        waitFor { activity.player?.playbackState == Player.STATE_READY }
        val texts = Screen.texts(activity)
        // The controls show the Playing line, the channel name and Go live.
        assertTrue(texts.toString(), "Playing News 1" in texts && "News 1" in texts && "Go live" in texts)
        assertEquals(PlaybackSources.Kind.LIVE_TRANSPORT, activity.player!!.currentMediaItem!!.localConfiguration!!.tag)
        assertTrue(shadowOf(activity.guide).wasInvalidated())
    }

    @Test
    fun missingStreamFallsBackThenShowsTheErrorAndRetryTunesAgain() {
        val missing = Channel("9", "Gone", "", provider.url("/live/u/p/9.ts"))
        // The server answers 404 for this path.
        provider.missing += "/live/u/p/9.ts"
        activity.tune(missing, full = true, force = false)
        waitFor { Screen.texts(activity).contains("Unable to play this channel") }
        // The toast reports the fallback from the live buffer to watching live, which then fails
        // too.
        assertEquals("Live buffer unavailable on this feed · Watching live", ShadowToast.getTextOfLatestToast())
        // The error text begins with media3's error code name for a bad HTTP status.
        assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).any { it.startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS") })
        // Retry is a gated action: the refusing licence answers it, and the member behind the gate tunes again.
        click("Retry")
        assertTrue(activity.player!!.playbackState == Player.STATE_IDLE && "GF75 access" in Screen.texts(activity))
        provider.missing -= "/live/u/p/9.ts"
        // Once the path is served again, a forced tune on the same channel reaches READY.
        activity.tune(missing, activity.full, force = true)
        waitFor { activity.player?.playbackState == Player.STATE_READY }
    }

    @Test
    fun liveBufferKeepsSegmentsAndGoLiveReturnsToTheEdge() {
        // No live_buffer pref is set here, and the .ts channel goes through the live buffer.
        activity.tune(channel("1"), full = true, force = false)
        // The 20 s burst is in the buffer's playlist once the player reloads it.
        waitFor { activity.player?.duration?.let { it > 10_000 } == true }
        val p = activity.player!!
        assertEquals(PlaybackSources.Kind.LIVE_BUFFER, p.currentMediaItem!!.localConfiguration!!.tag)
        // One session directory sits under the cache's live-buffer folder, and the 20 s burst
        // gives it at least five segments.
        val session = File(activity.cacheDir, "live-buffer").listFiles()!!.single()
        assertTrue(session.list()!!.count { it.endsWith(".ts") } >= 5)
        // latestStore is read from the LiveBufferSource class; its playlist names segments by
        // number, with 2 s durations.
        assertTrue(String(LiveBufferSource.latestStore!!.playlist()).contains("#EXTINF:2.000,\n2.ts"))
        // Going live before the pause starts the lag from the edge.
        activity.goLive()
        p.pause()
        // The paused status shows how far playback is behind live.
        waitFor { Screen.texts(activity).any { it.startsWith("PAUSED · −") } }
        assertTrue(behindLive(p) >= 2_000)
        activity.goLive()
        // goLive resumes play and comes back within 500 ms of the edge.
        assertTrue(p.playWhenReady && behindLive(p) < 500)
    }

    @Test
    fun liveBufferFillsAgainWhenTheSameSourceIsPreparedAfterStop() {
        // As media3 does, the player keeps the item's one source and prepares it again after stop().
        val http = DefaultHttpDataSource.Factory()
        // The override below makes the factory return this one instance for every item.
        val source = LiveBufferSource(MediaItem.fromUri(provider.url("/live/u/p/1.ts")), http, activity.cacheDir)
        val p = ExoPlayer.Builder(activity).setMediaSourceFactory(object : MediaSource.Factory by PlaybackSources(http, activity.cacheDir) {
            override fun createMediaSource(mediaItem: MediaItem) = source
        }).build()
        p.setMediaItem(source.mediaItem)
        p.prepare()
        waitFor { p.playbackState == Player.STATE_READY }
        // The store filled by the first prepare.
        val first = LiveBufferSource.latestStore
        p.stop()
        p.prepare()
        // The second prepare must fill a different store from the first and write data into it.
        waitFor { LiveBufferSource.latestStore.let { it != null && it !== first && it.stats().first > 0 } }
        p.release()
    }

    @Test
    fun playAtTheEndStartsTheFilmAgain() {
        activity.tune(Channel("v", "Film", "", provider.hls()), full = true, force = false)
        waitFor { activity.player?.playbackState == Player.STATE_READY }
        val p = activity.player!!
        // 300 ms before the end of the ten-minute film.
        p.seekTo(p.duration - 300)
        waitFor { p.playbackState == Player.STATE_ENDED }
        activity.controls.show()
        // The ▶ control at the ended state restarts the film from the beginning.
        Screen.views(activity.controls).first { it is TextView && it.text == "▶" }.performClick()
        assertTrue(p.playWhenReady && p.currentPosition < 1_000)
    }

    @Test
    fun tapSeeksOneConfiguredStepAndHoldAccelerates() {
        // seek_forward is in seconds: 20 gives a 20,000 ms step.
        activity.repo.prefs.edit().putInt("seek_forward", 20).apply()
        activity.tune(Channel("v", "Film", "", provider.hls()), full = true, force = false)
        waitFor { activity.player?.playbackState == Player.STATE_READY }
        val p = activity.player!!
        // Paused, so only the seeks move the position.
        p.pause()
        activity.controls.hide()
        val from = p.currentPosition
        // Keys go straight to playerKey; a quick down and up is one tap, which seeks one step.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(from + 20_000, p.currentPosition)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        // 2.5 s of main-looper time pass with the key held, enough for the label to show 30 s
        // steps.
        ShadowLooper.idleMainLooper(2_500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(Screen.texts(activity).toString(), "Fast forward · 30 sec · Release to finish" in Screen.texts(activity))
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
        // The lower bound is 20,000 + 6 × 20,000 + 30,000 = 170,000 ms past the start.
        assertTrue(p.currentPosition >= from + 20_000 + 6 * 20_000 + 30_000)
    }

    @Test
    fun captionsPreferTheChannelLanguage() {
        // text_language_channel_v sets French captions for the channel whose id is v.
        activity.repo.prefs.edit().putBoolean("captions", true).putString("text_language_channel_v", "fr").apply()
        activity.tune(Channel("v", "Film", "", provider.hls()), full = true, force = false)
        waitFor { activity.player?.playbackState == Player.STATE_READY }
        // Track type 3 is media3's C.TRACK_TYPE_TEXT; the film has an English and a French
        // subtitle group.
        val text = activity.player!!.currentTracks.groups.filter { it.type == 3 }
        assertEquals(listOf("fr"), text.filter { it.isSelected }.map { it.getTrackFormat(0).language })
        assertEquals(2, text.size)
    }

    @Test
    fun captionsOffStaysOff() {
        activity.repo.prefs.edit().putBoolean("captions", true).apply()
        activity.tune(Channel("v", "Film", "", provider.hls()), full = true, force = false)
        // Waits until captions are on before turning them off.
        waitFor { activity.player?.currentTracks?.groups?.any { it.type == 3 && it.isSelected } == true }
        activity.showTracks(3)
        // Choosing Off in the text track menu must deselect every text group, even with captions
        // still on in prefs.
        click("Off")
        Screen.run(500)
        assertEquals(0, activity.player!!.currentTracks.groups.count { it.type == 3 && it.isSelected })
    }

    @Test
    fun sleepTimerStopsPlayback() {
        activity.tune(channel("1"), full = true, force = false)
        waitFor { activity.player?.playbackState == Player.STATE_READY }
        activity.sleepTimerMenu()
        click("15 minutes")
        // Fifteen minutes of main-looper time let the timer run out.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.MINUTES)
        assertEquals(Player.STATE_IDLE, activity.player!!.playbackState)
        // Stopping playback also leaves full screen and shows the message.
        assertTrue(!activity.full && "Sleep timer stopped playback" in Screen.texts(activity))
    }

    @Test
    fun multiviewAddsAndRemovesAScreen() {
        // Imports Provider's two-channel list so the add-channel menu has News 2 to offer.
        activity.repo.importPlaylist(Playlist("p1", "Provider", provider.playlist()))
        activity.repo.reloadChannels(false)
        activity.tune(activity.repo.channels[0], full = true, force = false)
        activity.showMultiView()
        val view = Screen.views(activity.window.decorView).filterIsInstance<MultiView>().single()
        assertEquals(listOf("News 1"), view.screens.map { it.channel.name })
        // The main player is paused while multiview shows.
        assertTrue(!activity.player!!.playWhenReady)
        activity.multiViewMenu()
        click("Add channel")
        click("News 2")
        assertEquals(listOf("News 1", "News 2"), view.screens.map { it.channel.name })
        // Each screen has its own player, and both must reach READY.
        waitFor { view.screens.all { it.player.playbackState == Player.STATE_READY } }
        activity.multiViewMenu()
        click("Remove screen")
        assertEquals(listOf("News 1"), view.screens.map { it.channel.name })
        activity.closeMultiView()
        // Closing detaches the view and gives playback and full screen back to the main player.
        assertTrue(view.parent == null && activity.player!!.playWhenReady && activity.full)
    }

    @Test
    fun menuKeyInMultiviewOpensTheMultiviewMenu() {
        activity.tune(channel("1"), full = true, force = false)
        activity.showMultiView()
        Screen.run(100)
        // Sent through dispatchKeyEvent, the path remote keys normally take.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        // The multiview menu opens in a panel, which is read through panelTexts.
        assertTrue(Screen.texts(activity).toString(), "Add channel" in Screen.panelTexts())
        activity.closeMultiView()
    }

    @Test
    fun liveHlsChannelPlaysTaggedLiveAdaptive() {
        // The playlist has no #EXT-X-ENDLIST, so it is live; all five entries reuse one 2 s
        // segment.
        provider.files["/live/u/p/5.m3u8"] = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n" +
            "#EXTINF:2.0,\n5-0.ts\n".repeat(5)).toByteArray()
        provider.files["/live/u/p/5-0.ts"] = ts(0, 2_000)
        activity.tune(Channel("5", "News 5", "News", provider.url("/live/u/p/5.m3u8")), full = true, force = false)
        waitFor { activity.player?.playbackState == Player.STATE_READY }
        // An .m3u8 channel is tagged LIVE_ADAPTIVE rather than going through the live buffer.
        assertTrue(activity.player!!.isCurrentMediaItemLive)
        assertEquals(PlaybackSources.Kind.LIVE_ADAPTIVE, activity.player!!.currentMediaItem!!.localConfiguration!!.tag)
    }

    @Test
    fun externalPlayerForChannelsHandsTheChannelOn() {
        activity.playbackSettings()
        // The setting is toggled by matching the start of its label.
        Screen.click { it.startsWith("External player for channels") }
        activity.tune(channel("1"), full = true, force = false)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, channel("1").url), listOf(started.action, started.dataString))
        // The channel goes to another app as a VIEW intent carrying its URL, and no in-app player
        // is made.
        assertTrue(activity.player == null)
    }

    @Test
    fun frameRateFollowsA50FpsStreamAndStreamInformationShowsIt() {
        // Two 1080p modes at 60 and 50 Hz; the 50 fps film should select mode 2.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 1920, 1080, 60f), Display.Mode(2, 1920, 1080, 50f))
        activity.repo.prefs.edit().putBoolean("afr", true).putBoolean("afr_resolution", true).apply()
        val film = Channel("v", "Film", "", provider.hls())
        activity.tune(film, full = true, force = false)
        waitFor { activity.window.attributes.preferredDisplayModeId == 2 }
        activity.streamInformation(film)
        val info = Screen.texts(activity).first { it.startsWith("Video resolution") }
        // Stream information reports the resolution, frame rate and video codec given in the HLS
        // master playlist.
        assertTrue(info, info.contains("1920 × 1080") && info.contains("50.000 fps") && info.contains("Codec: avc1.640028"))
    }

    @Test
    fun pictureInPictureShowsTheVideoAlone() {
        activity.tune(channel("1"), full = false, force = false)
        activity.enterPip()
        // Without the system feature, the request is refused with a message.
        assertTrue(!activity.isInPictureInPictureMode && "Picture-in-picture is not available" in Screen.texts(activity))
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        activity.enterPip()
        val video = Screen.views(activity.window.decorView).first { it is androidx.media3.ui.PlayerView }
        // In picture-in-picture, the video view fills the window.
        assertTrue(activity.isInPictureInPictureMode && video.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT)
    }

    @Test
    fun catchupPlaysAnXtreamProgrammeOnDemand() {
        val now = System.currentTimeMillis()
        // The programme ended an hour ago, inside the channel's two catch-up days.
        val programme = Programme("x", "Evening News", now - 7_200_000L, now - 3_600_000L)
        val news = Channel("x", "News", "", provider.url("/live/u/p/42.ts"), catchupMode = "xtream", catchupDays = 2)
        val address = Catchup.address(news, programme, now = now)
        // The programme's 3,600,000 ms length appears as 60 after the credentials in the timeshift
        // path.
        assertTrue(address.startsWith(provider.url("/timeshift/u/p/60/")))
        activity.catchup(news, programme)
        waitFor { activity.player?.playbackState == Player.STATE_READY }
        // Provider streams /timeshift/ paths the same way as live ones, and the player's URI must
        // be the exact address built above.
        assertEquals(address, activity.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(activity.onDemandPlayer() && activity.playing!!.name == "News · Evening News")
        // A per-channel catchup_mode_x of none overrides the channel's xtream mode.
        activity.repo.prefs.edit().putString("catchup_mode_x", "none").apply()
        activity.catchup(news, programme)
        assertTrue("Catch-up is not configured for this channel." in Screen.texts(activity))
    }

    @Test
    fun segmenterCutsAtRandomAccessPointsAndRejectsAClockJump() {
        val store = LiveBufferStore(folder.newFolder("buffer"))
        // 7 s of stream have random access points at 0, 2, 4 and 6 s, and the three listed
        // durations add up to 6 s.
        LiveTsSegmenter(store).use { it.consume(ts(0, 7_000)) }
        // The first segment ends 1.5 s after the first random access point, later ones at one 2 s or more in.
        assertEquals(listOf("#EXTINF:1.500,", "#EXTINF:2.500,", "#EXTINF:2.000,"), String(store.playlist()).lines().filter { it.startsWith("#EXTINF") })
        // A second segmenter on the same store gets a clock that jumps from 1 s to 10 s.
        val error = assertThrows(IOException::class.java) { LiveTsSegmenter(store).use { it.consume(ts(0, 1_000) + ts(10_000, 11_000)) } }
        assertEquals("Live transport clock changed", error.message)
    }

    @Test
    fun frameRateChoiceKeepsWholeMultiplesOfTheRate() {
        val modes = listOf(ScreenMode(1, 1920, 1080, 60f), ScreenMode(2, 1920, 1080, 50f), ScreenMode(3, 1920, 1080, 47.952f), ScreenMode(4, 3840, 2160, 23.976f))
        // 23.976 fps with only refresh changes allowed keeps 1080p and takes 47.952 Hz, twice the
        // rate.
        assertEquals(3, DisplayModeChoice.choose(modes, modes[0], 3840, 2160, 23.976f, refresh = true, resolution = false)?.id)
        // Allowing a resolution change picks the 2160p mode at 23.976 Hz.
        assertEquals(4, DisplayModeChoice.choose(modes, modes[0], 3840, 2160, 23.976f, refresh = true, resolution = true)?.id)
        // 29.97 fps starting from the 50 Hz mode takes 60 Hz, about twice the rate.
        assertEquals(1, DisplayModeChoice.choose(modes, modes[1], 1920, 1080, 29.97f, refresh = true, resolution = false)?.id)
        // With refresh changes off, no mode is chosen.
        assertEquals(null, DisplayModeChoice.choose(modes, modes[0], 1920, 1080, 25f, refresh = false, resolution = false))
    }

    /**
     * A /live/ path that is not in files, so Provider streams it as a live channel.
     */
    private fun channel(n: String) = Channel(n, "News $n", "News", provider.url("/live/u/p/$n.ts"))

    /** How far the position is behind the window's live edge. */
    private fun behindLive(p: Player) = p.currentTimeline.getWindow(0, Timeline.Window()).defaultPositionMs - p.currentPosition

    /**
     * Calls playerKey directly with a fresh uptime, bypassing the activity's key dispatch.
     */
    private fun key(action: Int, code: Int) {
        val now = SystemClock.uptimeMillis()
        activity.playerKey(KeyEvent(now, now, action, code, 0))
    }

    /**
     * Polls for up to 15 s of wall time, running 100 ms of work each round, and fails with the
     * screen's texts.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out; screen: " + Screen.texts(activity), System.currentTimeMillis() < end)
            Screen.run(100)
        }
    }

    /**
     * Runs 100 ms of work after each click so the chosen action settles.
     */
    private fun click(text: String) = Screen.click { it == text }.also { Screen.run(100) }

    /** A provider on 127.0.0.1: live channels under /live/ (a 20 s burst, then paced in real time), files, and 404s. */
    private class Provider : AutoCloseable {
        /**
         * Port 0 binds a free loopback port, which url reads back.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        /**
         * Cached daemon threads: each live response holds its thread until closed, and none of
         * them keeps the JVM alive.
         */
        private val workers = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        /**
         * Bodies are served by exact path and checked before the live paths, so a file can sit
         * under /live/.
         */
        val files = ConcurrentHashMap<String, ByteArray>()
        val missing: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * Volatile because the streaming loops on worker threads read it.
         */
        @Volatile private var closed = false

        init {
            server.executor = workers
            server.createContext("/") { exchange ->
                val path = exchange.requestURI.path
                try {
                    val body = files[path]
                    when {
                        body != null -> { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body) }
                        (path.startsWith("/live/") || path.startsWith("/timeshift/")) && path !in missing -> {
                            // A length of 0 makes HttpServer use chunked transfer, which an
                            // endless body needs; -1 below sends no body.
                            exchange.sendResponseHeaders(200, 0)
                            // A 20 s burst from clock 0, then 100 ms more every 100 ms of wall
                            // time; timestamps continue from at, so the clock never jumps.
                            var at = 20_000L
                            exchange.responseBody.write(ts(0, at)); exchange.responseBody.flush()
                            while (!closed) { Thread.sleep(100); exchange.responseBody.write(ts(at, at + 100)); exchange.responseBody.flush(); at += 100 }
                        }
                        else -> exchange.sendResponseHeaders(404, -1)
                    }
                } catch (_: Exception) {
                } finally {
                    // Runs whether the response finished, failed or was dropped by the client,
                    // since exceptions above are ignored.
                    exchange.close()
                }
            }
            server.start()
        }

        fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

        fun playlist(): String {
            // Two News channels, with ids n1 and n2, each on a live path.
            files["/list.m3u"] = (1..2).joinToString("\n", "#EXTM3U\n") { "#EXTINF:-1 tvg-id=\"n$it\" group-title=\"News\",News $it\n${url("/live/u/p/$it.ts")}" }.toByteArray()
            return url("/list.m3u")
        }

        /** A ten-minute HLS film at 1080p50 with English and French subtitles. */
        fun hls(): String {
            files["/film/master.m3u8"] = ("#EXTM3U\n" +
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n" +
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Français\",LANGUAGE=\"fr\",URI=\"fr.m3u8\"\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,FRAME-RATE=50.000,CODECS=\"avc1.640028,mp4a.40.2\",SUBTITLES=\"subs\"\n" +
                "media.m3u8\n").toByteArray()
            // Sixty 10 s entries make the ten minutes, and ENDLIST marks the film as on demand;
            // every entry reuses one 1 s segment.
            files["/film/media.m3u8"] = ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                "#EXTINF:10.0,\nsegment.ts\n".repeat(60) + "#EXT-X-ENDLIST\n").toByteArray()
            files["/film/segment.ts"] = ts(0, 1_000)
            return url("/film/master.m3u8")
        }

        /**
         * Setting closed first ends the loops; shutdownNow then interrupts any thread still
         * sleeping.
         */
        override fun close() {
            closed = true
            server.stop(0)
            workers.shutdownNow()
        }
    }

    companion object {
        /**
         * MPEG-TS from [fromMs] to [untilMs]: PAT and PMT (one H.264 stream on PID 256, which carries the clock) each
         * second, a PCR every 100 ms and a random access point every 2 s.
         */
        fun ts(fromMs: Long, untilMs: Long): ByteArray {
            val out = ByteArrayOutputStream()
            // Builds one 188-byte packet padded with 0xFF, with the flags and PID in the second
            // and third bytes and body after the header, and appends it to out.
            fun packet(pid: Int, flags: Int, body: IntArray) = ByteArray(188) { 0xFF.toByte() }.also { p ->
                p[0] = 0x47; p[1] = (flags or (pid shr 8)).toByte(); p[2] = pid.toByte()
                body.forEachIndexed { i, b -> p[3 + i] = b.toByte() }
                out.write(p)
            }
            // One step for every 100 ms from fromMs up to but not including untilMs; for example,
            // ts(0, 2_000) gives 20 clock packets and two table pairs.
            for (t in fromMs until untilMs step 100) {
                // Tables appear only at whole seconds, so the provider's 100 ms chunks carry them
                // in one call out of ten.
                if (t % 1_000 == 0L) {
                    packet(0, 0x40, intArrayOf(0x10, 0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0, 0, 0, 0, 0))
                    packet(0x1000, 0x40, intArrayOf(0x10, 0, 2, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0, 0xF0, 0, 0x1B, 0xE1, 0, 0xF0, 0, 0, 0, 0, 0))
                }
                // Milliseconds times 90 gives 90 kHz clock ticks, so 1,000 ms is 90,000 ticks.
                val pcr = t * 90
                // The extra flag bit is set only on 2 s marks, where the random access points
                // fall.
                packet(256, 0, intArrayOf(0x20, 183, 0x10 or (if (t % 2_000 == 0L) 0x40 else 0),
                    (pcr shr 25).toInt() and 255, (pcr shr 17).toInt() and 255, (pcr shr 9).toInt() and 255, (pcr shr 1).toInt() and 255,
                    ((pcr and 1).toInt() shl 7) or 0x7E, 0))
            }
            return out.toByteArray()
        }
    }
}
