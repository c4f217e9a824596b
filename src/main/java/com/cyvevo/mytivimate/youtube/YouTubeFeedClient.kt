/*
 * Keeps a per-profile YouTube library filled from two sources, links added on the device and links
 * pulled from a phone inbox service, and resolves them into videos and playlists in a local
 * YouTubeStore. Links are queued in the store first; syncNow() then drains the remote inbox into
 * that queue, imports each queued item through YouTubeMetadata, and refreshes stale playlists on
 * the same pass. Work started here runs on one single-thread executor, while result callbacks and
 * status listeners are posted to the main looper. The running and again flags make overlapping
 * sync() calls collapse into one pass plus at most one follow-up pass.
 */
package com.cyvevo.mytivimate.youtube

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.cyvevo.mytivimate.UserProfiles
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built only through get(), so each application context and profile pair shares one executor and
 * one pair of sync flags.
 */
class YouTubeFeedClient private constructor(private val context: Context, val profile: String) {
    val prefs: SharedPreferences = context.getSharedPreferences(preferences(profile), Context.MODE_PRIVATE)
    /**
     * Every profile other than "adult" counts as a child, which gives it its own database file and
     * possible review gating.
     */
    val child get() = profile != "adult"
    val store = YouTubeStore(context, if (child) "youtube-feed-$profile.db" else "youtube-feed-v1.db", child)
    /**
     * The review flag defaults to true when unset, so a child profile hides unapproved entries
     * until that setting is turned off.
     */
    val reviewRequired get() = child && context.getSharedPreferences("user_profiles", Context.MODE_PRIVATE).getBoolean("youtube_review_$profile", true)
    val label get() = UserProfiles(context).name(UserProfiles.User(profile))
    private val metadata = YouTubeMetadata()
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val running = AtomicBoolean()
    private val again = AtomicBoolean()
    @Volatile var status: String? = "Your videos, saved for later"
        private set

    /**
     * For an adult, reviewRequired is always false, so unapproved entries are included whatever
     * admin is.
     */
    fun entries(list: String? = null, admin: Boolean = false) = store.entries(list = list, includeUnapproved = admin || !reviewRequired)

    fun entry(id: String, admin: Boolean = false) = store.entry(id, includeUnapproved = admin || !reviewRequired)

    /**
     * Only the adult profile publishes to the home screen, and the publish runs on the io
     * executor.
     */
    fun publishHome() {
        if (!child) execute { YouTubeHome(context).publish(store.entries()) }
    }

    val origin get() = "https://feed-inbox.example"

    /**
     * Listeners run only when the text actually changes, so repeated progress messages do not
     * notify again.
     */
    private fun changed(value: String?) {
        if (status == value) return
        status = value
        main.post { listeners.forEach { it() } }
    }

    /**
     * syncNow() does nothing until this flag is stored; apply() writes it asynchronously, but the
     * in-memory preferences already see it.
     */
    fun enable() {
        prefs.edit().putBoolean("enabled", true).apply()
        YouTubeFeedJob.schedule(context)
    }
    fun execute(action: () -> Unit) { io.execute(action) }

