/*
 * Holds the app's shared state, which is playlists, the channel list, guide listings, favorites
 * and recent channels, and keeps it in SharedPreferences and in files under filesDir. Playlists
 * are downloaded by importPlaylist and turned into channels by reloadChannels. XMLTV sources are
 * downloaded by updateEpg and read by parseEpg, which also records each source's channel matches
 * in guideMatches. mergeGuides then builds sourceGuides, programmes and resolvedGuides, and
 * baseProgrammesFor picks one listing per channel from them. A saved channel snapshot and a saved
 * guide store let startup skip reparsing. Each guide change increments guideVersion, so caches
 * keyed by the revision miss afterward, and most mutating methods synchronize on the instance.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.util.LruCache
import android.util.Xml
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream

class Repository(private val context: Context) {
    companion object {
        @Volatile private var sharedInstance: Repository? = null
        private const val localsId = "epgshare-us-locals1"
        private const val localsUrl = "https://epgshare01.online/epgshare01/epg_ripper_US_LOCALS1.xml.gz"
        private const val networkSourceId = "epgshare-us-networks"
        private const val networkUrl = "https://epgshare01.online/epgshare01/epg_ripper_US2.xml.gz"

        /**
         * Double-checked creation: the volatile field is read without the lock, then checked again
         * inside the companion's lock, so concurrent callers build at most one instance. The
         * application context is stored, not the caller's context.
         */
        fun shared(context: Context): Repository = sharedInstance ?: synchronized(this) {
            sharedInstance ?: Repository(context.applicationContext).also { sharedInstance = it }
        }
    }

    /**
     * Lazy, so the sports name helper is built only on first use from filesDir.
     */
    private val sportsNames by lazy { SportsEventNames(context.filesDir) }
    private val savedChannels = SavedChannels(File(context.filesDir, "saved-channels-v1.bin"))
    /**
     * Signature of the last snapshot that was written successfully, so saveChannelsSnapshot can
     * skip rewriting an unchanged list; reloadChannels resets it to null when it parses playlists
     * afresh.
     */
    private var savedChannelsSignature: String? = null
    private val nflProvider by lazy { NflProviderGuide(context) }

    /**
     * Returns the snapshot identity only while channels is the same object as completeChannels. A
     * partial list, or one left by importPlaylist (which nulls completeChannels), gives null.
     */
    internal fun channelSnapshotKey(): String? {
        val key = savedChannels.identity
        return if (completeChannels === channels) key else null
    }

    /**
     * Same identity check as channelSnapshotKey, but returns the snapshot's legacy identity.
     */
    internal fun legacyChannelSnapshotKey(): String? {
        val key = savedChannels.legacyIdentity
        return if (completeChannels === channels) key else null
    }

    /** Recompute sports event names and persist the channel snapshot. */
    @Synchronized
    fun refreshSportsEventNames(force: Boolean = false): Int {
        // The list is captured once, so the rename count and the completeness check below compare
        // against the list that existed when the call began.
        val base = channels
        // A copy of playlists is passed, so later changes to the mutable list do not affect the
        // refresh.
        sportsNames.refresh(playlists.toList(), base, force)
        val labeled = sportsNames.apply(base)
        // Counts positions whose name changed by pairing old and new lists. For example, 500
        // channels with 3 renamed sports events return 3.
        val changed = base.zip(labeled).count { (original, next) -> original.name != next.name }
        if (changed > 0) {
            channels = labeled
            // Bumping the revision makes every revision-keyed cache entry miss on its next lookup.
            guideVersion.incrementAndGet()
        }
        // If the list being relabeled was complete, the new list inherits that status so it can
        // still be saved. A partial list stays unsaved.
        if (completeChannels === base) completeChannels = channels
        saveChannelsSnapshot()
        return changed
    }

    /** Save only a complete channel list. */
    private fun saveChannelsSnapshot() {
        // Reference comparison: only a list built from every readable source is written.
        if (completeChannels !== channels) return
        val signature = SavedChannels.signature(context.filesDir, playlists)
        // The signature is recorded only when write reports success, so a failed write is tried
        // again on the next call instead of being skipped as up to date.
        if (signature != savedChannelsSignature &&
            savedChannels.write(signature, channels)) savedChannelsSignature = signature
    }

    @Synchronized
    fun refreshNflProviderGuide(): Boolean = nflProvider.refresh(playlists.toList(), channels).also {
        if (it) guideVersion.incrementAndGet()
    }

    private val savedGuide = SavedGuideStore(File(context.filesDir, "saved-guide-v1.db"))
    private val guideVersion = AtomicLong()

    /**
     * Set while a guide refresh runs inside refreshingGuide. It is volatile so other threads see
     * it without taking the repository lock.
     */
    @Volatile internal var guideUpdating = false
        private set

    /**
     * Inline wrapper whose finally block clears the flag even when the block throws.
     */
    private inline fun <T> refreshingGuide(block: () -> T): T {
        guideUpdating = true
        try {
            return block()
        } finally {
            guideUpdating = false
        }
    }

    /**
     * Callers can compare this counter across calls to tell whether listings may have changed.
     */
    val guideRevision: Long get() = guideVersion.get()
    /**
     * True while listings are read from the saved guide store instead of the in-memory maps;
     * mergeGuides sets it back to false.
     */
    @Volatile internal var savedGuideActive = false
        private set
    /**
     * Set when the saved guide opened only under an older repair version's signature.
     */
    @Volatile internal var savedGuideNeedsUpgrade = false
        private set
    /**
     * True when the last reloadChannels used the saved snapshot instead of parsing the playlist
     * files.
     */
    @Volatile internal var usedSavedChannels = false
        private set
    val prefs: SharedPreferences =
        context.getSharedPreferences("my_tivimate", Context.MODE_PRIVATE)
    /**
     * Order matters: allEpgSources lists playlist sources in this order before extra sources.
     */
    var playlists: MutableList<Playlist> = mutableListOf()
    @Volatile var channels: List<Channel> = emptyList()
    /**
     * Holds the same list object as channels when every playlist was read successfully, and is
     * null otherwise; identity checks against it decide whether the snapshot may be saved.
     */
    private var completeChannels: List<Channel>? = null
    /**
     * Raw rows per source ID as parsed, before time offsets, grouping or sorting.
     */
    private val guideSources = mutableMapOf<String, List<Programme>>()
    /**
     * Per enabled source: XMLTV channel ID to that channel's rows, offset, deduplicated and sorted
     * by start.
     */
    @Volatile private var sourceGuides: Map<String, Map<String, List<Programme>>> = emptyMap()
    private val localsStore = LocalEpgStore(context)
    /**
     * Holds up to 750 local-plus-network merges, keyed by "revision:channelId".
     */
    private val localMerged = LruCache<String, List<Programme>>(750)
    private val networkGuide = NetworkGapGuide(context.filesDir)
    internal val nativeGuides by lazy { NativeGuideManager(this, context.filesDir) }
    /**
     * Holds up to 128 network-gap merges, keyed by revision, the descriptions flag and the network
     * key.
     */
    private val networkMerged = LruCache<String, List<Programme>>(128)
    /**
     * Source ID to (app channel ID to matched XMLTV channel ID). It is concurrent because
     * baseProgrammesFor reads it without the lock while synchronized methods rewrite it.
     */
    private val guideMatches = ConcurrentHashMap<String, Map<String, String>>()
    /**
     * App channel ID to the rows of the first source, in channel-specific order, that lists the
     * channel.
     */
    @Volatile private var resolvedGuides: Map<String, List<Programme>> = emptyMap()

    /**
     * XMLTV channel ID to rows; the first source in sourceGuides with rows for an ID supplies
     * them.
     */
    @Volatile var programmes: Map<String, List<Programme>> = emptyMap()
    val favorites: MutableSet<String>
    val recent: MutableList<String>
    /**
     * Millisecond timings of the last successful network guide update, for display.
     */
    @Volatile internal var lastNetworkTiming = ""
        private set

    init {
        // Favorites and recent are read before load(). An empty stored recent string splits into
        // one blank entry, which is filtered out, leaving an empty list.
        favorites = prefs.getStringSet("favorites", emptySet())!!.toMutableSet()
        recent = prefs.getString("recent", "")!!.split('\n').filter { it.isNotBlank() }.toMutableList()
        load()
    }

    /**
     * Drops both merge caches and bumps the revision, so the next lookup rebuilds with the changed
     * native guide data.
     */
    internal fun nativeGuideChanged() {
        networkMerged.evictAll(); localMerged.evictAll(); guideVersion.incrementAndGet()
    }

    internal fun initializeGuideDefaults() {
        // Nothing is set up until at least one playlist exists.
        if (playlists.isEmpty()) return
        // Applies the daily refresh defaults only when neither refresh setting has ever been
        // stored, so a user's choices are kept.
        if (!prefs.contains("epg_interval") && !prefs.contains("epg_daily_4am")) {
            prefs.edit().putBoolean("epg_daily_4am", true).putInt("epg_interval", 24).apply()
        }
        if (!prefs.contains("epg_locals_priority")) {
            // A first run with playlists adds the US Locals source and gives it priority.
            if (allEpgSources().none { it.id == localsId }) saveEpgSource(Playlist(
                    localsId, "epgshare01 US Locals",
                    "", localsUrl))
            // Writing the priority key marks this setup as done, so later calls skip it even if
            // the user then turns priority off.
            prefs.edit().putBoolean("epg_locals_priority", true).apply()
        }
    }
    /**
     * One JSON layout shared by save and export: id, name, url and epg for each playlist.
     */
    private fun playlistJson() = JSONArray().apply {
        playlists.forEach { source ->
            put(JSONObject().put("id", source.id).put("name", source.name)
                .put("url", source.url).put("epg", source.epg))
        }
    }

    /**
     * Writes asynchronously with apply. Only the first 30 recent IDs are stored; the in-memory
     * list is not trimmed.
     */
    fun save() {
        prefs.edit()
            .putString("playlists", playlistJson().toString())
            .putStringSet("favorites", favorites.toSet())
            .putString("recent", recent.take(30).joinToString("\n"))
            .apply()
    }
    private fun load() {
        // Unparsable stored JSON falls back to an empty array, so the app starts with no
        // playlists.
        val values = runCatching { JSONArray(prefs.getString("playlists", "[]")) }
            .getOrDefault(JSONArray())
        playlists = (0 until values.length()).map {
            val value = values.getJSONObject(it)
            // A missing "epg" field reads as an empty string through optString.
            Playlist(value.getString("id"), value.getString("name"),
                value.getString("url"), value.optString("epg"))
        }.toMutableList()
    }

    /**
     * Extra sources are stored with their XMLTV address under "url" and are rebuilt with it in the
     * epg field and an empty playlist URL. Any entry that fails to parse or has a disallowed ID
     * makes the whole result empty.
     */
    fun extraEpgSources(): List<Playlist> = runCatching {
        val values = JSONArray(prefs.getString("epg_extra_sources", "[]"))
        (0 until values.length()).map {
            val value = values.getJSONObject(it)
            val id = value.getString("id")
            require(Regex("[a-zA-Z0-9-]+").matches(id))
            Playlist(id, value.getString("name"), "", value.getString("url"))
        }
    }.getOrDefault(emptyList())

    /**
     * Playlist sources with a non-blank EPG address come first, in playlist order, followed by
     * extra sources.
     */
    fun allEpgSources(): List<Playlist> = playlists.filter { it.epg.isNotBlank() } + extraEpgSources()
    /**
     * A source counts as enabled unless its enabled preference has been stored as false.
     */
    private fun epgSources() = allEpgSources()
        .filter { prefs.getBoolean("epg_source_enabled_${it.id}", true) }

    // The sample guide's listings come with the app (MainActivity.loadSample): there is no address to download.
    private fun applicableEpgSources() = epgSources().filter { it.id != "sample" }.filter { source ->
        source.id != localsId || channels.any {
            EpgRepair.declaredCountry(it) == "us"
        }
    }

    fun epgSourceStatus(source: Playlist): String {
        // lastModified returns 0 for a missing file, which shows as "Not downloaded".
        val file = File(context.filesDir, "${source.id}.xml")
        val updated = if (file.lastModified() > 0) DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT
        ).format(Date(file.lastModified())) else "Not downloaded"
        // Produces, for example, "Name · Off" on the first line when the source is disabled, then
        // the last update time.
        return "${source.name}${if (prefs.getBoolean(
                "epg_source_enabled_${source.id}", true)) "" else " · Off"}" +
            "\nLast successful update: $updated"
    }

    /** Persist an XMLTV source, either on its playlist or as an extra source. */
    fun saveEpgSource(source: Playlist) {
        // The ID is limited to letters, digits and hyphens because it becomes part of file names
        // and preference keys; the address must start with "http".
        require(Regex("[a-zA-Z0-9-]+").matches(source.id))
        require(source.epg.startsWith("http"))
        if (playlists.any { it.id == source.id }) { // The playlist's own entry takes the location.
            // Only the matching playlist's EPG address changes, and the playlist list is saved
            // right away.
            playlists = playlists.map { if (it.id == source.id) it.copy(epg = source.epg) else it }.toMutableList()
            save()
            return
        }
        // An existing extra source with the same ID is replaced, and the new entry goes to the end
        // of the list.
        val sources = extraEpgSources().filter { it.id != source.id } + source
        val values = JSONArray(sources.map { JSONObject().put("id", it.id)
            .put("name", it.name).put("url", it.epg) })
        prefs.edit().putString("epg_extra_sources", values.toString()).apply()
    }

    /** Remove one EPG source and rebuild without purging unrelated providers or settings. */
    @Synchronized
    fun removeEpgSource(id: String) {
        // Loads the saved source rows first. Otherwise, when nothing is in memory, mergeGuides
        // below would rebuild from an empty map and drop the remaining sources' listings.
        hydrateGuideSources()
        if (playlists.any { it.id == id }) {
            playlists = playlists.map { if (it.id == id) it.copy(epg = "") else it }.toMutableList()
            save()
        } else {
            val values = JSONArray(extraEpgSources().filter { it.id != id }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("url", it.epg)
            })
            prefs.edit().putString("epg_extra_sources", values.toString()).apply()
        }
        // The source's parsed rows are dropped so mergeGuides no longer includes them.
        guideSources.remove(id)
        mergeGuides()
    }

    /** Return the matched US Locals ID, or the channel's own EPG ID. */
    fun guideLocalityKey(c: Channel): String = (if (savedGuideActive)
        savedGuide.localId(c.id) else guideMatches[localsId]?.get(c.id)) ?: c.epgId

    /**
     * The native guide manager fills the base listing for the channel.
     */
    fun programmesFor(c: Channel): List<Programme> = nativeGuides.fill(
        c, baseProgrammesFor(c))
    /**
     * Resolution order: a per-channel source choice, then an explicit ID choice, then NFL slot
     * rows, then the resolved network guide, optionally merged under locals, with network gap
     * filling last.
     */
    internal fun baseProgrammesFor(c: Channel): List<Programme> {
        // Revision and saved-store state are read once, so the cache keys and branch choices in
        // this call agree even if another thread changes them meanwhile.
        val revision = guideRevision
        val saved = savedGuideActive
        // Uses the stored ID override if present, else the channel's EPG ID; getString may return
        // null, hence the empty fallback.
        val key = prefs.getString("epg_channel_id_${c.id}", c.epgId) ?: ""
        val selectedSource = prefs.getString("epg_source_for_channel_${c.id}", "").orEmpty()
        if (selectedSource.isNotBlank()) {
            // US Locals is always read from its indexed store, whether or not the saved guide is
            // active.
            if (selectedSource == localsId) return localsFor(key)
            if (saved) return savedGuide.source(selectedSource, key)
            return sourceGuides[selectedSource]?.get(key) ?: emptyList()
        }
        // Explicit ID choices are exact; do not add network listings.
        if (prefs.contains("epg_channel_id_${c.id}")) {
            return if (saved) savedGuide.merged(key) else programmes[key] ?: emptyList()
        }
        if (NflSlotLabels.parse(c.name) != null) {
            val rows = nflProvider.rows(c)
            // NFL provider rows are used only while at least one of them ends in the future;
            // otherwise resolution continues with the normal guide.
            if (rows.any { it.end > System.currentTimeMillis() }) return rows
        }
        var networksGuide = if (saved)
            // In the saved store, the per-channel resolved listing comes first, and the merged
            // listing by key is the fallback.
            savedGuide.resolved(c.id).ifEmpty { savedGuide.merged(key) }
        else resolvedGuides[c.id] ?: programmes[key] ?: emptyList()
        // Drop a guide whose channel does not fit this channel.
        if (networksGuide.isNotEmpty() && !EpgRepair.compatible(
                c, networksGuide.first().channel)) networksGuide = emptyList()
        if (!prefs.getBoolean("epg_locals_priority", false)) return fillNetworkGaps(c, networksGuide, revision)
        val local = if (saved) savedGuide.localId(c.id) else guideMatches[localsId]?.get(c.id)
        if (local == null || !EpgRepair.compatible(c, local)) return fillNetworkGaps(c, networksGuide, revision)
        // Including the revision means a bump makes old entries miss without explicit eviction.
        // For example, "42:ch7" is ignored once the revision reaches 43.
        val cacheKey = "$revision:${c.id}"
        return localMerged[cacheKey] ?: run {
            // Local guide takes priority.
            val merged = fillNetworkGaps(c, EpgRepair.merge(localsFor(local), networksGuide), revision)
            localMerged.put(cacheKey, merged)
            merged
        }
    }

    private fun fillNetworkGaps(c: Channel, base: List<Programme>, revision: Long): List<Programme> {
        // Returns the base rows unchanged when gap filling is off or the network guide does not
        // accept the channel.
        if (!prefs.getBoolean("epg_network_gaps", true) ||
            !NetworkGapGuide.accepts(c)) return base
        val descriptions = prefs.getBoolean("epg_descriptions", true)
        // The descriptions flag is part of the key, so toggling it selects a different entry
        // instead of reusing stripped or full rows.
        val cacheKey = "$revision:$descriptions:${NetworkGapGuide.key(c)}"
        networkMerged[cacheKey]?.let { return it }
        val fill = networkGuide.rows(c).let {
            // With descriptions off, gap rows keep their times and titles but have empty
            // descriptions.
            if (descriptions) it else it.map { programme -> programme.copy(description = "") }
        }
        return EpgRepair.merge(base, fill).also {
            networkMerged.put(cacheKey, it)
        }
    }

    fun configureNetworkGaps(enabled: Boolean) {
        // Stores the flag, then clears both merge caches and bumps the revision, since either
        // merge may include gap rows.
        prefs.edit().putBoolean("epg_network_gaps", enabled).apply()
        networkMerged.evictAll(); localMerged.evictAll(); guideVersion.incrementAndGet()
    }

    @Synchronized
    internal fun rebuildSavedNetworkMatches(): Boolean {
        // Runs only when gap filling is on and the network guide reports that its matches need
        // rebuilding.
        if (!prefs.getBoolean("epg_network_gaps", true) || !networkGuide.needsRematch())
            return false
        val file = File(context.filesDir, "$networkSourceId.xml")
        if (!file.isFile || channels.none { NetworkGapGuide.accepts(it) }) return false
        return runCatching {
            // Reparses the saved network file. parseEpg records the source's matches in
            // guideMatches, which replace reads next.
            val rows = epgInput(file).use { input ->
                parseEpg(input, Playlist(networkSourceId, "epgshare01 US Networks",
                "", networkUrl), null)
            }
            networkGuide.replace(rows, channels, guideMatches[networkSourceId].orEmpty(),
                file.lastModified())
            networkMerged.evictAll()
            guideVersion.incrementAndGet()
            // Any parse or replace failure returns false and leaves the previous network index in
            // place.
            true
        }.getOrDefault(false)
    }

    @Synchronized
    internal fun updateNetworkGaps(force: Boolean = false, now: Long = System.currentTimeMillis()): String? {
        if (!prefs.getBoolean("epg_network_gaps", true) ||
            channels.none { NetworkGapGuide.accepts(it) }) return null
        val rematched = rebuildSavedNetworkMatches()
        val file = File(context.filesDir, "$networkSourceId.xml")
        val refreshFlag = prefs.getBoolean("epg_daily_4am", false)
        val configured = prefs.getInt("epg_interval", 0)
        // Without an interval or an earlier download, the network guide refreshes daily.
        val interval = if (configured > 0 || file.exists()) configured else 24
        if (!force && !EpgRefreshPolicy.due(interval, file.lastModified(),
                prefs.getLong("epg_network_attempt", 0L), now, refreshFlag)) return if (rematched) "US networks: saved channel matches rebuilt" else null
        // The attempt time is stored before downloading, so a failed attempt is recorded too.
        prefs.edit().putLong("epg_network_attempt", now).apply()
        // Caches are reset once the network guide has been replaced.
        var updated = false
        val candidate = File(context.cacheDir, "network-guide-download")
        val status: String = try {
            val downloadStarted = System.nanoTime()
            // The compressed download, up to 16,777,216 bytes (16 MiB), goes to a cache file;
            // epgInput handles gzip when it is read.
            download(networkUrl, 16777216L, candidate, decompress = false)
            val downloaded = System.nanoTime()
            val source = Playlist(networkSourceId, "epgshare01 US Networks", "", networkUrl)
            val rows = epgInput(candidate).use { input -> parseEpg(input, source, null) }
            val parsed = System.nanoTime()
            networkGuide.replace(rows, channels, guideMatches[networkSourceId].orEmpty(), now)
            updated = true
            // The saved file is replaced only after the new rows were indexed, so a failed
            // download or parse keeps the previous file.
            Files.move(candidate.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            lastNetworkTiming = "download=${(downloaded - downloadStarted) / 1_000_000}ms; parse=${(parsed - downloaded) / 1_000_000}ms; index=${(System.nanoTime() - parsed) / 1_000_000}"
            "US network gaps updated"
        } catch (error: Throwable) {
            "US network update unavailable; saved listings retained"
        }
        candidate.delete()
        // The network matches were needed only by replace and are dropped afterward.
        guideMatches.remove(networkSourceId)
        if (updated) {
            networkMerged.evictAll(); localMerged.evictAll(); guideVersion.incrementAndGet()
        }
        // The status is stored whether the update succeeded or failed.
        prefs.edit().putString("epg_network_status", status).apply()
        return status
    }

    private fun localsFor(id: String): List<Programme> {
        // Returns nothing when US Locals is disabled or not configured as a source.
        if (!prefs.getBoolean("epg_source_enabled_$localsId", true)) return emptyList()
        if (allEpgSources().none { it.id == localsId }) return emptyList()
        // Indexed rows keep large local guides out of normal app memory.
        val offset = prefs.getInt("epg_source_offset_$localsId", 0) * 60_000L
        // A store failure yields an empty listing instead of an exception.
        val values = try { localsStore.programmes(id) } catch (e: Exception) { emptyList() }
        return if (offset == 0L) values else values.map {
            it.copy(start = it.start + offset, end = it.end + offset)
        }
    }

    // Gzip-compressed guides are detected by their magic bytes.
    private fun epgInput(file: File): InputStream {
        // mark(2) followed by two reads and reset lets the header be inspected without consuming
        // it; 31 and 139 are the gzip header bytes 0x1f 0x8b.
        val buffered = file.inputStream().buffered(65_536)
        buffered.mark(2)
        val first = buffered.read(); val second = buffered.read(); buffered.reset()
        val source = if (first == 31 && second == 139) {
            // If the gzip header cannot be read, the buffered file stream is closed here, because
            // the caller never receives a stream to close.
            try { GZIPInputStream(buffered, 65_536) } catch (e: IOException) { buffered.close(); throw e }
        } else buffered
        return EpgInputStream(object : FilterInputStream(source) {})
    }

    @Synchronized
    fun configureLocals(enabled: Boolean) {
        // Loads saved rows first so the merge below keeps other sources' listings.
        hydrateGuideSources()
        if (allEpgSources().none { it.id == localsId }) saveEpgSource(Playlist(
            localsId, "epgshare01 US Locals", "", localsUrl))
        // Enabling or disabling locals also sets its priority to the same value.
        prefs.edit().putBoolean("epg_source_enabled_$localsId", enabled)
            .putBoolean("epg_locals_priority", enabled).apply()
        mergeGuides()
    }

    /** Read the channel directory and stop at the first programme. */
    @Throws(IOException::class, XmlPullParserException::class)
    fun epgDirectory(source: Playlist): Map<String, String> {
        // A source that has not been downloaded yields an empty directory.
        val file = File(context.filesDir, "${source.id}.xml")
        if (!file.exists()) return emptyMap()
        return epgInput(file).use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            // Maps XMLTV channel ID to its display name, in file order. A channel without a
            // display name maps to its own ID, and when there are several names the last one wins.
            val directory = linkedMapOf<String, String>()
            var channelId = ""
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                    "channel" -> {
                        channelId = parser.getAttributeValue(null, "id").orEmpty()
                        directory[channelId] = channelId
                    }
                    "programme" -> break
                    "display-name" -> if (channelId.isNotEmpty())
                        directory[channelId] = parser.nextText()
                }
                if (parser.eventType == XmlPullParser.END_TAG && parser.name == "channel")
                    channelId = ""
                parser.next()
            }
            directory
        }
    }

    fun reloadCache() {
        // Channels are reloaded before the guide, since guide resolution reads the channel list.
        reloadChannels(); reloadGuideCache()
    }

    /** Cached provider catalogue names for NFL slot channels. */
    private fun nflLabelsFile(playlistId: String) = File(context.filesDir, "$playlistId.nfl-labels.json")

    private fun applyNflLabels(rows: List<Channel>): List<Channel> {
        // Reads each playlist's cached labels; a missing or malformed file gives null for that
        // playlist.
        val labels = playlists.associate { it.id to runCatching {
            JSONObject(nflLabelsFile(it.id).readText()).getJSONObject("labels")
        }.getOrNull() }
        // Without any cached labels, the same list object is returned unchanged.
        if (labels.values.all { it == null }) return rows
        return rows.map { channel ->
            if (!channel.name.trimStart().startsWith("NFL", ignoreCase = true)) return@map channel
            // The catalogue key is the URL's last path segment without its extension. For example,
            // ".../12345.ts" gives "12345".
            val vodId = (Uri.parse(channel.url).lastPathSegment ?: "").substringBeforeLast('.')
            val server = labels[channel.playlist]?.optString(vodId).orEmpty()
            // A name is replaced only when both the current and catalogue names parse as NFL slot
            // labels and differ.
            if (NflSlotLabels.parse(channel.name) != null &&
                NflSlotLabels.parse(server) != null &&
                channel.name != server) channel.copy(name = server) else channel
        }
    }

    /** Fetch and cache NFL slot names from the provider catalogue. */
    @Synchronized
    fun refreshNflLabels(force: Boolean = false): Int {
        val base = channels
        for (source in playlists.toList()) {
            val cache = nflLabelsFile(source.id)
            val age = System.currentTimeMillis() - cache.lastModified()
            // A cache younger than six hours (21,600,000 ms) is kept unless forced. A modification
            // time in the future gives a negative age, which falls outside the range and causes a
            // refetch.
            if (!force && cache.exists() && age in 0 until 21_600_000L) continue
            val uri = Uri.parse(source.url)
            val user = uri.getQueryParameter("username"); val pass = uri.getQueryParameter("password")
            // Only playlists whose URL ends in get.php and carries both username and password have
            // a catalogue to query.
            if ((uri.lastPathSegment != "get.php") || user == null || pass == null) continue
            // A failure for one playlist is swallowed so the others are still processed, and that
            // playlist's old cache is kept.
            runCatching {
                // The catalogue request goes to player_api.php in the same directory as get.php,
                // with the same credentials and action get_live_streams.
                val api = uri.buildUpon().path((uri.path ?: "").substringBeforeLast('/') +
                    "/player_api.php").clearQuery().appendQueryParameter("username", user)
                    .appendQueryParameter("password", pass).appendQueryParameter(
                        "action", "get_live_streams").build().toString()
                val connection = connection(api); val labels = JSONObject()
                try {
                    require(connection.responseCode in 200..299)
                    connection.inputStream.bufferedReader().use { catalogue ->
                        JsonReader(catalogue).use { input ->
                        input.beginArray()
                        // The response is streamed item by item; fields other than name and
                        // stream_id are skipped.
                        while (input.hasNext()) {
                            var name = ""; var id = ""
                            input.beginObject(); while (input.hasNext()) when (input.nextName()) {
                                "name" -> name = input.nextString()
                                "stream_id" -> id = input.nextString()
                                else -> input.skipValue()
                            }
                            input.endObject()
                            // Only entries whose name parses as an NFL slot and that have an ID
                            // are kept.
                            if (NflSlotLabels.parse(name) != null && id.isNotBlank())
                                labels.put(id, name)
                        }
                        input.endArray()
                    }
                    }
                    // An empty result fails here, so an existing cache is not replaced by an empty
                    // one.
                    require(labels.length() > 0)
                    val temporary = File(cache.path + ".tmp")
                    temporary.writeText(JSONObject().put("labels", labels).toString())
                    // Written to a temporary file and moved over the cache, so readers see either
                    // the old file or the new one.
                    Files.move(temporary.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } finally { connection.disconnect() }
            }
        }
        val labeled = applyNflLabels(base)
        val changed = base.zip(labeled).count { (old, new) -> old.name != new.name }
        if (changed > 0) {
            channels = labeled
            guideVersion.incrementAndGet()
        }
        if (completeChannels === base) completeChannels = channels
        saveChannelsSnapshot()
        return changed
    }

    @Synchronized
    fun reloadChannels(useSaved: Boolean = true) {
        val signature = SavedChannels.signature(context.filesDir, playlists)
        // The saved snapshot is used only when its signature matches the current playlists and
        // their files.
        val trusted = if (useSaved) savedChannels.read(signature) else null
        if (trusted != null) {
            channels = trusted
            completeChannels = trusted
            usedSavedChannels = true
            savedChannelsSignature = signature
            return
        }
        usedSavedChannels = false; savedChannelsSignature = null
        var complete = true
        // Each playlist's file is parsed, reusing ParsedCache when it has an entry. A source that
        // fails contributes no channels and marks the list incomplete.
        channels = playlists.flatMap { source ->
            runCatching {
                val file = File(context.filesDir, source.id + ".m3u")
                ParsedCache.channels(file) ?: PlaylistParser.parse(
                    file.readText(), source.url, source.id).also {
                    ParsedCache.channels(file, it)
                }
            }.getOrElse { complete = false; emptyList() } }
        // NFL catalogue names are applied before sports event names.
        channels = sportsNames.apply(applyNflLabels(channels))
        // A list with an unreadable source is shown but never saved as complete.
        completeChannels = if (complete) channels else null
        if (complete) saveChannelsSnapshot()
    }

    /**
     * Summarises the settings that change parsed guide output. For example, "repair-v9:1:true:"
     * followed by a hash of the sorted explicit channel ID choices.
     */
    private fun guidePolicy(repairVersion: Int = 9) =
        "repair-v$repairVersion:${prefs.getInt("epg_past_days", 1)}:" +
            "${prefs.getBoolean("epg_descriptions", true)}:" +
            prefs.all.filterKeys { it.startsWith("epg_channel_id_") }
                .toSortedMap().toString().hashCode()

    /**
     * Hashes the policy, every epg_source_ preference and the locals priority, each enabled
     * source's XMLTV file size and time, and each playlist file's size and time. A change in any
     * of them gives a new signature, so an older saved guide no longer opens.
     */
    private fun savedGuideSignature(repairVersion: Int = 9): String {
        val value = buildString {
            append("saved-guide-v1:").append(guidePolicy(repairVersion))
            append(prefs.all.filterKeys {
                it.startsWith("epg_source_") || it == "epg_locals_priority"
            }.toSortedMap())
            epgSources().forEach {
                val file = File(context.filesDir, "${it.id}.xml")
                append(listOf(it.id, it.epg, file.length(), file.lastModified()))
            }
            playlists.forEach {
                val file = File(context.filesDir, it.id + ".m3u")
                append(listOf(it.id, it.url, file.length(), file.lastModified()))
            }
        }
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    @Synchronized @Throws(NoSuchAlgorithmException::class)
    fun openSavedGuide(): Boolean {
        // Merge caches are cleared first, because they may hold rows from whichever guide was
        // active before.
        networkMerged.evictAll(); localMerged.evictAll()
        // Listings already in memory take precedence, and the saved store is not opened.
        if (programmes.isNotEmpty()) return true
        savedGuideActive = savedGuide.open(savedGuideSignature())
        // Falls back to older repair versions, tried in the order 8, 7, 6, 5; the first that opens
        // is used and flagged for upgrade.
        val older = if (savedGuideActive) null else listOf(8, 7, 6, 5).firstNotNullOfOrNull { repair ->
            if (savedGuide.open(savedGuideSignature(repair))) repair else null
        }
        savedGuideNeedsUpgrade = older != null
        savedGuideActive = savedGuideActive || older != null
        if (savedGuideActive) guideVersion.incrementAndGet()
        return savedGuideActive
    }

    private fun saveGuideSnapshot() {
        runCatching {
            val signature = savedGuideSignature()
            // Whole days since the epoch in UTC, so the snapshot is rewritten at most once per day
            // for the same signature.
            val day = System.currentTimeMillis() / 86_400_000L
            // Any failure while saving is swallowed, since the in-memory guide is already usable.
            if (!savedGuide.isCurrent(signature, day)) savedGuide.replace(
                signature, day, sourceGuides, resolvedGuides,
                guideMatches[localsId].orEmpty())
        }
    }

    private fun hydrateGuideSources() {
        // Does nothing when rows are already in memory or when no enabled source has a downloaded
        // file.
        if (guideSources.isNotEmpty()) return
        // Load from saved source files only when at least one exists.
        if (epgSources().none { File(context.filesDir, "${it.id}.xml").exists() }) return
        // Reuses the saved parse day and skips writing a snapshot, because this only restores rows
        // for an edit.
        reloadGuideCache(allowSavedDay = true, saveSnapshot = false)
    }

    @Synchronized
    fun reloadGuideCache(allowSavedDay: Boolean = false, saveSnapshot: Boolean = true) {
        // Invalidate reusable indexes when the guide policy changes.
        val policy = guidePolicy()
        // When the policy has changed, every source's parsed cache is dropped, because its rows
        // were built under the old settings.
        if (prefs.getString("epg_index_policy", "1:true") != policy) {
            allEpgSources().forEach {
                ParsedCache.invalidate(File(context.filesDir, "${it.id}.xml"))
            }
            prefs.edit().putString("epg_index_policy", policy).apply()
        }
        var failed = false
        val loaded = epgSources().associate { source ->
            source.id to runCatching {
                val file = File(context.filesDir, "${source.id}.xml")
                val matches =
                    File(file.path + ".matches")
                // US Locals is streamed to the indexed store instead.
                val cached = if (source.id == localsId) null else
                    ParsedCache.programmes(file, allowSavedDay)
                // Saved matches are used only if they were written for this exact file size,
                // modification time and policy.
                val savedMatches = runCatching {
                    val value = JSONObject(matches.readText())
                    require(value.getLong("length") == file.length() &&
                        value.getLong("modified") == file.lastModified() &&
                        value.optString("policy") == policy)
                    value.getJSONObject("matches").let { values ->
                        values.keys().asSequence().associateWith { id -> values.getString(id) }
                    }
                }.getOrNull()
                if (source.id == localsId) {
                    // Locals reuses its indexed store when both the store and valid matches exist;
                    // otherwise rows are streamed from the file into the store and the matches are
                    // saved.
                    if (savedMatches != null && localsStore.exists()) {
                        guideMatches[source.id] = savedMatches
                    } else {
                        localsStore.replace { row -> epgInput(file).use {
                            parseEpg(it, source, row) } }
                        saveMatches(file, source.id)
                    }
                    return@runCatching emptyList<Programme>()
                }
                // A cached parse is used only together with valid matches. Otherwise the file is
                // reparsed, and both the parse cache and the matches file are refreshed.
                if (cached != null && savedMatches != null) {
                    guideMatches[source.id] = savedMatches
                cached
                } else {
                    epgInput(file).use { parseEpg(it, source) }.also {
                        ParsedCache.programmes(file, it); saveMatches(file, source.id)
                    }
                }
            }.getOrElse { failed = true; guideSources[source.id].orEmpty() }
        }
        // While the saved guide is active, a failed reload throws before any in-memory state is
        // replaced, so the saved guide stays in use.
        if (failed && savedGuideActive)
            error("Saved guide retained; background reload failed")
        guideSources.clear(); guideSources.putAll(loaded)
        // The snapshot is written only when every source loaded.
        mergeGuides(); if (!failed && saveSnapshot) saveGuideSnapshot()
    }

    /** Persist the channel matches next to the guide file. */
    private fun saveMatches(file: File, sourceId: String) {
        val target = File(file.path + ".matches")
        val temporary = File(target.path + ".tmp")
        val payload = JSONObject().put("length", file.length())
            .put("modified", file.lastModified())
            .put("policy", prefs.getString("epg_index_policy", "")
                .orEmpty())
            .put("matches", JSONObject(guideMatches[sourceId].orEmpty()))
        temporary.writeText(payload.toString())
        // Temporary file and move, so a reader never sees a half-written matches file.
        Files.move(temporary.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING)
    }

    @Synchronized
    private fun mergeGuides() {
        val active = epgSources()
        val activeIds = active.map { it.id }.toSet()
        // Only enabled sources take part in the merged guide.
        sourceGuides = guideSources.filterKeys { it in activeIds }.mapValues { (sourceId, rows) ->
            val offset = prefs.getInt("epg_source_offset_$sourceId", 0) * 60_000L
            rows.map { if (offset == 0L) it else
                it.copy(start = it.start + offset, end = it.end + offset) }
                .groupBy { it.channel }
                .mapValues { (_, channelRows) -> channelRows.distinct().sortedBy { it.start } }
        }
        // The first source listing a channel wins.
        programmes = LinkedHashMap<String, List<Programme>>().apply {
            // Sources are visited in guideSources' insertion order, and putIfAbsent keeps the
            // first non-empty listing for each ID.
            sourceGuides.values.forEach { guide ->
                guide.forEach { (key, rows) -> if (rows.isNotEmpty()) putIfAbsent(key, rows) }
            }
        }
        val localsFirst = prefs.getBoolean("epg_locals_priority", false)
        val resolved = HashMap<String, List<Programme>>()

        // Both merge caches are cleared because the maps they were built from are being replaced.
        localMerged.evictAll(); networkMerged.evictAll()
        // Source order depends only on the channel's playlist, so resolve it once per playlist.
        val orderedByPlaylist = channels.map { it.playlist }.distinct().associateWith { playlistId ->
            active.sortedBy { it.id != playlistId }
        }
        channels.forEach { channel ->
            val rows = orderedByPlaylist[channel.playlist].orEmpty()
                .asSequence()
                .filterNot { localsFirst && it.id == localsId }
                .map {
                    // Uses the source's matched ID for the channel, else the channel's EPG ID, and
                    // takes the first source with rows.
                    val id = guideMatches[it.id]?.get(channel.id) ?: channel.epgId
                    sourceGuides[it.id]?.get(id).orEmpty()
                }
                .firstOrNull { it.isNotEmpty() }.orEmpty()
            if (rows.isNotEmpty()) resolved[channel.id] = rows
        }
        resolvedGuides = resolved
        // In-memory maps are now the source of truth, so the saved store is no longer used.
        savedGuideActive = false
        savedGuideNeedsUpgrade = false
        guideVersion.incrementAndGet()
    }

    private fun connection(url: String): HttpURLConnection {
        // Only http and https addresses are accepted.
        require(url.startsWith("http://") || url.startsWith("https://")) {
            "Enter an http or https URL."
        }
        // Waits up to 15 s to connect and 20 s per read, follows redirects, and sends the stored
        // user agent or the default one.
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", prefs.getString("agent", "my_tivimate/0.1")!!)
            instanceFollowRedirects = true
        }
    }

    private fun download(url: String, maxBytes: Long, target: File, decompress: Boolean = true) {
        val connection = connection(url)
        try {
            require(connection.responseCode in 200..299) {
                "Server returned HTTP ${connection.responseCode}. Check the address and provider account."
            }
            connection.inputStream.buffered().use { source ->
                source.mark(2)
                val first = source.read(); val second = source.read(); source.reset()
                val input = if (decompress && first == 31 && second == 139) GZIPInputStream(source) else source
                target.outputStream().use { output ->
                    val buffer = ByteArray(16_384); var total = 0L
                    while (true) {
                        val count = input.read(buffer); if (count < 0) break
                        // The limit counts bytes written, which are decompressed bytes when
                        // unpacking. The copy stops with an error as soon as the total passes
                        // maxBytes.
                        total += count; require(total <= maxBytes) { "Source exceeds the supported size limit." }
                        output.write(buffer, 0, count)
                    }
                }
            }
        } catch (error: Exception) {
            // A partial target file is deleted before the error is rethrown; the connection is
            // closed in every case.
            target.delete(); throw error
        } finally { connection.disconnect() }
    }

    @Synchronized
    fun importPlaylist(input: Playlist): Playlist {
        // EPG IDs from before the import, compared afterward to decide whether parsed guides must
        // be rebuilt.
        val oldKeys = channels.map { it.epgId }.toSet()
        val temporary = File(context.cacheDir, "playlist-download")
        val initialUrl = Uri.parse(input.url)
        // A get.php URL with username and password is converted from the provider's API into an
        // M3U file; other URLs are downloaded directly, up to 32 MiB.
        if (initialUrl.lastPathSegment == "get.php" &&
            initialUrl.getQueryParameter("username") != null &&
            initialUrl.getQueryParameter("password") != null) importXtream(initialUrl, temporary)
        else download(input.url, 32L * 1024 * 1024, temporary)
        val text = temporary.readText()
        val parsed = PlaylistParser.parse(text, input.url, input.id)
        require(parsed.isNotEmpty()) { "No HTTP stream channels found in the playlist." }
        // A blank EPG address is replaced by the one declared in the playlist text.
        val source = input.copy(epg = input.epg.ifBlank { PlaylistParser.epgUrl(text) })
        temporary.copyTo(File(context.filesDir, source.id + ".m3u"), overwrite = true)
        temporary.delete()
        // Deletes this playlist's cached NFL labels so they are fetched again for the new
        // channels.
        nflLabelsFile(source.id).delete()
        playlists.removeAll { it.id == source.id }
        // The playlist is removed and added again, so a re-imported playlist moves to the end.
        playlists.add(source)
        channels = channels.filterNot { it.playlist == source.id } + parsed
        ParsedCache.channels(File(context.filesDir, source.id + ".m3u"), parsed)
        val changed = channels.mapTo(HashSet()) { it.epgId } != oldKeys
        // parseEpg keeps only programmes for known IDs, so a changed ID set invalidates every
        // source's parsed cache.
        if (changed) allEpgSources().forEach { ParsedCache.invalidate(File(context.filesDir, "${it.id}.xml")) }
        save()
        // The new list mixes imported and previously loaded channels, so it is not treated as
        // complete or saved until a full reload.
        completeChannels = null
        return source
    }

    private fun importXtream(uri: Uri, target: File) {
        val base = uri.buildUpon().path((uri.path ?: "").substringBeforeLast('/') + "/")
            .clearQuery().build().toString().trimEnd('/')
        val user = uri.getQueryParameter("username").orEmpty()
        val pass = uri.getQueryParameter("password").orEmpty()
        fun api(action: String) = Uri.parse("$base/player_api.php").buildUpon()
            .appendQueryParameter("username", user).appendQueryParameter("password", pass)
            .appendQueryParameter("action", action).build().toString()
        // Double quotes become single quotes and line breaks become spaces, so a value cannot end
        // an attribute or an M3U line early.
        fun clean(value: String) = value.replace('"', '\'').replace('\n', ' ').replace('\r', ' ')
        // Provider values may be strings, booleans or nulls.
        fun JsonReader.value(): String = when (peek()) {
            JsonToken.NULL -> { nextNull(); "" }
            JsonToken.BOOLEAN -> nextBoolean().toString()
            else -> nextString()
        }

        // The category list and the raw stream list are downloaded to cache files, with limits of
        // 8 MiB and 128 MiB.
        val categories = File(context.cacheDir, "xtream-categories")
        val rawStreams = File(context.cacheDir, "xtream-streams")
        try {
        download(api("get_live_categories"), 8L * 1024 * 1024, categories)
        val groups = JSONArray(categories.readText()).let { json ->
            (0 until json.length()).associate {
                val item = json.getJSONObject(it)
                // Category ID to name; a missing name becomes "Ungrouped".
                item.optString("category_id") to item.optString("category_name", "Ungrouped")
            }
        }
        download(api("get_live_streams"), 128L * 1024 * 1024, rawStreams)
        target.bufferedWriter().use { output ->
            output.appendLine("#EXTM3U")
            JsonReader(rawStreams.inputStream().reader()).use { streams ->
                streams.beginArray()
                while (streams.hasNext()) {
                    var id = ""; var epgId = ""; var logo = ""; var category = ""; var title = ""
                    var archive = false; var catchupDays = 0
                    streams.beginObject()
                    while (streams.hasNext()) when (streams.nextName()) {
                        "stream_id" -> id = streams.value()
                        "epg_channel_id" -> epgId = streams.value()
                        "stream_icon" -> logo = streams.value()
                        "category_id" -> category = groups[streams.value()] ?: "Ungrouped"
                        "name" -> title = streams.value()
                        "tv_archive" -> archive = streams.value().let { it == "1" || it == "true" }
                        "tv_archive_duration" -> catchupDays = streams.value().toIntOrNull()?.coerceIn(0, 30) ?: 0
                        else -> streams.skipValue()
                    }
                    streams.endObject()
                    // Streams without an ID are skipped because no playback URL can be built.
                    if (id.isBlank()) continue
                    output.appendLine("#EXTINF:-1 tvg-id=\"" + clean(epgId) + "\" tvg-logo=\"" + clean(logo) +
                        "\" group-title=\"" + clean(category) + "\" catchup=\"" + (if (archive) "xtream" else "") +
                        "\" catchup-days=\"" + (if (archive) catchupDays else 0) + "\"," + clean(title))
                    // The playback URL uses the encoded credentials and stream ID under /live/.
                    output.appendLine("$base/live/${Uri.encode(user)}/${Uri.encode(pass)}/${Uri.encode(id)}" + ".ts")
                }
                streams.endArray()
            }
        }
        // The intermediate files are deleted on success and on failure.
        categories.delete(); rawStreams.delete()
        } catch (error: Throwable) { categories.delete(); rawStreams.delete(); throw error }
    }

    @Synchronized
    fun updateEpg(p: Playlist) = refreshingGuide { updateEpg(p, true) }

    /**
     * Returns at once for a blank address. Pass publish false when several sources are updated, so
     * the caller merges once.
     */
    private fun updateEpg(p: Playlist, publish: Boolean) {
        if (p.epg.isBlank()) return
        // Loads saved rows so the later merge keeps other sources' listings.
        hydrateGuideSources()
        // The attempt time is stored before downloading, so failures are counted as attempts.
        prefs.edit().putLong("epg_last_attempt_${p.id}", System.currentTimeMillis()).apply()
        val temporary = File(context.cacheDir, "epg-download")
        download(p.epg, 128L * 1024 * 1024, temporary, decompress = false)
        val output = File(context.filesDir, "${p.id}.xml")
        // Keep the current matches so a failed update can restore them.
        val previousMatches = guideMatches[p.id]
        try {
            val programmes = if (p.id == localsId) {
                // The new source file is still the temporary download here.
                localsStore.replace { row -> epgInput(temporary).use {
                    parseEpg(it, p, row) } }
                emptyList()
            } else {
                epgInput(temporary).use { parseEpg(it, p) }
            }
            // A non-locals source with no usable rows fails here, before the saved file is
            // replaced.
            require(programmes.isNotEmpty() || p.id == localsId) { "No usable guide listings; previous cache retained" }
            // The download becomes the saved file only after parsing succeeded.
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING)
            if (p.id != localsId) ParsedCache.programmes(output, programmes)
            saveMatches(output, p.id)
            guideSources[p.id] = programmes
            if (publish) {
                mergeGuides(); saveGuideSnapshot()
            }
        } catch (error: Exception) {
            // Restores the matches from before the update, or removes them if there were none.
            if (previousMatches == null) guideMatches.remove(p.id) else guideMatches[p.id] = previousMatches
            throw error
        } finally {
            // After a successful move the temporary file no longer exists, so this delete matters
            // only on failure.
            temporary.delete()
        }
    }

    /**
     * A single pass over the XMLTV stream. When receive is given, rows are handed to it and the
     * returned list stays empty. The source's channel matches are always stored in guideMatches.
     */
    private fun parseEpg(
        input: InputStream,
        source: Playlist,
        receive: ((Programme) -> Unit)? = null,
        now: Long = System.currentTimeMillis()
    ): List<Programme> {
        val parsed = ArrayList<Programme>()
        var channelId = ""; var start = 0L; var stop = 0L; var title = ""; var description = ""; var active = false
        val matchNames = LinkedHashMap<String, MutableList<String>>()
        // Keep the XMLTV identifiers of every channel and every explicit ID choice.
        val currentIds = (channels.map { it.epgId } +
            prefs.all.filterKeys { it.startsWith("epg_channel_id_") }.values.filterIsInstance<String>())
            .toMutableSet()
        var declaredOutput = "" // Channel of the programme being read.
        var matchersReady = false; var matcher: EpgRepair.Matcher? = null
        val declaredOutputs = HashSet<String>()
        // Only the channels this source serves are matched against its directory.
        val matchingChannels = if (source.id == networkSourceId)
            channels.filter { NetworkGapGuide.accepts(it) }
        else if (playlists.any { it.id == source.id })
            channels.filter { it.playlist == source.id } else channels
        // Up to 14 past days are kept. For example, with 1 day a programme must end after now
        // minus 86,400,000 ms.
        val past = prefs.getInt("epg_past_days", 1).coerceIn(0, 14) * 86_400_000L
        val includeDescriptions = prefs.getBoolean("epg_descriptions", true)
        val timeCache = HashMap<String, Long>()
        val strings = GuideTextPool()
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> {
                        channelId = parser.getAttributeValue(null, "id").orEmpty()
                        matchNames.getOrPut(channelId) { mutableListOf() }
                    }
                    "display-name" -> if (channelId.isNotEmpty())
                        matchNames[channelId]?.add(parser.nextText())
                    "programme" -> {
                        val xmlChannel = parser.getAttributeValue(null, "channel").orEmpty()
                        val xmlStart = parser.getAttributeValue(null, "start").orEmpty()
                        val xmlStop = parser.getAttributeValue(null, "stop").orEmpty()
                        // Channel matching starts once the directory has been read.
                        if (!matchersReady) {
                            matchersReady = true
                            val created = EpgRepair.Matcher(matchNames, source.id == localsId)
                            matcher = created
                            matchingChannels.forEach { currentIds.addAll(created.candidates(it)) }
                        }
                        declaredOutput = strings.keep(xmlChannel)
                        title = ""; description = ""
                        active = false
                        // Times are parsed only for wanted channels. A programme is kept when its
                        // times are valid, it ends within the past window and it starts within
                        // seven days (604,800,000 ms).
                        if (declaredOutput in currentIds) {
                            start = timestamp(timeCache, xmlStart)
                            stop = timestamp(timeCache, xmlStop)
                            active = start > 0 && stop > start && stop > now - past &&
                                start < now + 604_800_000L
                        }
                    }
                    "title" -> if (active) title = strings.keep(parser.nextText())
                    "desc" -> if (active && includeDescriptions)
                        description = strings.keep(parser.nextText())
                }
            }
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "channel") channelId = ""
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme" && active) {
                // Programmes without a title are dropped; the channel of a kept programme is
                // recorded for matching.
                if (title.isNotBlank()) {
                    declaredOutputs += declaredOutput
                    val programme = Programme(declaredOutput, title, start, stop, description)
                    if (receive == null) parsed.add(programme)
                    else receive(programme)
                }
                active = false
            }
            parser.next()
        }
        // If the file had no programmes, a matcher is built from the directory here. Each
        // channel's match is chosen among channels that produced rows.
        guideMatches[source.id] = (matcher ?: EpgRepair.Matcher(
            matchNames, source.id == localsId)).run {
            matchingChannels.mapNotNull { channel -> match(channel, declaredOutputs)?.let { channel.id to it } }.toMap()
        }
        return parsed
    }

    /**
     * Memoizes parsed times by their raw text. The map is cleared once it reaches 8,192 entries,
     * which bounds its size.
     */
    private fun timestamp(cache: HashMap<String, Long>, value: String) =
        cache.getOrPut(value) {
            if (cache.size >= 8_192) cache.clear()
            GuideTime.parse(value)
        }

    @Synchronized
    fun updateAllEpg(): String = refreshingGuide {
        val status = listOfNotNull(
            updateEpgSources(applicableEpgSources()),
            updateNetworkGaps(force = true),
            nativeGuides.update(true),
        ).joinToString(" · ")
        prefs.edit().putString("epg_update_status", status).apply(); status
    }

    @Synchronized
    fun updateDueEpg(now: Long = System.currentTimeMillis()): String? = refreshingGuide {
        val interval = prefs.getInt("epg_interval", 0)
        val refreshFlag = prefs.getBoolean("epg_daily_4am", false)
        // Only sources that the refresh policy reports as due are downloaded.
        val due = applicableEpgSources().filter { source ->
            val file = File(context.filesDir, "${source.id}.xml")
            EpgRefreshPolicy.due(interval, file.lastModified(),
                prefs.getLong("epg_last_attempt_${source.id}", 0L), now, refreshFlag)
        }
        listOfNotNull(if (due.isEmpty()) null else updateEpgSources(due),
            updateNetworkGaps(now = now),
            if (refreshFlag || interval > 0) nativeGuides.update(now = now) else null)
            .takeIf(List<String>::isNotEmpty)?.joinToString(" · ")
            ?.also { prefs.edit().putString("epg_update_status", it).apply() }
    }

    /**
     * The earliest next attempt among sources, the network guide and native guides; when none
     * gives a time, the next daily slot.
     */
    internal fun nextDailyEpgRun(now: Long = System.currentTimeMillis()): Long = listOfNotNull(
        applicableEpgSources().map { source ->
            val file = File(context.filesDir, "${source.id}.xml")
            EpgRefreshPolicy.nextDailyAttempt(file.lastModified(),
                prefs.getLong("epg_last_attempt_${source.id}", 0L), now)
        }.minOrNull(),
        if (prefs.getBoolean("epg_network_gaps", true) &&
            channels.any { NetworkGapGuide.accepts(it) }) EpgRefreshPolicy.nextDailyAttempt(
            File(context.filesDir, "$networkSourceId.xml").lastModified(),
            prefs.getLong("epg_network_attempt", 0L), now) else null,
        nativeGuides.nextRun(now)
    ).minOrNull() ?: EpgRefreshPolicy.nextDaily(now)

    /**
     * Downloads each source without publishing, then merges once. For example, 3 sources with 1
     * failure give "1 of 3 EPG sources failed".
     */
    private fun updateEpgSources(sources: List<Playlist>): String {
        // One failing source does not stop the others.
        val failed = sources.count { runCatching { updateEpg(it, false) }.isFailure }
        // Rebuild only when at least one source was updated.
        if (failed < sources.size) { mergeGuides(); saveGuideSnapshot() }
        val status = when {
            sources.isEmpty() -> "No EPG sources configured"
            failed == 0 -> "${sources.size} EPG sources updated"
            else -> "$failed of ${sources.size} EPG sources failed"
        }
        // This apply block is Kotlin's scope function on the editor: the update time is added only
        // when a source succeeded, and the trailing apply() writes the edit.
        prefs.edit().putString("epg_update_status", status).apply {
            if (failed < sources.size) putLong("epg_updated_at", System.currentTimeMillis())
        }.apply()
        return status
    }

    @Synchronized
    fun clearEpg() {
        nativeGuides.store.clearCache()
        guideVersion.incrementAndGet()
        savedGuideActive = false
        savedGuide.clear()
        networkGuide.clear()
        networkMerged.evictAll(); File(context.filesDir, "$networkSourceId.xml").delete()
        allEpgSources().forEach {
            val cache = File(context.filesDir, "${it.id}.xml")
            ParsedCache.invalidate(cache); cache.delete()
        }
        localsStore.clear(); localMerged.evictAll(); guideSources.clear()
        guideMatches.clear(); resolvedGuides = emptyMap()
        sourceGuides = emptyMap(); programmes = emptyMap()
        prefs.edit().putString("epg_update_status", "Guide cleared").apply()
    }

    @Synchronized
    fun remove(p: Playlist) {
        // The playlist and guide files and their parse caches are deleted before the playlist list
        // is saved.
        playlists.removeAll { it.id == p.id }
        listOf("m3u", "xml").forEach {
            val file = File(context.filesDir, "${p.id}.$it")
            ParsedCache.invalidate(file); file.delete()
        }
        save()
        // Rebuilds channels and guides without the removed playlist.
        reloadCache()
    }

    fun toggleFavorite(c: Channel) {
        // remove returns false when the ID was absent, and the ID is then added, so each call
        // flips the state.
        if (!favorites.remove(c.id)) favorites += c.id
        save()
    }

    fun remember(c: Channel) {
        // Removing first keeps each ID once while moving it to the front.
        recent.remove(c.id)
        recent.add(0, c.id)
        save()
    }

    /** Settings that are included in backups. */
    private fun isDisplaySetting(key: String): Boolean = key == "epg_network_gaps" || key in setOf(
        "blue", "screen_size", "video_size", "buffer_ms", "live_buffer", "agent", "captions",
        "external_player", "preview", "sort_channels", "sort_groups", "favorites_first",
        "scroll_speed", "wrap_channels", "show_numbers", "show_time_line", "uk_stations_added",
        "hidden_groups", "hidden_channels", "epg_offset", "buffer_level", "software_audio",
        "software_video", "passthrough", "tunneling", "surround", "auto_pip",
        "seek_back", "seek_forward", "animated_scroll", "epg_past_days", "epg_descriptions",
        "epg_interval", "epg_daily_4am", "epg_start", "epg_playlist_change",
        "show_logos", "name_editor", "remove_prefixes", "remove_suffixes",
        "show_names", "two_line_names", "highlight_channel", "two_line_titles",
        "back_to_now", "resume_playback", "auto_next_episode",
        "record_before", "record_after", "record_notify",
        "afr", "afr_refresh",
        "afr_resolution", "afr_delay", "external_vod", "startup_group",
        "startup_channel", "resume_last_preview", "confirm_exit_back",
        "last_group", "last_guide_channel", "search_recent",
    ) || key == "epg_locals_priority" || key == "epg_extra_sources" || key.startsWith("epg_source_") ||
        key.startsWith("epg_channel_id_") || key.startsWith("organization_") ||
        key == "show_hidden_group_channels" || key.startsWith("groups_") ||
        key in setOf("search_voice", "search_history", "search_favorites", "search_past",
            "search_stay", "search_english_only") ||
        key.startsWith("epg_offset_channel_") || key.startsWith("remote_player_") ||
        key.startsWith("remote_guide_") || key.startsWith("channel_name_") ||
        key.startsWith("captions_for_channel_") || key.startsWith("text_language_channel_") ||
        key.startsWith("catchup_mode_") || key.startsWith("catchup_days_") ||
        key.startsWith("catchup_offset_")

    @Throws(JSONException::class)
    fun export(): String {
        val settings = JSONObject()
        // Stored string sets become JSON arrays; restore turns arrays back into string sets.
        prefs.all.filterKeys(::isDisplaySetting).forEach { (key, value) ->
            settings.put(key, if (value is Set<*>) JSONArray(value.toList()) else value)
        }
        // The format tag is what restore checks before accepting a backup.
        return JSONObject().put("format", "my_tivimate-1")
            .put("playlists", playlistJson())
            .put("favorites", JSONArray(favorites.toList()))
            .put("settings", settings)
            .put("nativeGuideReview", JSONObject(nativeGuides.store.exportReviews()))
            .toString(2)
    }

    @Throws(JSONException::class)
    fun restore(text: String) {
        val root = JSONObject(text)
        require(root.optString("format") == "my_tivimate-1") { "This is not a my_tivimate backup." }
        val reviewText = root.optJSONObject("nativeGuideReview")?.toString()
            ?: """{"version":1,"reviews":[],"enabled":[]}"""
        nativeGuides.store.validateReviews(reviewText)
        val array = root.getJSONArray("playlists")
        // Each playlist ID must match the same pattern that saveEpgSource enforces, because IDs
        // become file names.
        val restored = (0 until array.length()).map { array.getJSONObject(it).let { value ->
            val id = value.getString("id")
            require(Regex("[a-zA-Z0-9-]+").matches(id)) { "Invalid playlist identifier." }
            Playlist(id, value.getString("name"), value.getString("url"), value.optString("epg"))
        } }
        // Validate imported settings before applying any of them.
        val settings = root.optJSONObject("settings")
        val nonNegativeNames = setOf("screen_size", "video_size", "buffer_ms",
            "buffer_level", "seek_back", "seek_forward", "scroll_speed",
            "epg_offset", "epg_past_days", "epg_interval", "record_before", "record_after",
            "startup_group", "afr_delay")
        settings?.let { values ->
            values.keys().forEach { key ->
                if (!isDisplaySetting(key)) return@forEach
                val value = values.get(key)
                require(validSettingType(key, value, nonNegativeNames)) { "Invalid setting value" }
                // Catch-up days must be 1..14 and catch-up offsets ±86,400; other integers go
                // through validIntRange.
                if (value is Int && key.startsWith("catchup_days_")) require(value in 1..14)
                else if (value is Int && key.startsWith("catchup_offset_")) require(value in -86_400..86_400)
                else if (value is Int) require(validIntRange(key, value)) {
                    "Setting outside supported range"
                }
            }
        }
        val favorites = root.optJSONArray("favorites")?.let { array ->
            (0 until array.length()).map { array.getString(it) } } ?: emptyList()
        playlists = restored.toMutableList()
        this.favorites.clear()
        this.favorites.addAll(favorites)
        settings?.let { preferences ->
            val editor = prefs.edit()
            // Every allow-listed preference is removed before writing, so settings absent from the
            // backup return to defaults. Other preferences are kept.
            prefs.all.keys.filter(::isDisplaySetting).forEach(editor::remove)
            preferences.keys().forEach { key ->
                if (!isDisplaySetting(key)) return@forEach
                // Values are written by their JSON type: booleans, integers and strings as they
                // are, and arrays as string sets.
                when (val value = preferences.get(key)) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is String -> editor.putString(key, value)
                    is JSONArray -> editor.putStringSet(key, (0 until value.length())
                        .map(value::getString).toSet())
                }
            }
            editor.apply()
        }
        // Review data is restored only after settings are written, and the reload then rebuilds
        // channels and guides.
        nativeGuides.store.restoreReviews(reviewText)
        save()
        reloadCache()
    }

    /**
     * The first matching branch decides the type, so order matters. For example,
     * "epg_source_for_channel_x" must be a string even though it also starts with "epg_source_";
     * keys that fit no branch must be booleans.
     */
    private fun validSettingType(key: String, value: Any, integerNames: Set<String>) = when {
        key == "epg_extra_sources" || key.startsWith("epg_source_for_channel_") ||
            key.startsWith("epg_channel_id_") -> value is String
        key.startsWith("epg_source_enabled_") -> value is Boolean
        key.startsWith("epg_source_offset_") -> value is Int
        key.startsWith("organization_") -> when {
            // Organization keys are typed by their suffix: excluded lists are string arrays, flags
            // are booleans, and sort, external and offset values are integers.
            key.endsWith("_excluded") -> value is JSONArray && allStrings(value)
            key.endsWith("_favorites") || key.endsWith("_hidden") -> value is Boolean
            key.endsWith("_sort") || key.endsWith("_external") || key.endsWith("_offset") ->
                value is Int
            else -> value is String
        }
        key in setOf("agent", "remove_prefixes", "remove_suffixes", "last_group",
            "last_guide_channel", "search_recent") || key.startsWith("channel_name_") ||
            key.startsWith("text_language_channel_") -> value is String
        key.startsWith("catchup_mode_") ->
            value is String && value in setOf("auto", "none", "xtream")
        key.startsWith("remote_player_") ->
            value is String && value in RemoteBindings.playerActions
        key.startsWith("remote_guide_") -> value is String && value in RemoteBindings.actions
        key == "uk_stations_added" || key == "hidden_groups" || key == "hidden_channels" ||
            (key.startsWith("groups_") && (key.endsWith("_known") ||
                key.endsWith("_hidden"))) -> value is JSONArray && allStrings(value)
        (key in integerNames || key.startsWith("epg_offset_channel_") ||
            key.startsWith("catchup_days_") || key.startsWith("catchup_offset_")) ->
            value is Int
        else -> value is Boolean
    }

    private fun allStrings(array: JSONArray) =
        (0 until array.length()).all { array.get(it) is String }

    /**
     * Integer keys without their own range, such as epg_source_offset_ or epg_offset_channel_
     * keys, accept -1,440..1,440. epg_interval accepts 0 or 2..144.
     */
    private fun validIntRange(key: String, value: Int) = when (key) {
        "screen_size" -> value in 80..100
        "record_before" -> value in 0..15
        "record_after" -> value in 0..15
        "epg_interval" -> value == 0 || value in 2..144
        "video_size" -> value in setOf(0, 3, 4)
        "afr_delay" -> value in 0..10
        "epg_past_days" -> value in 0..14
        "scroll_speed" -> value in 0..2
        "buffer_ms" -> value in 1_000..120_000
        "startup_group" -> value in 0..2
        "seek_back", "seek_forward" -> value in 1..300
        "buffer_level" -> value in 0..4
        "epg_offset" -> value in -1_440..1_440
        else -> value in -1_440..1_440
    }
}
