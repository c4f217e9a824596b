/*
 * Shows a sized TV dialog of sports games or sports guide listings, built in code, with section
 * tabs, time-period buttons, a league/sport filter tree and an entry list whose rows open station
 * choices. Loading runs in two steps: load snapshots the channels on the main thread and filters
 * and sorts them on a single background worker, then loadPrepared either reuses cached results or
 * refreshes schedules, guide evidence and the game agenda on that worker, posting partial and
 * final results back through the main-thread handler. All view state lives in fields that
 * showSection reads to recompute the visible entries, tab counts, styling and status text, so
 * nearly every change ends with a call to it. The running flag keeps loads from overlapping, and
 * suspendForPlayback, resumeFromPlayback and dismiss stop or restart the minute-based refresh
 * runnable and the host preview.
 */
package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.InputType
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * channels is a supplier called again on each use, so every load and redraw sees the host's
 * current list. A null cache means guide-only mode: gamesView starts false, gameOptions skips the
 * station request, and nothing is saved to the persisted file. choose receives the entry the user
 * finally picks.
 */
internal class SportsBrowser(
    private val host: MainActivity,
    private val channels: () -> List<Channel>,
    private val read: (Channel) -> List<Programme> = { host.repo.programmesFor(it) },
    private val cache: SportsAgendaCache? = null,
    private val autoLoad: Boolean = true,
    private val choose: (SportsSchedule.Entry) -> Unit
) : Dialog(host) {

    // Every UI change from background work is posted here, so fields read by showSection are only
    // written on the main thread.
    private val handler = Handler(Looper.getMainLooper())
    // A single thread runs the channel preparation and the heavy refresh one after another, in
    // submission order; dismiss shuts it down.
    private val worker = Executors.newSingleThreadExecutor()
    // Becomes true once any schedule data has been shown; until then the empty view reads
    // "Loading…" and the stations-only filter is bypassed.
    internal var loaded = false
        private set
    // While true, the browser is hidden but not dismissed, so background results are still applied
    // instead of dropped.
    internal var suspendedForPlayback = false
        private set
    // Set when results arrive while hidden; resumeFromPlayback then redraws once.
    private var pendingSections = false
    // Guards load against overlap and also picks between "Matching channels…" and "No station
    // matched yet" in game rows.
    private var running = false
    // Milliseconds from load start to the final result, measured with elapsedRealtime.
    internal var lastLoadMs = -1L
        private set
    // Time from load start until a saved schedule with restored matches was shown; stays -1 if
    // none was.
    internal var savedViewMs = -1L
        private set
    // Time from load start until the latest early (priority) schedule was published.
    internal var priorityViewMs = -1L
        private set
    // Per-phase durations of the last full load, filled on the worker.
    internal var lastPhaseTimings = ""
        private set
    // Game view starts on only when a cache is supplied.
    internal var gamesView = cache != null
        private set
    // Persisted preference read once at construction; showAvailableOnly writes it back.
    internal var availableOnly = host.repo.prefs.getBoolean("games_available_only", false)
        private set
    // Game data for the two game tabs, replaced by cached, saved, priority and final results in
    // turn.
    private var gameSections = SportsSchedule.Sections(emptyList(), emptyList(), emptyList())
    // Identity marker of the last gameSections handed to the host; clearing it to null forces the
    // next redraw to share again, as manual assignment changes do.
    private var lastSharedGames: SportsSchedule.Sections? = null
    private var updateSummary = "Schedule saved on TV"
    // False from the start of each load until its final result is applied, so interim data is
    // marked as still updating.
    internal var scheduleReady = false
        private set
    // Wall-clock time of the last completed load; 0 until the first one finishes.
    private var lastLoadedAt = 0L
    // The one popup currently tracked; a new one replaces the reference, and suspend and dismiss
    // close it.
    internal var feedDialog: AlertDialog? = null
        private set
    internal var liveOnly = host.repo.prefs.getBoolean("sports_live_only", false)
        private set
    internal var tonightOnly = host.repo.prefs.getBoolean("games_tonight_only", false)
        private set
    // Only TONIGHT versus WEEK survives a restart, since just the tonight flag is stored; other
    // periods start as WEEK.
    private var period = if (tonightOnly) SportsTimeFilter.TONIGHT else SportsTimeFilter.WEEK
    // Read from the host on each access rather than captured once.
    private val manual: ManualSports get() = host.manualSports
    // Records a provider change that arrived mid-load, so the load's completion starts another
    // one.
    private var providerUpdatePending = false
    // Indexes match section numbers: 0 on now, 1 upcoming, 2 provider listings, 3 replays.
    private val tabs = ArrayList<Button>()
    // Indexes match SportsTimeFilter ordinals because the buttons are created in entries order.
    private val dateButtons = ArrayList<Button>()
    private lateinit var tabBar: LinearLayout
    // Filter tree buttons, each tagged "level|sport" for lookup and highlighting.
    private val sports = ArrayList<Button>()
    private lateinit var filters: LinearLayout
    // Match value of the one category currently expanded in the tree; empty when none is.
    private var expanded = ""
    internal var level = "All levels"
        private set
    internal var sport = "All sports"
        private set
    internal var section = 0
        private set
    // Guide-mode data for all four tabs.
    private var sections = SportsSchedule.Sections(emptyList(), emptyList(), emptyList())
    // The filtered, sorted list the adapter reads directly; showSection replaces it and then
    // notifies the adapter.
    internal var entries: List<SportsSchedule.Entry> = emptyList()
        private set
    private lateinit var list: ListView
    private lateinit var empty: TextView
    private lateinit var status: TextView
    private lateinit var headingTitle: TextView
    private lateinit var guideButton: Button
    private lateinit var optionsButton: Button
    private lateinit var updateButton: Button
    private lateinit var preview: FrameLayout
    // Runs every minute while shown. When a reload is due it calls load, which reschedules itself
    // on completion; otherwise it only redraws, so time-based filters and "Until" labels move with
    // the clock, and reposts itself. Guide view reloads once a minute has passed since the last
    // load.
    private val refresh = object : Runnable {
        override fun run() {
            if (SportsRefreshPolicy.due(lastLoadedAt, System.currentTimeMillis()) ||
                (!gamesView && System.currentTimeMillis() - lastLoadedAt >= 60_000L)
            ) {
                load(false)
                return
            }
            showSection(section)
            handler.postDelayed(this, 60_000L)
        }
    }
    // Shared by row labels; SimpleDateFormat is not thread-safe, and here it is only used on the
    // main thread.
    private val clock = SimpleDateFormat("EEE MMM d, h:mm a z", Locale.getDefault())
    private val green = Color.rgb(155, 215, 164)
    private var scale = 1f
    // Converts a size in the 960×540 design grid to screen pixels.
    private fun px(n: Int) = (n * scale).toInt()

    // The title feature must be requested before the content is set, so it comes ahead of
    // super.onCreate.
    override fun onCreate(state: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(state)
        val m = host.resources.displayMetrics
        // Fits the 960×540 design into the screen, then applies the user's size percentage. For
        // 1920×1080 and the default 90: min(2, 2) × 0.9 = 1.8, so px(24) gives 43.
        scale = minOf(m.widthPixels / 960f, m.heightPixels / 540f) *
            host.repo.prefs.getInt("screen_size", 90) / 100f
        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(24), px(18), px(24), px(16))
            setBackgroundColor(Color.rgb(17, 20, 23))
        }
        val top = LinearLayout(host)
        root.addView(top, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(120)))
        val actions = LinearLayout(host)
        top.addView(LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            // label and button divide by scaledDensity because the textSize setter takes sp; the
            // result renders at size × scale pixels.
            headingTitle = label(m, "GAMES", 25).apply { setTextColor(green) }
            addView(headingTitle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(40)))
            status = label(m, "Loading your visible sports channels…", 13)
            addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(32)))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        guideButton = button(m, "TV guide") { openGuide() }
        optionsButton = button(m, "Options") { options() }
        actions.addView(guideButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        actions.addView(optionsButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        updateButton = button(m, "Refresh") { load(true) }
        actions.addView(updateButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        preview = FrameLayout(host).apply {
            setBackgroundColor(Color.BLACK)
            addView(label(m, "Last-watched TV", 12).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        top.addView(preview, LinearLayout.LayoutParams(px(180), px(101)))
        // The host places its last-watched video into this frame; suspend and dismiss detach it
        // again.
        host.attachSportsPreview(preview)

        val dates = LinearLayout(host)
        // One button per time filter in declaration order; showSection marks the chosen one with a
        // check.
        SportsTimeFilter.entries.forEach { item ->
            val button = Button(host).apply {
                isAllCaps = false
                textSize = 12f * scale / m.scaledDensity
                setPadding(0, 0, 0, 0)
                text = item.label
            }
            dateButtons += button
            button.setOnClickListener { showPeriod(item) }
            dates.addView(button, LinearLayout.LayoutParams(0, px(36), 1f))
        }
        root.addView(dates)

        val content = LinearLayout(host)
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val categories = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, px(12), 0)
        }
        content.addView(categories, LinearLayout.LayoutParams(px(215), ViewGroup.LayoutParams.MATCH_PARENT))
        tabBar = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        categories.addView(tabBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(148)))

        // The list is created before buildTree, because every filter button points
        // nextFocusRightId at the list's id.
        list = ListView(host).apply {
            id = View.generateViewId()
            divider = ColorDrawable(Color.TRANSPARENT)
            dividerHeight = px(5)
            setSelector(android.R.color.transparent)
            isFocusable = true
            // Rows are bound straight from entries, so the adapter must be notified after every
            // replacement of that list.
            adapter = object : BaseAdapter() {
                override fun getCount() = entries.size
                override fun getItem(position: Int) = entries[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, old: View?, parent: ViewGroup): View {
                    // Recycled rows keep their two TextViews: child 0 is the title, child 1 the
                    // detail line.
                    val row = old as? LinearLayout ?: LinearLayout(host).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(px(12), px(5), px(12), px(5))
                        minimumHeight = px(51)
                        addView(label(m, "", 16).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        addView(label(m, "", 13).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setTextColor(Color.rgb(174, 188, 199)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    }
                    val entry = entries[position]
                    val info = GuideLabel.parse(entry.channel.name)
                    val station = info.shortStation()
                    val scheduled = entry.scheduledGame
                    // The detail text takes the first available source: scheduled game time with
                    // league and station count, then an official kickoff, then programme timing,
                    // then the provider start, then the entry note. An unknown game time shows
                    // "Time TBD".
                    val timing = if (scheduled != null) {
                        val time = if (scheduled.timeKnown) clock.format(Date(scheduled.start)) else "Time TBD"
                        "$time · ${scheduled.league.label}" + if (entry.alternatives.isEmpty()) "" else
                            " · ${entry.alternatives.size} ${if (entry.alternatives.size == 1) "station" else "stations"}"
                    } else null
                        ?: entry.officialGame?.let { "${clock.format(Date(it.start))} · NFL.com kickoff · feed unverified" }
                        ?: entry.programme?.let { programme ->
                            if (section == 0 || (section == 3 && programme.start <= System.currentTimeMillis() &&
                                    programme.end > System.currentTimeMillis())
                            ) "Until ${clock.format(Date(programme.end))}"
                            else clock.format(Date(programme.start))
                        }
                        ?: entry.providerStart?.let { "Provider time: ${clock.format(Date(it))}" }
                        ?: entry.note
                    // Only generic titles without a scheduled game, such as a bare league name
                    // with an optional "Live:" prefix, get the programme description appended,
                    // flattened to one line and cut to 150 characters.
                    val summary = if (entry.scheduledGame == null &&
                        Regex("(?i)^(?:Live:?[ ]*)?(?:NFL Football|NBA Basketball|College Basketball|College Football|NCAA Basketball|NCAA Football)$").matches(entry.title.trim())
                    ) entry.programme?.description?.replace('\n', ' ')?.take(150).orEmpty() else ""
                    val replay = if (entry.replay) "REPLAY / HIGHLIGHTS · " else ""
                    val title = replay + entry.title + if (summary.isBlank()) "" else " — $summary"
                    // The feed count appears only when more than one alternative exists.
                    val stations = if (entry.alternatives.size > 1) "${entry.alternatives.size} feeds  •  " else ""
                    // Shows the level classification unless it is "Unclassified".
                    val services = SportsFilter.level(entry)
                        .takeUnless { it == "Unclassified" }?.let { "$it  •  " }.orEmpty()
                    (row.getChildAt(0) as TextView).text = title
                    (row.getChildAt(1) as TextView).text = if (scheduled != null) {
                        "$timing · " + when {
                            // Once the schedule is final or no load is running, an empty station
                            // list means no match; during a load it is still pending.
                            entry.alternatives.isEmpty() && (scheduleReady || !running) -> "No station matched yet"
                            entry.alternatives.isEmpty() -> "Matching channels…"
                            else -> "Choose station"
                        }
                    } else "$station  •  $stations$services$timing"
                    // Rows are highlighted only while the list itself has focus, so a selected row
                    // looks plain when focus is on the filters.
                    style(row, list.hasFocus() && position == list.selectedItemPosition)
                    return row
                }
            }
            // Rows are styled when bound, so moving the selection restyles every visible child by
            // comparing its adapter position with the new one.
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    for (index in 0 until childCount) style(getChildAt(index), hasFocus() && firstVisiblePosition + index == position)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            // OK on a row opens its station choices.
            setOnItemClickListener { _, _, position, _ ->
                entries.getOrNull(position)?.let(::gameOptions)
            }
        }
        // Gaining or losing list focus changes which row should look highlighted, so visible rows
        // are restyled.
        list.setOnFocusChangeListener { _, _ ->
            for (index in 0 until list.childCount) {
                val position = list.firstVisiblePosition + index
                style(list.getChildAt(index), list.hasFocus() && position == list.selectedItemPosition)
            }
        }
        // Section tabs; the index passed to showSection is the tab position, and RIGHT moves focus
        // into the list.
        listOf("On now", "Upcoming", "Provider listings", "Replays / highlights").forEachIndexed { index, name ->
            tabBar.addView(Button(host).apply {
                id = View.generateViewId()
                text = name
                isAllCaps = false
                textSize = 13f * scale / m.scaledDensity
                nextFocusRightId = list.id
                setOnClickListener {
                    showSection(index)
                    // Focus moves only when there is something to select; otherwise it stays on
                    // the tab.
                    if (entries.isNotEmpty()) list.requestFocus()
                }
            }.also(tabs::add), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        categories.addView(label(m, "LEAGUE / SPORT", 11).apply { setTextColor(green); gravity = Gravity.CENTER_VERTICAL },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(28)))
        categories.addView(ScrollView(host).apply {
            filters = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
            addView(filters)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        buildTree()
        // LEFT on any row jumps to the currently selected filter button instead of the nearest
        // view.
        list.setOnKeyListener { _, key, event ->
            if (key == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN) {
                selectedFilter().requestFocus()
                true
            } else false
        }
        content.addView(FrameLayout(host).apply {
            addView(list, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            empty = label(m, "Loading…", 18).apply { gravity = Gravity.CENTER }
            addView(empty, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The list swaps in this label whenever the adapter reports no rows.
            list.emptyView = empty
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        root.addView(label(m, "UP/DOWN  More games     •     LEFT  Filters     •     OK  Choose station     •     BACK  TV guide", 12),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(24)))
        setContentView(root)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Fixed design size of 936×520 scaled to the screen.
        window?.setLayout(px(936), px(520))
        window?.setGravity(Gravity.CENTER)
        tabs[0].requestFocus()
        // In game mode the host's last shared matches, else the startup schedule, give an instant
        // view before any load runs.
        if (cache != null) {
            val cached = host.guideScheduleMatches.takeIf { it.now.isNotEmpty() || it.upcoming.isNotEmpty() }
                ?: host.startupSchedule ?: host.guideScheduleMatches
            if (cached.now.isNotEmpty() || cached.upcoming.isNotEmpty()) {
                gameSections = cached
                loaded = true
                showSection(section)
            }
        }
        // Always drawn once so tab counts, status and empty text are set even with no cached data.
        showSection(section)
        if (autoLoad) load(false)
    }

    // Builds a white text label scaled the same way as the rest of the layout.
    private fun label(m: DisplayMetrics, value: String, size: Int) = TextView(host).apply {
        text = value
        textSize = size * scale / m.scaledDensity
        setTextColor(Color.WHITE)
    }

    // Compact button with padding and minimum heights removed so it fits the fixed design rows.
    private fun button(m: DisplayMetrics, value: String, action: () -> Unit) =
        Button(host).apply {
            setPadding(0, 0, 0, 0)
            minHeight = 0
            minimumHeight = 0
            gravity = Gravity.CENTER
            isAllCaps = false
            textSize = 12f * scale / m.scaledDensity
            text = value
            setOnClickListener { action() }
        }

    // For a scheduled game in game mode, shows a waiting dialog while the host looks for stations.
    // Each callback rebuilds the list dialog from the latest options; since shown is reassigned to
    // the new dialog, a later callback finds it current and rebuilds it again, keeping the
    // highlighted row by its label. Other entries go straight to showGameOptions.
    internal fun gameOptions(e: SportsSchedule.Entry) {
        val game = e.scheduledGame
        if (game != null && cache != null) {
            feedDialog?.dismiss()
            // Set while the waiting dialog is closed on purpose, so the station request is kept.
            var replacing = false
            var request: MainActivity.StationRequest? = null
            val dialog = AlertDialog.Builder(host)
                .setTitle(e.title)
                .setMessage("Finding stations for this game…")
                .setNegativeButton("Back", null)
                .show()
            host.protectDialog(dialog)
            feedDialog = dialog
            var shown: AlertDialog = dialog
            // The host receives every scheduled game in the now and upcoming sections alongside
            // the chosen entry.
            request = host.requestGameStations(e, null,
                (gameSections.now + gameSections.upcoming).mapNotNull { it.scheduledGame }) { exact, options ->
                if (feedDialog !== shown || !shown.isShowing || !isShowing) return@requestGameStations
                val selectedLabel = shown.listView?.selectedItem?.toString()
                // While true, the dismiss listeners skip cancelling the request, because this
                // dismissal is followed by a replacement dialog. It is reset to false after the
                // swap. A dismiss listener runs later from the main loop, when replacing is false
                // again, so the closed dialog's listener is removed first.
                replacing = true
                shown.setOnDismissListener(null)
                shown.dismiss()
                // The game is checked again because a reload may have moved or removed it while
                // stations were being found.
                val current = currentGame(game)
                if (current != null && current.usable(System.currentTimeMillis())) {
                    // Only alternatives whose channels appear in the delivered options are listed.
                    val loadedChannels = options.mapTo(HashSet()) { it.first.id }
                    showGameOptions(exact.copy(alternatives = exact.alternatives.filter { it.channel.id in loadedChannels }))
                    shown = feedDialog!!
                    shown.listView?.let { choices ->
                        (0 until choices.count).firstOrNull { choices.getItemAtPosition(it)?.toString() == selectedLabel }
                            ?.let(choices::setSelection)
                    }
                    shown.setOnDismissListener { if (!replacing) request?.cancel() }
                } else {
                    // The game no longer matches or is no longer usable, so an explanation
                    // replaces the list and the request is cancelled.
                    feedDialog = AlertDialog.Builder(host).setTitle(e.title)
                        .setMessage("Game changed · return to the schedule")
                        .setPositiveButton("OK", null).show()
                    host.protectDialog(feedDialog!!)
                    request?.cancel()
                }
                replacing = false
            }
            // Back or any other close of the waiting dialog cancels the station request unless a
            // swap is under way.
            dialog.setOnDismissListener { if (!replacing) request?.cancel() }
            return
        }
        showGameOptions(e)
    }

    // Orders the stations for the entry, then shows either a feed picker for guide entries or the
    // station list with manual-assignment buttons for scheduled games.
    private fun showGameOptions(entry: SportsSchedule.Entry) {
        val game = entry.scheduledGame
        val ordered = WeeklyGames.stationOrder(entry, entry.alternatives) { it.channel }
        if (game == null) {
            // With fewer than two ordered feeds the entry itself is passed to choose, with no
            // picker shown.
            if (ordered.size < 2) return choose(entry)
            feedDialog = AlertDialog.Builder(host)
                .setTitle("Choose feed · ${entry.title}")
                .setItems(ordered.map { host.providerChannelLabel(it.channel) }.toTypedArray()) { _, i ->
                    choose(ordered[i])
                }
                .setNegativeButton("Back", null).show()
            host.protectDialog(feedDialog!!)
            return
        }
        val builder = AlertDialog.Builder(host)
            .setTitle(entry.title)
            .setNegativeButton("Back", null)
        if (ordered.isEmpty()) {
            // With no matched station the dialog lists the scheduled networks, or "Not supplied"
            // when none are given.
            val networks = game.networks.joinToString().ifBlank { "Not supplied" }
            builder.setMessage(
                "No channel match. You can assign a visible US/Sky channel to this game only.\n\n" +
                "Scheduled networks: $networks"
            )
        } else {
            builder.setItems(ordered.map {
                SportsFeedLabel.row(host.providerChannelLabel(it.channel), it.note)
            }.toTypedArray()) { _, i -> chooseListed(ordered, game, i) }
        }
        // An existing manual feed for this game switches the neutral button to "Change assignment"
        // and adds a remove button.
        val existing = manual.feed(game, channels(), System.currentTimeMillis()) != null
        builder.setNeutralButton(if (existing) "Change assignment" else "Assign channel…") { _, _ ->
            assignPicker(game)
        }
        if (existing) builder.setPositiveButton("Remove assignment") { _, _ -> removeAssignment(game) }
        feedDialog = builder.show()
        host.protectDialog(feedDialog!!)
    }

    // Rows from a manual assignment are resolved again against the current game and channels
    // before use, so an expired or changed assignment is refused with a toast instead of tuning a
    // stale channel.
    private fun chooseListed(
        ordered: List<SportsSchedule.Entry>,
        game: ScheduledGame,
        index: Int
    ) {
        val selected = ordered[index]
        if (selected.note != "Manual · this game only") return choose(selected)
        val latest = currentGame(game)?.let { manual.feed(it, channels(), System.currentTimeMillis()) }
        if (latest != null) choose(latest)
        else Toast.makeText(host, "This assignment is no longer valid. Update the schedule.", Toast.LENGTH_LONG).show()
    }

    // Any exception from removal becomes a toast; on success lastSharedGames is cleared so the
    // host receives the updated games on the next redraw.
    private fun removeAssignment(game: ScheduledGame) {
        runCatching { manual.remove(game.key) }
            .onSuccess {
                lastSharedGames = null
                showSection(section)
            }
            .onFailure { Toast.makeText(host, "Unable to remove assignment", Toast.LENGTH_LONG).show() }
    }

    // Finds the same game in the current data only when key, start and both team ids all match. A
    // kickoff moved by an hour returns null, which callers treat as "game changed".
    private fun currentGame(
        original: ScheduledGame
    ) = (gameSections.now + gameSections.upcoming)
        .mapNotNull { it.scheduledGame }
        .firstOrNull {
            it.key == original.key && it.start == original.start && it.home.id == original.home.id &&
                it.away.id == original.away.id
        }

    // Assigning requires a known, currently usable game time. Candidates are allowed channels with
    // a URL, one per id, sorted by name.
    private fun assignPicker(game: ScheduledGame) {
        if (!game.timeKnown || !game.usable(System.currentTimeMillis())) {
            return Toast.makeText(host, "Wait for a confirmed game time before assigning a channel.", Toast.LENGTH_LONG).show()
        }
        val candidates = channels().filter { SportsScope.allowed(it) && it.url.isNotBlank() }.distinctBy { it.id }
            .sortedBy { it.name }
        val layout = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(12), px(8), px(12), 0)
        }
        val search = EditText(host).apply {
            hint = "Search channels"
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        layout.addView(search)
        val choices = ListView(host)
        layout.addView(choices, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(280)))
        // One mutable holder is shared by the text watcher, the initial fill and the click
        // listener, so a clicked index always reads the list currently shown.
        val shown = Ref.ObjectRef<List<Channel>>()
        search.addTextChangedListener(AssignPickerWatcher(search, shown, candidates, choices, this))
        // Fills the list once before any typing.
        assignPickerFilter(search, shown, candidates, choices, this)
        feedDialog = AlertDialog.Builder(host)
            .setTitle("Assign channel · ${game.title}")
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .show()
        // getOrNull ignores a click whose index is outside the current filtered list.
        choices.setOnItemClickListener { _, _, index, _ ->
            val channel = shown.element.getOrNull(index) ?: return@setOnItemClickListener
            feedDialog?.dismiss()
            feedDialog = AlertDialog.Builder(host)
                .setTitle("Assign ${channel.name}?")
                .setMessage("${game.title}\n${SimpleDateFormat("EEE MMM d, h:mm a z", Locale.getDefault()).format(Date(game.start))}\n\nOnly this game. Expires when the game finishes or 12 hours after kickoff. A changed kickoff, team or channel identity requires a new assignment.")
                .setNegativeButton("Cancel") { _, _ -> assignPicker(game) }
                .setPositiveButton("Assign") { _, _ ->
                    runCatching {
                        val latest = currentGame(game) ?: error("Game changed")
                        val current = channels().firstOrNull {
                            it.id == channel.id && it.name == channel.name && it.epgId == channel.epgId
                        } ?: error("Channel changed")
                        manual.assign(latest, current, System.currentTimeMillis())
                    }
                        .onSuccess {
                            lastSharedGames = null
                            showSection(section)
                            // After assigning, the station dialog for the game reopens so the new
                            // channel can be chosen right away.
                            entries.firstOrNull { it.key == game.key }?.let(::gameOptions)
                        }
                        .onFailure { Toast.makeText(host, "Unable to assign. Refresh the game and try again.", Toast.LENGTH_LONG).show() }
                }.show()
            host.protectDialog(feedDialog!!)
        }
        choices.requestFocus()
    }

    // Row background: a darker fill for normal rows, a lighter fill with a green border for the
    // selected one.
    private fun style(row: View, selected: Boolean) {
        row.background = GradientDrawable().apply {
            cornerRadius = px(5).toFloat()
            setColor(if (selected) Color.rgb(30, 43, 54) else Color.rgb(25, 29, 33))
            if (selected) setStroke(px(2), green)
        }
    }

    // Falls back to the first button when no tag matches; buildTree adds a first button in both
    // views, so the list is never empty after it runs.
    private fun selectedFilter(): Button {
        val key = "$level|$sport"
        return sports.firstOrNull { it.tag == key } ?: sports.first()
    }

    // Rebuilds the whole filter tree from scratch. Game view has an all-games entry and
    // Professional and College nodes; guide view adds an expandable All sports node, a Minor
    // league node and Unclassified. Only the expanded category shows its child buttons.
    private fun buildTree() {
        sports.clear()
        filters.removeAllViews()
        if (gamesView) {
            addSportButton("All scheduled games", "All levels", "All sports")
            listOf("Pro", "College").forEach { category ->
                val marker = if (expanded == category) "▾ " else "▸ "
                val label = if (category == "Pro") "Professional" else "College"
                addSportButton(marker + label, category, "All sports", isChild = false, expands = true)
                if (expanded == category) {
                    (if (category == "Pro") SportsFilter.leagues + "Soccer" else listOf("Football", "Basketball", "Hockey")).forEach { sport ->
                        addSportButton(sport, category, sport, isChild = true)
                    }
                }
            }
            return
        }
        addSportButton((if (expanded == "All levels") "▾ " else "▸ ") + "All sports", "All levels", "All sports", expands = true)
        if (expanded == "All levels") {
            // The first name of SportsFilter.names is skipped, since the parent node already
            // covers it.
            SportsFilter.names.drop(1).forEach { addSportButton(it, "All levels", it, isChild = true) }
        }
        listOf("Pro", "College", "Minor league").forEach { category ->
            val marker = if (expanded == category) "▾ " else "▸ "
            val label = when (category) {
                "Pro" -> "Professional"
                "Minor league" -> "Minor league"
                else -> "College"
            }
            addSportButton(marker + label, category, "All sports", expands = true)
            if (expanded == category) {
                SportsFilter.children(category).drop(1).forEach { sport ->
                    addSportButton(sport, category, sport, isChild = true)
                }
            }
        }
        addSportButton("Unclassified", "Unclassified", "All sports")
    }

    // Adds one filter button whose tag "match|sport" matches the level and sport it selects.
    private fun addSportButton(
        text: String,
        match: String,
        sport: String,
        isChild: Boolean = false,
        expands: Boolean = false
    ) {
        filters.addView(Button(host).apply {
            id = View.generateViewId()
            this.text = text
            tag = "$match|$sport"
            isAllCaps = false
            textSize = 13f * scale / host.resources.displayMetrics.scaledDensity
            gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            setPadding(px(if (isChild) 26 else 10), 0, px(4), 0)
            nextFocusRightId = list.id
            // A click sets both level and sport, so picking a category node resets the sport to
            // "All sports".
            setOnClickListener {
                level = match
                this@SportsBrowser.sport = sport
                if (expands) {
                    // Clicking an open category closes it, and clicking another opens it instead,
                    // since only one expanded value is kept.
                    expanded = if (expanded == match) "" else match
                    buildTree()
                }
                showSection(section)
                // buildTree removed the clicked view, so focus goes to the rebuilt button for the
                // same filter; leaf clicks move into the list when it has rows.
                if (expands) selectedFilter().requestFocus() else if (entries.isNotEmpty()) list.requestFocus()
            }
        }.also(sports::add), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(34)))
    }

    // Maps the level to a guide category, then picks the child whose schedule sport equals the
    // current sport, falling back to the category itself. The browser is dismissed before the
    // guide opens.
    private fun openGuide() {
        val category = when (level) {
            "Pro" -> "builtin:pro"
            "College" -> "builtin:college"
            "Minor league" -> "builtin:minor"
            else -> "builtin:sports"
        }
        val key = GuideSportsHierarchy.children(category)
            .firstOrNull { GuideSportsHierarchy.scheduleSport(it) == sport } ?: category
        dismiss()
        host.openSportsGuide(key)
    }

    // The first menu item toggles the stations-only filter in game view, or returns to the game
    // schedule in guide view; the live-only toggle exists only in guide view.
    private fun options() {
        val choices = buildList<Pair<String, () -> Unit>> {
            add(if (gamesView) {
                (if (availableOnly) "Show all games" else "Only games with stations") to {
                    showAvailableOnly(!availableOnly)
                }
            } else "Back to game schedule" to { showGames(true) })
            if (!gamesView) add("Live games only: ${if (liveOnly) "On" else "Off"}" to { showLiveOnly(!liveOnly) })
            // Provider listings and replays exist only in guide view, so the view is switched
            // before the section is chosen.
            add("Provider event listings" to { showGames(false); showSection(2) })
            add("Replays & highlights" to { showGames(false); showSection(3) })
            add("ESPN+ station checks" to { CollegeCheckReport.show(host) })
        }
        host.protectDialog(AlertDialog.Builder(host)
            .setTitle("Games options")
            .setItems(choices.map { it.first }.toTypedArray()) { _, selected -> choices[selected].second() }
            .setNegativeButton("Back", null)
            .show())
    }

    // Stored immediately so the setting survives a restart.
    internal fun showAvailableOnly(value: Boolean) {
        availableOnly = value
        host.repo.prefs.edit().putBoolean("games_available_only", value).apply()
        showSection(section)
    }

    // Game view has only two tabs, so a guide section such as 3 becomes 1. Switching into game
    // view also resets filters and collapses the tree.
    internal fun showGames(value: Boolean) {
        gamesView = value
        if (value) {
            level = "All levels"
            sport = "All sports"
            expanded = ""
        }
        buildTree()
        showSection(if (value) section.coerceAtMost(1) else section)
    }

    // Names outside SportsFilter.levels throw IllegalArgumentException.
    internal fun showLevel(name: String) {
        require(name in SportsFilter.levels)
        level = name
        expanded = name
        buildTree()
        showSection(section)
    }

    internal fun showSport(name: String) {
        require(name in SportsFilter.names || name in SportsFilter.leagues)
        sport = name
        showSection(section)
    }

    internal fun showLiveOnly(value: Boolean) {
        liveOnly = value
        host.repo.prefs.edit().putBoolean("sports_live_only", value).apply()
        showSection(section)
    }

    internal fun showTonightOnly(value: Boolean) {
        showPeriod(if (value) SportsTimeFilter.TONIGHT else SportsTimeFilter.WEEK)
    }

    // NOW shows the On now tab; every other period shows Upcoming. Only the tonight flag is
    // persisted.
    internal fun showPeriod(value: SportsTimeFilter) {
        period = value
        tonightOnly = value == SportsTimeFilter.TONIGHT
        host.repo.prefs.edit().putBoolean("games_tonight_only", tonightOnly).apply()
        showSection(if (value == SportsTimeFilter.NOW) 0 else 1)
    }

    // Central redraw. It picks the data source, shares game data with the host, filters all four
    // tabs, updates buttons and status, and restores the selection.
    internal fun showSection(requested: Int) {
        val coerced = requested.coerceIn(0, if (gamesView) 1 else 3)
        // NOW only belongs to On now, so opening Upcoming with NOW switches the period to WEEK.
        if (coerced == 1 && period == SportsTimeFilter.NOW) period = SportsTimeFilter.WEEK
        // The selected entry's key is remembered so the same entry can be reselected after the
        // list is rebuilt.
        val selectedKey = entries.getOrNull(list.selectedItemPosition)?.key
        val source = if (gamesView) {
            // Manual assignments are applied on top of the time-adjusted game sections on every
            // redraw, so a new assignment shows without a reload.
            manual.apply(SportsRefreshPolicy.games(gameSections, System.currentTimeMillis()), channels(),
                System.currentTimeMillis())
        } else sections
        // Each gameSections object is shared once; empty interim data is held back until the
        // schedule is final.
        if (gamesView && cache != null && gameSections !== lastSharedGames &&
            (source.now.isNotEmpty() || source.upcoming.isNotEmpty() || scheduleReady)
        ) {
            lastSharedGames = gameSections
            host.acceptGuideSportsMatches(source)
        }
        val now = System.currentTimeMillis()
        val active = source.now.mapTo(HashSet()) { it.key }
        // For Tonight and Tomorrow the Upcoming tab draws from both now and upcoming rows; other
        // periods use upcoming only.
        val next = if (period in setOf(SportsTimeFilter.TONIGHT, SportsTimeFilter.TOMORROW)) {
            source.now + source.upcoming
        } else source.upcoming
        val baseTabs = listOf(source.now, next, source.listed, source.replays)
            .mapIndexed { index, rows ->
                rows.distinctBy { it.key }.sortedBy { it.start }.filter {
                    SportsFilter.matches(it, sport, level) &&
                        (!gamesView || !availableOnly || (!loaded && !scheduleReady) || it.alternatives.isNotEmpty()) &&
                        (gamesView || !liveOnly || it.liveGame) &&
                        (index == 0 || index > 1 || period.includes(it, it.key in active, now))
                }
            }
        entries = baseTabs[coerced].also { section = coerced }
        dateButtons.forEachIndexed { index, button ->
            val selected = coerced == 0 && index == 0 || coerced == 1 && index == period.ordinal
            button.text = (if (selected) "✓ " else "") + SportsTimeFilter.entries[index].label
        }
        headingTitle.text = if (gamesView) "GAMES" else "SPORTS LISTINGS"
        // The tab bar shrinks to two rows' height in game view, where tabs 2 and 3 are hidden.
        tabBar.layoutParams = tabBar.layoutParams.apply { height = px(if (gamesView) 78 else 148) }
        val names = listOf("On now", "Upcoming", "Provider listings", "Replays / highlights")
        val counts = baseTabs.map { it.size }
        tabs.forEachIndexed { index, button ->
            button.visibility = if (gamesView && index > 1) View.GONE else View.VISIBLE
            // Counts come from the filtered tabs, for example "Upcoming (12)", so they follow the
            // active filters.
            button.text = "${names[index]} (${counts[index]})"
            button.setTextColor(if (index == coerced) green else Color.WHITE)
            button.background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), tabSurface(index, coerced, true))
                addState(intArrayOf(), tabSurface(index, coerced, false))
            }
        }
        sports.forEach { button ->
            val selected = button.tag == "$level|$sport"
            button.setTextColor(if (selected) green else Color.WHITE)
            button.background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), sportSurface(selected, true))
                addState(intArrayOf(), sportSurface(selected, false))
            }
        }
        // Guide status line; game view replaces it just below.
        status.text = "${if (level == "Pro") "Professional" else level} › $sport · US + Sky\n" + when (coerced) {
            0 -> "On now · EPG schedule"
            1 -> "${period.description(now)} · ${if (liveOnly) "live evidence required" else "live status varies"} · ${TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)}"
            3 -> "Replays / highlights · on now and next 7 days"
            else -> "Provider listings · timing unverified"
        }
        if (gamesView) {
            // The game view names the time zone with daylight saving taken into account, and shows
            // the entry count, filter mode and update state.
            status.text = "${if (level == "Pro") "Professional" else level} › $sport · " +
                "${TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(Date()), TimeZone.SHORT)}\n" +
                (if (coerced == 0) SportsTimeFilter.NOW else period).description(now) +
                " · ${entries.size} games · ${if (availableOnly) "with stations" else "all scheduled"} · ${if (running) "Updating…" else updateSummary}"
        }
        // Messages are checked in order, so "Loading…" wins until the first data arrives.
        empty.text = when {
            !loaded -> "Loading…"
            gamesView && section >= 2 -> "Games shows live and upcoming matchups.\nSwitch View to Guide for provider listings and replays."
            gamesView && availableOnly -> "No matched channels for these filters.\nOptions → Show all games to see the full schedule."
            !liveOnly && period == SportsTimeFilter.WEEK -> when (coerced) {
                0 -> "No sports programmes scheduled now.\nTry Upcoming, or Options → Provider event listings."
                1 -> "No sports programmes listed through Thursday.\nTry Options → Provider event listings, or Refresh."
                3 -> "No identified replays or highlights.\nUnmarked repeats may remain in Coming up."
                else -> "No additional named events.\nEmpty and expired channel slots are hidden."
            }
            else -> "No games match these filters.\nTry This week or a different league."
        }
        (list.adapter as BaseAdapter).notifyDataSetChanged()
        // UP from the list returns to the active tab.
        list.nextFocusUpId = tabs[coerced].id
        // The previously selected key is reselected if still present, else the first row. An empty
        // list that had focus hands focus to the filter tree so it is not lost.
        if (entries.isNotEmpty()) {
            val target = entries.indexOfFirst { it.key == selectedKey }
            list.setSelection(if (target >= 0) target else 0)
        } else if (list.hasFocus()) selectedFilter().requestFocus()
    }

    // Tab background: green fill for the active tab, with a thick white border when focused, green
    // when active, grey otherwise.
    private fun tabSurface(index: Int, selected: Int, focused: Boolean) = GradientDrawable().apply {
        cornerRadius = px(5).toFloat()
        setColor(if (index == selected) Color.rgb(28, 57, 41) else Color.rgb(35, 39, 42))
        setStroke(if (focused) px(3) else px(1), if (focused) Color.WHITE else if (index == selected) green else Color.rgb(68, 77, 83))
    }

    // Filter button background: green fill when selected, white border only when focused.
    private fun sportSurface(selected: Boolean, focused: Boolean) = GradientDrawable().apply {
        cornerRadius = px(4).toFloat()
        setColor(if (selected) Color.rgb(28, 57, 41) else Color.rgb(25, 29, 33))
        if (focused) setStroke(px(2), Color.WHITE)
    }

    // Ignored while hidden. During a load it is remembered and handled when that load finishes.
    internal fun providerListingsChanged() {
        if (!isShowing) return
        if (running) providerUpdatePending = true else load(false)
    }

    // Marks the load as running, cancels the minute timer and disables Refresh, then prepares
    // channels on the worker.
    private fun load(force: Boolean) {
        if (running) return
        running = true
        scheduleReady = false
        handler.removeCallbacks(refresh)
        updateButton.isEnabled = false
        updateButton.text = "Updating…"
        val start = SystemClock.elapsedRealtime()
        val sourceChannels = channels()
        // With no channels yet in game mode while the host is still loading them, the load is
        // dropped and retried when channels arrive; running is cleared first so the retry is not
        // blocked.
        if (sourceChannels.isEmpty() && cache != null && host.waitingForSportsChannels()) {
            running = false
            host.whenSportsChannelsReady { if (isShowing) load(force) }
            return
        }
        worker.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            val repo = host.repo
            // Keeps only allowed channels, ordered by their group's priority rank.
            val currentChannels = sourceChannels.filter { SportsScope.allowed(it) }
                .sortedBy { GuidePriority.groupRank(repo, it.group) }
            // The next step runs only if the browser is still visible or merely suspended.
            handler.post { if (isShowing || suspendedForPlayback) loadPrepared(force, start, currentChannels) }
        }
    }

    // Tries the caches first; on a full hit it finishes on the main thread, otherwise it runs the
    // full refresh on the worker.
    private fun loadPrepared(force: Boolean, start: Long, currentChannels: List<Channel>) {
        var channels = currentChannels
        var sourceRevision = host.repo.guideRevision
        // The settings key hashes every preference except view-only toggles, so changing filters
        // does not invalidate cached results while other setting changes do.
        val settings = host.repo.prefs.all.filterKeys {
            it != "recent" && it != "last_group" && it != "sports_live_only" &&
                it != "sports_tonight" && it != "sports_games_view" &&
                it != "sports_available_only" && it != "games_available_only" &&
                it != "games_tonight_only"
        }.hashCode()
        val now = System.currentTimeMillis()
        // Cached sections are accepted for up to ten minutes in game view and one minute in guide
        // view; a forced load skips both this and the games cache.
        val cached = if (force) null else cache?.get(channels, sourceRevision, settings, now, if (gamesView) 10 * 60_000L else 60_000L)
        val cachedEvidence = cache?.let { host.sportsEvidenceCache.get(channels, sourceRevision, settings, now, 10 * 60_000L) }
        val cachedGames = host.gamesCache.takeUnless { force }
            ?.get(channels, sourceRevision, settings, now, 10 * 60_000L)
        // Both caches must hit; either miss falls through to the full refresh.
        if (cached != null && cachedGames != null) {
            running = false
            sections = cached
            gameSections = cachedGames
            loaded = true
            scheduleReady = true
            lastLoadMs = SystemClock.elapsedRealtime() - start
            lastLoadedAt = host.gamesCache.timestamp
            updateButton.isEnabled = true
            updateButton.text = "Refresh"
            showSection(section)
            if (isShowing) handler.postDelayed(refresh, 60_000L)
            return
        }
        // Saved matches live in the app's files directory and are checked against the host's
        // current match signature.
        val persisted = SavedSports(File(host.filesDir, "sports-matches-v1.bin"))
        val persistedSignature = host.sportsMatchSignature()
        // Work runs in this order: show saved matches, refresh schedules with an early publish,
        // reconcile assignments, refresh event names, build guide evidence, then build the agenda.
        // Any exception lands in result.
        worker.execute {
            val result = runCatching {
                if (cache != null) {
                    val saved = host.gameSchedules.cached(System.currentTimeMillis())
                    // The saved schedule is published only while no final result exists for this
                    // load.
                    if (saved.games.isNotEmpty() && !scheduleReady) {
                        publishSchedule(persisted, channels, persistedSignature, start, saved, "Saved matches · refreshing…", saved = true)
                    }
                }
                val scoreboardStart = SystemClock.elapsedRealtime()
                val games = if (cache == null) GameSchedules.Snapshot(emptyList(), 0) else {
                    // The callback publishes today's schedule as soon as it is available, before
                    // the rest of the week.
                    host.gameSchedules.refresh(System.currentTimeMillis(), force) { priority ->
                        publishSchedule(persisted, channels, persistedSignature, start, priority,
                            if (priority.failures > 0) "Today partly updated · refreshing the week…" else "Today updated · refreshing the week…")
                    }
                }
                // Manual assignments are reconciled only when every source succeeded and at least
                // one was read, so a partial refresh cannot drop assignments.
                if (cache != null && games.failures == 0 && games.sources > 0) {
                    manual.reconcile(games.games, System.currentTimeMillis())
                }
                val matchingStart = SystemClock.elapsedRealtime()
                var discovered = false
                // When event names changed, channel objects and the guide revision are reread so
                // evidence and cache keys match the renamed guide.
                if (cache != null && host.repo.refreshSportsEventNames(force) > 0) {
                    val freshById = host.repo.channels.associateBy { it.id }
                    channels = channels.map { freshById[it.id] ?: it }
                    sourceRevision = host.repo.guideRevision
                    discovered = true
                    handler.post { host.sportsNamesChanged() }
                }
                // Cached evidence is reused unless names changed; otherwise it is rebuilt and, in
                // game mode, cached.
                val evidence = cachedEvidence?.takeUnless { discovered } ?: SportsSchedule.build(channels, System.currentTimeMillis(), programmes = read)
                if ((cachedEvidence == null || discovered) && cache != null) {
                    host.sportsEvidenceCache.put(channels, sourceRevision, settings, System.currentTimeMillis(), evidence)
                }
                // Evidence is narrowed to the current time and merged with official NFL games,
                // which are fetched only in game mode.
                val eventGuide = SportsSchedule.withOfficial(SportsSchedule.atTime(evidence, System.currentTimeMillis()),
                    channels, if (cache == null) emptyList() else host.nflSchedule.games(System.currentTimeMillis()),
                    System.currentTimeMillis())
                val matchingEnd = SystemClock.elapsedRealtime()
                val schedule = GameAgenda.build(games.games, channels, eventGuide, System.currentTimeMillis())
                // A failed save is ignored; the result is still shown.
                if (cache != null) runCatching { persisted.save(schedule, persistedSignature, System.currentTimeMillis()) }
                lastPhaseTimings = "source=${matchingStart - scoreboardStart}ms " +
                    "guide=${matchingEnd - matchingStart}ms " +
                    "match=${SystemClock.elapsedRealtime() - matchingEnd}ms " +
                    "guideReused=${cachedEvidence != null && !discovered}"
                // The guide sections, game agenda and schedule snapshot are returned together to
                // the main thread.
                Triple(eventGuide, schedule, games)
            }
            // running is cleared before the visibility check, so a later load is possible even
            // when this result is discarded.
            handler.post {
                running = false
                if (!isShowing && !suspendedForPlayback) return@post
                updateButton.isEnabled = true
                updateButton.text = "Refresh"
                result.onSuccess { (value, games, snapshot) ->
                    val loadedAt = System.currentTimeMillis()
                    // Both caches are stored with the same timestamp under the keys this load
                    // used.
                    cache?.put(channels, sourceRevision, settings, loadedAt, value)
                    cache?.let { host.gamesCache.put(channels, sourceRevision, settings, loadedAt, games) }
                    sections = value
                    gameSections = games
                    loaded = true
                    scheduleReady = true
                    lastLoadMs = SystemClock.elapsedRealtime() - start
                    lastLoadedAt = loadedAt
                    // An updated time of 0 means no source data arrived; otherwise the time is
                    // shown, with a note when some sources failed.
                    updateSummary = if (snapshot.updated == 0L) "Schedule unavailable · try Update or Guide"
                    else "Updated ${SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(snapshot.updated))}" +
                        if (snapshot.failures > 0) " · some sources unavailable" else " · ESPN"
                    // Results that arrive while suspended are kept and drawn on resume.
                    if (isShowing) showSection(section) else pendingSections = true
                }
                // On failure the previous sections stay in place; only the status and empty texts
                // change.
                result.onFailure {
                    status.text = "Unable to update Sports. Saved TV guide remains available."
                    empty.text = "Try Refresh or TV guide."
                }
                // A pending provider change triggers an immediate reload in place of the minute
                // timer.
                if (isShowing && providerUpdatePending) {
                    providerUpdatePending = false
                    load(false)
                } else if (isShowing) handler.postDelayed(refresh, 60_000L)
            }
        }
    }

    // Runs on the worker: restores saved channel matches for the games when the signature fits,
    // else tries the college station checks, else builds an agenda with no channels, so games list
    // without stations. The result is applied on the main thread.
    private fun publishSchedule(
        persisted: SavedSports,
        channels: List<Channel>,
        signature: String,
        start: Long,
        games: GameSchedules.Snapshot,
        statusText: String,
        saved: Boolean = false
    ) {
        val now = System.currentTimeMillis()
        val restored = persisted.restore(games.games, channels, signature, now)
        val matched = CollegeStationChecks.restore(host, games.games, channels, now, restored)
            ?: GameAgenda.build(games.games, emptyList(), SportsSchedule.Sections(emptyList(), emptyList(), emptyList()), now)
        handler.post {
            if (!isShowing && !suspendedForPlayback) return@post
            gameSections = matched
            if (restored != null) {
                loaded = true
                // Timing is recorded only for a saved schedule whose matches were restored.
                if (saved) savedViewMs = SystemClock.elapsedRealtime() - start
            }
            if (!saved) priorityViewMs = SystemClock.elapsedRealtime() - start
            // A saved schedule without restored matches says channels are still being matched,
            // overriding the given text.
            updateSummary = if (saved && restored == null) "Saved schedule · matching channels…" else statusText
            if (isShowing) showSection(section) else pendingSections = true
        }
    }

    // Hides the dialog without dismissing it, so the worker and data survive while playback runs;
    // the refresh timer stops and the preview is released.
    internal fun suspendForPlayback() {
        suspendedForPlayback = true
        feedDialog?.dismiss()
        handler.removeCallbacks(refresh)
        host.detachSportsPreview()
        hide()
    }

    // Shows the dialog again, reattaches the preview and draws any results that arrived while
    // hidden.
    internal fun resumeFromPlayback() {
        if (!suspendedForPlayback) return
        suspendedForPlayback = false
        show()
        host.attachSportsPreview(preview)
        if (pendingSections) {
            pendingSections = false
            showSection(section)
        }
        if (entries.isNotEmpty()) {
            list.requestFocus()
            // Focus is requested again after the next layout pass, because the first request can
            // be lost while the window is reappearing.
            handler.post { if (isShowing) list.requestFocus() }
        }
        // Reloads right away when due; otherwise resumes the minute timer.
        if (SportsRefreshPolicy.due(lastLoadedAt, System.currentTimeMillis())) load(false)
        else handler.postDelayed(refresh, 60_000L)
    }

    // Clears the suspended flag first, so later worker posts fail both the visibility and the
    // suspended check and return early. Queued handler work is dropped and the worker is
    // interrupted.
    override fun dismiss() {
        suspendedForPlayback = false
        host.detachSportsPreview()
        feedDialog?.dismiss()
        handler.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        super.dismiss()
    }

    companion object {
        // Rebuilds the adapter and shown together, so a click index always maps into the current
        // filtered list.
        fun assignPickerFilter(search: EditText, shown: Ref.ObjectRef<List<Channel>>, source: List<Channel>, picker: ListView, browser: SportsBrowser) {
            // The trimmed query matches name and group together, ignoring case; an empty query
            // keeps every candidate.
            val query = search.text.toString().trim()
            shown.element = source.filter { query.isEmpty() || "${it.name} ${it.group}".contains(query, true) }
            picker.adapter = ArrayAdapter(browser.host, android.R.layout.simple_list_item_1,
                shown.element.map { "${it.name} · ${it.group}" })
        }
    }
}
