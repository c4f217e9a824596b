/*
 * Runs the whole TV app from one activity: a FrameLayout stacks the guide, the video view, a
 * buffering label, a status line and the player controls, and the settings pages, menus, search
 * and games browser open as dialogs above it, while multiview is a view added to the same layout.
 * Public entry points check license.allowed() and then call an internal method that does the work,
 * and parental scopes add parentalAllows. Slow work runs on the single-thread executors worker,
 * mediaWorker and sportsWorker, and the results come back through handler.post, where the screen
 * is updated. Playback state is held in player, playing, onDemand, mediaParent and currentEpisode:
 * tune and media set it before start() prepares the ExoPlayer, and saveMediaPosition has to run
 * before it is replaced. Settings rows write SharedPreferences directly and then reopen their page
 * so it shows the new value.
 */
package com.cyvevo.mytivimate

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.util.Rational
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import com.cyvevo.mytivimate.licensing.LicenseScreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

class MainActivity : Activity() {
    /**
     * The lateinit fields are all set in onCreate before any other lifecycle callback or key event
     * can reach them. The by-lazy fields below open their files or stores only on first use.
     */
    lateinit var repo: Repository
    lateinit var profiles: UserProfiles
    lateinit var viewingActivity: ChildViewingActivity
    /**
     * Every result from a worker thread, plus the sampler, the sleep task and the frame-rate task,
     * reaches the main thread through this handler, which is what makes it safe for them to touch
     * views.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var guide: GuideView
    lateinit var bufferingLabel: TextView
    internal lateinit var controls: PlayerControls
    lateinit var playerSeek: PlayerSeekController
    /**
     * Null until the first start() creates it. It is then reused for every later item and released
     * only in onDestroy.
     */
    var player: ExoPlayer? = null
    /**
     * The channel being shown. For catch-up, recordings and library items this is a Channel built
     * by catchup, entryMenu or media, so code that compares ids also works for on-demand items.
     */
    var playing: Channel? = null
    var full = false
    /**
     * Set only by onStop when it paused a player that was actually playing, and cleared by
     * start(). onResume calls play() again only when this is set and pref resume_playback is on.
     */
    var stoppedForBackground = false
    /**
     * start() resets this for each new item. Nothing in this file sets it back to true.
     */
    var seenVideoFrame = false
    /**
     * Non-null only while a movie or episode from the library plays. saveMediaPosition uses it as
     * its guard, and tune clears it, so a live channel never writes a library position.
     */
    internal var mediaParent: MediaDetails? = null
    var currentEpisode: Episode? = null
    /**
     * The one weekly games or events panel that is open. Ticks, loads and key handlers compare
     * against it with ===, so a panel that has been replaced stops redrawing itself.
     */
    var weeklyGamesPanel: TvSettingsPanel? = null
    val manualSports by lazy { ManualSports(java.io.File(filesDir, "manual-sports-v1.bin")) }
    val gameSchedules by lazy { GameSchedules(this) }
    val nflSchedule by lazy { NflSchedule(this) }
    internal val gamesCache = SportsAgendaCache()
    internal val sportsEvidenceCache = SportsAgendaCache()
    /**
     * Starts with three empty sections, is replaced by acceptGuideSportsMatches, and searchGuide
     * reads its now and upcoming entries for the Games section.
     */
    var guideScheduleMatches = SportsSchedule.Sections(emptyList(), emptyList(), emptyList())
    /**
     * Set from the restored SavedSports matches in warmGuideSportsMatches. Before that run
     * finishes it stays null.
     */
    var startupSchedule: SportsSchedule.Sections? = null

    private lateinit var license: LicenseScreen
    internal lateinit var profileUi: ProfileUi
    private lateinit var adminPin: ParentalGuard
    private lateinit var parental: ParentalGuard
    private lateinit var root: FrameLayout
    private lateinit var video: PlayerView
    private lateinit var status: TextView
    private var welcome: WelcomePanel? = null
    /**
     * True for catch-up, recordings and library items. liveTvPlayer, zapping, multiview's first
     * screen and the reuse test in tune all depend on it.
     */
    private var onDemand = false
    /**
     * Dialogs registered by protectDialog. onDestroy and prepareProfileChooser dismiss every one
     * of them through a copy of the list, because dismiss listeners may change it.
     */
    private val dialogs = mutableListOf<Dialog>()
    /**
     * Because this executor has a single thread, tasks from work(), imports and backups run one
     * after another in the order they were submitted, so two imports never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * start() posts this 2 s after each new item and onResume posts it at once, while onStop
     * removes it. Each run reports the current channel, and a paused player is still sampled but
     * reported as not playing.
     */
    private val sampler = object : Runnable {
        override fun run() {
            viewingActivity.sample(playing, player?.isPlaying == true)
            // Ticks while a player exists: ViewingTimer counts only samples at most 3 s apart.
            if (player != null) handler.postDelayed(this, 2000)
        }
    }