    /**
     * Sends body as a JSON POST, with the stored device token unless authenticate is false, and
     * returns the parsed reply; a non-2xx status throws with the server's "error" text or a
     * fallback message.
     */
    private fun request(path: String, body: JSONObject = JSONObject(), authenticate: Boolean = true): JSONObject {
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (authenticate) connection.setRequestProperty("Authorization", "Bearer ${prefs.getString("device_token", "")}")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val success = connection.responseCode in 200..299
            // errorStream can be null; the response then becomes empty, fails to parse and reports
            // the inbox as unavailable.
            val stream = if (success) connection.inputStream else connection.errorStream
            // Responses larger than 1 MiB are rejected.
            val response = stream?.let { input ->
                InputStreamReader(input, Charsets.UTF_8).buffered().use { reader ->
                    val builder = StringBuilder()
                    val buffer = CharArray(4096)
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        // The limit counts chars, not bytes: with 4096-char reads, the read that
                        // would push the total past 1048576 throws IllegalArgumentException.
                        require(builder.length + read <= 1048576)
                        builder.append(buffer, 0, read)
                    }
                    builder.toString()
                }
            } ?: ""
            val json = runCatching { JSONObject(response) }.getOrElse { error("Phone inbox is unavailable. Your local library is safe.") }
            if (!success) error(json.optString("error", "Phone inbox is unavailable. Try again later."))
            return json
        } finally { connection.disconnect() }
    }

    /**
     * The room and device token are created once and kept; each call asks for a new pairing code
     * and returns a link carrying room and code in the fragment.
     */
    fun connectPhone(done: (Result<String>) -> Unit) {
        enable()
        io.execute {
            val result = runCatching {
                var room = prefs.getString("room", null)
                if (room == null) {
                    val created = request("/api/feed/rooms", JSONObject().put("label", "GF75 · $label · ${Build.MODEL}"), authenticate = false)
                    room = created.getString("room")
                    // commit() reports whether the write succeeded, and check() turns a failed
                    // write into a failed Result.
                    check(prefs.edit().putString("room", room).putString("device_token", created.getString("deviceToken")).commit())
                }
                val pairing = request("/api/feed/$room/pairing")
                "$origin/feed/#room=$room&pair=${pairing.getString("pair")}"
            }
            main.post { done(result) }
        }
    }

    /**
     * With no room stored yet, the result is an empty list and no request is sent.
     */
    fun phones(done: (Result<List<Pair<String, String>>>) -> Unit) {
        io.execute {
            val result = runCatching {
                val room = prefs.getString("room", null) ?: return@runCatching emptyList()
                val array = request("/api/feed/$room/phones").getJSONArray("phones")
                (0 until array.length()).map { array.getJSONObject(it).let { item -> item.getString("id") to item.getString("label") } }
            }
            main.post { done(result) }
        }
    }

    fun revoke(id: String, done: (Result<Unit>) -> Unit) {
        io.execute {
            // The reply body is ignored; only success or the thrown error reaches done.
            val result = runCatching { request("/api/feed/${prefs.getString("room", "")}/revoke", JSONObject().put("id", id)); Unit }
            main.post { done(result) }
        }
    }

    fun add(link: String, list: String = "", playlist: Boolean = false) {
        enable()
        store.enqueue(url = link, list = list, playlist = playlist)
        changed("Added to import queue")
        sync()
    }

    fun sync(done: () -> Unit = {}) {
        // Only one sync runs at a time. A caller that loses the race gets done() at once on its
        // own thread, not posted to the main thread; the running sync then runs once more, so
        // work queued after it read the queue is not left waiting.
        again.set(true)
        // Because again was set first, a running pass will see it and run once more after
        // finishing.
        if (!running.compareAndSet(false, true)) {
            done()
            return
        }
        io.execute {
            try {
                // Cleared before the pass starts, so only calls arriving during this pass request
                // a rerun.
                again.set(false)
                syncNow()
            } finally {
                running.set(false)
                // The rerun wins the flag, since running was just cleared, and queues behind this
                // task; done is posted before that rerun runs.
                if (again.getAndSet(false)) sync()
                main.post(done)
            }
        }
    }

    internal fun syncNow() {
        if (!prefs.getBoolean("enabled", false)) return
        val room = prefs.getString("room", null)
        var phoneMessage: String? = null
        if (room != null) {
            // The acknowledgement is sent only after every inbox item is queued, so any failure
            // leaves all of them unacknowledged on the server for a later pass.
            runCatching {
                val inbox = request("/api/feed/$room/inbox").getJSONArray("items")
                val acknowledged = JSONArray()
                for (index in 0 until inbox.length()) {
                    val item = inbox.getJSONObject(index)
                    store.enqueue(item.getString("id"), item.getString("url"), item.optString("list"), item.optBoolean("playlist"))
                    acknowledged.put(item.getString("id"))
                }
                if (acknowledged.length() > 0) request("/api/feed/$room/ack", JSONObject().put("ids", acknowledged))
            }.onFailure { phoneMessage = "Phone inbox is offline; saved videos remain available" }
        }
        var imported = 0
        var checked = false
        store.imports().forEach { item ->
            if (Thread.currentThread().isInterrupted) return
            // Items not in error are always processed; failed ones wait ten minutes (600000 ms),
            // so an item that failed four minutes ago is skipped.
            if (item.status != "error" || System.currentTimeMillis() - item.attempted >= 10 * 60 * 1000) {
                store.importStatus(item.id, "loading")
                changed("Adding shared videos…")
                runCatching {
                    val parsed = YouTubeLink.parse(item.url)
                    val videoId = parsed.videoId
                    // A link counts as a playlist when flagged or when it has no video id; having
                    // neither id throws here and marks the item as an error.
                    if (item.playlist || videoId == null) {
                        val playlistId = requireNotNull(parsed.playlistId)
                        val listId = store.ensureList(item.list.ifBlank { "YouTube playlist" }, playlistId)
                        val playlist = metadata.playlist(playlistId) { n -> changed("Importing playlist · $n videos found") }
                        store.save(playlist.videos, listId)
                        store.playlistStatus(listId, item.list.ifBlank { playlist.title })
                        imported += playlist.videos.size
                    } else {
                        // A blank list name keeps the video out of any list, with listId null.
                        val listId = item.list.takeIf(String::isNotBlank)?.let { store.ensureList(it) }
                        // A placeholder entry is saved first so the video shows while its details
                        // load, then overwritten by the real metadata.
                        if (store.entry(videoId, includeUnapproved = true) == null) {
                            store.save(listOf(FeedVideo(videoId, "Getting video details…")), listId, true, parsed.startSeconds)
                        }
                        changed("Getting video details…")
                        store.save(listOf(metadata.video(videoId)), listId, true, parsed.startSeconds)
                        imported += 1
                    }
                    store.importStatus(item.id, "done")
                }.onFailure { store.importStatus(item.id, "error", it.message ?: "Import failed. Try again later.") }
            }
        }
        // Playlist lists last synced more than six hours ago (21600000 ms) are refreshed.
        store.lists().filter { it.playlist.isNotEmpty() && System.currentTimeMillis() - it.synced > 6 * 60 * 60 * 1000 }.forEach { list ->
            // A pending playlist import for the same playlist already refreshes it.
            if (store.imports().any { it.playlist && runCatching { YouTubeLink.parse(it.url).playlistId == list.playlist }.getOrDefault(false) }) return@forEach
            // The attempt time is stored before fetching, so a failed check also waits 30 minutes
            // before the next try.
            val lastAttempt = prefs.getLong("playlist_attempt_${list.id}", 0L)
            if (System.currentTimeMillis() - lastAttempt < 30 * 60 * 1000) return@forEach
            prefs.edit().putLong("playlist_attempt_${list.id}", System.currentTimeMillis()).apply()
            runCatching {
                val playlist = metadata.playlist(list.playlist) { n -> changed("Checking ${list.name} · $n videos") }
                store.save(playlist.videos, list.id)
                store.playlistStatus(list.id)
                checked = true
            }.onFailure { store.playlistStatus(list.id, error = it.message ?: "Playlist check failed") }
        }
        prefs.edit().putLong("last_check", System.currentTimeMillis()).apply()
        // Home is republished only when this pass imported or refreshed something, and only for
        // the adult profile.
        if ((imported > 0 || checked) && !child) YouTubeHome(context).publish(store.entries())
        val failures = store.imports().count { it.status == "error" }
        // Errors take priority over the offline inbox message, which takes priority over the
        // import count; "Up to date" is shown only when none apply.
        changed(when {
            failures > 0 -> "$failures link${if (failures == 1) "" else "s"} need attention · Settings → Retry imports"
            phoneMessage != null -> phoneMessage
            imported > 0 -> "Added $imported video${if (imported == 1) "" else "s"}"
            else -> "Up to date"
        })
    }

    /**
     * Clearing the attempt times lets every playlist list be checked again on this sync instead of
     * waiting 30 minutes.
     */
    fun retry() {
        store.retry()
        store.lists().filter { it.playlist.isNotEmpty() }.forEach { prefs.edit().remove("playlist_attempt_${it.id}").apply() }
        sync()
    }

    fun resync(list: FeedList) {
        // Queued as a normal playlist import, so the import loop refreshes it and the
        // stale-playlist pass skips it while pending.
        store.enqueue(url = "https://www.youtube.com/playlist?list=${list.playlist}", list = list.name, playlist = true)
        sync()
    }

    companion object {
        private val instances = linkedMapOf<Pair<Context, String>, YouTubeFeedClient>()
        private fun preferences(profile: String) = if (profile == "adult") "youtube_feed" else "youtube_feed_$profile"
        fun profiles(context: Context) = UserProfiles(context).users.map { it.id }
        /**
         * Synchronized so two threads cannot create separate clients for the same profile.
         */
        @Synchronized fun get(context: Context, profile: String = "adult"): YouTubeFeedClient {
            // Throws IllegalArgumentException for a profile id that UserProfiles no longer lists.
            require(profile in profiles(context)) { "This profile no longer exists" }
            // One instance per profile of this application, so the single executor and running flag
            // are shared; the application context is kept to avoid holding an activity.
            return instances.getOrPut(context.applicationContext to profile) { YouTubeFeedClient(context.applicationContext, profile) }
        }
        /**
         * Reads each profile's own preferences file without creating a client.
         */
        fun enabled(context: Context) = profiles(context).filter { context.getSharedPreferences(preferences(it), Context.MODE_PRIVATE).getBoolean("enabled", false) }
    }
}
