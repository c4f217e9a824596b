/*
 * Builds movie and series catalogs for every playlist in the repository and serves item details,
 * playback addresses, on-disk search, saved items, watch history and resume positions. Playlists
 * whose URL carries username and password query parameters are fetched from the provider's
 * player_api.php through endpoint, request, array and objectValue. Other playlists can only
 * contribute movie entries, taken from channels with a movie path. Each source and kind is kept on
 * disk as a JSON-lines file plus the files LibraryCache and LibrarySearchIndex manage, with
 * in-memory caches on top. catalog, search and trimMemory synchronize on the instance; details and
 * the preference helpers do not.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import android.util.JsonReader
import android.util.JsonToken
import android.util.LruCache
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * progress receives running item counts while a catalog is parsed or downloaded.
 */
class MediaLibrary(
    private val context: Context,
    private val repo: Repository,
    private val progress: (Int) -> Unit = {}
) {
    // Holds the saved id set, item_<id> JSON copies, the history list, and per-item position_ and
    // episode_ entries.
    private val prefs = context.getSharedPreferences("media_library", Context.MODE_PRIVATE)
    // Keyed by "movie" or "series"; catalog clears both kinds whenever it rebuilds one.
    private val catalogs = mutableMapOf<String, List<LibraryItem>>()
    // The budget of 32 MiB is counted in directory bytes, and every entry counts at least 1, so
    // even empty directories use up the limit.
    private val searchDirectories = object : LruCache<String, LibrarySearchIndex.Directory>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: LibrarySearchIndex.Directory) = value.bytes.coerceAtLeast(1)
    }
    // Sized by entry count, holding up to 40 detail results.
    private val details = LruCache<String, MediaDetails>(40)
    private val folder = File(context.filesDir, "library").apply { mkdirs() }

    // Throws IllegalStateException when the playlist id is no longer in the repository.
    private fun source(id: String) = repo.playlists.firstOrNull { it.id == id }
        ?: error("The source playlist was removed.")

    private fun credentials(p: Playlist): Triple<String, String, String>? {
        val u = Uri.parse(p.url)
        val user = u.getQueryParameter("username") ?: return null
        val password = u.getQueryParameter("password") ?: return null
        val base = u.buildUpon().path((u.path ?: "").substringBeforeLast('/') + "/")
            .clearQuery().build().toString().trimEnd('/')
        return Triple(base, user, password)
    }

    // For example, action get_vod_info with extra vod_id and value 42 yields
    // base/player_api.php?username=…&password=…&action=get_vod_info&vod_id=42.
    private fun endpoint(p: Playlist, action: String, extra: String? = null, value: String? = null): String {
        val (base, user, password) = credentials(p) ?: error("This playlist has no Xtream catalog.")
        val u = Uri.parse("$base/player_api.php").buildUpon()
            .appendQueryParameter("username", user).appendQueryParameter("password", password)
            .appendQueryParameter("action", action)
        if (extra != null) u.appendQueryParameter(extra, value)
        return u.build().toString()
    }

    // Any non-2xx status raises IllegalArgumentException before the body is read. The connection
    // is disconnected in the finally block, whether block succeeds or throws.
    private fun <T> request(url: String, block: (JsonReader) -> T): T {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            // The User-Agent comes from the repository preference "agent", with a default when it
            // is unset.
            c.setRequestProperty("User-Agent", repo.prefs.getString("agent", "my_tivimate/0.1"))
            require(c.responseCode in 200..299) {
                "The provider could not load this catalog (HTTP ${c.responseCode})."
            }
            // Returning from inside use closes the reader before the finally block runs.
            JsonReader(c.inputStream.bufferedReader()).use { return block(it) }
        } finally {
            c.disconnect()
        }
    }

    // Copies one streamed JSON object into a JSONObject. Numbers are kept as strings, booleans
    // stay booleans, and null members are skipped, so {"id":5,"x":null} becomes {"id":"5"}.
    private fun objectValue(r: JsonReader): JSONObject {
        val result = JSONObject()
        r.beginObject()
        while (r.hasNext()) {
            val name = r.nextName()
            when (r.peek()) {
                JsonToken.BEGIN_OBJECT -> result.put(name, objectValue(r))
                JsonToken.BEGIN_ARRAY -> {
                    val values = JSONArray()
                    r.beginArray()
                    while (r.hasNext()) when (r.peek()) {
                        JsonToken.BEGIN_OBJECT -> values.put(objectValue(r))
                        // Within arrays, nested arrays, booleans and nulls are skipped, so only
                        // objects, strings and numbers survive.
                        JsonToken.STRING, JsonToken.NUMBER -> values.put(r.nextString())
                        else -> r.skipValue()
                    }
                    r.endArray()
                    result.put(name, values)
                }
                JsonToken.STRING, JsonToken.NUMBER -> result.put(name, r.nextString())
                JsonToken.BOOLEAN -> result.put(name, r.nextBoolean())
                else -> r.skipValue()
            }
        }
        r.endObject()
        return result
    }

    // The body must be a top-level array, otherwise IllegalArgumentException. Each element is
    // converted and handed to each one at a time, so the full response is never held as one list.
    private fun array(url: String, each: (JSONObject) -> Unit) = request(url) { reader ->
        require(reader.peek() == JsonToken.BEGIN_ARRAY) { "The provider returned an invalid catalog." }
        reader.beginArray()
        while (reader.hasNext()) each(objectValue(reader))
        reader.endArray()
    }

    // Without force, the in-memory list is returned, filtered to playlists that still exist.
    // Otherwise each source is loaded from LibraryCache, then from its JSON-lines file, then from
    // the network. A source whose fetch fails falls back to its old file. The call throws only
    // when nothing loaded and at least one source failed.
    @Synchronized fun catalog(kind: String, force: Boolean = false): List<LibraryItem> {
        require(kind in setOf("movie", "series"))
        val sources = repo.playlists.map { it.id }.toSet()
        if (!force) catalogs[kind]?.let { return it.filter { item -> item.source in sources } }
        // Clearing both kinds means the other kind is also rebuilt from its files on its next
        // call.
        catalogs.clear()
        val loaded = mutableListOf<LibraryItem>()
        var failedSourceCount = 0
        // Iterates a snapshot, so later changes to the playlist list do not affect this pass.
        repo.playlists.toList().forEach { source ->
            // One JSON record per line, cached per source and kind.
            val cache = File(folder, "${source.id}-$kind.jsonl")
            if (!force && cache.exists()) {
                // A null result from LibraryCache means its data is unusable, so the plain
                // JSON-lines file is parsed instead.
                LibraryCache.read(cache, progress)?.let {
                    loaded += it
                    return@forEach
                }
                // If any line fails to parse, the partial list is discarded and the source is
                // downloaded again. Errors, unlike Exceptions, are rethrown.
                runCatching {
                    val items = mutableListOf<LibraryItem>()
                    cache.forEachLine { line ->
                        items += LibraryItem.from(JSONObject(line))
                        if (items.size % 2_000 == 0) progress(items.size)
                    }
                    LibraryCache.write(cache, items)
                    loaded += items
                }.onSuccess { return@forEach }
                    .onFailure { if (it is Error) throw it }
            }
            val fresh = mutableListOf<LibraryItem>()
            try {
                if (credentials(source) != null) {
                    val categories = mutableMapOf<String, String>()
                    // Categories are fetched first so that each stream can carry its category
                    // name; unknown ids become "Ungrouped".
                    array(endpoint(source, if (kind == "movie") "get_vod_categories" else "get_series_categories")) {
                        categories[it.optString("category_id")] = it.optString("category_name")
                    }
                    array(endpoint(source, if (kind == "movie") "get_vod_streams" else "get_series")) {
                        val remoteId = it.optString(if (kind == "movie") "stream_id" else "series_id")
                        // Only all-digit ids are kept, because stream() requires digits when it
                        // builds the playback path.
                        if (remoteId.matches(Regex("[0-9]+"))) {
                            // The id takes the form source:kind:remoteId, for example p1:movie:42.
                            // A missing year falls back to the first four characters of
                            // releaseDate, so 2019-05-01 gives 2019.
                            fresh += LibraryItem("${source.id}:$kind:$remoteId", source.id, remoteId, kind,
                                it.optString("name"), categories[it.optString("category_id")] ?: "Ungrouped",
                                it.optString(if (kind == "movie") "stream_icon" else "cover"),
                                it.optString("rating"), it.optString("year", it.optString("releaseDate").take(4)),
                                it.optString("container_extension", ""),
                                plot = it.optString("plot"), cast = it.optString("cast"),
                                director = it.optString("director"),
                                genre = it.optString("genre"), trailer = it.optString("youtube_trailer"),
                                added = it.optString("added", it.optString("last_modified")),
                                language = it.optString("audio_language").takeIf { value -> value.isNotBlank() && value != "null" }
                                    ?: it.optString("language"))
                        }
                        // Fires whenever the list size is a multiple of 2,000, including while it
                        // is still 0.
                        if (fresh.size % 2_000 == 0) progress(fresh.size)
                    }
                } else if (kind == "movie") {
                    // Without an Xtream catalog, matching channels of this playlist become movie entries.
                    repo.channels.filter {
                        // Matches paths containing /movie/ followed by at least one character, in
                        // any case. These entries play their channel URL directly, through direct.
                        it.playlist == source.id && Regex("(?i).*/movie/.+").matches(Uri.parse(it.url).path.orEmpty())
                    }.forEach { channel ->
                        fresh += LibraryItem(channel.id, source.id, channel.id, kind, channel.name,
                            channel.group, channel.logo, direct = channel.url)
                    }
                }
                // AtomicFile writes to a temporary file, and failWrite discards it, so an
                // interrupted write leaves the previous file intact for the fallback below.
                val atomic = AtomicFile(cache)
                val stream = atomic.startWrite()
                try {
                    val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8))
                    fresh.forEach {
                        writer.write(it.json().toString())
                        writer.newLine()
                    }
                    writer.flush()
                    atomic.finishWrite(stream)
                } catch (e: Throwable) {
                    atomic.failWrite(stream)
                    throw e
                }
                // Runs only after the JSON-lines file is committed, so both cache forms describe
                // the same download.
                LibraryCache.write(cache, fresh)
                loaded += fresh
            } catch (e: Exception) {
                // Only Exceptions land here. Lines of the old file that fail to parse are skipped
                // one by one.
                failedSourceCount++
                // Fall back to the last cached copy of this source.
                if (cache.exists()) {
                    cache.forEachLine { runCatching { loaded += LibraryItem.from(JSONObject(it)) } }
                }
            }
        }
        // Throws IllegalStateException.
        check(loaded.isNotEmpty() || failedSourceCount == 0) {
            "The provider catalog could not be loaded. Check the connection and retry."
        }
        // distinctBy keeps the first occurrence of each id, so earlier playlists win.
        return loaded.distinctBy { it.id }.also { catalogs[kind] = it }
    }

    // Results are cached by item id. Items with a direct URL return at once with no episodes and
    // are not cached.
    fun details(item: LibraryItem): MediaDetails {
        details[item.id]?.let { return it }
        if (item.direct.isNotBlank()) return MediaDetails(item, emptyList())
        // Treats blank values and the literal text "null" as missing, keeping the catalog value
        // instead.
        fun detailField(info: JSONObject, name: String, fallback: String): String =
            info.optString(name).takeIf { it.isNotBlank() && it != "null" } ?: fallback

        val movie = item.kind == "movie"
        // Throws if the playlist was removed or has no username and password.
        val root = request(endpoint(source(item.source), if (movie) "get_vod_info" else "get_series_info",
            if (movie) "vod_id" else "series_id", item.remoteId), this::objectValue)
        val info = root.optJSONObject("info") ?: JSONObject()
        val enriched = item.copy(
            plot = detailField(info, "plot", item.plot),
            cast = detailField(info, "cast", item.cast),
            director = detailField(info, "director", item.director),
            genre = detailField(info, "genre", item.genre),
            trailer = detailField(info, "youtube_trailer", item.trailer),
            year = detailField(info, "releasedate", item.year).take(4),
            extension = root.optJSONObject("movie_data")?.optString("container_extension")
                ?.takeIf { it.isNotBlank() } ?: item.extension,
            backdrop = info.optJSONArray("backdrop_path")?.optString(0).orEmpty(),
            duration = detailField(info, "duration", ""))
        val episodes = mutableListOf<Episode>()
        // Episodes are grouped under season keys. A missing season field falls back to the key as
        // a number, or 1, and a missing episode_num falls back to index + 1, so the first entry
        // under "2" becomes season 2, episode 1.
        root.optJSONObject("episodes")?.let { value ->
            value.keys().forEach { season ->
                value.optJSONArray(season)?.let { values ->
                    repeat(values.length()) { index ->
                        values.optJSONObject(index)?.let { episode ->
                            episodes += Episode(episode.optString("id"),
                                episode.optInt("season", season.toIntOrNull() ?: 1),
                                episode.optInt("episode_num", index + 1), episode.optString("title"),
                                episode.optString("container_extension", ""),
                                episode.optJSONObject("info")?.optString("plot").orEmpty())
                        }
                    }
                }
            }
        }
        // Sorted by season, then episode number.
        val result = MediaDetails(enriched, episodes.sortedWith(compareBy(Episode::season, Episode::number)))
        details.put(item.id, result)
        return result
    }

    // Builds base/movie|series/user/password/id.ext with user and password URL-encoded, for
    // example …/movie/u/p/42.mkv. The extension is used only if it is 1 to 8 letters or digits;
    // otherwise it is replaced with an empty string.
    fun stream(item: LibraryItem, episode: Episode? = null): String {
        if (item.direct.isNotBlank()) return item.direct
        val (base, user, password) = credentials(source(item.source)) ?: error("No playback address available.")
        val id = episode?.id ?: item.remoteId
        // Throws IllegalArgumentException unless the id is all digits.
        require(id.matches(Regex("[0-9]+")))
        val ext = (episode?.extension ?: item.extension)?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) } ?: ""
        val type = if (episode != null) "series" else "movie"
        return "$base/$type/${Uri.encode(user)}/${Uri.encode(password)}/$id.$ext"
    }

    // Copies the set, because Android forbids modifying the instance that getStringSet returns.
    fun savedIds(): Set<String> = (prefs.getStringSet("saved", emptySet()) ?: emptySet()).toSet()
    fun toggleSaved(item: LibraryItem) {
        val saved = savedIds().toMutableSet()
        // Removes the id if present, otherwise adds it. The item's JSON is stored either way.
        if (!saved.remove(item.id)) saved += item.id
        prefs.edit().putStringSet("saved", saved).putString("item_${item.id}", item.json().toString()).apply()
    }
    // Ids whose stored JSON is missing or unparsable are dropped.
    fun savedItems() = savedIds().mapNotNull { id -> runCatching { LibraryItem.from(JSONObject(prefs.getString("item_$id", ""))) }.getOrNull() }

    // Newline-separated ids, most recent first.
    fun history() = (prefs.getString("history", "") ?: "").split('\n').filter { it.isNotBlank() }
    fun remember(item: LibraryItem) {
        // Moves the item to the front without duplicates and keeps 200 ids at most.
        val ids = (listOf(item.id) + history().filter { it != item.id }).take(200)
        prefs.edit().putString("history", ids.joinToString("\n")).putString("item_${item.id}", item.json().toString()).apply()
    }
    fun position(id: String) = prefs.getLong("position_$id", 0)
    fun episode(id: String) = prefs.getString("episode_$id", null)
    fun episode(id: String, episode: String) { prefs.edit().putString("episode_$id", episode).apply() }
    fun position(id: String, position: Long, duration: Long) {
        // Within 15 s of the end the position resets to 0: duration 600000 and position 590000
        // leave 10000 ms, so 0 is stored. Negative positions are clamped to 0, and a duration of 0
        // or less never resets.
        val value = if (duration > 0 && duration - position < 15_000L) 0L else position.coerceAtLeast(0L)
        prefs.edit().putLong("position_$id", value).apply()
    }

    /** Searches the on-disk index of each source, leaving out hidden categories,
     *  and merges the matching cards. */
    @Synchronized
    @Throws(IOException::class)
    internal fun search(
        kind: String,
        query: String,
        englishOnly: Boolean,
        visibility: GroupVisibility,
        cancelled: () -> Boolean = { false }
    ): List<LibraryItem> {
        require(kind in setOf("movie", "series"))
        val candidates = mutableListOf<LibraryItem>()

        repo.playlists.toList().forEach { source ->
            if (cancelled()) return emptyList()
            val cache = File(folder, "${source.id}-$kind.jsonl")
            // Calling catalog here is allowed because both methods lock the same instance and JVM
            // monitors are reentrant.
            if (!cache.exists() || !File("${cache.path}.idx").exists()) catalog(kind)
            if (cancelled()) return emptyList()

            // The key holds the file's length and timestamps, so rewriting either file produces a
            // new key; the stale entry simply ages out of the LRU.
            val key = "${cache.path}:${cache.length()}:${cache.lastModified()}:" +
                File("${cache.path}.idx").lastModified()

            // Reads the stored index or builds a new one. If building throws, unless cancelled,
            // the cache is rewritten from this source's catalog items and read or built once more,
            // and a second failure propagates.
            fun directory() = LibrarySearchIndex.read(cache)
                ?: try {
                    LibrarySearchIndex.build(cache, cancelled)
                } catch (throwable: Exception) {
                    // The index could not be built from the cache file: rewrite
                    // the cache from the catalog and try once more.
                    if (throwable is CancellationException || cancelled()) throw throwable
                    catalog(kind).filter { item -> item.source == source.id }.also {
                        LibraryCache.write(cache, it)
                    }
                    LibrarySearchIndex.read(cache) ?: LibrarySearchIndex.build(cache, cancelled)
                }
            val directory = searchDirectories[key] ?: directory().also { searchDirectories.put(key, it) }
            // Hidden categories are decided per source, from the categories the directory lists.
            val hidden = visibility.hidden(source.id, kind, directory.categories)
            val rows = LibrarySearchIndex.matches(directory, query, englishOnly, hidden, cancelled)
            candidates += LibrarySearchIndex.cards(cache, directory, rows, cancelled)
        }

        // Final matching runs over candidates merged from all sources, and duplicate ids across
        // sources are removed.
        return LibrarySearch.find(candidates, query, englishOnly, cancelled).distinctBy { it.id }
    }

    /** Drops the in-memory caches; the files on disk are kept. */
    @Synchronized
    fun trimMemory() {
        // The next catalog call rebuilds from the files, and search rereads its indexes.
        catalogs.clear()
        searchDirectories.evictAll()
        details.evictAll()
    }
}
