package com.cyvevo.mytivimate

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.cyvevo.mytivimate.licensing.LicenseScreen
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

class MainActivity : Activity() {
    lateinit var repo: Repository
    lateinit var profiles: UserProfiles
    lateinit var viewingActivity: ChildViewingActivity
    val handler = Handler(Looper.getMainLooper())
    lateinit var guide: GuideView
    lateinit var bufferingLabel: TextView
    internal lateinit var controls: PlayerControls
    lateinit var playerSeek: PlayerSeekController
    var player: ExoPlayer? = null
    var playing: Channel? = null
    var full = false
    var stoppedForBackground = false
    var seenVideoFrame = false
    internal var mediaParent: MediaDetails? = null
    var currentEpisode: Episode? = null
    var weeklyGamesPanel: TvSettingsPanel? = null
    val manualSports by lazy { ManualSports(java.io.File(filesDir, "manual-sports-v1.bin")) }
    val gameSchedules by lazy { GameSchedules(this) }
    val nflSchedule by lazy { NflSchedule(this) }
    internal val gamesCache = SportsAgendaCache()
    internal val sportsEvidenceCache = SportsAgendaCache()
    var guideScheduleMatches = SportsSchedule.Sections(emptyList(), emptyList(), emptyList())
    var startupSchedule: SportsSchedule.Sections? = null

    private lateinit var license: LicenseScreen
    internal lateinit var profileUi: ProfileUi
    private lateinit var adminPin: ParentalGuard
    private lateinit var parental: ParentalGuard
    private lateinit var root: FrameLayout
    private lateinit var video: PlayerView
    private lateinit var status: TextView
    private var welcome: WelcomePanel? = null
    private var onDemand = false
    private val dialogs = mutableListOf<Dialog>()
    private val worker = Executors.newSingleThreadExecutor()
    private val sampler = object : Runnable {
        override fun run() {
            viewingActivity.sample(playing, player?.isPlaying == true)
            if (player?.isPlaying == true) handler.postDelayed(this, 2000)
        }
    }

