/*
 * Replaces channel names with provider event labels that are cached on disk, one JSON file per
 * playlist. refresh fetches the playlist's live-stream list from its player_api.php endpoint. It
 * keeps only labels whose stream id belongs to a sports-slot candidate of the same family, then
 * writes them atomically as a schema-4 file. apply later reads those files and renames matching
 * channels. Both steps check family compatibility through the companion, so a name is only swapped
 * within one slot family.
 */
package com.cyvevo.mytivimate

import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class SportsEventNames(private val directory: File) {
    private fun file(id: String) = File(directory, "$id.sports-event-labels.json")

    private fun stream(c: Channel) = c.url.substringBefore('?').substringBefore('#')
        .substringAfterLast('/').substringBeforeLast('.')

    /**
     * Each distinct playlist's file is read once; a missing or unreadable file maps to null, and
     * if every map is null or empty the input list is returned as is.
     */
    fun apply(channels: List<Channel>): List<Channel> {
        val labels = channels.map { it.playlist }.distinct().associateWith {
            runCatching { JSONObject(file(it).readText()).getJSONObject("labels") }.getOrNull()
        }
        if (labels.values.none { it != null && it.length() != 0 }) return channels
        return channels.map { c ->
            val name = labels[c.playlist]?.optString(stream(c)).orEmpty()
            if (name.isNotBlank() && name != c.name && compatible(c.name, name)) c.copy(name = name) else c
        }
    }

    fun refresh(playlists: List<Playlist>, channels: List<Channel>, force: Boolean) = playlists.forEach { playlist ->
        val out = file(playlist.id)
        // A fresh cache (under 15 minutes, schema 4) is reused unless forced; a negative age from
        // a clock change falls outside the range and triggers a refetch.
        if (!force && out.exists() && System.currentTimeMillis() - out.lastModified() in 0L until (15L * 60 * 1000) &&
            runCatching { JSONObject(out.readText()).optInt("schema") == 4 }.getOrDefault(false)) return@forEach
        val candidates = channels.filter { it.playlist == playlist.id && family(it.name) != null &&
            GuideSportsGroups.allowed(it) }
        // On duplicate stream ids the last channel wins; with no candidates nothing is fetched.
        val byStream = candidates.associateBy(::stream).takeIf { it.isNotEmpty() } ?: return@forEach
        // Any failure here, including require checks, network errors, parse errors or the stream
        // limits, is swallowed and leaves the old file untouched.
        runCatching {
            val uri = Uri.parse(playlist.url)
            require(uri.lastPathSegment == "get.php")
            val username = uri.getQueryParameter("username") ?: return@forEach
            val password = uri.getQueryParameter("password") ?: return@forEach
            // Swaps the last path segment, e.g. "/get.php" becomes "/player_api.php", and drops
            // all other query parameters.
            val api = uri.buildUpon().path(uri.path.orEmpty().substringBeforeLast('/') + "/player_api.php")
                .clearQuery().appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .appendQueryParameter("action", "get_live_streams").build()
            val connection = URL(api.toString()).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            val names = JSONObject()
            // Caps the response body at 64 MiB and aborts once the deadline has passed.
            class BoundedStream(private val deadline: Long, stream: java.io.InputStream) :
                java.io.FilterInputStream(stream) {
                var size = 0L
                private fun account(n: Int): Int {
                    if (n > 0) size += n
                    // Breaching the 64 MiB cap or the deadline throws, which aborts parsing.
                    require(size <= 64L * 1024 * 1024 && android.os.SystemClock.elapsedRealtime() < deadline)
                    return n
                }
                override fun read() = `in`.read().also { account(if (it < 0) 0 else 1) }
                override fun read(b: ByteArray, off: Int, len: Int) = account(`in`.read(b, off, len))
            }
            // A 20-second overall deadline bounds the whole download, on top of the 8-second
            // per-read timeout.
            val deadline = android.os.SystemClock.elapsedRealtime() + 20_000
            try {
                require(connection.responseCode in 200..299)
                BoundedStream(deadline, connection.inputStream).reader().buffered().use { body ->
                    android.util.JsonReader(body).use { reader ->
                        reader.beginArray()
                        while (reader.hasNext()) {
                            var id = ""; var label = ""
                            reader.beginObject()
                            while (reader.hasNext()) when (reader.nextName()) {
                                "stream_id" -> id = reader.nextString()
                                "name" -> label = reader.nextString()
                                else -> reader.skipValue()
                            }
                            reader.endObject()
                            val old = byStream[id]
                            if (old != null && compatible(old.name, label)) names.put(id, label)
                        }
                        reader.endArray()
                    }
                }
                // An empty result throws, so an existing cache is never replaced by an empty one.
                require(names.length() > 0)
                // Writing to a temporary file and then moving it means apply never reads a
                // half-written file.
                val temporary = File(out.path + ".tmp")
                temporary.writeText(JSONObject().put("schema", 4).put("labels", names).toString())
                java.nio.file.Files.move(temporary.toPath(), out.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            } finally {
                connection.disconnect()
            }
        }
        Unit
    }

    companion object {
        /**
         * Matches a service name, an optional "PPV", then a slot number, e.g. "ESPN+ PPV 12".
         */
        private val slot = Regex("(?i)\\b(FLSP|FLO(?:\\s*(?:COLLEGE|SPORTS|RACING))?|ESPN\\s*\\+|EXPN\\s*\\+|" +
            "PEACOCK|NCAA[FBMW]|NFHS|VIAPLAY|NHL|WNBA|MILB|MLB|MLS|SOCCER|DAZN|FIFA\\+|APPLE TV F1|" +
            "BTN\\+|GOLF|TENNIS|PARAMOUNT\\+|MAX(?: US)?|DIRTVISION|MATCHROOM(?: EVENT)?|RUGBY|SUPERCROSS|" +
            "UFC|UEFA|BOXING|LIVE FOOTBALL|SCOTTISH CUP|PDC EVENT|FA PLAYER|TRILLER|PSF|" +
            "SUPER LEAGUE PLUS|NBA(?:\\s+PASS)?)\\s*(?:PPV\\s*)?(\\d+)\\b")
        private val namedFlo = Regex("(?i)^(?:flo(?:live|hockey|hoops|wrestling|grappling|swimming|" +
            "rugby|football|track|racing|bikes|cheer|volleyball|baseball|softball|marching)|varsity):")

        /**
         * Uses the last match; the key is the uppercased service without spaces plus the number,
         * e.g. "espn + 12" gives "ESPN+:12".
         */
        fun slotKey(name: String) = slot.findAll(name).lastOrNull()?.let {
            "${it.groupValues[1].uppercase(Locale.ROOT).replace(" ", "")}:${it.groupValues[2].toIntOrNull()}"
        }

        /**
         * Named Flo prefixes give "FLO"; otherwise the slot service or the first word of the
         * NflSlotLabels station is used, with FLSP and any FLO variant collapsed to "FLO". For
         * example, "FLO RACING 3" gives "FLORACING", which becomes "FLO". Returns null when
         * nothing matches.
         */
        internal fun family(name: String): String? { return if (namedFlo.containsMatchIn(name)) "FLO" else
            (slotKey(name)?.substringBefore(':')
                ?: NflSlotLabels.parse(name)?.station?.substringBefore(' ') ?: return null)
                .let { if (it == "FLSP" || it.startsWith("FLO")) "FLO" else it } }

        /**
         * False when the old name has no family; otherwise both names must yield the same family.
         */
        fun compatible(old: String, fresh: String) = family(old)?.let { it == family(fresh) } == true
    }
}