    val kidsMode: Boolean get() = profiles.kids
    /**
     * A child profile keeps its own preferences and favourites in profiles, while every other
     * profile shares repo's. Startup, search ordering and the sports views read favourites through
     * tvFavorites, so they follow the active profile.
     */
    val profilePrefs: SharedPreferences get() = if (profiles.kids) profiles.state(profiles.user) else repo.prefs
    val tvFavorites: Set<String> get() = if (profiles.kids) profiles.favorites else repo.favorites

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Repository, profiles and both PIN guards come first because loadChannels, profileAllows
        // and the views built below read them straight away.
        repo = Repository.shared(this)
        profiles = UserProfiles(this)
        viewingActivity = ChildViewingActivity(profiles)
        adminPin = ParentalGuard(this, prefsName = "profile_access")
        parental = ParentalGuard(this)
        // When the licence screen calls back, it pauses playback through stopPlayback, which keeps
        // the current item.
        license = LicenseScreen(this) { stopPlayback() }
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        guide = GuideView(this, this)
        // The guide is added first, so the video view added next at index 1 draws above it.
        // detachSportsPreview puts the video back at index 1 to keep this order.
        root.addView(guide, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        guide.isFocusable = true
        video = PlayerView(this).apply { useController = false; visibility = View.GONE }
        root.addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        bufferingLabel = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 20f; visibility = View.GONE
            setBackgroundColor(Color.argb(160, 0, 0, 0)); setPadding(24, 12, 24, 12)
        }
        // The buffering label is centred above the video, and the status line at the bottom spans
        // the full width.
        root.addView(bufferingLabel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        status = TextView(this).apply { setTextColor(Color.LTGRAY); textSize = 14f; setPadding(16, 8, 16, 8) }
        root.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // The controls read the player through a lambda, because player is null until the first
        // start() creates it.
        controls = PlayerControls(this, this) { player }
        root.addView(controls, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Seek step in ms: pref seek_back (default 10) or seek_forward (default 30), clamped to
        // 1..300 s. For example, seek_forward 45 gives 45000 and 600 gives 300000. When seeking is
        // unavailable, a forward seek on live TV jumps to the live edge and anything else shows a
        // status.
        playerSeek = PlayerSeekController(::player, { dir -> repo.prefs.getInt(if (dir < 0) "seek_back" else "seek_forward", if (dir < 0) 10 else 30).coerceIn(1, 300) * 1000L },
            controls::previewSeek, controls::finishSeek) { dir -> if (dir > 0 && liveTvPlayer()) goLive() else setStatus("Seeking is not available for this stream") }
        setContentView(root)
        // The guide takes the focus at start, so remote keys reach GuideView.key through
        // dispatchKeyEvent.
        guide.requestFocus()
        profileUi = ProfileUi(this, profiles, adminPin)
        // The guide is filled from whatever repo.channels already holds. loadSaved reloads it once
        // the saved playlists have been read on the worker.
        loadChannels()
        // With no playlists the welcome panel is offered. Otherwise the saved playlists load off
        // the main thread, and that also picks the startup channel.
        if (repo.playlists.isEmpty()) offerWelcome() else loadSaved()
        profileUi.start()
        EpgUpdateJob.schedule(this)
        // guideSchedule is a field, so the listener stays referenced while the activity lives.
        // onDestroy unregisters it.
        repo.prefs.registerOnSharedPreferenceChangeListener(guideSchedule)
        SportsUpdateJob.schedule(this)
        CollegeStationJob.schedule(this)
        // The launch intent goes through the same handling as the intents that arrive later in
        // onNewIntent.
        handleIntent(intent)
    }

    /**
     * Starter channels are initialised before filtering, and the guide receives only the channels
     * that profileAllows admits.
     */
    private fun loadChannels() {
        profiles.initializeStarter(repo.channels)
        guide.channels(profiles.channels(repo.channels).filter { profileAllows(it) })
    }

    // The last channel (else the first favourite) starts full screen, or as the guide's preview.
    private fun startupChannel() {
        // Pref startup_channel plays full screen and wins over resume_last_preview, which alone
        // plays the channel in the guide's preview. With both off, nothing starts.
        val full = repo.prefs.getBoolean("startup_channel", false)
        if (!full && !repo.prefs.getBoolean("resume_last_preview", false)) return
        // The last guide channel is tried first, then the favourites, and only channels the
        // profile allows are chosen. When nothing qualifies, nothing plays.
        StartupChannel.choose(repo.channels, repo.prefs.getString("last_guide_channel", null), tvFavorites, ::profileAllows)
            ?.let { play(it, full, false) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A YouTube video extra is handled first and returns, so an intent carrying both extras
        // never opens the reminder.
        intent?.getStringExtra(com.cyvevo.mytivimate.youtube.YouTubeHome.EXTRA_VIDEO)?.let { return openCard(it) }
        val id = intent?.getStringExtra("watch_reminder") ?: return
        // The reminder id is looked up among the stored entries. An unknown id, or a channel that
        // is neither an id nor a name in the list, is silently ignored.
        val entry = RecordingStore(this).all().firstOrNull { it.id == id } ?: return
        repo.channels.firstOrNull { it.id == entry.channel || it.name == entry.channel }?.let { play(it, true, false) }
    }

    override fun onResume() {
        super.onResume()
        // The licence screen is restarted on each resume, and the YouTube library resumes if one
        // is open.
        license.start()
        youTube?.resume()
        // Playback resumes only if onStop paused it and pref resume_playback is on, so a user
        // pause stays paused.
        if (stoppedForBackground && repo.prefs.getBoolean("resume_playback", false)) player?.play()
        // The sampler is removed before it is posted, so resuming never leaves two copies ticking.
        if (player != null) { handler.removeCallbacks(sampler); handler.post(sampler) }
    }

    override fun onPause() {
        youTube?.pause()
        license.pause()
        super.onPause()
    }

    override fun onStop() {
        // Only a playing player is marked, so a pause that was already in place before leaving is
        // not undone by onResume.
        if (player?.isPlaying == true) { player?.pause(); stoppedForBackground = true }
        multiView?.pause()
        // The library position is saved after the pause, so the position stored is the one the
        // user will return to.
        saveMediaPosition()
        handler.removeCallbacks(sampler)
        viewingActivity.stop()
        profileUi.close()
        // Leaving the activity closes the phone setup session and its QR dialog.
        closePhone()
        super.onStop()
    }

    override fun onDestroy() {
        // Teardown order: listeners and dialogs first, then the player is released and nulled so
        // the sampler stops re-posting, then the viewing time is flushed, and finally the
        // executors are interrupted.
        license.close()
        repo.prefs.unregisterOnSharedPreferenceChangeListener(guideSchedule)
        youTube?.close()
        profileUi.close()
        dialogs.toList().forEach { it.dismiss() }
        welcome?.dismiss()
        player?.release(); player = null
        multiView?.close()
        handler.removeCallbacks(sleepTask)
        guide.close()
        viewingActivity.flush()
        worker.shutdownNow()
        mediaWorker.shutdownNow()
        super.onDestroy()
    }

    private fun stopPlayback() {
        // Only pauses: the item stays loaded, so play resumes it without preparing again.
        player?.pause()
        viewingActivity.stop()
    }

    // Remote keys: the player's bindings while it plays full screen (playerKey), the guide's while the guide shows
    // (GuideView.key); the Search key opens search, and Menu, when neither takes it and multiview does not show, the settings.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first down event opens search or settings, but repeats and the up event of the
        // same key are still consumed here, so they never reach the guide.
        val first = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        when {
            event.keyCode == KeyEvent.KEYCODE_SEARCH -> { if (first) search(); return true }
            // Player bindings are tried before the guide. playerKey returns false unless the
            // player is full screen with no multiview, so the guide sees keys only behind the
            // video.
            playerKey(event) -> return true
            !full && multiView == null && guide.key(event) -> return true
            // With multiview showing, Menu falls through to the default dispatch, and the
            // multiview handles it from there.
            event.keyCode == KeyEvent.KEYCODE_MENU && multiView == null -> { if (first) showSettings(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    fun setStatus(text: String) {
        status.text = text
    }

    /**
     * The guide's 960×540 design is fitted to the given size, scaled by pref screen_size (default
     * 90). Dialogs and the preview placement use the same viewport.
     */
    fun guideViewport(width: Int, height: Int): GuideViewport = GuideViewport.fit(width, height, repo.prefs.getInt("screen_size", 90))

    /**
     * With name_editor off the playlist's name is used as is. Otherwise a per-channel rename wins.
     * Failing that, the first matching prefix and the first matching suffix are cut, ignoring
     * case: with prefixes "UK:" and suffixes " HD", "UK: BBC One HD" becomes "BBC One". If cutting
     * leaves nothing, the original name is returned.
     */
    fun channelName(c: Channel): String {
        val prefs = repo.prefs
        if (!prefs.getBoolean("name_editor", false)) return c.name
        prefs.getString("channel_name_${c.id}", null)?.takeIf { it.isNotBlank() }?.let { return it }
        var name = c.name
        // Entries are trimmed and blanks are dropped, so "a, ,b" gives two prefixes. Only the
        // first match is removed, never two.
        prefs.getString("remove_prefixes", "")!!.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .firstOrNull { name.startsWith(it, true) }?.let { name = name.substring(it.length).trim() }
        prefs.getString("remove_suffixes", "")!!.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .firstOrNull { name.endsWith(it, true) }?.let { name = name.dropLast(it.length).trim() }
        return name.ifEmpty { c.name }
    }

    fun providerChannelLabel(c: Channel): String {
        // The provider is the playlist whose id equals the channel's playlist field. With none,
        // the label keeps only the name and group, and a blank group is left out too.
        val provider = repo.playlists.firstOrNull { it.id == c.playlist }?.name
        return listOfNotNull(channelName(c), c.group.takeIf { it.isNotBlank() }, provider).joinToString(" · ")
    }

    fun programmes(c: Channel): List<Programme> {
        val prefs = repo.prefs
        // The global, per-channel and per-group offsets in minutes are added, then converted to
        // ms. For example, 60 + (-30) + 0 = 30 min = 1,800,000 ms, which is added to every start
        // and end.
        val offset = (prefs.getInt("epg_offset", 0) + prefs.getInt("epg_offset_channel_${c.id}", 0) +
            prefs.getInt(GroupOptions(prefs).setting(GroupOptions(prefs).key(c), "offset"), 0)) * 60_000L
        val rows = repo.programmesFor(c)
        // With a zero total the repository's list is returned unchanged, and no copy is made.
        return if (offset == 0L) rows else rows.map { it.copy(start = it.start + offset, end = it.end + offset) }
    }

    /**
     * The adult profile sees every channel, while any other profile needs the channel approved. In
     * both cases a channel on the parental block list is refused.
     */
    fun profileAllows(c: Channel): Boolean = (profiles.adult || profiles.approved(c)) && !parental.blocked(c.id)

    fun protectDialog(d: Dialog) {
        // Dialogs shown and closed since are let go; the caller's own dismiss listener stays.
        dialogs.removeAll { !it.isShowing && it.window?.peekDecorView()?.isAttachedToWindow == false }
        dialogs += d
        // setFlags with FLAG_SECURE as both the mask and the value copies just that bit from the
        // activity's window, so each dialog is secure exactly when the activity is.
        d.window?.setFlags(window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun showFitted(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.create()
        protectDialog(dialog)
        // The dialog is shown before its width is set, because the layout is applied to the window
        // of the dialog that is now showing.
        dialog.show()
        val viewport = guideViewport(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1))
        // The width is 600 design pixels times the guide scale, but at least 400. A scale of 2
        // gives 1200, and a scale of 0.5 gives 300, which is raised to 400.
        dialog.window?.setLayout((viewport.scale * 600).toInt().coerceAtLeast(400), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    // Every panel is scaled by pref screen_size, read again on each render.
    private fun newPanel() = TvSettingsPanel(this) { repo.prefs.getInt("screen_size", 90) }

    fun menu(title: String, options: List<String>, choose: (Int) -> Unit) {
        val panel = newPanel()
        protectDialog(panel)
        // The panel is dismissed before choose runs, so the choice can open another panel without
        // two of them stacking.
        panel.page(title, options, { panel.dismiss(); choose(it) })
    }

    fun work(title: String, task: () -> String, done: () -> Unit) {
        setStatus("$title…")
        worker.execute {
            // Only Exceptions are caught: a failure's message becomes the status, or "<title>
            // failed" when it has no message.
            val result = try { task() } catch (e: Exception) { e.message ?: "$title failed" }
            // done runs on the main thread after the status is set, whether the task succeeded or
            // failed.
            handler.post { setStatus(result); done() }
        }
    }

    fun watch(channel: Channel, back: () -> Unit) {
        // The channel plays full screen, and back() runs right after the play call. play returns
        // at once when the licence check fails.
        play(channel, true, false)
        back()
    }

    fun changed() {
        // Nearly every change to the data ends here: the guide's rows are rebuilt for the profile,
        // it is redrawn, and the sports views are told.
        loadChannels()
        guide.invalidate()
        sportsChannelsChanged()
    }

    // Welcome and playlists

    private fun offerWelcome() {
        // WelcomePanel gets the add-playlist action and a callback that loads the sample guide.
        welcome = WelcomePanel(this, AddPlaylist(this)) { sampleGuide() }.also { it.show() }
    }

    private fun sampleGuide() {
        if (!license.allowed()) return
        loadSample()
    }

    // Behind the licence check: the sample guide shipped with the app (example channels without playable addresses and
    // a day of listings) is saved as the playlist "sample" with its guide file, then loaded as saved playlists are.
    internal fun loadSample() = work("Loading the sample guide", {
        // Placeholders in the bundled XML become the current and next day as eight-digit
        // year-month-day dates and the current UTC offset in the form +hhmm, so the listings
        // always fall on today and tomorrow in local time.
        val day = java.time.LocalDate.now()
        fun resource(name: String) = MainActivity::class.java.getResourceAsStream("/$name")!!.reader().use { it.readText() }
        java.io.File(filesDir, "sample.m3u").writeText(resource("sample-guide.m3u"))
        java.io.File(filesDir, "sample.xml").writeText(resource("sample-guide.xml")
            .replace("{today}", day.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE))
            .replace("{tomorrow}", day.plusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE))
            .replace("{zone}", java.time.ZonedDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("xx"))))
        // Any older sample entry is removed first, so loading the sample again replaces it instead
        // of adding a second one.
        repo.playlists.removeAll { it.id == "sample" }
        repo.playlists += Playlist("sample", "Sample guide", "sample-guide.m3u", "sample-guide.xml")
        repo.save()
        // The cache is reloaded after saving, so the channel count in the result string already
        // includes the sample's channels.
        repo.reloadCache()
        "Sample guide · ${repo.channels.count { it.playlist == "sample" }} channels with example listings"
    }) { changed() }

    // Saved playlists load off the main thread at start: the channel snapshot or the playlist files, then the saved guide.
    private fun loadSaved() = work("Loading channels", {
        // Runs on the worker. The saved guide is rebuilt when it cannot be opened or when its
        // format needs an upgrade.
        repo.reloadChannels()
        if (!repo.openSavedGuide() || repo.savedGuideNeedsUpgrade) repo.reloadGuideCache()
        "${repo.channels.size} channels"
    }) { changed(); startupChannel(); if (repo.prefs.getBoolean("epg_start", false)) updateGuide() }

    fun addPlaylist() {
        if (!license.allowed()) return
        playlistForm()
    }

    // Behind the licence check: name, playlist URL and optional guide URL; a username and password make the URL an
    // Xtream server, whose playlist and guide addresses are built as the phone setup builds them.
    internal fun playlistForm() {
        // The five fields are read back in this order by the destructuring in the Add handler, so
        // adding or reordering a label means changing both places.
        val fields = listOf("Name", "M3U playlist URL, or Xtream server", "Xtream username", "Xtream password", "XMLTV guide URL (optional)")
            .map { label -> EditText(this).apply { hint = label; isSingleLine = true } }
        // Only the password field hides its text.
        fields[3].inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12); fields.forEach(::addView) }
        showFitted(AlertDialog.Builder(this).setTitle("Add playlist").setView(form)
            .setPositiveButton("Add") { _, _ ->
                val (name, address, user, password, epg) = fields.map { it.text.toString().trim() }
                // Trailing slashes are removed, so "srv/" and "srv" build the same addresses.
                val server = address.trimEnd('/')
                // Both credentials are URL-encoded: user "a b" and password "p&q" become
                // username=a+b&password=p%26q, so the result is
                // srv/get.php?username=a+b&password=p%26q&type=m3u_plus&output=ts.
                val query = "username=${java.net.URLEncoder.encode(user, "UTF-8")}&password=${java.net.URLEncoder.encode(password, "UTF-8")}"
                // A blank name falls back to the URL's host, and to "Playlist" when the URL has no
                // host.
                val title = name.ifEmpty { android.net.Uri.parse(address).host ?: "Playlist" }
                // A fresh UUID is made each time, so adding the same URL twice gives two
                // playlists. An entered guide URL wins over the built xmltv.php address.
                `import`(if (user.isEmpty()) Playlist(java.util.UUID.randomUUID().toString(), title, address, epg)
                    else Playlist(java.util.UUID.randomUUID().toString(), title, "$server/get.php?$query&type=m3u_plus&output=ts", epg.ifEmpty { "$server/xmltv.php?$query" }))
            }
            .setNeutralButton("From phone") { _, _ -> phoneSetup() }
            .setNegativeButton("Cancel", null))
    }

    fun showPlaylists() {
        if (!license.allowed()) return
        // The check passes showPlaylists itself as the retry, so after the PIN the whole chain,
        // licence check included, runs again.
        if (!parentalAllows("playlists", ::showPlaylists)) return
        playlistList()
    }

    // Behind the licence check: add, update the whole guide (with the last update's status), or open one playlist.
    internal fun playlistList() {
        // The list is a snapshot, so row n (for n ≥ 3) opens list[n - 3] even if repo.playlists
        // changes while the menu is open.
        val list = repo.playlists.toList()
        menu("Playlists", listOf("Add playlist", "Add from phone", "Update guide\n" + repo.prefs.getString("epg_update_status", "Not updated yet")) +
            list.map(repo::epgSourceStatus)) {
            when (it) { 0 -> playlistForm(); 1 -> phoneSetup(); 2 -> updateGuide(); else -> playlistMenu(list[it - 3]) }
        }
    }

    /**
     * The sample playlist has no remote address, so both of its update rows reload the bundled
     * sample instead.
     */
    private fun playlistMenu(p: Playlist) = menu(p.name, listOf("Update playlist", "Update guide", "Remove")) {
        when {
            it < 2 && p.id == "sample" -> loadSample()
            it == 0 -> `import`(p)
            it == 1 -> updateGuide(p)
            else -> work("Removing ${p.name}", { repo.remove(p); "Removed ${p.name}" }) { changed(); ShowPlaylists(this)() }
        }
    }

    // Behind the licence check (playlists and settings pages): downloads every guide source, or one playlist's guide.
    internal fun updateGuide() = work("Updating the guide", repo::updateAllEpg) { changed() }

    internal fun updateGuide(p: Playlist) =
        work("Updating the guide of ${p.name}", { repo.updateEpg(p); repo.epgSourceStatus(p).replace("\n", " · ") }) { changed() }

    // The guide update is booked again whenever its interval or daily mode changes (settings, restore, first playlist).
    private val guideSchedule = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "epg_interval" || key == "epg_daily_4am") EpgUpdateJob.schedule(this)
    }

    fun providerPhoneSetup() {
        if (!license.allowed()) return
        phoneSetup()
    }

    /**
     * The phone session that is open, if any. closePhone closes it and clears the field.
     */
    private var phone: ProviderPhoneSession? = null
    /**
     * The dialog showing the QR code for the open session.
     */
    private var phoneDialog: AlertDialog? = null

    // Behind the licence check: a one-time page on the TV's local address, shown as a QR code; what the phone sends
    // is confirmed on the TV before it is imported.
    internal fun phoneSetup() {
        // Any earlier session and dialog are closed first, so only one phone link is ever open.
        closePhone()
        var started: ProviderPhoneSession? = null
        // started is assigned only after the constructor returns, because the callback is created
        // inside the constructor call. The callback compares phone with started so that input from
        // a session that was replaced is ignored.
        val session = try {
            ProviderPhoneSession(siteLocalAddress()) { input ->
                runOnUiThread {
                    // A session replaced or closed meanwhile leaves the screen alone.
                    if (phone !== started || isDestroyed) return@runOnUiThread
                    // Closing first removes the QR dialog and ends the session, so the link can't
                    // be used a second time while the confirmation is open.
                    closePhone()
                    // Phone input gets a new UUID and is imported only when the TV user presses
                    // Add provider.
                    val p = Playlist(java.util.UUID.randomUUID().toString(), input.name, input.url, input.epg)
                    showFitted(AlertDialog.Builder(this).setTitle("Add provider")
                        .setMessage("${p.name}\n${android.net.Uri.parse(p.url).host}\n\nSent from your phone. Add it to this TV?")
                        .setPositiveButton("Add provider") { _, _ -> ImportPlaylist(this)(p) }
                        .setNegativeButton("Cancel", null))
                }
            }
        } catch (e: Exception) {
            // When the local session can't be opened, a status is shown and no session or dialog
            // is stored.
            return setStatus("The TV could not open a local connection. Check the network and try again.")
        }
        started = session
        phone = session
        // The dismiss listener closes the session however the QR dialog closes: Cancel, Back or
        // closePhone.
        phoneDialog = showFitted(AlertDialog.Builder(this).setTitle("Add provider from phone")
            .setView(phoneCode(this, session.url, "Scan with your phone’s camera. Use the same Wi-Fi as this TV.\n\n" +
                "Enter your provider's server, username and password, or its M3U URL, then confirm on the TV.\n\n" +
                "The link closes after 10 minutes, after one use, or when you leave this screen.\n\n${session.url}", "Scan this QR code on your phone"))
            .setNegativeButton("Cancel", null)).apply { setOnDismissListener { closePhone() } }
        // WRAP_CONTENT overrides showFitted's width, so the dialog takes the size of the QR code.
        phoneDialog?.window?.setLayout(android.view.WindowManager.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun closePhone() {
        // phoneDialog is nulled before dismiss, so the dismiss listener's own call to closePhone
        // finds nothing left and does not dismiss the dialog again.
        phone?.close(); phone = null
        phoneDialog?.let { phoneDialog = null; it.dismiss() }
    }

    // Behind the licence check of addPlaylist, showPlaylists and providerPhoneSetup: imports the playlist, then loads
    // its guide; progress and errors are shown on screen.
    internal fun `import`(p: Playlist) {
        setStatus("Loading ${p.name}…")
        worker.execute {
            val result = try {
                val saved = repo.importPlaylist(p)
                // The channels are reloaded with false before the guide step.
                // repo.reloadChannels(false) is called the same way after a restore.
                repo.reloadChannels(false)
                repo.initializeGuideDefaults()
                // The guide is downloaded only when the playlist has a guide address and pref
                // epg_playlist_change (default on) allows it. Otherwise only the cached guide is
                // rebuilt.
                val guide = if (saved.epg.isBlank() || !repo.prefs.getBoolean("epg_playlist_change", true)) "".also { repo.reloadGuideCache() } else try {
                    repo.updateEpg(saved); " · guide loaded"
                } catch (e: Exception) { " · guide not loaded: ${e.message}" }
                // Wrapping the outcome in Result lets the main-thread part tell a failed import
                // from a successful one.
                Result.success("Loaded ${saved.name} · ${repo.channels.count { it.playlist == saved.id }} channels$guide")
            } catch (e: Exception) { Result.failure(e) }
            handler.post {
                // changed() runs even on failure, so channels saved before the error still show in
                // the guide.
                changed()
                val error = result.exceptionOrNull()?.let { it.message ?: "Unable to load the playlist." }
                setStatus(error ?: result.getOrThrow())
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

    // Behind the licence check: tunes a channel, reusing the current item unless forced or stopped; catch-up and
    // recording items play on demand. Pref external_player hands a live channel to another player when one is installed.
    internal fun tune(channel: Channel, full: Boolean, force: Boolean, unlocked: Boolean = false) {
        // A blocked channel asks for the PIN only when switching to it. The retry passes unlocked
        // = true, so the second pass skips this check.
        if (!unlocked && channel != playing && parental.blocked(channel.id)) return parental.unlock(channel = true) { tune(channel, full, force, true) }
        // Catch-up ids contain ":catchup:" and recordings start with "recording-". Both forms are
        // made in this file by catchup and entryMenu.
        val live = !channel.id.contains(":catchup:") && !channel.id.startsWith("recording-")
        // A live channel goes to another player only when pref external_player is on and an
        // activity accepted the URL. Otherwise it plays here.
        if (live && repo.prefs.getBoolean("external_player", false) && external(channel.url)) return
        // The item is reused when nothing forces a reload: pressing OK on the channel already in
        // the preview only switches to full screen, with no new buffering. An idle, missing or
        // on-demand item is always loaded again.
        if (force || channel != playing || onDemand || player?.currentMediaItem == null || player?.playbackState == Player.STATE_IDLE) {
            val kind = when {
                // The kind becomes the MediaItem's tag: LIVE_ADAPTIVE for a live .m3u8 path, null
                // when LiveTransport does not apply, and otherwise LIVE_BUFFER or LIVE_TRANSPORT
                // depending on pref live_buffer (default on).
                live && android.net.Uri.parse(channel.url).path.orEmpty().endsWith(".m3u8", true) -> PlaybackSources.Kind.LIVE_ADAPTIVE
                !LiveTransport.applies(channel, false) -> null
                repo.prefs.getBoolean("live_buffer", true) -> PlaybackSources.Kind.LIVE_BUFFER
                else -> PlaybackSources.Kind.LIVE_TRANSPORT
            }
            onDemand = !live
            // The library position is saved before mediaParent is cleared, so switching from a
            // movie to TV keeps the movie's place.
            saveMediaPosition(); mediaParent = null; currentEpisode = null
            playing = channel
            start(MediaItem.Builder().setUri(android.net.Uri.parse(channel.url)).setTag(kind).build())
        }
        fullscreen(full)
    }

    /** Hands [url] to another installed player; false when none could be started. */
    internal fun external(url: String) =
        runCatching { startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(url), "video/*")) }.isSuccess

    private fun start(item: MediaItem) {
        // The player is created and attached to the view only once. Later calls replace the item
        // on the same player.
        val p = player ?: makePlayer().also { player = it; video.player = it }
        seenVideoFrame = false
        // A new item clears the background flag, so onResume won't restart it on its own.
        stoppedForBackground = false
        p.setMediaItem(item)
        p.prepare()
        p.play()
        video.visibility = View.VISIBLE
        handler.removeCallbacks(sampler)
        // Sampling restarts 2 s after the new item starts.
        handler.postDelayed(sampler, 2000)
    }

    private fun makePlayer(): ExoPlayer {
        val prefs = repo.prefs
        // A null or missing pref falls back to the same default agent that textRow shows.
        val agent = prefs.getString("agent", "my_tivimate/0.1") ?: "my_tivimate/0.1"
        val upstream = DefaultHttpDataSource.Factory().setUserAgent(agent).setAllowCrossProtocolRedirects(true)
        // Hardware decoders first, software first for a kind whose software pref is on.
        val decoders = MediaCodecSelector { mime, secure, tunneling ->
            val order = HardwareCodecFirstComparator()
            // The decoder order is chosen per call from the mime type, so audio and video follow
            // their own prefs.
            val software = prefs.getBoolean(if (mime.startsWith("audio/")) "software_audio" else "software_video", false)
            MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling).sortedWith(if (software) order.reversed() else order)
        }
        // buffer_ms: how far ahead to load; buffer_level 0..4: how much to hold before playback starts.
        val bufferMs = prefs.getInt("buffer_ms", 50_000).coerceIn(1_000, 120_000)
        // Pref buffer_level picks 500, 1000, 2500, 5000 or 10000 ms, capped at buffer_ms. With the
        // defaults (50000, level 1) the player starts after 1000 ms, resumes after a rebuffer at
        // 2000, and holds 50000 both as its minimum and maximum.
        val startMs = minOf(bufferMs, intArrayOf(500, 1_000, 2_500, 5_000, 10_000)[prefs.getInt("buffer_level", 1).coerceIn(0, 4)])
        // Decoder fallback lets ExoPlayer try the next decoder in the selector's order when one
        // fails to initialise.
        val p = ExoPlayer.Builder(this, PlayerRenderersFactory(this).setMediaCodecSelector(decoders).setEnableDecoderFallback(true))
            .setLoadControl(LiveRecoveryLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(bufferMs, bufferMs, startMs, minOf(bufferMs, startMs * 2)).build()))
            .setMediaSourceFactory(PlaybackSources(upstream, cacheDir))
            .build()
        p.addListener(PlayerEventListener(p, this))
        // The view's resize mode comes from pref video_size when the player is built.
        // showVideoSize changes it later.
        video.resizeMode = prefs.getInt("video_size", 0)
        return p
    }

    fun playMedia(parent: MediaDetails, episode: Episode, flag: Boolean) {
        // flag is passed on to media() as its resume argument.
        if (!license.allowed()) return
        media(parent, episode, flag)
    }

    fun fullscreen(on: Boolean) {
        full = on
        placeVideo()
        // Controls show on entering full screen and hide on leaving. Leaving also gives the guide
        // focus back and lets a paused games browser reappear.
        if (on) controls.show() else controls.hide()
        if (!on) guide.requestFocus()
        if (!on) sportsBrowser?.resumeFromPlayback()
    }

    // Full screen (or picture-in-picture), else the guide's preview at the top right of its 960×540 design (x ≥ 610,
    // above the time row) while pref "preview" is on.
    private fun placeVideo() {
        // Picture-in-picture counts as big, so the video fills the small window.
        val big = full || isInPictureInPictureMode
        val view = guideViewport(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        // The preview is 334×134 design pixels at x 618, y 8 of the guide's viewport. For example,
        // at scale 2 with no margins it is 668×268 px at 1236, 16.
        video.layoutParams = if (big) FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) else FrameLayout.LayoutParams((334 * view.scale).toInt(), (134 * view.scale).toInt()).apply {
            leftMargin = (view.left + 618 * view.scale).toInt(); topMargin = (view.top + 8 * view.scale).toInt()
        }
        // The video is hidden when no item is loaded. Off full screen it is also hidden while pref
        // preview (default on) is off.
        video.visibility = if (player?.currentMediaItem != null && (big || repo.prefs.getBoolean("preview", true))) View.VISIBLE else View.GONE
    }

    // The playing movie's or episode's position; one played to its end starts over next time.
    fun saveMediaPosition() {
        val parent = mediaParent ?: return
        val p = player ?: return
        // The key is the item id, or "id:episodeId" for an episode. Duration is passed along with
        // the position.
        library.position(mediaKey(parent.item, currentEpisode), if (p.playbackState == Player.STATE_ENDED) 0 else p.currentPosition, p.duration)
    }

    private val frameRateTask = Runnable { matchFrameRate() }

    fun scheduleFrameRate() {
        // Any pending switch is removed first, so only the latest video format's switch runs.
        handler.removeCallbacks(frameRateTask)
        // Pref afr_delay is clamped to 0..10 s: 3 waits 3000 ms. With pref afr off, nothing is
        // scheduled.
        if (repo.prefs.getBoolean("afr", false)) handler.postDelayed(frameRateTask, repo.prefs.getInt("afr_delay", 0).coerceIn(0, 10) * 1000L)
    }

    // Auto frame rate: the display mode DisplayModeChoice picks for the playing video format becomes the window's.
    private fun matchFrameRate() {
        // Without a video format or an attached display there is nothing to match, so nothing
        // happens.
        val format = player?.videoFormat ?: return
        val display = window.decorView.display ?: return
        fun screen(m: Display.Mode) = ScreenMode(m.modeId, m.physicalWidth, m.physicalHeight, m.refreshRate)
        val mode = DisplayModeChoice.choose(display.supportedModes.map(::screen), screen(display.mode), format.width, format.height,
            format.frameRate, repo.prefs.getBoolean("afr_refresh", true), repo.prefs.getBoolean("afr_resolution", false)) ?: return
        // Assigning the attributes back is what applies the preferred mode id to the window.
        window.attributes = window.attributes.also { it.preferredDisplayModeId = mode.id }
    }

    fun captionsEnabled(): Boolean =
        playing?.let { repo.prefs.getBoolean("captions_for_channel_${it.id}", repo.prefs.getBoolean("captions", false)) } ?: repo.prefs.getBoolean("captions", false)

    // Text tracks whose language starts with the channel's caption language (pref text_language_channel_<id>, else the
    // device's) come first; off disables text.
    fun applyCaptions(on: Boolean) {
        val p = player ?: return
        val language = playing?.let { repo.prefs.getString("text_language_channel_${it.id}", null) }?.takeIf { it.isNotBlank() } ?: Locale.getDefault().language
        // Text overrides are cleared first, so an earlier choice does not survive. Turning
        // captions off disables the whole text type.
        val parameters = p.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on)
        // Only the first track after sorting gets an override, and with no text tracks the type is
        // just enabled.
        if (on) tracks(p, C.TRACK_TYPE_TEXT).sortedWith(CaptionLanguageComparator(language)).firstOrNull()
            ?.let { (group, index) -> parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)) }
        p.trackSelectionParameters = parameters.build()
    }

    /**
     * Gives (group, index) pairs for supported tracks of one type, in the player's order.
     * showTracks and applyCaptions use these pairs as menu rows and overrides.
     */
    private fun tracks(p: Player, type: Int) = p.currentTracks.groups.filter { it.type == type }
        .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }

    // Back to the live edge: a buffered (seekable) item seeks to its default position, a plain live stream reconnects.
    fun goLive() {
        val p = player ?: return
        // A plain live stream can't seek, so the same item is set and prepared again, which
        // reconnects at the current live point.
        if (p.isCurrentMediaItemSeekable) p.seekToDefaultPosition() else p.currentMediaItem?.let { p.setMediaItem(it); p.prepare() }
        p.play()
    }

    fun seekPlayer(direction: Int) {
        playerSeek.once(direction)
    }

    fun handleSeekButton(event: KeyEvent, direction: Int): Boolean =
        playerSeek.handleActive(event) || (event.action == KeyEvent.ACTION_DOWN && playerSeek.begin(event, direction))

    fun returnToTv() {
        fullscreen(false)
    }

    // While the guide shows a sports category, the search keeps to its channels.
    fun search() {
        if (!license.allowed()) return
        // Walks GuideSportsHierarchy.parent from the guide's collection until it returns null. If
        // the collection or any ancestor is SPORTS, the collection becomes the scope; otherwise
        // the scope is null and search covers everything.
        openSearch(false, guide.collection.takeIf { key -> generateSequence(key, GuideSportsHierarchy::parent).any { it == GuideSportsGroups.SPORTS } })
    }

    fun recordingsMenu() {
        if (!license.allowed()) return
        recordings()
    }

    // Behind the licence check: recordings and reminders newest first, then the saved programmes (bookmarks).
    internal fun recordings() {
        // Bookmarks are left out here and listed on their own page.
        val entries = RecordingStore(this).all().filter { it.kind != "bookmark" }.sortedWith(RecordingStartDescendingComparator())
        // The row after the last entry has index entries.size, and it opens the saved programmes.
        menu("Recordings", entries.map(::entryLabel) + "Saved programmes") { if (it == entries.size) savedProgrammes() else entryMenu(entries[it]) }
    }

    private fun savedProgrammes() {
        val saved = RecordingStore(this).all().filter { it.kind == "bookmark" }.sortedWith(RecordingStartComparator())
        if (saved.isEmpty()) return setStatus("No saved programmes")
        menu("Saved programmes", saved.map(::entryLabel)) { entryMenu(saved[it]) }
    }

    private fun entryLabel(e: RecordingEntry): String {
        // A size is shown only for a recording whose media exists: 1,500,000 bytes gives " · 1.5
        // MB".
        val size = RecordingStore(this).takeIf { e.kind == "recording" && it.hasMedia(e) }?.let { " · %.1f MB".format(it.mediaSize(e) / 1e6) }.orEmpty()
        // The second line joins channel, capitalised kind, state with size, and error, skipping
        // blank parts.
        return "${SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault()).format(Date(e.start))}  ${e.title}\n" +
            listOf(e.channel, e.kind.replaceFirstChar { it.uppercase() }, e.state + size, e.error).filter { it.isNotBlank() }.joinToString(" · ")
    }

    // A recording with media plays on demand from RecordingStore.playbackUri; one running can be stopped, one scheduled
    // cancelled; an entry without media watches its channel (catch-up once the programme has ended).
    private fun entryMenu(e: RecordingEntry) {
        val store = RecordingStore(this)
        // The entry's channel is stored as an id or a name, so both are tried. With neither found,
        // the Watch row does not appear.
        val channel = repo.channels.firstOrNull { it.id == e.channel || it.name == e.channel }
        // listOfNotNull with takeIf keeps only the actions that apply, so the menu index always
        // matches this filtered list.
        val actions = listOfNotNull(
            ("Play" to { tune(Channel("recording-${e.id}", e.title, "", store.playbackUri(e).toString()), true, true) }).takeIf { store.hasMedia(e) },
            ("Watch ${e.channel}" to { if (e.end <= System.currentTimeMillis()) catchup(channel!!, Programme(channel.epgId, e.title, e.start, e.end)) else tune(channel!!, true, false) })
                .takeIf { channel != null && !store.hasMedia(e) },
            ("Stop" to { startService(Intent(this, RecordingService::class.java).putExtra("id", e.id).putExtra("stop", true)); Unit }).takeIf { e.state == "Recording" },
            ("Cancel" to { store.cancel(e.id); store.put(e.copy(state = "Cancelled")); recordings() }).takeIf { e.state == "Scheduled" && e.kind != "bookmark" },
            ("Delete" to { store.remove(e.id); if (e.kind == "bookmark") savedProgrammes() else recordings() }).takeIf { e.state != "Recording" },
        )
        menu(e.title, actions.map { it.first }) { actions[it].second() }
    }

    private var multiView: MultiView? = null
    private var multiViewMuted = false

    fun openMultiView() {
        if (!license.allowed()) return
        showMultiView()
    }

    // Behind the licence check: the playing channel becomes the first screen while the main player pauses.
    internal fun showMultiView() {
        // When multiview is already open, the menu shows instead of a second view.
        if (multiView != null) return multiViewMenu()
        val view = MultiView(this, this).also { multiView = it }
        root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        controls.hide()
        player?.pause()
        // Only a live channel becomes the first screen. With nothing live playing, the menu opens
        // so a channel can be chosen.
        playing?.takeIf { !onDemand }?.let { view.add(it) } ?: multiViewMenu()
        view.requestFocus()
    }

    fun multiViewMenu() {
        val view = multiView ?: return
        fun chooseChannel(replace: Boolean) {
            // The guide's current rows are used, and when the guide has none, every channel the
            // profile allows.
            val channels = guide.rows.ifEmpty { repo.channels.filter(::profileAllows) }
            menu(if (replace) "Replace channel" else "Add channel", channels.map(::channelName)) { view.add(channels[it], replace) }
        }
        menu("Multiview", listOf("Add channel", "Replace channel", "Remove screen", "Full screen", if (multiViewMuted) "Unmute" else "Mute", "Close multiview")) {
            when (it) {
                // At four screens adding is refused, while replacing still works.
                0 -> if (view.screens.size < 4) chooseChannel(false) else setStatus("Multiview shows up to four screens")
                1 -> chooseChannel(true)
                2 -> view.remove(view.selected)
                3 -> view.fullScreen()
                4 -> { multiViewMuted = !multiViewMuted; view.mute(multiViewMuted) }
                5 -> closeMultiView()
            }
        }
    }

    // The selected screen's channel goes back to the main player.
    fun closeMultiView() {
        val view = multiView ?: return
        multiView = null
        // The chosen channel is read before close(), while the screens still exist. With none
        // selected, only full screen is left.
        val chosen = view.screens.getOrNull(view.selected)?.channel
        view.close()
        root.removeView(view)
        if (chosen == null) return fullscreen(false)
        // tune is not forced, so if the channel is still the loaded item it is reused. play()
        // undoes the pause made when multiview opened.
        tune(chosen, true, false)
        player?.play()
    }

    fun enterPip() {
        // Refused while profiles are enabled or when the device lacks picture-in-picture.
        if (profiles.enabled || !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return setStatus("Picture-in-picture is not available")
        controls.hide()
        // placeVideo runs only when the system entered the mode. onPictureInPictureModeChanged
        // places it again on every change.
        if (enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())) placeVideo()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) controls.hide()
        placeVideo()
    }

    // Leaving the app while watching full screen goes to picture-in-picture when pref auto_pip is on.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only while full screen and actually playing, so leaving from the guide or from a paused
        // video never shrinks to picture-in-picture.
        if (full && player?.isPlaying == true && repo.prefs.getBoolean("auto_pip", false)) enterPip()
    }

    // Type 1 audio, 2 video, 3 text: "Auto" (or "Off" for text) and each track; a text choice is kept for the channel.
    fun showTracks(type: Int) {
        val p = player ?: return
        val title = when (type) { C.TRACK_TYPE_AUDIO -> "Audio tracks"; C.TRACK_TYPE_VIDEO -> "Video tracks"; else -> "Closed captions" }
        val choices = tracks(p, type)
        if (choices.isEmpty()) return setStatus("No ${title.lowercase()} in this stream")
        // indexOfFirst gives -1 when nothing is selected, and adding 1 then marks row 0 (Auto or
        // Off). Otherwise the mark lands on the selected track's row.
        val marked = choices.indexOfFirst { (group, index) -> group.isTrackSelected(index) } + 1
        // Row 0 is Auto or Off, so track n appears at row n and is labelled with that number.
        val rows = listOf(if (type == C.TRACK_TYPE_TEXT) "Off" else "Auto") + choices.mapIndexed { n, (group, index) -> trackLabel(group.getTrackFormat(index), n + 1) }
        menu(title, rows.mapIndexed { i, label -> (if (i == marked) "●  " else "○  ") + label }) { row ->
            val chosen = choices.getOrNull(row - 1)
            // Overrides of this type are cleared. The type is disabled only when Off is chosen for
            // text, so Auto for audio or video just lets the player choose.
            val parameters = p.trackSelectionParameters.buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT && chosen == null)
            chosen?.let { (group, index) -> parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)) }
            val c = playing
            // A text choice is remembered for the playing channel: captions on or off, and the
            // track's language when it has one.
            if (type == C.TRACK_TYPE_TEXT && c != null) repo.prefs.edit().putBoolean("captions_for_channel_${c.id}", chosen != null).apply {
                chosen?.let { (group, index) -> group.getTrackFormat(index).language }?.let { putString("text_language_channel_${c.id}", it) }
            }.apply()
            p.trackSelectionParameters = parameters.build()
        }
    }

    private fun trackLabel(format: Format, number: Int): String = listOfNotNull(
        format.label ?: format.language?.let { Locale.forLanguageTag(it).displayLanguage.ifBlank { it } },
        "${format.width}×${format.height}".takeIf { format.width > 0 && format.height > 0 },
        format.bitrate.takeIf { it > 0 }?.let { String.format(Locale.US, "%.1f Mb/s", it / 1_000_000.0) },
    ).joinToString(" · ").ifEmpty { "Track $number" }

    // Pref video_size: 0 fit, 3 stretch (fill), 4 zoom, the PlayerView resize modes.
    fun showVideoSize() {
        val modes = listOf(0 to "Fit", 3 to "Stretch", 4 to "Zoom")
        val current = repo.prefs.getInt("video_size", 0)
        menu("Video size", modes.map { (mode, label) -> (if (mode == current) "●  " else "○  ") + label }) {
            // The pref is written and the view changes at once, and makePlayer reads the same pref
            // for the next player.
            repo.prefs.edit().putInt("video_size", modes[it].first).apply()
            video.resizeMode = modes[it].first
        }
    }

    /**
     * The uptime at which the sleep task fires, or 0 when the timer is off.
     */
    private var sleepAt = 0L
    private val sleepTask = Runnable {
        // The timer clears itself before stopping, so the menu then shows it as off.
        sleepAt = 0L
        player?.stop()
        viewingActivity.stop()
        fullscreen(false)
        setStatus("Sleep timer stopped playback")
    }

    fun sleepTimerMenu() {
        val minutes = listOf(0, 15, 30, 60, 90, 120)
        // Minutes left, rounded up: 61 s gives (61000 + 59999) / 60000 = 2, and exactly 60 s gives
        // 1.
        val left = (sleepAt - SystemClock.uptimeMillis() + 59_999) / 60_000
        menu(if (sleepAt > 0) "Sleep timer · $left min left" else "Sleep timer", minutes.map { if (it == 0) "Off" else "$it minutes" }) {
            // The old timer is removed before the new one is set, so only one is ever pending.
            handler.removeCallbacks(sleepTask)
            sleepAt = if (minutes[it] == 0) 0L else SystemClock.uptimeMillis() + minutes[it] * 60_000L
            // postAtTime uses the same uptime clock as sleepAt.
            if (sleepAt > 0) handler.postAtTime(sleepTask, sleepAt)
            setStatus(if (sleepAt > 0) "Sleep timer: playback stops in ${minutes[it]} minutes" else "Sleep timer off")
        }
    }

    // The selected video format of the channel when it is the one playing; unknown values otherwise.
    fun streamInformation(c: Channel) {
        // The format is shown only when this channel is the one playing, and the other fields are
        // zero or blank.
        val format = player?.videoFormat?.takeIf { playing?.id == c.id }
        val info = StreamInformation(format?.width ?: 0, format?.height ?: 0, format?.frameRate ?: 0f,
            format?.containerMimeType ?: format?.sampleMimeType.orEmpty(), format?.codecs.orEmpty(), format?.bitrate ?: 0)
        showFitted(AlertDialog.Builder(this).setTitle("Stream information · ${channelName(c)}").setMessage(info.description()).setPositiveButton("OK", null))
    }

    // Catch-up: the channel's past programmes within its catch-up days, newest first (prefs catchup_mode_<id> auto, none
    // or xtream; catchup_days_<id>; catchup_offset_<id> in seconds, over the playlist's own values).
    fun catchupProgrammes(c: Channel) {
        val now = System.currentTimeMillis()
        // A per-channel pref overrides the playlist's catch-up days.
        val days = repo.prefs.getInt("catchup_days_${c.id}", c.catchupDays)
        // Programmes that started before now and no more than days × 86,400,000 ms ago are kept:
        // with 2 days, anything that started within the last 48 hours, including one still on the
        // air.
        val past = programmes(c).filter { it.start < now && it.start >= now - days * 86_400_000L }
            .sortedWith(ProgrammeStartDescendingComparator())
        if (past.isEmpty()) return setStatus("No past programmes to watch on ${channelName(c)}")
        val time = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
        menu("Catch-up · ${channelName(c)}", past.map { "${time.format(Date(it.start))}  ${it.title}" }) { playCatchup(c, past[it]) }
    }

    fun playCatchup(c: Channel, programme: Programme) {
        if (!license.allowed()) return
        catchup(c, programme)
    }

    // Behind the licence check: the programme's catch-up address plays as an on-demand item.
    internal fun catchup(c: Channel, programme: Programme) {
        val prefs = repo.prefs
        // Pref "auto" uses the playlist's mode, "none" gives an empty mode, and any other value is
        // used as the mode.
        val mode = when (val chosen = prefs.getString("catchup_mode_${c.id}", "auto")) { "auto" -> c.catchupMode; "none" -> ""; else -> chosen.orEmpty() }
        val address = try {
            Catchup.address(c, programme, mode, prefs.getInt("catchup_days_${c.id}", c.catchupDays), prefs.getInt("catchup_offset_${c.id}", 0))
        } catch (e: Exception) {
            // A failure to build the address shows its message, and playback doesn't change.
            showFitted(AlertDialog.Builder(this).setTitle("Catch-up unavailable").setMessage(e.message).setPositiveButton("OK", null))
            return
        }
        // The ":catchup:" id makes tune treat it as on demand, and the programme's start gives
        // each programme its own item.
        val item = c.copy(id = "${c.id}:catchup:${programme.start}", name = "${channelName(c)} · ${programme.title}", url = address)
        // The block check uses the source channel's id, because the catch-up item's id is never on
        // the block list. An unlocked retry skips tune's own check.
        if (parental.blocked(c.id)) parental.unlock(channel = true) { tune(item, true, true, true) } else tune(item, true, true)
    }

    /**
     * playerDown is the key code of the press in progress, or -1 when none. playerHeld records
     * that its hold action has already run, so release won't run the tap action too.
     */
    private var playerDown = -1
    private var playerHeld = false

    // Player keys while full screen: RemoteBindings.player with prefs remote_player_<code>_<tap|hold>. Focused controls
    // keep their keys (arrows move between buttons); a seek key whose tap and hold both seek goes to playerSeek, which
    // tells a tap from a hold itself. Other keys act on release, or once when held.
    internal fun playerKey(event: KeyEvent): Boolean {
        // Only full-screen playback without multiview uses the player bindings.
        if (!full || multiView != null) return false
        if (playerSeek.handleActive(event)) return true
        // Codes are aliased before the binding lookup, so equivalent remote keys share bindings.
        val code = RemoteBindings.codeAlias(event.keyCode)
        val down = event.action == KeyEvent.ACTION_DOWN
        val arrow = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
        // While the controls are interactive they keep every key but Back. Left and right move
        // between buttons only when the controls say arrows navigate there.
        if (controls.interactive && code != KeyEvent.KEYCODE_BACK) {
            if (arrow && controls.arrowNavigatesButtons()) { if (down) controls.navigateArrow(code); return true }
            return false
        }
        // A stored action that isn't a known player action falls back to the binding's default.
        fun action(b: RemoteBindings.Binding) = repo.prefs.getString(b.key, null)?.takeIf { it in RemoteBindings.playerActions } ?: b.defaultAction
        // A key with no tap binding is not handled here, so it goes on to the default dispatch.
        val tap = RemoteBindings.player.firstOrNull { it.code == code && !it.hold } ?: return false
        val hold = RemoteBindings.player.first { it.code == code && it.hold }
        val seek = mapOf("seek_back" to -1, "seek_forward" to 1)
        // Direct seeking needs tap and hold to be the same seek action. For example, tap
        // seek_forward with hold zap_next uses the tap/hold path below. Otherwise left and right
        // seek when the controls accept arrow seeking.
        val direction = seek[action(tap)]?.takeIf { action(hold) == action(tap) } ?: if (arrow && controls.acceptsArrowSeek(code)) (if (code == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1) else null
        if (direction != null) {
            handleSeekButton(event, direction)
            // Visible controls stay up while seeking.
            if (controls.visibility == View.VISIBLE) controls.keepVisible()
            return true
        }
        fun run(name: String) {
            val p = player
            fun zap(delta: Int) {
                val rows = guide.rows.takeIf { it.isNotEmpty() && !onDemand } ?: return
                // The playing channel's position in the guide rows is moved by delta, and pref
                // wrap_channels decides whether the ends wrap.
                val next = rows[Navigation.move(rows.indexOfFirst { it.id == playing?.id }, delta, rows.size, repo.prefs.getBoolean("wrap_channels", false))]
                // Zapping to the same channel is skipped, so it does not reload.
                if (next != playing) play(next, true, false)
            }
            when (name) {
                "menu" -> controls.show()
                "guide" -> fullscreen(false)
                "back" -> if (controls.visibility == View.VISIBLE) controls.hide() else fullscreen(false)
                "search" -> search()
                "settings" -> settings()
                "play_pause" -> p?.let(controls::togglePlay)
                "stop" -> { p?.stop(); fullscreen(false) }
                "zap_next" -> zap(1)
                "zap_previous" -> zap(-1)
                "seek_back" -> seekPlayer(-1)
                "seek_forward" -> seekPlayer(1)
                "pip" -> enterPip()
                "multiview" -> openMultiView()
                "captions" -> playing?.let { repo.prefs.edit().putBoolean("captions_for_channel_${it.id}", !captionsEnabled()).apply(); applyCaptions(captionsEnabled()) }
                "audio" -> showTracks(C.TRACK_TYPE_AUDIO)
                "subtitles" -> showTracks(C.TRACK_TYPE_TEXT)
            }
        }
        if (down) {
            // The first down of a press records the key and clears the held flag.
            if (event.repeatCount == 0) { playerDown = code; playerHeld = false }
            else if (playerDown == code && !playerHeld && (event.isLongPress || event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout())) {
                playerHeld = true
                run(action(hold))
            }
        } else if (event.action == KeyEvent.ACTION_UP && playerDown == code) {
            playerDown = -1
            if (!playerHeld) run(action(tap))
        }
        // Every event of a bound key is consumed, repeats and other actions included.
        return true
    }

    // Settings

    fun settings() {
        // A child profile gets the profile menu instead of the settings pages.
        if (kidsMode) profileUi.menu() else ShowSettings(this)()
    }

    fun showSettings() {
        if (!license.allowed()) return
        if (!parentalAllows("settings", ::showSettings)) return
        openSettings()
    }

    // Settings pages: one TvSettingsPanel per open settings session; a page reopens itself after a change,
    // and page() redraws a page of the same title in place.
    private var settingsPanel: TvSettingsPanel? = null
    /**
     * Offsets in minutes, shared by the guide, channel, group and source offset rows.
     */
    private val offsets = listOf(-180, -120, -60, -30, 0, 30, 60, 120, 180)

    // Behind the licence check: the root page (profiles and the YouTube library only for a child).
    internal fun openSettings() {
        // A child gets only profiles and the YouTube library.
        if (kidsMode) return settingsRows("Settings", listOf("Profiles" to { profileUi.menu() }, "YouTube library" to { openYouTube() }))
        settingsRows("Settings", listOf(
            "Playlists" to { showPlaylists() },
            "Update guide" to { updateGuide() },
            "TV guide (EPG)" to { parental.access("epg", OpenEpgSettings(this)) },
            "General" to { generalSettings() },
            "Playback" to { playbackSettings() },
            "Appearance" to { appearanceSettings() },
            "Search" to { searchSettings() },
            "Movies & series" to { openLibrary() },
            "Sports" to { openSports() },
            "Remote control" to { remoteSettings() },
            "Recording" to { recordingSettings() },
            "Parental control" to { parentalSettings() },
            "YouTube library" to { openYouTube() },
            "Profiles" to { profileUi.menu() },
            "Backup and restore" to { backupSettings() },
            "Access\nManage your access" to { license.show() },
        ))
    }

    private fun settingsRows(title: String, rows: List<Pair<String, () -> Unit>>, headings: Set<Int> = emptySet()) {
        // A panel that is showing is reused, so each page replaces the one before it. A closed
        // panel is replaced by a new, registered one.
        val panel = settingsPanel?.takeIf { it.isShowing }
            ?: newPanel().also { protectDialog(it); settingsPanel = it }
        // headings are row indexes passed on to page(), such as the "Guide sources" and
        // playlist-name rows.
        panel.page(title, rows.map { it.first }, { rows[it].second() }, headings = headings)
    }

    private fun onOff(label: String, key: String, default: Boolean = false) =
        "$label: " + if (repo.prefs.getBoolean(key, default)) "On" else "Off"

    private fun radioRow(label: String, on: Boolean) = (if (on) "●  " else "○  ") + label

    private fun switchRow(label: String, key: String, default: Boolean, reopen: () -> Unit, after: () -> Unit = {}): Pair<String, () -> Unit> =
        onOff(label, key, default) to { repo.prefs.edit().putBoolean(key, !repo.prefs.getBoolean(key, default)).apply(); after(); reopen() }

    // An integer pref chosen from values inside its range; with no known default, "Default" clears it.
    private fun numberRow(label: String, key: String, values: List<Int>, default: Int?, text: (Int) -> String, reopen: () -> Unit, after: () -> Unit = {}): Pair<String, () -> Unit> {
        // The current value is the stored pref, else the default. When there is no default and no
        // stored pref it is null and shows as "Default".
        val current = if (repo.prefs.contains(key)) repo.prefs.getInt(key, 0) else default
        // Only a pref without a known default gets a leading Default row. Choosing it removes the
        // key, so the reader's own fallback applies again, as buffer_ms does with 50000 in
        // makePlayer.
        val choices: List<Int?> = (if (default == null) listOf<Int?>(null) else emptyList()) + values
        return "$label\n${current?.let(text) ?: "Default"}" to {
            // The radio mark compares each choice with the current value, and null marks the
            // Default row.
            settingsRows(label, choices.map { value -> radioRow(value?.let(text) ?: "Default", value == current) to {
                repo.prefs.edit().apply { if (value == null) remove(key) else putInt(key, value) }.apply()
                after(); reopen()
            } })
        }
    }

    // A text pref; saving it blank removes it.
    private fun textRow(label: String, key: String, default: String, reopen: () -> Unit, after: () -> Unit = {}): Pair<String, () -> Unit> {
        val value = repo.prefs.getString(key, default).orEmpty()
        // An empty value shows "None". The dialog opens with the current text.
        return "$label\n${value.ifEmpty { "None" }}" to {
            askText(label, value) { text ->
                repo.prefs.edit().apply { if (text.isBlank()) remove(key) else putString(key, text.trim()) }.apply()
                after(); reopen()
            }
        }
    }

    private fun askText(title: String, value: String, save: (String) -> Unit) {
        // Single line, prefilled with the current value.
        val input = EditText(this).apply { setText(value); setSingleLine() }
        showFitted(AlertDialog.Builder(this).setTitle(title).setView(input)
            .setPositiveButton("Save") { _, _ -> save(input.text.toString()) }.setNegativeButton("Cancel", null))
    }

    /**
     * Signed minutes: 30 gives "+30 min", -60 gives "-60 min", and 0 gives "None".
     */
    private fun minutes(value: Int) = if (value == 0) "None" else "%+d min".format(value)

    fun generalSettings() {
        // reopen is a callable that opens this page again, and it is passed to each row.
        val reopen = OpenGeneralSettings(this)
        settingsRows("General", listOf(
            switchRow("Start with the last channel", "startup_channel", false, reopen),
            switchRow("Resume the last preview", "resume_last_preview", false, reopen),
            numberRow("Startup group", "startup_group", listOf(0, 1, 2), 2, { listOf("All channels", "Favorites", "Last used group")[it] }, reopen),
            switchRow("Confirm exit with Back", "confirm_exit_back", false, reopen),
            switchRow("Back returns to current programs", "back_to_now", true, reopen),
            switchRow("Wrap around the channel list", "wrap_channels", false, reopen),
            numberRow("Scroll speed", "scroll_speed", listOf(0, 1, 2), 1, { listOf("Slow", "Normal", "Fast")[it] }, reopen),
            textRow("User agent", "agent", "my_tivimate/0.1", reopen),
            "Channels and groups" to { groupSettings() },
        ))
    }

    fun playbackSettings() {
        val reopen = OpenPlaybackSettings(this)
        settingsRows("Playback", listOf(
            switchRow("Live pause buffer", "live_buffer", true, reopen),
            numberRow("Buffer size", "buffer_ms", listOf(1, 2, 5, 10, 15, 30, 60, 120).map { it * 1000 }, null, { "${it / 1000} s" }, OpenPlaybackSettings(this)),
            numberRow("Buffer level", "buffer_level", (0..4).toList(), null, { listOf("Lowest", "Low", "Medium", "High", "Highest")[it] }, OpenPlaybackSettings(this)),
            numberRow("Video size", "video_size", listOf(0, 3, 4), 0, { when (it) { 3 -> "Fill"; 4 -> "Zoom"; else -> "Fit" } }, OpenPlaybackSettings(this)),
            switchRow("Captions", "captions", false, reopen),
            switchRow("Picture-in-picture when leaving", "auto_pip", false, reopen),
            switchRow("Resume playback", "resume_playback", false, reopen),
            switchRow("Play the next episode", "auto_next_episode", true, reopen),
            switchRow("Software audio decoding", "software_audio", false, reopen),
            switchRow("Software video decoding", "software_video", false, reopen),
            switchRow("Audio passthrough", "passthrough", false, reopen),
            switchRow("External player for channels", "external_player", false, reopen),
            switchRow("External player for movies and series", "external_vod", false, reopen),
            "Auto frame rate" to { frameRateSettings() },
            "Seek steps" to { skipSettings() },
        ))
    }

    fun frameRateSettings() {
        val reopen = OpenFrameRateSettings(this)
        settingsRows("Auto frame rate", listOf(
            switchRow("Auto frame rate", "afr", false, reopen),
            switchRow("Match the refresh rate", "afr_refresh", true, reopen),
            switchRow("Match the resolution", "afr_resolution", false, reopen),
            numberRow("Delay before switching", "afr_delay", (0..10).toList(), null, { "$it s" }, reopen),
        ))
    }

    fun epgSettings() {
        val reopen = OpenEpgSettings(this)
        val prefs = repo.prefs
        // The fixed rows end with the "Guide sources" heading, whose index rows.lastIndex is
        // passed as the heading. Each source follows it as a row.
        val rows = listOf(
            "Update guide\n" + prefs.getString("epg_update_status", "Not updated yet") to { updateGuide() },
            "Update schedule\n" + schedule(prefs.getBoolean("epg_daily_4am", false), prefs.getInt("epg_interval", 0)) to { epgScheduleSettings() },
            numberRow("Days of past programs", "epg_past_days", (0..14).toList(), 1, { if (it == 1) "1 day" else "$it days" }, reopen, ::changed),
            numberRow("Guide time offset", "epg_offset", offsets, 0, ::minutes, reopen, ::changed),
            switchRow("Program descriptions", "epg_descriptions", true, reopen),
            switchRow("Update the guide at start", "epg_start", false, reopen),
            switchRow("Update the guide when playlists change", "epg_playlist_change", true, reopen),
            onOff("US local stations first", "epg_locals_priority") to {
                // The current value is read when the row is chosen, and the change runs on the
                // worker.
                val on = !prefs.getBoolean("epg_locals_priority", false)
                work("US local stations", { repo.configureLocals(on); onOff("US local stations first", "epg_locals_priority") }) { changed(); reopen() }
            },
            onOff("Fill US network gaps", "epg_network_gaps", true) to { repo.configureNetworkGaps(!prefs.getBoolean("epg_network_gaps", true)); changed(); reopen() },
            "Reviewed guide sources" to { nativeGuideReview() },
            "Clear guide data" to { work("Clearing guide", { repo.clearEpg(); "Guide cleared" }) { changed(); reopen() } },
            "Add a guide source" to {
                // An empty dialog. The source id is made from the current time in ms, and the name
                // from the address's host, else the address itself.
                askText("Guide address (XMLTV)", "") { url ->
                    runCatching { repo.saveEpgSource(Playlist("source-${System.currentTimeMillis()}", android.net.Uri.parse(url.trim()).host ?: url, "", url.trim())) }
                        .onFailure { setStatus("Enter an http or https guide address") }
                    // The page reopens whether or not the address was accepted.
                    reopen()
                }
            },
            "Guide sources" to {},
        )
        settingsRows("TV guide (EPG)", rows + repo.allEpgSources().map { source -> repo.epgSourceStatus(source) to { epgSource(source) } }, setOf(rows.lastIndex))
    }

    private fun schedule(daily: Boolean, hours: Int) = when {
        // The daily mode wins over the hour interval.
        daily -> "Daily at 04:00"
        hours == 0 -> "Off"
        else -> "Every $hours hours"
    }

    // -1 is the daily 04:00 update.
    private fun epgScheduleSettings() {
        // -1 stands for the daily mode in this list, and 0 for off.
        val daily = repo.prefs.getBoolean("epg_daily_4am", false)
        val hours = repo.prefs.getInt("epg_interval", 0)
        val choices = listOf(0, -1, 2, 4, 6, 8, 12, 24, 48, 72, 144)
        settingsRows("Update schedule", choices.map { value ->
            radioRow(schedule(value == -1, value), if (daily) value == -1 else value == hours) to {
                // Daily stores an interval of 24, and any other choice clears daily. For example,
                // 6 stores daily off with interval 6. Both keys are watched by guideSchedule,
                // which books the job again.
                repo.prefs.edit().putBoolean("epg_daily_4am", value == -1).putInt("epg_interval", if (value == -1) 24 else value).apply()
                OpenEpgSettings(this)()
            }
        })
    }

    private fun epgSource(source: Playlist) {
        // The page reopens for the same source after each change.
        val reopen = { epgSource(source) }
        // The guide's merge applies the source's offset and on/off: it runs again so the guide shows them at once.
        val merge = { work("Applying ${source.name}", { repo.reloadGuideCache(); "${source.name} applied" }) { changed() } }
        settingsRows(source.name, listOf(
            switchRow("Use this source", "epg_source_enabled_${source.id}", true, reopen, merge),
            numberRow("Time offset", "epg_source_offset_${source.id}", offsets, 0, ::minutes, reopen, merge),
            "Update now" to { updateGuide(source) },
            "Remove this source" to { repo.removeEpgSource(source.id); changed(); OpenEpgSettings(this)() },
        ))
    }

    fun guideAppearance() {
        val reopen = OpenGuideAppearance(this)
        // Drawing-only prefs just redraw the guide. Order and sorting prefs use changed(), which
        // rebuilds the rows.
        val redraw = { guide.invalidate() }
        settingsRows("TV guide appearance", listOf(
            switchRow("Channel logos", "show_logos", true, reopen, redraw),
            switchRow("Channel names", "show_names", true, reopen, redraw),
            switchRow("Two-line channel names", "two_line_names", false, reopen, redraw),
            switchRow("Channel numbers", "show_numbers", true, reopen, redraw),
            switchRow("Highlight the selected channel", "highlight_channel", true, reopen, redraw),
            switchRow("Two-line program titles", "two_line_titles", false, reopen, redraw),
            switchRow("Current time line", "show_time_line", true, reopen, redraw),
            switchRow("Animated scrolling", "animated_scroll", false, reopen, redraw),
            switchRow("Video preview", "preview", true, reopen, redraw),
            switchRow("Favorites first", "favorites_first", false, reopen, ::changed),
            switchRow("Sort channels by name", "sort_channels", false, reopen, ::changed),
            switchRow("Sort groups by name", "sort_groups", true, reopen, ::changed),
            switchRow("Channel name editor", "name_editor", false, reopen, redraw),
            textRow("Remove prefixes", "remove_prefixes", "", reopen, redraw),
            textRow("Remove suffixes", "remove_suffixes", "", reopen, redraw),
        ))
    }

    fun appearanceSettings() {
        settingsRows("Appearance", listOf(
            numberRow("Screen size", "screen_size", listOf(80, 85, 90, 95, 100), 90, { "$it %" }, OpenAppearanceSettings(this)) { guide.invalidate() },
            switchRow("Blue accent", "blue", false, OpenAppearanceSettings(this)) { guide.invalidate() },
            "TV guide appearance" to { guideAppearance() },
        ))
    }

    fun searchSettings() {
        val reopen = OpenSearchSettings(this)
        settingsRows("Search", listOf(
            switchRow("Start with voice search", "search_voice", false, reopen),
            switchRow("Remember searches", "search_history", true, reopen),
            switchRow("Favorites first", "search_favorites", false, reopen),
            switchRow("Include past programs", "search_past", false, reopen),
            switchRow("Stay in search after choosing", "search_stay", false, reopen),
            switchRow("English titles only", "search_english_only", false, reopen),
        ))
    }

    fun skipSettings() {
        // The defaults 10 and 30 match the ones playerSeek reads in onCreate.
        val steps = listOf(5, 10, 15, 30, 60, 120, 300)
        settingsRows("Seek steps", listOf(
            numberRow("Rewind step", "seek_back", steps, 10, { "$it s" }, OpenSkipSettings(this)),
            numberRow("Fast-forward step", "seek_forward", steps, 30, { "$it s" }, OpenSkipSettings(this)),
        ))
    }

    fun remoteSettings() {
        settingsRows("Remote control", listOf(
            "Guide keys" to { remoteGuideSettings() },
            "Player keys" to { remotePlayerSettings() },
            "Reset all keys" to {
                // Every pref starting with "remote_" is removed, so all keys return to their
                // defaults.
                repo.prefs.edit().apply { repo.prefs.all.keys.filter { it.startsWith("remote_") }.forEach { remove(it) } }.apply()
                setStatus("Remote keys reset")
                OpenRemoteSettings(this)()
            },
        ))
    }

    fun remoteGuideSettings() = remoteKeys("Guide keys", RemoteBindings.guide, RemoteBindings.actions, OpenRemoteGuideSettings(this))

    fun remotePlayerSettings() = remoteKeys("Player keys", RemoteBindings.player, RemoteBindings.playerActions, OpenRemotePlayerSettings(this))

    // Each key shows its action (pref remote_<scope>_<code>_<tap|hold>, else the binding's default); choosing stores the action id.
    private fun remoteKeys(title: String, bindings: List<RemoteBindings.Binding>, actions: Map<String, String>, reopen: () -> Unit) {
        // A stored action outside this scope's list falls back to the default.
        fun current(b: RemoteBindings.Binding) = repo.prefs.getString(b.key, null)?.takeIf { it in actions } ?: b.defaultAction
        settingsRows(title, bindings.map { b ->
            "${b.label}\n${actions[current(b)]}" to {
                settingsRows("${b.label} key", actions.map { (id, text) ->
                    radioRow(text, id == current(b)) to { repo.prefs.edit().putString(b.key, id).apply(); reopen() }
                })
            }
        })
    }

    // Backup and restore: AppBackup to and from a file in the app's documents folder.
    private fun backupFile() = java.io.File(getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS) ?: filesDir, "my_tivimate-backup.json")

    private fun backupSettings() {
        val file = backupFile()
        settingsRows("Backup and restore", listOf(
            "Export backup\n${file.path}" to {
                // The documents folder is created first if needed, and the backup is written as
                // JSON text.
                backup("Export backup") { file.parentFile?.mkdirs(); file.writeText(AppBackup.export(this, repo)); "Saved to ${file.path}" }
            },
            "Restore backup\n" + (if (file.isFile) file.path else "No backup in ${file.parent}") to { backup("Restore backup") { restoreBackup(file) } },
        ))
    }

    // Runs off the main thread; the result, or the reason it failed, is shown in a dialog.
    private fun backup(title: String, task: () -> String) {
        setStatus("$title…")
        worker.execute {
            val result = runCatching(task)
            handler.post {
                // A failure shows its message, or the exception's class name when there is none.
                val text = result.getOrElse { it.message ?: it.javaClass.simpleName }
                // changed() runs after a restore or export, so the guide shows restored channels
                // and settings.
                changed()
                setStatus(text)
                showFitted(AlertDialog.Builder(this).setTitle(if (result.isSuccess) title else "$title failed").setMessage(text).setPositiveButton("OK", null))
            }
        }
    }

    // A restored playlist with no channels on this install is downloaded again.
    private fun restoreBackup(file: java.io.File): String {
        // Runs on the worker. A missing file fails here, before anything is restored.
        require(file.isFile) { "No backup found at ${file.path}" }
        AppBackup.restore(this, repo, file.readText())
        // Profiles are reloaded on the main thread, because this code runs on the worker.
        handler.post { profiles.reload(); profileUi.start() }
        // Playlists with no channels on this install are the ones imported below.
        val missing = repo.playlists.filter { p -> repo.channels.none { it.playlist == p.id } }
        // Each failure is collected as "name: message", and the remaining playlists are still
        // imported.
        val failed = missing.mapNotNull { p -> runCatching { repo.importPlaylist(p) }.exceptionOrNull()?.let { "${p.name}: ${it.message}" } }
        // Channels and the guide are rebuilt only when at least one playlist was imported.
        if (missing.isNotEmpty()) { repo.reloadChannels(false); repo.reloadGuideCache() }
        // The first line counts every playlist after the restore, and one line follows for each
        // failure.
        return (listOf("Restored ${repo.playlists.size} playlists and your settings.") + failed).joinToString("\n")
    }

    // Channel and group organisation, opened from the guide's channel actions.
    private fun organisation() = GroupOptions(repo.prefs) { repo.playlists }

    fun channelOptions(c: Channel) {
        // The parental scope is channel_options, and after the PIN the same channel's options
        // open.
        if (parentalAllows("channel_options") { channelOptions(c) }) editChannel(c)
    }

    private fun editChannel(c: Channel) {
        val options = organisation()
        val key = options.key(c)
        val reopen = { editChannel(c) }
        // Read once when the page is built. Each row action reopens the page, so it shows the new
        // state.
        val hidden = c.id in repo.prefs.getStringSet("hidden_channels", emptySet()).orEmpty()
        settingsRows("Channel options", listOf(
            "Rename\n${channelName(c)}" to {
                askText("Channel name", channelName(c)) { name ->
                    repo.prefs.edit().apply { if (name.isBlank()) remove("channel_name_${c.id}") else putString("channel_name_${c.id}", name.trim()).putBoolean("name_editor", true) }.apply()
                    changed(); reopen()
                }
            },
            (if (hidden) "Show channel" else "Hide channel") to { hideChannel(c, !hidden); reopen() },
            "Move up" to { moveChannel(c, -1); reopen() },
            "Move down" to { moveChannel(c, 1); reopen() },
            "Add to a group" to { showGroupChoices { group -> options.addChannel(group, c); changed(); reopen() } },
            "Remove from ${options.name(key)}" to { options.exclude(key, c.id, true); changed(); setStatus("Removed ${channelName(c)} from ${options.name(key)}") },
            numberRow("Guide offset", "epg_offset_channel_${c.id}", offsets, 0, ::minutes, reopen, ::changed),
            "Group options\n${options.name(key)}" to { groupOptions(key) },
        ))
    }

    private fun hideChannel(c: Channel, hide: Boolean) {
        val hidden = repo.prefs.getStringSet("hidden_channels", emptySet()).orEmpty()
        // The set is replaced rather than edited in place, which is what SharedPreferences needs
        // to store a change.
        repo.prefs.edit().putStringSet("hidden_channels", if (hide) hidden + c.id else hidden - c.id).apply()
        changed()
    }

    // Moves a channel within its provider group (organization_<group>_order).
    private fun moveChannel(c: Channel, delta: Int) {
        val options = organisation()
        val key = options.key(c)
        // The group's channels are listed in their current custom order, by id.
        val ids = options.ordered(repo.channels.filter { options.key(it) == key }, options.order(key, "order"), Channel::id).map { it.id }.toMutableList()
        val from = ids.indexOf(c.id)
        // Swaps with the neighbour, clamped to the list: moving the first channel up swaps it with
        // itself and nothing changes.
        java.util.Collections.swap(ids, from, (from + delta).coerceIn(0, ids.lastIndex))
        options.setOrder(key, "order", ids)
        changed()
    }

    // Provider and custom groups by name, ignoring case.
    private fun showGroupChoices(choose: (String) -> Unit) {
        val options = organisation()
        // Provider group keys from the channels, without duplicates, plus the custom groups.
        val keys = (repo.channels.map(options::key).distinct() + options.custom().map { it.id })
            .sortedWith(compareBy(LowercaseComparator(), options::name))
        settingsRows("Choose a group", keys.map { key -> options.name(key) to { choose(key) } })
    }

    fun groupOptions(key: String) {
        // The parental scope is group_options, and after the PIN the same group opens.
        if (parentalAllows("group_options") { groupOptions(key) }) editGroup(key)
    }

    private fun editGroup(key: String) {
        val options = organisation()
        val reopen = { editGroup(key) }
        val rows = listOf(
            "Rename\n${options.name(key)}" to {
                askText("Group name", options.name(key)) { name ->
                    repo.prefs.edit().apply { if (name.isBlank()) remove(options.setting(key, "name")) else putString(options.setting(key, "name"), name.trim()) }.apply()
                    changed(); reopen()
                }
            },
            onOff("Hide from the groups list", options.setting(key, "hidden")) to { options.setFlag(key, "hidden", !options.flag(key, "hidden")); changed(); reopen() },
            numberRow("Guide offset", options.setting(key, "offset"), offsets, 0, ::minutes, reopen, ::changed),
            "Reset channel order" to { options.setOrder(key, "order", emptyList()); changed(); reopen() },
            "Removed channels (${options.excluded(key).size})" to { removedChannels(key) },
            "New custom group" to {
                askText("New group", "") { name -> runCatching { options.create(name, key.substringBefore('\u001f')) }.onSuccess { changed(); editGroup(it) } }
            },
        ) + (if (key.startsWith("custom:")) listOf("Delete this group" to { options.remove(key); changed(); settingsPanel?.back(); Unit }) else emptyList()) +
            listOf("Channels and groups" to { groupSettings() })
        settingsRows("Group options", rows)
    }

    private fun removedChannels(key: String) {
        val options = organisation()
        val removed = repo.channels.filter { it.id in options.excluded(key) }
        // Each removed channel is listed and can be put back. The page reopens after each change,
        // and shows a placeholder when empty.
        settingsRows("Removed channels", removed.map { c ->
            "${channelName(c)}\nSelect to put it back" to { options.exclude(key, c.id, false); changed(); removedChannels(key) }
        }.ifEmpty { listOf("No removed channels" to {}) })
    }

    private fun groupSettings() {
        val hidden = repo.prefs.getStringSet("hidden_channels", emptySet()).orEmpty()
        settingsRows("Channels and groups", listOf(
            "Visible groups" to { visibleGroups() },
            "Hidden channels (${repo.channels.count { it.id in hidden }})" to { hiddenChannels() },
            "UK stations" to { ukStations() },
            switchRow("Show channels of hidden groups", "show_hidden_group_channels", false, ::groupSettings, ::changed),
        ))
    }

    // Per playlist: the policy for new groups, name sorting, and each provider group shown or hidden.
    private fun visibleGroups() {
        val visibility = GroupVisibility(repo.prefs)
        val rows = mutableListOf<Pair<String, () -> Unit>>()
        val headings = mutableSetOf<Int>()
        fun state(on: Boolean) = if (on) "On" else "Off"
        for (p in repo.playlists) {
            // Group names of this playlist without duplicates, sorted ignoring case, on the "tv"
            // scope.
            val names = repo.channels.filter { it.playlist == p.id }.map { it.group }.distinct().sortedWith(LowercaseComparator())
            val hidden = visibility.hidden(p.id, "tv", names)
            // The playlist's name row goes in as a heading, at the index it is about to take.
            headings += rows.size
            rows += p.name to {}
            rows += "Show new groups: ${state(visibility.showNew(p.id, "tv"))}" to { visibility.allowNew(p.id, "tv", !visibility.showNew(p.id, "tv")); changed(); visibleGroups() }
            rows += "Sort groups by name: ${state(visibility.sorted(p.id, "tv"))}" to { visibility.sort(p.id, "tv", !visibility.sorted(p.id, "tv")); changed(); visibleGroups() }
            // A blank group shows as "No group". Selecting a row flips it, and passing the full
            // names list along with it.
            names.forEach { name -> rows += "${name.ifBlank { "No group" }}: ${state(name !in hidden)}" to { visibility.set(p.id, "tv", names, name, name in hidden); changed(); visibleGroups() } }
        }
        settingsRows("Visible groups", rows.ifEmpty { listOf("No playlists yet" to {}) }, headings)
    }

    private fun hiddenChannels() {
        val hidden = repo.prefs.getStringSet("hidden_channels", emptySet()).orEmpty()
        settingsRows("Hidden channels", repo.channels.filter { it.id in hidden }.map { c ->
            "${channelName(c)}\nSelect to show it again" to { hideChannel(c, false); hiddenChannels() }
        }.ifEmpty { listOf("No hidden channels" to {}) })
    }

    // Channels whose name or group declares the UK; one switched on shows even while its group is hidden.
    private fun ukStations() {
        val added = repo.prefs.getStringSet("uk_stations_added", emptySet()).orEmpty()
        // Channels whose declared country is "uk", sorted by name.
        val stations = repo.channels.filter { EpgRepair.declaredCountry(it) == "uk" }.sortedWith(ChannelNameComparator())
        settingsRows("UK stations", stations.map { c ->
            "${c.name}: ${if (c.id in added) "On" else "Off"}" to {
                // Toggles the channel's id in the added set. sportsChannels also lets these
                // channels through when their group is hidden.
                repo.prefs.edit().putStringSet("uk_stations_added", if (c.id in added) added - c.id else added + c.id).apply()
                changed(); ukStations()
            }
        }.ifEmpty { listOf("No UK stations in your playlists" to {}) })
    }

    // The folder recordings are written to (pref recording_tree, a document tree chosen with the system's folder picker;
    // none means app storage), minutes added before and after a recorded programme, and a notice when one ends.
    fun recordingSettings() {
        val reopen = OpenRecordingSettings(this)
        val tree = repo.prefs.getString("recording_tree", "").orEmpty()
        val pad = listOf(0, 1, 2, 5, 10, 15)
        settingsRows("Recording", listOfNotNull(
            "Recording folder\n${tree.ifEmpty { "App storage" }}" to {
                try {
                    // Request code 104 is the one onActivityResult matches, with read, write and
                    // persistable grants requested.
                    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 104)
                } catch (e: ActivityNotFoundException) { setStatus("No folder picker on this device") }
            },
            ("Use app storage" to { repo.prefs.edit().remove("recording_tree").apply(); reopen() }).takeIf { tree.isNotEmpty() },
            numberRow("Start early", "record_before", pad, 0, { if (it == 0) "None" else "$it min" }, reopen),
            numberRow("End late", "record_after", pad, 0, { if (it == 0) "None" else "$it min" }, reopen),
            switchRow("Notify when a recording ends", "record_notify", false, reopen),
        ))
    }

    // The folder picker's tree (request 104) is kept with a persistable grant, so recordings can write to it later.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Voice search (LocalVoiceSearch.REQUEST): the first recognised phrase becomes the search panel's query.
        if (requestCode == LocalVoiceSearch.REQUEST && resultCode == RESULT_OK) data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { searchPanel?.setVoiceQuery(it) }
        // Only a successful result of request 104 with a URI goes on.
        val tree = data?.data?.takeIf { requestCode == 104 && resultCode == RESULT_OK } ?: return
        // Taking the persistable grant keeps access after restarts, and the tree is then saved and
        // the page reopened.
        contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        repo.prefs.edit().putString("recording_tree", tree.toString()).apply()
        recordingSettings()
    }
    // Parental controls (prefs "parental"): while the PIN is on, every change asks for it; the page reopens after a change.
    private var parentalPassed: String? = null

    fun parentalSettings() {
        // These are the parental guard's own prefs, not repo's.
        val prefs = parental.prefs
        val on = parental.enabled()
        val timeouts = listOf(0, 1, 5, 15, 30, 60)
        fun state(label: String, value: Boolean) = "$label: " + if (value) "On" else "Off"
        fun minutes(value: Int) = if (value == 0) "Ask every time" else "$value min"
        // Changes ask for the PIN only while parental control is on.
        fun change(action: () -> Unit) = if (on) parental.unlock(action = action) else action()
        // Each saved change reloads the channels, because blocking affects profileAllows, and then
        // reopens this page.
        fun save(edit: SharedPreferences.Editor.() -> Unit) = change { prefs.edit().apply(edit).apply(); changed(); parentalSettings() }
        fun flag(label: String, key: String) = state(label, prefs.getBoolean(key, false)) to { save { putBoolean(key, !prefs.getBoolean(key, false)) } }
        fun blockedChannels() {
            val blocked = prefs.getStringSet("blocked", emptySet()).orEmpty()
            settingsRows("Blocked channels", repo.channels.map { c ->
                state(channelName(c), c.id in blocked) to { change { parental.toggleChannel(c.id); changed(); blockedChannels() } }
            })
        }
        settingsRows("Parental controls", listOf(
            state("Parental control", on) to {
                // Turning it off goes through save, which asks for the PIN. Turning it on goes
                // through setPin, with the page reopened either way.
                if (on) save { putBoolean("enabled", false) }
                else parental.setPin(OpenParentalSettings(this), OpenParentalSettings(this))
            },
            "Change PIN" to { change { parental.setPin(OpenParentalSettings(this), OpenParentalSettings(this)) } },
            "Ask for the PIN before" to {},
            flag("Playlists", "playlists"),
            flag("Group options", "group_options"),
            flag("TV guide (EPG) settings", "epg"),
            flag("Settings", "settings"),
            flag("Channel options", "channel_options"),
            "Unlock timeout\n${minutes(prefs.getInt("timeout", 0))}" to {
                // Each timeout choice is saved behind the PIN as well.
                settingsRows("Unlock timeout", timeouts.map { value -> radioRow(minutes(value), value == prefs.getInt("timeout", 0)) to { save { putInt("timeout", value) } } })
            },
            flag("Timeout for channels only", "channels_only"),
            "PIN input\n${if (prefs.getInt("input_method", 0) == 1) "Number pickers" else "Keyboard"}" to {
                settingsRows("PIN input", listOf("Keyboard", "Number pickers").mapIndexed { i, label ->
                    radioRow(label, i == prefs.getInt("input_method", 0)) to { save { putInt("input_method", i) } }
                })
            },
            "Blocked channels\n${prefs.getStringSet("blocked", emptySet()).orEmpty().size} blocked" to { blockedChannels() },
        ), headings = setOf(2))
    }

    // The line after the licence check of a member in a parental scope: true when it may go on now;
    // otherwise it runs [again] once the parental PIN is entered.
    fun parentalAllows(scope: String, again: () -> Unit): Boolean {
        // When re-entered from inside again(), the scope just passed is let through without asking
        // again.
        if (parentalPassed == scope) return true
        var now = false
        var asked = false
        // If access runs the callback before returning, asked is still false, so now becomes true
        // and the caller goes on. If it runs later, after the PIN, asked is true, so again() runs
        // with this scope marked as passed, and the mark is cleared even if again() throws.
        parental.access(scope) { if (asked) { parentalPassed = scope; try { again() } finally { parentalPassed = null } } else now = true }
        asked = true
        return now
    }

    // Reviewed guide sources

    fun reviewGuideSources() {
        if (!license.allowed()) return
        nativeGuideReview()
    }

    // Behind the licence check: also opened from the EPG settings page.
    internal fun nativeGuideReview() {
        NativeGuideReviewUi(this, repo.nativeGuides, ShowMenu(this), ::work, ::watch, ::changed).show()
    }

    // Search

    private var searchPanel: SearchPanel? = null
    // Bumped by every query and cancel: work of an older request is dropped.
    @Volatile private var searchRequest = 0
    /**
     * A single thread shared by search sections and catalog loads, so they queue behind each other
     * in order.
     */
    private val mediaWorker = Executors.newSingleThreadExecutor()

    // Behind the licence check: one search panel at a time; movies and shows only with [vodOnly], the channels of the
    // guide's sports category [scope] when set.
    internal fun openSearch(vodOnly: Boolean, scope: String?) {
        // Any earlier search panel is closed, so only one exists.
        searchPanel?.dismiss()
        searchPanel = SearchPanel(this, vodOnly, scope).also { protectDialog(it); it.show() }
    }

    // The guide sections (searchGuide), then movies and shows from MediaLibrary's index; each section is delivered on the
    // main thread while the request is current. Children and sports scopes search channels only.
    fun performSearch(query: String, vodOnly: Boolean, scope: String?, filter: SearchFilter, deliver: (String, List<SearchPanel.Result>, Boolean) -> Unit) {
        // Each query gets a new number, and work holding an older number is dropped.
        val request = ++searchRequest
        // The profile generation is captured too, so switching profile makes the request stale.
        val generation = profiles.generation
        val text = SearchText.Query(query)
        // The guide sections are queued first, so they arrive before movies and shows.
        mediaWorker.execute(SearchGuideTask(request, this, scope ?: "", vodOnly, filter, generation, text, deliver))
        // Children and scoped searches end here, with channels only.
        if (kidsMode || scope != null) return
        val english = repo.prefs.getBoolean(LibrarySearch.ENGLISH_ONLY, false)
        // The stale check is also passed to the library search, which can use it to stop early.
        val stale = { request != searchRequest || generation != profiles.generation }
        listOf("movie" to "Movies", "series" to "Shows").filter { filter.catalog(it.first) }.forEach { (kind, section) ->
            mediaWorker.execute {
                if (stale()) return@execute
                val found = runCatching { library.search(kind, query, english, GroupVisibility(repo.prefs), stale) }
                val results = found.getOrDefault(emptyList()).map { item ->
                    SearchPanel.Result(MediaSearchLabel.title(item), item.poster, MediaSearchLabel.subtitle(item), true, item.id, chosen { mediaDetails(item) })
                }
                // A failed search delivers an empty list with the failure flag set.
                handler.post { if (!stale()) deliver(section, results, found.isFailure) }
            }
        }
    }

    fun cancelSearch() {
        // Bumping the counter makes every pending task and delivery stale.
        searchRequest++
    }

    // The recogniser's answer comes back to onActivityResult (LocalVoiceSearch.REQUEST).
    fun searchVoice() {
        // The panel is prepared before the recogniser opens. A device without one shows a toast.
        searchPanel?.prepareVoice()
        try {
            startActivityForResult(LocalVoiceSearch.intent(repo.prefs.getBoolean(LibrarySearch.ENGLISH_ONLY, false)), LocalVoiceSearch.REQUEST)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Voice search is not available on this device", Toast.LENGTH_LONG).show()
        }
    }

    // A chosen result closes the search unless pref search_stay is on; the query is remembered either way.
    private fun chosen(action: () -> Unit): () -> Unit = {
        searchPanel?.let { if (repo.prefs.getBoolean("search_stay", false)) it.remember() else it.dismiss() }
        action()
    }

    // Movies and series: the providers' catalogues by kind and category, the saved list and the history; a details page
    // plays the movie or an episode. Catalogues and details load on the media worker.
    internal val library by lazy { MediaLibrary(this, repo) }
    /**
     * The panel used by every movies and series page, reused while it shows.
     */
    private var libraryPanel: TvSettingsPanel? = null
    /**
     * Shared by every list and cycled through 0..3 by the Sort row.
     */
    private var mediaSort = 0
    /**
     * The tab index passed to libraryPage indexes this list.
     */
    private val libraryTabs = listOf("Movies", "Series", "Saved", "History")

    fun openLibrary() {
        if (!license.allowed()) return
        libraryPage(0)
    }

    // Behind the licence check: the "Movies & series" page of a tab; movies and series list their visible categories.
    internal fun libraryPage(tab: Int): Unit = loadMedia({
        // History ids are looked up in both catalogs, and ids no longer in either are dropped.
        when (tab) {
            // Movies and series keep only their visible categories.
            0, 1 -> GroupVisibility(repo.prefs).visible(library.catalog(if (tab == 0) "movie" else "series"))
            2 -> library.savedItems()
            else -> (library.catalog("movie") + library.catalog("series")).associateBy { it.id }.let { all -> library.history().mapNotNull(all::get) }
        }
    }) { items ->
        val panel = mediaPanel()
        panel.tabs("Movies & series", libraryTabs, tab) { libraryPage(it) }
        val rows = mutableListOf<Pair<String, () -> Unit>>("Search movies and shows" to { openSearch(true, null) })
        if (tab < 2) {
            // true forces the catalog to download again, and then the same tab reopens.
            rows += "Update the catalog" to { loadMedia({ library.catalog(if (tab == 0) "movie" else "series", true) }) { libraryPage(tab) } }
            rows += "All (${items.size})" to { mediaList(libraryTabs[tab], items) }
            // Categories appear in the order of their first item, because groupBy keeps the order
            // in which keys are first seen.
            items.groupBy { it.category }.forEach { (category, list) -> rows += "$category (${list.size})" to { mediaList(category, list) } }
        } else rows += mediaRows(items).ifEmpty { listOf("Nothing here yet" to {}) }
        panel.page("Movies & series", rows.map { it.first }, { rows[it].second() })
    }

    private fun mediaList(title: String, items: List<LibraryItem>) {
        val sorts = listOf("As listed", "Name", "Rating", "Recently added")
        // Each press moves to the next sort and wraps: Recently added goes back to As listed.
        val rows = listOf("Sort by\n${sorts[mediaSort]}" to { mediaSort = (mediaSort + 1) % sorts.size; mediaList(title, items) }) +
            mediaRows(MediaSort.sorted(items, mediaSort))
        mediaPanel().page(title, rows.map { it.first }, { rows[it].second() })
    }

    private fun mediaRows(items: List<LibraryItem>) = items.map { item -> "${MediaSearchLabel.title(item)}\n${MediaSearchLabel.subtitle(item)}" to { mediaDetails(item) } }

    // Plot and cast, then a movie's play rows (resume from its saved position or start over) or a series' episodes by
    // season, the last one watched first; and the saved-list switch.
    internal fun mediaDetails(item: LibraryItem): Unit = loadMedia({ library.details(item) }) { details ->
        val d = details.item
        // Blank parts and the literal text "null" are left out of the info row.
        val info = listOf(MediaSearchLabel.subtitle(d), d.plot, d.genre, d.cast.takeIf { it.isNotBlank() }?.let { "Cast: $it" },
            d.director.takeIf { it.isNotBlank() }?.let { "Director: $it" }).filter { !it.isNullOrBlank() && it != "null" }.joinToString("\n")
        val rows = mutableListOf<Pair<String, () -> Unit>>(info to {})
        // Row 0, the info text, is a heading, and each season row is added as one.
        val headings = mutableSetOf(0)
        if (d.kind == "movie") {
            val at = library.position(d.id)
            // The saved position in seconds is formatted: 3,725,000 ms gives "Resume from
            // 1:02:05".
            if (at > 0) rows += "Resume from ${android.text.format.DateUtils.formatElapsedTime(at / 1000)}" to { media(details, null, true) }
            rows += (if (at > 0) "Play from the start" else "Play") to { media(details, null, false) }
        } else {
            // The series' last episode leads as Continue, when it is still listed.
            details.episodes.firstOrNull { it.id == library.episode(d.id) }?.let { e -> rows += "Continue\n${episodeLabel(e)}" to { media(details, e, true) } }
            details.episodes.groupBy { it.season }.forEach { (season, episodes) ->
                headings += rows.size
                rows += "Season $season" to {}
                episodes.forEach { e -> rows += episodeLabel(e) + e.plot.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty() to { media(details, e, true) } }
            }
            if (details.episodes.isEmpty()) rows += "No episodes listed" to {}
        }
        // Toggling the saved state reopens the details, so the row flips.
        rows += (if (d.id in library.savedIds()) "Remove from saved list" else "Add to saved list") to { library.toggleSaved(d); mediaDetails(d) }
        mediaPanel().page(MediaSearchLabel.title(d), rows.map { it.first }, { rows[it].second() }, headings = headings)
    }

    /**
     * For example "S1 E3 · Pilot". A blank title leaves only "S1 E3".
     */
    private fun episodeLabel(e: Episode) = "S${e.season} E${e.number}" + e.title.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()

    /**
     * A panel that is showing is reused. Otherwise a new one is made and registered.
     */
    private fun mediaPanel() = libraryPanel?.takeIf { it.isShowing }
        ?: newPanel().also { protectDialog(it); libraryPanel = it }

    // Runs [task] on the media worker; its result goes to [done] on the main thread, a failure to a dialog.
    private fun <T> loadMedia(task: () -> T, done: (T) -> Unit) {
        setStatus("Loading movies & series…")
        mediaWorker.execute {
            val result = runCatching(task)
            handler.post {
                // A result that arrives after the activity is destroyed is dropped.
                if (isDestroyed) return@post
                setStatus("")
                result.onSuccess(done).onFailure { showFitted(AlertDialog.Builder(this).setTitle("Movies & series")
                    .setMessage(it.message ?: "Unable to load the catalog.").setPositiveButton("OK", null)) }
            }
        }
    }

    // Behind the licence check: a movie (no episode) or an episode plays on demand from its provider address, from its
    // saved position when [resume]; it joins the history and the episode becomes the series' last one. Pref external_vod
    // hands the address to another player when one is installed.
    internal fun media(details: MediaDetails, episode: Episode?, resume: Boolean) {
        val item = details.item
        // When no address can be built, a dialog shows and playback does not change.
        val address = try { library.stream(item, episode) } catch (e: Exception) {
            showFitted(AlertDialog.Builder(this).setTitle("Unable to play").setMessage(e.message ?: "No playback address available.").setPositiveButton("OK", null))
            return
        }
        // The previous item's position is saved before mediaParent and currentEpisode are
        // replaced.
        saveMediaPosition()
        library.remember(item)
        episode?.let { library.episode(item.id, it.id) }
        // The library and settings panels close, so the video shows when playback starts.
        libraryPanel?.dismiss(); settingsPanel?.dismiss()
        // Pref external_vod hands the address to another player, and the history and last-episode
        // updates above have already been made.
        if (repo.prefs.getBoolean("external_vod", false) && external(address)) return
        onDemand = true
        mediaParent = details; currentEpisode = episode
        // playing gets a Channel made from the item, and an episode adds its label to the title.
        playing = Channel(item.id, MediaSearchLabel.title(item) + episode?.let { " · " + episodeLabel(it) }.orEmpty(), item.category, address, item.poster, item.source)
        start(MediaItem.Builder().setUri(android.net.Uri.parse(address)).build())
        // The seek comes after start(), once the new item is set. A saved position of 0 starts
        // from the beginning.
        if (resume) library.position(mediaKey(item, episode)).takeIf { it > 0 }?.let { player?.seekTo(it) }
        fullscreen(true)
    }

    /**
     * A movie's key is its id, and an episode's is "itemId:episodeId".
     */
    private fun mediaKey(item: LibraryItem, episode: Episode?) = episode?.let { "${item.id}:${it.id}" } ?: item.id

    // Profiles and YouTube

    fun selectUser(user: UserProfiles.User) {
        profiles.select(user)
        // Viewing time is reset for the new profile, and the guide's rows are rebuilt for it.
        viewingActivity.reset()
        profileUi.close()
        loadChannels()
        // A channel the new profile may not watch is paused.
        playing?.let { if (!profileAllows(it)) stopPlayback() }
        guide.invalidate()
    }

    fun prepareProfileChooser() {
        stopPlayback()
        welcome?.dismiss()
        dialogs.toList().forEach { it.dismiss() }
        // The list is cleared after dismissing, so none of the dismissed dialogs stay referenced.
        dialogs.clear()
    }

    private var youTube: com.cyvevo.mytivimate.youtube.YouTubeFeedUi? = null

    fun openYouTube(videoId: String? = null, profileId: String = profiles.user.id) {
        if (!license.allowed()) return
        showYouTube(videoId, profileId)
    }

    // Behind the licence check: one library at a time, paused, resumed and closed with the activity.
    internal fun showYouTube(videoId: String?, profileId: String) {
        // An open library is closed first, so only one exists.
        youTube?.close()
        var opened: com.cyvevo.mytivimate.youtube.YouTubeFeedUi? = null
        // The close callback clears the field only if it still holds this library, so closing an
        // old one does not drop its replacement.
        opened = com.cyvevo.mytivimate.youtube.YouTubeFeedUi(this, profileId) { if (youTube === opened) youTube = null }
        youTube = opened
        opened.show(videoId)
    }

    // A home-screen card opens its video in the adult library, behind the Admin PIN while profiles are on.
    private fun openCard(videoId: String) {
        // Without profiles the card opens directly in the adult library. With profiles it first
        // needs a fresh Admin PIN and a switch to the adult profile.
        if (!profiles.enabled) return openYouTube(videoId, "adult")
        adminPin.unlockFresh { selectUser(UserProfiles.User.ADULT); openYouTube(videoId, "adult") }
    }

    // Sports

    internal var sportsBrowser: SportsBrowser? = null
    /**
     * A daemon thread, so sports work never keeps the process alive.
     */
    private val sportsWorker = Executors.newSingleThreadExecutor { Thread(it, "sports").apply { isDaemon = true } }
    /**
     * Set by the first sportsChannelsChanged, which runs after the channels load.
     */
    private var sportsReady = false
    /**
     * Actions queued by whenSportsChannelsReady until the channels are ready.
     */
    private val sportsWaiting = mutableListOf<() -> Unit>()
    /**
     * The guide revision whose sports matches were last warmed, and -1 before the first run.
     */
    private var warmedRevision = -1L

    fun openSports() {
        if (!license.allowed()) return
        sportsGames()
    }

    // Behind the licence check: the games browser over the guide's visible channels. A chosen feed plays full screen
    // while the browser waits hidden; leaving full screen brings it back.
    internal fun sportsGames() {
        // An open browser is replaced by the new one.
        sportsBrowser?.dismiss()
        val browser = SportsBrowser(this, ::sportsChannels, ::programmes, gamesCache) { entry ->
            sportsBrowser?.suspendForPlayback()
            tune(entry.channel, true, false)
        }
        sportsBrowser = browser
        // Only the current browser clears the field when it closes.
        browser.setOnDismissListener { if (sportsBrowser === browser) sportsBrowser = null }
        protectDialog(browser)
        browser.show()
    }

    // The guide's sports categories: the Sports root opens the games browser; a league's category opens its weekly games,
    // another pro sport its weekly events, beside the guide.
    fun sportsCategory(key: String) {
        when {
            // Children get no sports views from the guide.
            kidsMode -> return
            key == GuideSportsGroups.SPORTS -> openSports()
            key in WeeklyGames.groups -> openWeeklyGames(key)
            WeeklyGames.supported(key) -> openWeeklyEvents(key)
        }
    }

    // The guide's visible channels the profile may watch: the channels every sports view matches against.
    internal fun sportsChannels(): List<Channel> {
        val hidden = repo.prefs.getStringSet("hidden_channels", emptySet()).orEmpty()
        val imported = repo.prefs.getStringSet("uk_stations_added", emptySet()).orEmpty()
        val all = repo.prefs.getBoolean("show_hidden_group_channels", false)
        val shown = GroupVisibility(repo.prefs).snapshot()
        // Hidden channels are left out. Otherwise a channel passes when hidden groups are shown,
        // when it was added as a UK station, or when its group is visible, and in every case the
        // profile has to allow it.
        return repo.channels.filter { it.id !in hidden && (all || it.id in imported || shown(it)) && profileAllows(it) }
    }

    // On the sports worker, the stations of one game in stages: the feeds it already has, the college relays, the league's
    // slot channels, the full match by networks, teams and guide, then the NBA fallback and a match without team names.
    // Each stage that offers more stations than the last goes to [done]; with none found, [done] hears so at the end.
    // Cancelling stops the lookup and every later callback.
    fun requestGameStations(entry: SportsSchedule.Entry, x: Any?, games: List<ScheduledGame>, done: (SportsSchedule.Entry, List<Pair<Channel, String>>) -> Unit): StationRequest {
        val request = StationRequest()
        // Channels and favourites are read on the main thread, before the worker starts.
        val channels = sportsChannels()
        val favorites = tvFavorites
        request.task = sportsWorker.submit {
            var best = 0
            fun offer(found: SportsSchedule.Entry, read: (Channel) -> List<Programme>) {
                val now = System.currentTimeMillis()
                // Manual sports overrides are applied to this one entry before its stations are
                // counted.
                val kept = manualSports.apply(SportsSchedule.Sections(listOf(found), emptyList(), emptyList()), channels, now).now.single()
                val options = GameStations.options(kept, channels, favorites, now, read)
                // Only a stage with strictly more stations than the best so far is delivered.
                // Cancellation stops delivery.
                if (options.size <= best || request.cancelled) return
                best = options.size
                handler.post { if (!request.cancelled && !isDestroyed) done(kept, options) }
            }
            fun at() = System.currentTimeMillis()
            // An exception in any stage ends the remaining stages, and what was already delivered
            // stands.
            runCatching {
                offer(entry, ChannelProgrammes(this))
                offer(GameStations.collegePriority(entry, games, channels, at(), ChannelProgrammes(this)), ChannelProgrammes(this))
                offer(GameStations.match(entry, games, channels, at(), includeTeams = false, includeNetworks = false, read = ChannelProgrammes(this)),
                    ChannelProgrammes(this))
                offer(GameStations.match(entry, games, channels, at(), read = ChannelProgrammes(this)), ChannelProgrammes(this))
                // The NBA fallback and the match without team names run only when no earlier stage
                // found a station.
                if (best == 0) offer(GameStations.nbaFallback(entry, games, channels, at(), ChannelProgrammes(this)), ChannelProgrammes(this))
                if (best == 0) offer(GameStations.match(entry, games, channels, at(), includeTeams = false, read = ChannelProgrammes(this)),
                    ChannelProgrammes(this))
            }
            // With nothing found, done gets the original entry and an empty list, unless the
            // request was cancelled or the activity destroyed.
            if (best == 0) handler.post { if (!request.cancelled && !isDestroyed) done(entry, emptyList()) }
        }
        return request
    }

    fun acceptGuideSportsMatches(s: SportsSchedule.Sections) {
        // The guide is redrawn, so its game cells show the new matches.
        guideScheduleMatches = s
        guide.invalidate()
    }

    // The games browser's preview box takes the player's video while it shows; the guide gets it back after.
    fun attachSportsPreview(box: FrameLayout) {
        (video.parent as? android.view.ViewGroup)?.removeView(video)
        // The video view moves out of root into the browser's preview box, and detachSportsPreview
        // moves it back.
        box.addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        video.visibility = if (player?.currentMediaItem != null) View.VISIBLE else View.GONE
    }

    fun detachSportsPreview() {
        // Does nothing when the video is already in root.
        if (video.parent === root) return
        (video.parent as? android.view.ViewGroup)?.removeView(video)
        // Index 1 puts the video back above the guide and below the labels and controls, as in
        // onCreate.
        root.addView(video, 1)
        placeVideo()
    }

    fun openSportsGuide(key: String) {
        guide.selectCollection(key)
    }

    // Saved playlists load off the main thread at start; a games browser opened before waits for them.
    fun waitingForSportsChannels(): Boolean = !sportsReady && repo.playlists.isNotEmpty()

    fun whenSportsChannelsReady(action: () -> Unit) {
        // Runs the action now when the channels are ready; otherwise it waits for
        // sportsChannelsChanged.
        if (sportsReady) action() else sportsWaiting += action
    }

    // Each channel change: waiting sports loads run, an open games browser reloads its listings, and the guide's game
    // matches are warmed again once per guide revision.
    private fun sportsChannelsChanged() {
        sportsReady = true
        // The list is copied and cleared before running, so actions queued while these run are
        // kept for the next change.
        sportsWaiting.toList().also { sportsWaiting.clear() }.forEach { it() }
        sportsBrowser?.providerListingsChanged()
        // Warming runs once per guide revision, never for children, and never without channels.
        if (!kidsMode && repo.channels.isNotEmpty() && warmedRevision != repo.guideRevision) warmGuideSportsMatches()
    }

    // The guide's game cells and sports groups before the games browser has run: the browser's saved matches become
    // startupSchedule, then the saved schedules are matched against the guide's own sports listings, nearest sources first.
    private fun warmGuideSportsMatches() {
        // The revision is marked before the work runs, so further changes within the same revision
        // don't start it again.
        warmedRevision = repo.guideRevision
        // Channels allowed by SportsScope, ordered by LocalityComparator, are computed on the main
        // thread together with the signature.
        val channels = sportsChannels().filter(SportsScope::allowed).sortedWith(LocalityComparator(repo))
        val signature = sportsMatchSignature()
        sportsWorker.execute {
            val now = System.currentTimeMillis()
            val games = gameSchedules.cached(now).games
            // Without cached game schedules nothing is restored or matched.
            if (games.isEmpty()) return@execute
            // Saved matches whose signature fits the current playlists and settings become
            // startupSchedule.
            SavedSports(java.io.File(filesDir, "sports-matches-v1.bin")).restore(games, channels, signature, now)?.let { handler.post { startupSchedule = it } }
            val matched = runCatching {
                val evidence = SportsSchedule.build(channels, now, programmes = ChannelProgrammes(this))
                manualSports.apply(GameAgenda.build(games, channels, SportsSchedule.atTime(evidence, now), now), channels, now)
            }.getOrNull() ?: return@execute
            // A games browser that is showing keeps its own matches, so the guide's are not
            // replaced while it is open.
            handler.post { if (!isDestroyed && sportsBrowser?.isShowing != true) acceptGuideSportsMatches(matched) }
        }
    }

    fun sportsMatchSignature(): String =
        repo.playlists.sortedWith(PlaylistIdOrderComparator()).joinToString("|") { "${it.id}=${it.url}=${it.epg}" } +
            "|" + SavedSports.guideSettings(repo.prefs.all)

    fun sportsNamesChanged() {
        // The channels are reloaded so the guide picks up the changed sports names, and then it is
        // redrawn.
        loadChannels()
        guide.invalidate()
    }

    // The ESPN+ college check's stations for those games, restored from its last run on the sports worker.
    fun loadCollegeStations(keys: Set<String>, done: (List<SportsSchedule.Entry>) -> Unit) {
        val channels = sportsChannels()
        sportsWorker.execute {
            val now = System.currentTimeMillis()
            // A failed restore gives no entries, and done still runs with an empty list.
            val found = runCatching { CollegeStationChecks.restore(this, gameSchedules.cached(now).games, channels, now, null) }.getOrNull()
            // Only the requested games that have stations are kept.
            val entries = found?.let { it.now + it.upcoming }.orEmpty().filter { it.key in keys && it.alternatives.isNotEmpty() }
            handler.post { if (!isDestroyed) done(entries) }
        }
    }

    // Reached from the games browser's options, behind its licence check.
    fun watchCollegeStation(c: Channel, gameKey: String) {
        // A browser that is showing is hidden for playback, as for its own feeds.
        sportsBrowser?.takeIf { it.isShowing }?.suspendForPlayback()
        tune(c, true, false)
    }

    // Weekly panels: one at a time, kept in weeklyGamesPanel, which their ticks check.
    fun openWeeklyGames(key: String) {
        if (!license.allowed()) return
        weeklyGames(key)
    }

    // Behind the licence check: the week's games of a guide category's leagues, live first. A game opens its stations
    // (onRowChosen plays one); WeeklyGamesTick reloads the games while the panel shows.
    internal fun weeklyGames(key: String) {
        // A key without leagues does nothing.
        val leagues = WeeklyGames.groups[key] ?: return
        // Any other weekly panel is closed, so only one exists.
        weeklyGamesPanel?.dismiss()
        val panel = newPanel()
        // Mutable holders shared by the render, the tick, the station rows and the dismiss
        // listener: loading state, revision and time of the last load, the selected game and its
        // row, the render function, the loaded sections, and the stations shown on the open page.
        val loading = Ref.BooleanRef(); val revision = Ref.LongRef(); val at = Ref.LongRef(); val changed = Ref.BooleanRef()
        val selected = Ref.ObjectRef<Any?>(); val render = Ref.ObjectRef<Any?>(); val source = Ref.ObjectRef<Any?>()
        val index = Ref.IntRef(); val pending = Ref.ObjectRef<Any?>()
        val title = weeklyTitle(key)
        val time = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
        // The tick reloads the games into source while the panel shows, and calls render.
        val tick = WeeklyGamesTick(this, panel, loading, revision, at, selected, render, source, leagues, ::sportsChannels)
        // Live games come first, then upcoming ones. With none: "No games left this week" once
        // sections are loaded, "Loading games…" before any attempt, and "Games unavailable ·
        // retrying" after a failed one.
        render.element = {
            val now = System.currentTimeMillis()
            val sections = source.element as? SportsSchedule.Sections
            val games = sections?.let { WeeklyGames.live(it, now, leagues) + WeeklyGames.upcoming(it, now, leagues) }.orEmpty()
            val rows = games.map { g ->
                val stations = g.alternatives.size
                (if (g.scheduledGame?.state == "in") "LIVE" else time.format(Date(g.start))) + "  ${g.scheduledGame?.title ?: g.title}\n" +
                    if (stations == 0) "No station matched yet" else "$stations ${if (stations == 1) "station" else "stations"}"
            }.ifEmpty { listOf(when { sections != null -> "No games left this week"; at.element == 0L -> "Loading games…"; else -> "Games unavailable · retrying" }) }
            panel.page(title, rows, { row ->
                games.getOrNull(row)?.let { game ->
                    selected.element = game; index.element = row; changed.element = false
                    val label = game.scheduledGame?.title ?: game.title
                    // Choosing a game marks it selected and opens its station page, and the
                    // stations shown are stored in pending.
                    weeklyStationsPage(panel, label, weeklyGameStations(game), WeeklyStationChosen(selected, index, this, game, panel, label, pending, changed, source), pending)
                }
            })
        }
        // render.element is read on each redraw, and once dismissal sets it to null the redraw
        // does nothing.
        weeklyPanel(panel, selected, tick) { (render.element as? Function0<*>)?.invoke() }
        panel.setOnDismissListener(WeeklyGamesDismissListener(selected, render, this, tick, panel))
    }

    // A game's feeds that can play it now, with the reason each is offered.
    internal fun weeklyGameStations(game: SportsSchedule.Entry): List<Pair<Channel, String>> =
        GameStations.options(game, sportsChannels(), tvFavorites, System.currentTimeMillis(), ChannelProgrammes(this))

    private fun weeklyStationsPage(panel: TvSettingsPanel, label: String, stations: List<Pair<Channel, String>>, choose: (Any?) -> Any?, pending: Ref.ObjectRef<Any?>) {
        // pending holds the stations this page shows, so onRowChosen can tell when they changed.
        pending.element = stations
        // Each row shows the channel with its provider and the reason it is offered.
        panel.page(label, stations.map { (c, why) -> "${providerChannelLabel(c)}\n$why" }.ifEmpty { listOf("No station carries this game yet") }, { choose(it) })
    }

    /**
     * College scopes get a "College " prefix on the category label.
     */
    private fun weeklyTitle(key: String) = GuideSportsGroups.label(key).orEmpty().let { if (GuideSportsHierarchy.collegeScope(key)) "College $it" else it }

    // Shows a weekly panel and starts its tick; Back from a station page clears the selection, so the tick redraws again.
    private fun <T> weeklyPanel(panel: TvSettingsPanel, selected: Ref.ObjectRef<T>, tick: Runnable, redraw: () -> Unit) {
        // Recorded first, so the tick's identity checks see this panel.
        weeklyGamesPanel = panel
        protectDialog(panel)
        redraw()
        // The listener returns false, so the panel still handles Back itself.
        panel.setOnKeyListener { _, code, event ->
            if (code == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && selected.element != null) {
                selected.element = null
                // The redraw is posted, so it runs after the panel's own Back handling, and only
                // if this panel is still the current one and showing.
                handler.post { if (weeklyGamesPanel === panel && panel.isShowing) redraw() }
            }
            false
        }
        // The tick's first run is posted, and then it reschedules itself.
        handler.post(tick)
    }

    fun openWeeklyEvents(key: String) {
        if (!license.allowed()) return
        weeklyEvents(key)
    }

    // Behind the licence check: this week's live events of a pro sport from the guide, reloaded by
    // WeeklyEventsTick. An event with one station plays it; one with more lists them.
    internal fun weeklyEvents(key: String) {
        // Any other weekly panel is closed first.
        weeklyGamesPanel?.dismiss()
        val panel = newPanel()
        val loading = Ref.BooleanRef(); val revision = Ref.LongRef(); val at = Ref.LongRef()
        val selected = Ref.ObjectRef<SportsSchedule.Entry>()
        val render = Ref.ObjectRef<() -> Unit>()
        // source starts with empty sections and at at 0, so the first render shows "Loading
        // events…".
        val source = Ref.ObjectRef<SportsSchedule.Sections>().apply { element = SportsSchedule.Sections(emptyList(), emptyList(), emptyList()) }
        val title = weeklyTitle(key)
        val time = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
        render.element = fun() {
            // A station page stays until Back or a choice; reloads redraw the events after.
            if (selected.element != null) return
            val now = System.currentTimeMillis()
            val channels = sportsChannels()
            // Events are live ones first, then upcoming ones, and an event with no station is
            // dropped.
            val events = WeeklyEvents.rows(source.element, key, now).let { it.now + it.upcoming }.mapNotNull { e ->
                WeeklyEvents.stations(e, channels, tvFavorites, now, ChannelProgrammes(this)).takeIf { it.isNotEmpty() }?.let { e to it }
            }
            val rows = events.map { (e, stations) ->
                (if (e.start <= now) "LIVE" else time.format(Date(e.start))) + "  ${e.title}\n" + (stations.singleOrNull()?.let(::channelName) ?: "${stations.size} stations")
            }.ifEmpty { listOf(if (at.element == 0L) "Loading events…" else "No live events listed this week") }
            panel.page(title, rows, { row ->
                val event = events.getOrNull(row)?.first ?: return@page
                // Stations are worked out again when the event is chosen, so a row uses the
                // current channels.
                val stations = WeeklyEvents.stations(event, sportsChannels(), tvFavorites, System.currentTimeMillis(), ChannelProgrammes(this))
                // A single station plays at once and the panel closes.
                if (stations.size == 1) { panel.dismiss(); tune(stations.single(), true, false) }
                else if (stations.isNotEmpty()) {
                    selected.element = event
                    panel.page(event.title, stations.map(::providerChannelLabel), { panel.dismiss(); tune(stations[it], true, false) })
                }
            })
        }
        val tick = WeeklyEventsTick(this, panel, loading, revision, at, selected, render, source)
        weeklyPanel(panel, selected, tick) { render.element() }
        // Dismissal stops the tick, and clears the field only if it still holds this panel.
        panel.setOnDismissListener { handler.removeCallbacks(tick); if (weeklyGamesPanel === panel) weeklyGamesPanel = null }
    }

    /**
     * The handle returned by requestGameStations. cancel() sets the flag that the worker and the
     * posted callbacks check, and interrupts the task.
     */
    class StationRequest {
        /**
         * Volatile, because the sports worker reads it while the main thread sets it.
         */
        @Volatile var cancelled = false
            private set
        internal var task: java.util.concurrent.Future<*>? = null
        /**
         * cancel(true) interrupts the running stage, and the flag stops any callback already
         * posted.
         */
        fun cancel() { cancelled = true; task?.cancel(true) }
    }

    /**
     * The search task and the weekly panel callbacks take the activity as an argument.
     */
    companion object {
        // On the media worker: games, channels and programmes of the allowed channels (the guide's rows for a scope), best
        // matches first and favourites first with pref search_favorites; ended programmes only with pref search_past.
        // A section is delivered on the main thread unless a newer request or a profile change made it stale.
        fun searchGuide(request: Int, activity: MainActivity, scope: String, vodOnly: Boolean, filter: SearchFilter, profileGeneration: Int, textMatch: SearchText.Query, deliver: (String, List<SearchPanel.Result>, Boolean) -> Unit) {
            // A request is stale once a newer query, a cancel or a profile change has happened.
            fun stale() = request != activity.searchRequest || profileGeneration != activity.profiles.generation
            if (vodOnly || stale()) return
            val prefs = activity.repo.prefs
            // An unscoped search covers every channel the profile allows, and a scoped one the
            // guide's current rows.
            val channels = if (scope.isEmpty()) activity.repo.channels.filter(activity::profileAllows) else activity.guide.rows
            val ids = channels.map { it.id }.toSet()
            val favourites = prefs.getBoolean("search_favorites", false)
            // Items are sorted by match score. With pref search_favorites a second, stable sort
            // puts favourite channels first and keeps the score order within each part.
            fun <T> ordered(items: List<T>, title: (T) -> String, channel: (T) -> Channel) = items.sortedBy { textMatch.score(title(it)) }
                .let { if (favourites) it.sortedWith(compareBy(FavouriteChannelFirstComparator(activity), channel)) else it }
            fun send(section: String, results: () -> List<SearchPanel.Result>) {
                val found = runCatching(results)
                // Each section is delivered on the main thread unless stale, and a failure gives
                // an empty list with the failure flag.
                activity.handler.post { if (!stale()) deliver(section, found.getOrDefault(emptyList()), found.isFailure) }
            }
            val time = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
            fun label(vararg parts: String) = parts.filter { it.isNotBlank() }.joinToString(" · ")
            // Games are searched among the guide's matched games on the allowed channels, and
            // never for children.
            if (!activity.kidsMode && filter in setOf(SearchFilter.ALL, SearchFilter.GAMES)) send("Games") {
                val games = activity.guideScheduleMatches.let { it.now + it.upcoming }.filter { it.channel.id in ids && textMatch.matches(it.title) }
                ordered(games, { it.title }, { it.channel }).map { e ->
                    SearchPanel.Result(label(e.title, activity.channelName(e.channel), if (e.start > 0) time.format(Date(e.start)) else ""),
                        key = e.key, open = activity.chosen { activity.play(e.channel, true, false) })
                }
            }
            // Stale requests stop between sections, so later sections aren't computed for an old
            // query.
            if (stale()) return
            if (filter in setOf(SearchFilter.ALL, SearchFilter.CHANNELS)) send("Channels") {
                ordered(channels.filter { textMatch.matches(activity.channelName(it)) }, activity::channelName) { it }.map { c ->
                    SearchPanel.Result(label(activity.channelName(c), c.group), key = c.id, open = activity.chosen { activity.play(c, true, false) })
                }
            }
            // TV programmes are searched only with the ALL filter.
            if (stale() || filter != SearchFilter.ALL) return
            send("TV programs") {
                val now = System.currentTimeMillis()
                val past = prefs.getBoolean("search_past", false)
                // Programmes that have ended are kept only with pref search_past.
                val found = channels.flatMap { c -> activity.programmes(c).filter { (past || it.end > now) && textMatch.matches(it.title) }.map { c to it } }
                // Sorted by start time and then by score, so equal scores stay in time order, and
                // at most 100 results are kept.
                ordered(found.sortedBy { it.second.start }, { it.second.title }, { it.first }).take(100).map { (c, p) ->
                    SearchPanel.Result(label(p.title, activity.channelName(c), time.format(Date(p.start))), key = "${c.id}|${p.start}",
                        open = activity.chosen { if (p.end <= System.currentTimeMillis()) activity.playCatchup(c, p) else activity.play(c, true, false) })
                }
            }
        }

        // A row of a game's station page on the weekly games panel (WeeklyStationChosen): the row's station plays full
        // screen and the panel closes. When the game's stations changed since the page was drawn (the tick reloads the
        // games meanwhile), the page is redrawn with the current stations first, so a row never plays another station.
        fun onRowChosen(selected: Ref.ObjectRef<Any?>, index: Ref.IntRef, activity: MainActivity, entry: SportsSchedule.Entry, panel: TvSettingsPanel, label: String, pending: Ref.ObjectRef<Any?>, changed: Ref.BooleanRef, source: Ref.ObjectRef<Any?>, row: Int): Any? {
            // The stations the open page shows, or an empty list when none were stored.
            @Suppress("UNCHECKED_CAST") val shown = pending.element as? List<Pair<Channel, String>> ?: emptyList()
            // The latest version of this game in the reloaded sections, or the entry as drawn when
            // it is no longer there.
            val current = (source.element as? SportsSchedule.Sections)?.let { it.now + it.upcoming }?.firstOrNull { it.key == entry.key } ?: entry
            val stations = activity.weeklyGameStations(current)
            // Only the channels are compared, so a changed reason alone doesn't count as a change.
            changed.element = stations.map { it.first } != shown.map { it.first }
            // On a change the page is redrawn with the current stations and nothing plays, so the
            // user chooses again.
            if (changed.element) {
                activity.weeklyStationsPage(panel, label, stations, WeeklyStationChosen(selected, index, activity, current, panel, label, pending, changed, source), pending)
                return null
            }
            // A row past the list plays nothing.
            val channel = stations.getOrNull(row)?.first ?: return null
            // The selection is cleared before the panel closes, so its dismissal finds nothing
            // left to redraw.
            selected.element = null
            panel.dismiss()
            activity.tune(channel, true, false)
            return channel
        }

        fun openWeeklyGamesDismissed(selected: Ref.ObjectRef<Any?>, render: Ref.ObjectRef<Any?>, activity: MainActivity, tick: WeeklyGamesTick, panel: TvSettingsPanel, dialog: DialogInterface?) {
            // The tick is stopped and the field cleared, but only if it still holds this panel.
            activity.handler.removeCallbacks(tick)
            if (activity.weeklyGamesPanel === panel) activity.weeklyGamesPanel = null
            selected.element = null
            // Clearing render makes any later redraw through it do nothing.
            render.element = null
        }

        // Off the main thread: the guide's sports rows of the visible US and Sky channels for the weekly events panel. A
        // failed load keeps the last rows; either way the tick tries again after five minutes or a guide change.
        fun openWeeklyEventsLoad(loading: Ref.BooleanRef, activity: MainActivity, panel: TvSettingsPanel, source: Ref.ObjectRef<SportsSchedule.Sections>, at: Ref.LongRef, revision: Ref.LongRef, render: Ref.ObjectRef<() -> Unit>) {
            // The loading flag is set on the main thread before the thread starts, and cleared
            // when the result is posted.
            loading.element = true
            // The revision is captured before the load, so a guide change during the load leaves
            // the stored revision behind and the tick loads again.
            val started = activity.repo.guideRevision
            // Channels are read on the main thread, and only those that SportsScope allows are
            // used.
            val channels = activity.sportsChannels().filter(SportsScope::allowed)
            // Each load runs on its own new thread.
            Thread({
                val sections = runCatching { SportsSchedule.build(channels, System.currentTimeMillis(), programmes = ChannelProgrammes(activity)) }.getOrNull()
                activity.handler.post {
                    loading.element = false
                    // The load time is stored even on failure, which changes the empty-list text
                    // from loading to the no-events message.
                    at.element = System.currentTimeMillis()
                    revision.element = started
                    if (sections != null) source.element = sections
                    // Redraws only while this panel is still the current one and showing.
                    if (activity.weeklyGamesPanel === panel && panel.isShowing) render.element()
                }
            }, "weekly-events").start()
        }
    }
}
