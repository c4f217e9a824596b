/*
 * Caches per-channel programme listings fetched from the provider's player_api.php in one JSON
 * file keyed by channel id. refresh visits non-idle slot channels and skips entries fetched under
 * six hours ago under the same name. It requests the rest, then replaces the file and the
 * in-memory object. rows reads that object without locking and parses programmes only for entries
 * under a day old whose stored name still matches. refresh is synchronized, and the volatile field
 * lets rows see the newly built object once it is assigned.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.net.Uri
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

class NflProviderGuide(context: Context) {
    private val file = File(context.filesDir, "nfl-provider-guide-v1.json")
    @Volatile
    private var data = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }

    fun rows(c: Channel, now: Long = System.currentTimeMillis()): List<Programme> {
        val r = data.optJSONObject(c.id) ?: return emptyList()
        val fetched = r.optLong("fetched")
        // A clock before the fetch time, an entry 24 hours old or more, or a renamed channel all
        // yield no rows.
        if (now < fetched || now - fetched >= 86_400_000L || r.optString("name") != c.name) return emptyList()
        // Keeps programmes that ended within the last day; any parse error yields an empty list.
        return runCatching { parse(r.getJSONObject("response"), c.id).filter { it.end > now - 86_400_000L } }.getOrDefault(emptyList())
    }

    @Synchronized
    fun refresh(playlists: List<Playlist>, channels: List<Channel>, now: Long = System.currentTimeMillis()): Boolean {
        // Works on a copy, so rows keeps reading the old object until the new one is complete.
        val next = JSONObject(data.toString())
        var changed = false
        var failures = 0
        run loop@{
            channels.filter { c -> val label = NflSlotLabels.parse(c.name); label != null && !label.idle }.distinctBy { it.id }.take(32).forEach { c ->
                val age = now - (next.optJSONObject(c.id)?.optLong("fetched") ?: 0L)
                // Entries fetched under 6 hours (21,600,000 ms) ago are skipped; a negative age
                // from a future timestamp forces a refetch.
                if (next.optJSONObject(c.id)?.optString("name") == c.name && age in 0L until 21_600_000L) return@forEach
                val p = playlists.firstOrNull { it.id == c.playlist } ?: return@forEach
                val uri = Uri.parse(p.url)
                // Only playlists whose URL ends in get.php with a username query are queried.
                if (uri.lastPathSegment != "get.php" || uri.getQueryParameter("username") == null) return@forEach
                val stream = Uri.parse(c.url).lastPathSegment.orEmpty().substringBeforeLast('.')
                // The stream id is the channel URL's last segment without extension (12345.ts
                // gives 12345) and must be all digits.
                if (!stream.all { it.isDigit() } || stream.isBlank()) return@forEach
                runCatching {
                    // Swaps get.php for player_api.php in the same directory and keeps only the
                    // credentials, action and stream_id.
                    val api = uri.buildUpon().path((uri.path ?: "").substringBeforeLast('/') + "/player_api.php").clearQuery()
                        .appendQueryParameter("username", uri.getQueryParameter("username"))
                        .appendQueryParameter("password", uri.getQueryParameter("password"))
                        .appendQueryParameter("action", "get_simple_data_table").appendQueryParameter("stream_id", stream).build()
                    val json = (URL(api.toString()).openConnection() as HttpURLConnection).run {
                        connectTimeout = 4_000; readTimeout = 4_000
                        try {
                            inputStream.use { input ->
                                // Responses larger than 2 MiB are rejected
                                val out = ByteArrayOutputStream()
                                val buf = ByteArray(8192)
                                var n = input.read(buf)
                                while (n >= 0) {
                                    // 2 shl 20 is 2,097,152 bytes; going past it throws, which
                                    // counts as a failure.
                                    require(out.size() + n <= 2 shl 20)
                                    out.write(buf, 0, n)
                                    n = input.read(buf)
                                }
                                JSONObject(out.toString("UTF-8"))
                            }
                        } finally { disconnect() }
                    }
                    // A response without an epg_listings array counts as a failure and is not
                    // stored.
                    require(json.optJSONArray("epg_listings") != null)
                    next.put(c.id, JSONObject().put("name", c.name).put("fetched", now).put("response", json))
                    changed = true
                }.onFailure { failures++ }
                // The third failure stops the loop; entries fetched before it are still saved.
                if (failures >= 3) return@loop
            }
        }
        if (changed) {
            val temporary = File("${file.path}.tmp")
            temporary.writeText(next.toString())
            // Writing a .tmp sibling and moving it over the file means the file is never left
            // half-written.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            data = next
        }
        return changed
    }

    companion object {
        /**
         * Returns the Base64-decoded text only if it is nonblank and has no replacement or control
         * characters besides newline, carriage return and tab; otherwise returns the input.
         */
        internal fun text(s: String): String = runCatching { String(Base64.getDecoder().decode(s), Charsets.UTF_8) }
            .mapCatching { require(it.isNotBlank() && '\uFFFD' !in it && it.none { c -> c.isISOControl() && c != '\n' && c != '\r' && c != '\t' }); it }
            .getOrDefault(s)

        @Throws(JSONException::class)
        internal fun parse(o: JSONObject, id: String): List<Programme> = o.getJSONArray("epg_listings").let { a ->
            List(a.length()) { i -> a.getJSONObject(i).let { row ->
                val start = row.optString("start_timestamp").toLongOrNull()?.times(1000) ?: return@let null
                // Seconds become milliseconds; stop_timestamp falls back to end_timestamp.
                val end = (row.optString("stop_timestamp", row.optString("end_timestamp")).toLongOrNull())?.times(1000) ?: return@let null
                val title = text(row.optString("title"))
                // Drops rows with a nonpositive start, an end not after start, a span over 24
                // hours, or a blank title.
                if (start <= 0 || end <= start || end - start > 86_400_000L || title.isBlank()) return@let null
                Programme(id, title, start, end, text(row.optString("description")))
            } }.filterNotNull().distinctBy { it.start to it.title }.sortedBy { it.start }
        }
    }
}
