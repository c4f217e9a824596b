/*
 * Shows a full-screen dialog for browsing, playing and managing one profile's YouTube library, and
 * stops working if the active user or lock state changes. show() builds the view and dialog,
 * subscribes to client changes and starts a five-second sync poll. refresh() copies the current
 * section, query, sort and admin flag, reads entries on one background thread, and posts the
 * result back to the main thread, where results from older refreshes are dropped. Menu, video
 * actions and settings open stacked AlertDialogs through protect(), and each handler checks
 * allowed again before it acts. Dismissing the dialog unsubscribes, closes the player and view,
 * and stops the executor.
 */
package com.cyvevo.mytivimate.youtube

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import com.cyvevo.mytivimate.MainActivity
import com.cyvevo.mytivimate.UserProfiles
import com.cyvevo.mytivimate.phoneCode
import java.util.concurrent.Executors

/**
 * profile defaults to the current user's id. dismissed runs last, after the dismiss listener has
 * torn everything down.
 */
class YouTubeFeedUi(
    private val host: MainActivity,
    private val profile: String = host.profiles.user.id,
    private val dismissed: () -> Unit,
) {
    /**
     * One client for this profile carries the store, prefs, status and sync for the whole lifetime
     * of the dialog.
     */
    private val client = YouTubeFeedClient.get(host, profile)

    /**
     * Captured at construction so allowed can detect a user switch: once another user is active,
     * every guarded action becomes a no-op.
     */
    private val openedAs: UserProfiles.User = host.profiles.user

    /**
     * Read live on every access, so losing adult status takes effect at the next check.
     */
    private val admin get() = host.profiles.adult

    /**
     * True only while profiles are unlocked, the opening user is still active, and either that
     * user is adult or the library is their own. Example: a child opening another child's library
     * gives false; an adult opening any profile gives true.
     */
    private val allowed
        get() = !host.profiles.locked && host.profiles.user == openedAs &&
            (admin || host.profiles.user.id == profile)

    /**
     * Non-null and showing is the test that poll, refresh and the async callbacks use to decide
     * whether the UI still exists.
     */
    private var dialog: AlertDialog? = null

    /**
     * Assigned in show(); refresh() returns early until the dialog is showing, so it never reads
     * this before assignment.
     */
    private lateinit var view: YouTubeFeedView

    /**
     * At most one player is tracked; play() detaches and closes the previous one first.
     */
    private var player: YouTubePlayer? = null

    /**
     * The open folder, or null when the section is a fixed filter. It sets where new links go, the
     * source folder for moves, whether "Remove from this folder" appears and whether autoplay gets
     * a queue.
     */
    private var list: FeedList? = null

    /**
     * Either one of the fixed ids ("all", "continue", "unwatched", "watched", "pending") or a
     * folder id.
     */
    private var section = "all"

    private var query = ""

    /**
     * Index into FeedBrowse.sorts, persisted under "sort" and clamped to 0..3 when labelled.
     */
    private var sort = client.prefs.getInt("sort", 0)

    // Bumped on every refresh so results of older background reads are dropped.
    private var generation = 0

    /**
     * A single thread runs reads one at a time in submission order; it is shut down on dismiss.
     */
    private val reads = Executors.newSingleThreadExecutor()

    /**
     * The folder snapshot from the last applied read, used to resolve a tapped navigation id into
     * a FeedList.
     */
    private var folders = emptyList<FeedList>()

    private val main = Handler(Looper.getMainLooper())

    /**
     * Kept as one lambda instance so the exact reference added to client.listeners can be removed
     * on dismiss.
     */
    private val changed: () -> Unit = { refresh() }

    // Keeps syncing the feed while the dialog is on screen.
    private val poll = object : Runnable {
        override fun run() {
            // Stops rescheduling once the dialog is gone, which ends the chain; otherwise it syncs
            // every SYNC_MS (5 s).
            if (dialog != null && dialog!!.isShowing) {
                client.sync()
                main.postDelayed(this, SYNC_MS)
            }
        }
    }

    /**
     * Order matters: refresh() does nothing unless the dialog is showing, so it runs only after
     * dialog.show().
     */
    fun show(videoId: String? = null) {
        client.enable()
        // The trailing lambda handles navigation: firstOrNull yields null for fixed filter ids, so
        // list is cleared outside folders.
        view = YouTubeFeedView(host, ::play, ::actions, ::menu) { id ->
            section = id
            list = folders.firstOrNull { it.id == id }
            refresh()
        }
        dialog = AlertDialog.Builder(host).setView(view).create()
        host.protectDialog(dialog!!)
        dialog!!.setOnDismissListener {
            // Removing all callbacks also drops pending result posts and the poll, so nothing
            // touches the closed view afterwards.
            main.removeCallbacksAndMessages(null)
            client.listeners.remove(changed)
            player?.close()
            view.close()
            reads.shutdownNow()
            dialog = null
            dismissed()
        }
        dialog!!.show()
        // Window size and background are applied after show().
        dialog!!.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        client.listeners += changed
        refresh()
        view.requestFocus()
        main.post(poll)
        // An optional starting video plays only if the client returns an entry for it under the
        // current admin flag.
        if (videoId != null) client.entry(videoId, admin)?.let(::play)
    }

    private fun refresh() {
        val shown = dialog
        if (shown == null || !shown.isShowing) return
        if (!allowed) return
        val step = ++generation
        // Locals freeze the state at call time, so main-thread changes made while the read runs
        // cannot mix into this result.
        val section = section
        val query = query
        val sort = sort
        val admin = admin
        view.title = "${client.label} · YouTube"
        view.status = client.status.orEmpty()
        reads.execute {
            val all = client.entries(admin = admin)
            val lists = client.store.lists()
            // Only a section that matches a folder id reads that folder's entries; fixed filters
            // start from all entries and rely on FeedBrowse.select.
            val entries = if (lists.any { it.id == section }) client.entries(section, admin) else all
            val visible = FeedBrowse.select(entries, section, query, sort)
            // Four fixed filters, then "pending" only for an adult viewing a child library, then
            // one item per folder. Example: three unapproved entries and two folders give seven
            // items, including "Needs approval (3)".
            val menu = listOf(
                "all" to "All videos",
                "continue" to "Continue watching",
                "unwatched" to "Unwatched",
                "watched" to "Watched",
            ) + (if (admin && client.child) {
                listOf("pending" to
                    "Needs approval (${all.count { !it.approved }})")
            } else emptyList()) +
                lists.map { it.id to it.name }
            main.post {
                // The same three checks repeat here because the dialog may close, the user may
                // change, or a newer refresh may start while the read runs.
                if (dialog?.isShowing != true || !allowed || step != generation) return@post
                folders = lists
                view.navigation(menu, section)
                // Falls back to "All videos" when the section is missing from the menu, for
                // example after its folder was deleted.
                val title = menu.firstOrNull { it.first == section }?.second ?: "All videos"
                val order = FeedBrowse.sorts[sort.coerceIn(0, 3)]
                val search = if (query.isBlank()) "" else " · Search: $query"
                // Example: section "unwatched", 12 visible, query "cats" gives "Unwatched · 12
                // videos · <sort label> · Search: cats".
                view.detail = "$title · ${visible.size} videos · $order$search"
                view.loaded(visible)
            }
        }
    }

    private fun publishHome() = client.publishHome()

    /**
     * Returns the dialog after showing it, because the buttons that input() rewires only exist
     * once it is shown.
     */
    private fun protect(value: AlertDialog): AlertDialog = value.also {
        host.protectDialog(it)
        it.show()
    }

    private fun message(title: String, text: String) {
        protect(AlertDialog.Builder(host).setTitle(title).setMessage(text)
            .setPositiveButton("OK", null).create())
    }

    /**
     * A pick is ignored if allowed turned false while the list was open.
     */
    private fun choices(title: String, items: List<String>, selected: (Int) -> Unit) {
        protect(AlertDialog.Builder(host).setTitle(title)
            .setItems(items.toTypedArray()) { _, index -> if (allowed) selected(index) }
            .setNegativeButton("Back", null).create())
    }

    /**
     * The Save listener is replaced after show, so the box stays open when done throws. A failed
     * require shows its message as the field error; success dismisses.
     */
    private fun input(title: String, value: String = "", done: (String) -> Unit) {
        val field = EditText(host).apply {
            setText(value)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
            setPadding(24, 12, 24, 12)
        }
        val box = protect(AlertDialog.Builder(host).setTitle(title).setView(field)
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create())
        box.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // When access has been lost, the box closes without calling done.
            if (!allowed) return@setOnClickListener box.dismiss()
            runCatching { done(field.text.toString().trim()) }
                .onSuccess { box.dismiss() }
                .onFailure { field.error = it.message ?: "Please check this value" }
        }
    }

    /**
     * Choice indices 0 to 5 map to search, sort, add, video options, settings and close; other
     * values do nothing.
     */
    private fun menu(choice: Int) {
        when (choice) {
            // Saving a blank value clears the search, since the detail line and filtering treat a
            // blank query as none.
            0 -> input("Search this library · leave blank to clear", query) {
                query = it
                refresh()
            }
            1 -> choices("Sort videos", FeedBrowse.sorts) {
                sort = it
                client.prefs.edit().putInt("sort", sort).apply()
                refresh()
            }
            2 -> input(if (client.reviewRequired && !admin)
                "Request a YouTube video or playlist" else
                "Add a YouTube video or playlist") { raw ->
                val parsed = YouTubeLink.parse(raw)
                // A link carrying both ids asks which to add. Otherwise the playlist is imported
                // only when there is no video id; for example, a playlist-only link passes true.
                if (parsed.videoId != null && parsed.playlistId != null) {
                    choices("What should be added?", listOf(
                        "This video", "The entire playlist")) {
                        addEntry(raw, it == 1)
                    }
                } else addEntry(raw, parsed.videoId == null)
            }
            3 -> view.current()?.let(::actions) ?: message("Video options",
                "Select a video first. You can delete it, move it to a folder, or change its watched status.")
            4 -> settings()
            5 -> close()
        }
    }

    /**
     * New links go into the open folder by name, or get an empty name outside a folder.
     */
    private fun addEntry(raw: String, importPlaylist: Boolean) {
        client.add(raw, list?.name.orEmpty(), importPlaylist)
        // The approval notice appears whenever reviewRequired is set, whoever added the link.
        if (client.reviewRequired) message("Sent for approval",
            "New videos go to ${client.label}'s Needs approval list. Admin can review them before they appear here.")
    }
    private fun lists() {
        val all = client.store.lists()
        // Index 0 is "Create a folder", so folder indices are shifted by one against the snapshot
        // taken here.
        choices("Folders", listOf("Create a folder") + all.map { it.name }) { index ->
            if (index == 0) input("Folder name") { name ->
                require(name.isNotBlank())
                // ensureList returns the id, and the view switches straight to that folder.
                section = client.store.ensureList(name)
                list = client.store.lists().first { it.id == section }
                refresh()
            } else {
                val folder = all[index - 1]
                // The fourth option exists only for folders with a playlist, so action 3 can only
                // arrive for those.
                choices(folder.name, listOf("Open folder", "Rename folder",
                    "Delete folder · keep its videos") +
                    if (folder.playlist.isNotEmpty())
                        listOf("Check for new videos") else emptyList()) { action ->
                    when (action) {
                        0 -> {
                            list = folder
                            section = folder.id
                            refresh()
                        }
                        1 -> input("Folder name", folder.name) {
                            client.store.renameList(folder.id, it)
                            refresh()
                        }
                        2 -> confirm("Delete folder?",
                            "Videos stay in ${client.label}'s All videos.") {
                            client.store.deleteList(folder.id)
                            // Leaving a deleted folder open would point section at nothing, so the
                            // view falls back to all videos.
                            if (section == folder.id) {
                                section = "all"
                                list = null
                            }
                            refresh()
                        }
                        3 -> client.resync(folder)
                    }
                }
            }
        }
    }

    private fun confirm(title: String, text: String, action: () -> Unit) {
        protect(AlertDialog.Builder(host).setTitle(title).setMessage(text)
            .setPositiveButton("Delete") { _, _ -> if (allowed) action() }
            .setNegativeButton("Cancel", null).create())
    }

    /**
     * Labels and handlers are kept as pairs so the chosen index runs the matching action.
     */
    private fun actions(entry: FeedEntry) {
        if (!allowed) return
        val items = mutableListOf<Pair<String, () -> Unit>>()
        items += "Watch / resume" to { play(entry) }
        items += (if (entry.progress.state == WatchState.WATCHED)
            "Mark unwatched" else "Mark watched") to {
            // mark(true) when the entry is not yet watched, mark(false) when it is, which flips
            // the state.
            client.store.putProgress(entry.video.id,
                entry.progress.mark(entry.progress.state != WatchState.WATCHED))
            refresh(); publishHome()
        }
        items += "Move to folder…" to {
            val folders = client.store.lists()
            choices("Move to folder", listOf("Create a folder") +
                folders.map { it.name }) { choice ->
                if (choice == 0) input("Folder name") { name ->
                    require(name.isNotBlank())
                    // The current folder id is passed as the move source; outside a folder it is
                    // null.
                    client.store.move(entry.video.id, client.store.ensureList(name),
                        list?.id)
                    refresh()
                } else {
                    client.store.move(entry.video.id, folders[choice - 1].id, list?.id)
                    refresh()
                }
            }
        }
        list?.let { current ->
            items += "Remove from this folder" to {
                client.store.removeFromList(entry.video.id, current.id)
                refresh()
            }
        }
        items += "Delete video" to {
            confirm("Delete this video?",
                "Remove ${entry.video.title} from ${client.label}'s library? Other profiles keep their copies.") {
                client.store.remove(entry.video.id)
                refresh()
                publishHome()
            }
        }
        if (admin) {
            if (client.child) items += (if (entry.approved) "Remove approval" else
                "Approve for ${client.label}") to {
                client.store.approve(entry.video.id, !entry.approved)
                refresh()
            }
            items += "Copy to a child's library…" to {
                // The current profile is excluded so an adult cannot copy a video onto the library
                // being viewed.
                val children = host.profiles.children.filter { it.id != profile }
                choices("Copy and approve for", children.map(host.profiles::name)) { choice ->
                    YouTubeFeedClient.get(host, children[choice].id).apply {
                        enable()
                        store.save(listOf(entry.video), null, true)
                        store.approve(entry.video.id, true)
                    }
                    message("Video copied",
                        "${host.profiles.name(children[choice])} has a separate copy and watch history.")
                }
            }
        }
        choices(entry.video.title, items.map { it.first }) { items[it].second() }
    }

    private fun play(first: FeedEntry) {
        if (!allowed) return
        // Fetching the entry again means a video that is no longer visible under the current admin
        // flag will not play.
        client.entry(first.video.id, admin) ?: return
        if (!first.video.available) return message("Video unavailable",
            "YouTube reports that this video is private, removed or unavailable in the embedded player.")
        player?.apply {
            // Clearing player before close makes the old player's close callback fail its identity
            // check, so it cannot clear the new player.
            player = null
            close()
        }
        // Finds the next unwatched, available entry after the current one in folder order, or
        // null. Example: in [a,b,c] with b watched, a leads to c. An id not found gives -1, so the
        // scan starts at the top.
        val following = {
            val queue = client.entries(list?.id, admin)
            queue.drop(queue.indexOfFirst { it.video.id == first.video.id } + 1)
                .firstOrNull { it.progress.state != WatchState.WATCHED && it.video.available }
        }
        // Declared first so the close callback can compare the current player against this exact
        // instance.
        var opened: YouTubePlayer? = null
        // A next-video supplier is passed only inside a folder; play is reused to open whatever
        // comes next.
        opened = YouTubePlayer(host, client, first, following.takeIf { list != null },
            ::play) { if (player === opened) player = null; refresh() }
        player = opened
        opened.show()
    }

    private fun phone() {
        view.status = "Creating a private phone connection…"
        client.connectPhone { result ->
            if (dialog?.isShowing != true || !admin) return@connectPhone
            result.onSuccess { url ->
                val row = phoneCode(host, url, "Scan with your phone’s camera\n\nConnect once, then save videos or playlists from your phone. Links wait safely while the TV is off.\n\nThis code expires in 10 minutes and connects one phone.\n\n$INBOX_URL",
                    "Scan this QR code on your phone to connect GF75")
                // "New code" calls phone() again to request a fresh code.
                protect(AlertDialog.Builder(host)
                    .setTitle("Connect phone · ${client.label}").setView(row)
                    .setPositiveButton("Done", null)
                    .setNeutralButton("New code") { _, _ -> phone() }.create())
            }.onFailure { message("Phone connection", it.message
                ?: "Phone inbox is unavailable. You can still add links on the TV.") }
        }
    }

    /**
     * Rebuilt on each call so labels show current prefs; toggles reopen it so the new state is
     * visible.
     */
    private fun settings() {
        val items = mutableListOf<Pair<String, () -> Unit>>()
        items += "Folders · create, rename, delete" to { lists() }
        items += "Check for new videos" to { client.sync() }
        val next = client.prefs.getBoolean("autoplay", false)
        items += "Autoplay next in folder: ${if (next) "On" else "Off"}" to {
            // Reads the pref again instead of using next, so the flip uses the stored value.
            client.prefs.edit().putBoolean("autoplay", !client.prefs.getBoolean("autoplay", false)).apply()
            settings()
        }
        if (admin) {
            items += "Connect phone to ${client.label}" to { phone() }
            items += "Open another profile's library" to {
                val all = host.profiles.users
                choices("Manage YouTube library", all.map(host.profiles::name)) {
                    host.openYouTube(profileId = all[it].id)
                }
            }
            if (client.child) items += "Admin approval for new videos: ${
                if (client.reviewRequired) "Required" else "Off"}" to {
                // Writes the inverse of client.reviewRequired under a key for this profile, then
                // refreshes the view and reopens settings.
                host.profiles.prefs.edit().putBoolean("youtube_review_$profile",
                    !client.reviewRequired).apply(); refresh(); settings()
            }
            // Adult profiles get advanced settings; child profiles get the phone list instead.
            if (!client.child) items += "Playback, home screen and phone settings" to {
                advancedSettings()
            } else items += "Connected phones" to {
                    client.phones { result -> if (allowed && admin) result.onSuccess { phones ->
                        if (phones.isEmpty()) message("Connected phones", "No phones connected yet.")
                        else choices("Select a phone to revoke", phones.map { it.second }) {
                            client.revoke(phones[it].first) { message("Phone connection", if (it.isSuccess)
                                "Phone disconnected" else "Try again later") }
                        }
                    }.onFailure { message("Connected phones", it.message.orEmpty()) } }}
        }
        choices("${client.label} · YouTube settings", items.map { it.first }) {
            items[it].second()
        }
    }

    private fun advancedSettings() {
        // Only an adult on a non-child library can reach these options.
        if (!admin || client.child) return
        val prefs = client.prefs
        // An empty template means the built-in YouTube player is used.
        val playback = prefs.getString("playback_template", "").orEmpty()
        val labels = listOf(
            "Autoplay next unwatched in a list: ${if (prefs.getBoolean("autoplay", false)) "On" else "Off"}",
            "Playback: ${if (playback.isNotEmpty()) "Custom address" else "YouTube player"}",
            "Google TV home cards: ${if (YouTubeHome(host).enabled()) "On" else "Off"}",
            "Retry imports", "Import status", "Connected phones",
            "Check feed now",
        )
        choices("YouTube Feed settings", labels) { choice -> when (choice) {
            0 -> {
                prefs.edit().putBoolean("autoplay", !prefs.getBoolean("autoplay", false)).apply()
                settings()
            }
            1 -> choices("Playback route", listOf("YouTube player · reliable progress",
                "Set custom HTTPS playback address", "About playback")) { route ->
                when (route) {
                    0 -> { prefs.edit().remove("playback_template").apply(); settings() }
                    1 -> input("Player address with {id} and optional {start}",
                        prefs.getString("playback_template", "").orEmpty()) { value ->
                        YouTubeLink.playbackUrl(value, "M7lc1UVf-VE", 0)
                        prefs.edit().putString("playback_template", value).apply()
                    }
                    2 -> message("YouTube playback", "YouTube controls video availability and ads. The supplied player-host.example address is parked. Custom players must expose an HTML5 video to support resume tracking; the YouTube player supports remote controls and progress directly.")
                }
            }
            // Turning cards off is immediate, while turning them on needs confirmation first.
            2 -> if (YouTubeHome(host).enabled()) {
                prefs.edit().putBoolean("home_cards", false).apply(); publishHome(); settings()
            } else protect(AlertDialog.Builder(host)
                .setTitle("Show videos on the TV home screen?")
                .setMessage("Titles and thumbnails appear outside GF75 profiles. Opening one still requires the Admin PIN when profiles are enabled.")
                .setPositiveButton("Show cards") { _, _ ->
                    prefs.edit().putBoolean("home_cards", true).apply(); publishHome()
                }.setNegativeButton("Cancel", null).create())
            3 -> client.retry()
            4 -> {
                val imports = client.store.imports()
                // Lists at most 30 imports, each showing its url and its error, or its status when
                // the error is blank.
                message("Import status", if (imports.isEmpty()) "All links have been imported." else
                    imports.take(30).joinToString("\n\n") {
                        it.url + "\n" + (it.error.ifBlank { it.status })
                    })
            }
            5 -> client.phones { result ->
                if (dialog?.isShowing != true || !admin) return@phones
                result.onSuccess { phones ->
                    if (phones.isEmpty()) message("Connected phones", "No phones connected yet.")
                    else choices("Select a phone to revoke", phones.map { it.second }) { choice ->
                        client.revoke(phones[choice].first) { status ->
                            if (dialog?.isShowing != true || !admin) return@revoke
                            if (status.isSuccess) message("Phone removed",
                                "That phone can no longer add videos. Scan a new QR code to reconnect.")
                            status.onFailure { error -> message("Phone could not be removed",
                                error.message ?: "Try again when the inbox is available.") }
                        }
                    }
                }
                result.onFailure { message("Connected phones", it.message.orEmpty()) }
            }
            6 -> client.sync()
        } }
    }

    /**
     * Stops the sync poll; resume() removes it before posting again, so only one poll chain runs.
     */
    fun pause() {
        main.removeCallbacks(poll)
        player?.pause()
    }

    fun resume() {
        if (dialog?.isShowing == true) {
            main.removeCallbacks(poll)
            main.post(poll)
            player?.resume()
        }
    }

    /**
     * Dismissing triggers the teardown listener; with no dialog, nothing happens.
     */
    fun close() = dialog?.dismiss() ?: Unit

    private companion object { const val SYNC_MS = 5_000L
        const val INBOX_URL = "feed-inbox.example/feed" }
}