    val kidsMode: Boolean get() = profiles.kids
    val profilePrefs: SharedPreferences get() = if (profiles.kids) profiles.state(profiles.user) else repo.prefs
    val tvFavorites: Set<String> get() = if (profiles.kids) profiles.favorites else repo.favorites

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = Repository.shared(this)
        profiles = UserProfiles(this)
        viewingActivity = ChildViewingActivity(profiles)
        adminPin = ParentalGuard(this, prefsName = "profile_access")
        parental = ParentalGuard(this)
        license = LicenseScreen(this) { stopPlayback() }
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        guide = GuideView(this, this)
        root.addView(guide, FrameLayout.LayoutParams(-1, -1))
        guide.isFocusable = true
        video = PlayerView(this).apply { useController = false; visibility = View.GONE }
        root.addView(video, FrameLayout.LayoutParams(-1, -1))
        bufferingLabel = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 20f; visibility = View.GONE
            setBackgroundColor(Color.argb(160, 0, 0, 0)); setPadding(24, 12, 24, 12)
        }
        root.addView(bufferingLabel, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        status = TextView(this).apply { setTextColor(Color.LTGRAY); textSize = 14f; setPadding(16, 8, 16, 8) }
        root.addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        controls = PlayerControls(this, this) { player }
        root.addView(controls, FrameLayout.LayoutParams(-1, -1))
        playerSeek = PlayerSeekController(::player, { dir -> repo.prefs.getInt(if (dir < 0) "seek_back" else "seek_forward", if (dir < 0) 10 else 30).coerceIn(1, 300) * 1000L },
            controls::previewSeek, controls::finishSeek) { setStatus("Seeking is not available for this stream") }
        setContentView(root)
        guide.requestFocus()
        profileUi = ProfileUi(this, profiles, adminPin)
        loadChannels()
        profileUi.start()
        if (repo.playlists.isEmpty()) offerWelcome() else startupChannel()
        EpgUpdateJob.schedule(this)
        SportsUpdateJob.schedule(this)
        CollegeStationJob.schedule(this)
        handleIntent(intent)
    }

    private fun loadChannels() {
        guide.channels(profiles.channels(repo.channels).filter { profileAllows(it) })
    }

    private fun startupChannel() {
        if (!repo.prefs.getBoolean("startup_channel", false)) return
        StartupChannel.choose(repo.channels, repo.prefs.getString("last_guide_channel", null), tvFavorites, ::profileAllows)
            ?.let { play(it, false, false) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val id = intent?.getStringExtra("watch_reminder") ?: return
        val entry = RecordingStore(this).all().firstOrNull { it.id == id } ?: return
        repo.channels.firstOrNull { it.id == entry.channel || it.name == entry.channel }?.let { play(it, true, false) }
    }

    override fun onResume() {
        super.onResume()
        license.start()
    }

    override fun onPause() {
        license.pause()
        super.onPause()
    }

    override fun onStop() {
        if (player?.isPlaying == true) { player?.pause(); stoppedForBackground = true }
        viewingActivity.stop()
        profileUi.close()
        super.onStop()
    }

    override fun onDestroy() {
        license.close()
        profileUi.close()
        dialogs.toList().forEach { it.dismiss() }
        welcome?.dismiss()
        player?.release(); player = null
        guide.close()
        viewingActivity.flush()
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun stopPlayback() {
        player?.pause()
        viewingActivity.stop()
    }

    fun setStatus(text: String) {
        status.text = text
    }

    fun guideViewport(width: Int, height: Int): GuideViewport = GuideViewport.fit(width, height, repo.prefs.getInt("screen_size", 90))

    fun channelName(c: Channel): String {
        val prefs = repo.prefs
        if (!prefs.getBoolean("name_editor", false)) return c.name
        prefs.getString("channel_name_${c.id}", null)?.takeIf { it.isNotBlank() }?.let { return it }
        var name = c.name
        prefs.getString("remove_prefixes", "")!!.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .firstOrNull { name.startsWith(it, true) }?.let { name = name.substring(it.length).trim() }
        prefs.getString("remove_suffixes", "")!!.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .firstOrNull { name.endsWith(it, true) }?.let { name = name.dropLast(it.length).trim() }
        return name.ifEmpty { c.name }
    }

    fun providerChannelLabel(c: Channel): String {
        val provider = repo.playlists.firstOrNull { it.id == c.playlist }?.name
        return listOfNotNull(channelName(c), c.group.takeIf { it.isNotBlank() }, provider).joinToString(" · ")
    }

    fun programmes(c: Channel): List<Programme> {
        val prefs = repo.prefs
        val offset = (prefs.getInt("epg_offset", 0) + prefs.getInt("epg_offset_channel_${c.id}", 0) +
            prefs.getInt(GroupOptions(prefs).setting(GroupOptions(prefs).key(c), "offset"), 0)) * 60_000L
        val rows = repo.programmesFor(c)
        return if (offset == 0L) rows else rows.map { it.copy(start = it.start + offset, end = it.end + offset) }
    }

    fun profileAllows(c: Channel): Boolean = (profiles.adult || profiles.approved(c)) && !parental.blocked(c.id)

    fun protectDialog(d: Dialog) {
        dialogs += d
        d.setOnDismissListener(null)
        d.window?.setFlags(window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun showFitted(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.create()
        protectDialog(dialog)
        dialog.show()
        val viewport = guideViewport(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1))
        dialog.window?.setLayout((viewport.scale * 600).toInt().coerceAtLeast(400), -2)
        return dialog
    }

    fun menu(title: String, options: List<String>, choose: (Int) -> Unit) {
        val panel = TvSettingsPanel(this) { repo.prefs.getInt("screen_size", 90) }
        protectDialog(panel)
        panel.page(title, options, { panel.dismiss(); choose(it) })
    }

    fun work(title: String, task: () -> String, done: () -> Unit) {
        setStatus("$title…")
        worker.execute {
            val result = try { task() } catch (e: Exception) { e.message ?: "$title failed" }
            handler.post { setStatus(result); done() }
        }
    }

    fun watch(channel: Channel, back: () -> Unit) {
        play(channel, true, false)
        back()
    }

    fun changed() {
        loadChannels()
        guide.invalidate()
    }

    // Welcome and playlists

    private fun offerWelcome() {
        welcome = WelcomePanel(this, MainActivityOfferWelcome11(this)) { sampleGuide() }.also { it.show() }
    }

    private fun sampleGuide() {
        TODO("Providers and guide data: add M3U and Xtream providers, add from a phone, manage playlists, sample guide, update the guide")
    }

    fun addPlaylist() {
        TODO("Providers and guide data: add M3U and Xtream providers, add from a phone, manage playlists, sample guide, update the guide")
    }

    fun showPlaylists() {
        TODO("Providers and guide data: add M3U and Xtream providers, add from a phone, manage playlists, sample guide, update the guide")
    }

    fun providerPhoneSetup() {
        TODO("Providers and guide data: add M3U and Xtream providers, add from a phone, manage playlists, sample guide, update the guide")
    }

    fun `import`(p: Playlist) {
        if (!license.allowed()) return
        setStatus("Loading ${p.name}…")
        worker.execute {
            val error = try { repo.importPlaylist(p); repo.reloadChannels(false); repo.reloadGuideCache(); null } catch (e: Exception) { e.message ?: "Unable to load the playlist." }
            handler.post {
                loadChannels()
                guide.invalidate()
                setStatus(error ?: "Loaded ${p.name} · ${repo.channels.size} channels")
                if (error != null) showFitted(AlertDialog.Builder(this).setTitle("Unable to add playlist").setMessage(error).setPositiveButton("OK", null))
            }
        }
    }

    // Playback

    fun liveTvPlayer(): Boolean = player != null && playing != null && !onDemand

    fun onDemandPlayer(): Boolean = player != null && onDemand

    fun play(channel: Channel, full: Boolean, force: Boolean) {
        if (!license.allowed()) return
        tune(channel, full, force)
    }

    // Behind the licence check: tunes a live channel, reusing the current item unless forced.
    internal fun tune(channel: Channel, full: Boolean, force: Boolean) {
        if (force || channel != playing || onDemand || player?.currentMediaItem == null) {
            val kind = when {
                !LiveTransport.applies(channel, false) -> null
                repo.prefs.getBoolean("live_buffer", true) -> PlaybackSources.Kind.LIVE_BUFFER
                else -> PlaybackSources.Kind.LIVE_TRANSPORT
            }
            onDemand = false
            mediaParent = null; currentEpisode = null
            playing = channel
            start(MediaItem.Builder().setUri(android.net.Uri.parse(channel.url)).setTag(kind).build())
        }
        fullscreen(full)
    }

    private fun start(item: MediaItem) {
        val p = player ?: makePlayer().also { player = it; video.player = it }
        seenVideoFrame = false
        stoppedForBackground = false
        p.setMediaItem(item)
        p.prepare()
        p.play()
        video.visibility = View.VISIBLE
        handler.removeCallbacks(sampler)
        handler.postDelayed(sampler, 2000)
    }

    private fun makePlayer(): ExoPlayer {
        val agent = repo.prefs.getString("agent", "my_tivimate/0.1") ?: "my_tivimate/0.1"
        val upstream = DefaultHttpDataSource.Factory().setUserAgent(agent).setAllowCrossProtocolRedirects(true)
        val p = ExoPlayer.Builder(this, MainActivityMakePlayerRenderers(this))
            .setLoadControl(LiveRecoveryLoadControl(DefaultLoadControl.Builder().build()))
            .setMediaSourceFactory(PlaybackSources(upstream, cacheDir))
            .build()
        p.addListener(MainActivityMakePlayer1(p, this))
        return p
    }

    fun playMedia(parent: MediaDetails, episode: Episode, flag: Boolean) {
        if (!license.allowed()) return
        TODO("Search and voice search; movies and series")
    }

    fun fullscreen(on: Boolean) {
        full = on
        video.visibility = if (on || player?.currentMediaItem != null) View.VISIBLE else View.GONE
        if (on) controls.show() else controls.hide()
        if (!on) guide.requestFocus()
    }

    fun saveMediaPosition() {
        TODO("Search and voice search; movies and series")
    }

    fun scheduleFrameRate() {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun captionsEnabled(): Boolean =
        playing?.let { repo.prefs.getBoolean("captions_for_channel_${it.id}", repo.prefs.getBoolean("captions", false)) } ?: repo.prefs.getBoolean("captions", false)

    fun applyCaptions(on: Boolean) {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun goLive() {
        player?.seekToDefaultPosition()
    }

    fun seekPlayer(direction: Int) {
        playerSeek.once(direction)
    }

    fun handleSeekButton(event: KeyEvent, direction: Int): Boolean =
        playerSeek.handleActive(event) || (event.action == KeyEvent.ACTION_DOWN && playerSeek.begin(event, direction))

    fun returnToTv() {
        fullscreen(false)
    }

    fun search() {
        if (!license.allowed()) return
        TODO("Search and voice search; movies and series")
    }

    fun recordingsMenu() {
        if (!license.allowed()) return
        TODO("Recordings, reminders and bookmarks")
    }

    fun openMultiView() {
        if (!license.allowed()) return
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun multiViewMenu() {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun closeMultiView() {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun enterPip() {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun showTracks(type: Int) {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun showVideoSize() {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun sleepTimerMenu() {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    fun streamInformation(c: Channel) {
        TODO("Playback: live channels, pause buffer, seek, tracks, sleep timer, PiP, frame rate, multiview, catch-up")
    }

    // Settings

    fun settings() {
        if (kidsMode) profileUi.menu() else showSettings()
    }

    fun showSettings() {
        if (!license.allowed()) return
        TODO("Settings pages, channel and group organisation, backup and restore")
    }

    fun generalSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun playbackSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun frameRateSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun epgSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun guideAppearance() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun appearanceSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun searchSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun skipSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun remoteSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun remoteGuideSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun remotePlayerSettings() { TODO("Settings pages, channel and group organisation, backup and restore") }
    fun recordingSettings() { TODO("Recordings, reminders and bookmarks") }
    fun parentalSettings() { TODO("Profiles, kids channel approval, viewing activity, parental controls, admin PIN recovery") }

    // Search

    fun performSearch(query: String, vodOnly: Boolean, scope: String?, filter: SearchFilter, deliver: (String, List<SearchPanel.Result>, Boolean) -> Unit) {
        TODO("Search and voice search; movies and series")
    }

    fun cancelSearch() {
        TODO("Search and voice search; movies and series")
    }

    fun searchVoice() {
        TODO("Search and voice search; movies and series")
    }

    // Profiles and YouTube

    fun selectUser(user: UserProfiles.User) {
        profiles.select(user)
        viewingActivity.reset()
        profileUi.close()
        loadChannels()
        playing?.let { if (!profileAllows(it)) stopPlayback() }
        guide.invalidate()
    }

    fun prepareProfileChooser() {
        stopPlayback()
        dialogs.toList().forEach { it.dismiss() }
        dialogs.clear()
    }

    fun openYouTube(videoId: String? = null, profileId: String = profiles.user.id) {
        TODO("YouTube library, links and feed sync, phone inbox, player, home-screen cards")
    }

    // Sports

    fun requestGameStations(entry: SportsSchedule.Entry, x: Any?, games: List<ScheduledGame>, done: (SportsSchedule.Entry, List<Pair<Channel, String>>) -> Unit): StationRequest {
        TODO("Sports: games browser, schedules and NFL fixtures, weekly panels, college station checks")
    }

    fun acceptGuideSportsMatches(s: SportsSchedule.Sections) {
        guideScheduleMatches = s
        guide.invalidate()
    }

    fun attachSportsPreview(box: FrameLayout) {
        TODO("Sports: games browser, schedules and NFL fixtures, weekly panels, college station checks")
    }

    fun detachSportsPreview() {
        TODO("Sports: games browser, schedules and NFL fixtures, weekly panels, college station checks")
    }

    fun openSportsGuide(key: String) {
        guide.selectCollection(key)
    }

    fun waitingForSportsChannels(): Boolean = false

    fun whenSportsChannelsReady(action: () -> Unit) {
        action()
    }

    fun sportsMatchSignature(): String =
        repo.playlists.sortedWith(MainActivitySportsMatchSignatureSortedBy1<Playlist>()).joinToString("|") { "${it.id}=${it.url}=${it.epg}" } +
            "|" + SavedSports.guideSettings(repo.prefs.all)

    fun sportsNamesChanged() {
        loadChannels()
        guide.invalidate()
    }

    fun loadCollegeStations(keys: Set<String>, done: (List<SportsSchedule.Entry>) -> Unit) {
        TODO("Sports: games browser, schedules and NFL fixtures, weekly panels, college station checks")
    }

    fun watchCollegeStation(c: Channel, gameKey: String) {
        play(c, true, false)
    }

    class StationRequest {
        @Volatile var cancelled = false
            private set
        fun cancel() { cancelled = true }
    }

    companion object {
        fun searchGuide(request: Int, activity: MainActivity, scope: String, vodOnly: Boolean, filter: SearchFilter, profileGeneration: Int, textMatch: SearchText.Query, deliver: (String, List<SearchPanel.Result>, Boolean) -> Unit) {
            TODO("Search and voice search; movies and series")
        }

        fun onRowChosen(selected: Ref.ObjectRef<Any?>, index: Ref.IntRef, activity: MainActivity, entry: SportsSchedule.Entry, panel: TvSettingsPanel, label: String, pending: Ref.ObjectRef<Any?>, changed: Ref.BooleanRef, source: Ref.ObjectRef<Any?>, row: Int): Any? {
            TODO("Sports: games browser, schedules and NFL fixtures, weekly panels, college station checks")
        }

        fun openWeeklyGamesDismissed(selected: Ref.ObjectRef<Any?>, render: Ref.ObjectRef<Any?>, activity: MainActivity, tick: MainActivityOpenWeeklyGamesTick, panel: TvSettingsPanel, dialog: DialogInterface?) {
            activity.handler.removeCallbacks(tick)
            if (activity.weeklyGamesPanel === panel) activity.weeklyGamesPanel = null
            selected.element = null
            render.element = null
        }

        fun openWeeklyEventsLoad(loading: Ref.BooleanRef, activity: MainActivity, panel: TvSettingsPanel, source: Ref.ObjectRef<SportsSchedule.Sections>, at: Ref.LongRef, revision: Ref.LongRef, render: Ref.ObjectRef<() -> Unit>) {
            TODO("Sports: games browser, schedules and NFL fixtures, weekly panels, college station checks")
        }
    }
}
