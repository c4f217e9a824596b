/*
 * Scrapes the public NFL schedules page for scheduled and in-progress games, keeps them in a JSON
 * cache file and returns only the games that are still current. games() reads the cache first and
 * refreshes it only when it is stale and no attempt was made in the last minute. A refresh runs
 * parse(), which collects the streamed page payload and uses walk() to gather games keyed by id.
 * The games are written back as the flat records that decode() reads. The last step drops old data
 * and games that have already started.
 */
package com.cyvevo.mytivimate

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.LinkedHashMap
import kotlin.text.Regex
import kotlin.text.RegexOption

class NflSchedule(context: Context) {
    /**
     * The cache holds {"fetched": millis, "games": [...]}, and only games() writes it.
     */
    private val file = File(context.filesDir, "nfl-public-schedule.json")
    /**
     * This is kept in memory only, so a new instance may try again at once; starting at 0 lets the
     * first call fetch.
     */
    private var attempted = 0L

    companion object {
        internal fun parse(html: String): List<NflGame> {
            // The page streams its data through self.__next_f.push calls; the second array element holds the payload text.
            val regex = Regex("""self\.__next_f\.push\((\[.*?\])\)</script>""", RegexOption.DOT_MATCHES_ALL)
            // Pushes that fail to parse are dropped, and the chunks are joined in page order so a
            // line split across pushes is rejoined.
            val payload = regex.findAll(html).mapNotNull {
                runCatching { JSONArray(it.groupValues[1]).optString(1) }.getOrNull()
            }.joinToString("")
            // A later object with the same id replaces the earlier one but keeps the first
            // position.
            val games = linkedMapOf<String, NflGame>()
            // Each payload line is "<key>:<json>"; lines that are not JSON are skipped.
            payload.lineSequence().forEach { line ->
                runCatching { walk(games, JSONTokener(line.substringAfter(':')).nextValue()) }
            }
            return games.values.toList()
        }

        // Recursively searches the JSON tree for objects that look like upcoming or live games.
        private fun walk(result: LinkedHashMap<String, NflGame>, value: Any?) {
            when (value) {
                is JSONArray -> for (i in 0 until value.length()) walk(result, value.opt(i))
                is JSONObject -> {
                    val home = value.optJSONObject("homeTeam")?.optString("fullName").orEmpty()
                    val away = value.optJSONObject("awayTeam")?.optString("fullName").orEmpty()
                    // A missing or non-ISO time gives 0, which fails the start > 0 check.
                    val start = runCatching { Instant.parse(value.optString("time")).toEpochMilli() }.getOrDefault(0L)
                    val status = value.optString("status")
                    val id = value.optString("id")
                    if (home.isNotBlank() && away.isNotBlank() && start > 0 && id.isNotBlank() &&
                        status in listOf("SCHEDULED", "IN_PROGRESS")
                    ) result[id] = NflGame(id, away, home, start, status)
                    // The search also goes into objects that already matched, so nested games are
                    // found too.
                    value.keys().forEach { walk(result, value.opt(it)) }
                }
            }
        }

        /**
         * A missing field throws, and cachedGames then treats the whole cache as empty.
         */
        private fun decode(a: JSONArray) = (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            NflGame(o.getString("id"), o.getString("away"), o.getString("home"), o.getLong("start"), o.getString("status"))
        }
    }

    /**
     * A missing or malformed file gives fetched 0, which always looks stale.
     */
    private fun cachedGames(): Pair<Long, List<NflGame>> = runCatching {
        val o = JSONObject(file.readText())
        o.getLong("fetched") to decode(o.getJSONArray("games"))
    }.getOrDefault(0L to emptyList())

    @Synchronized fun games(now: Long): List<NflGame> {
        var cache = cachedGames()
        // Refresh when the cache is older than 10 minutes, at most once per minute.
        if (now - cache.first > 600_000L && now - attempted > 60_000L) {
            // This is set before the fetch, so a failed fetch still waits a minute before the next
            // try.
            attempted = now
            // Any failure in fetch, size check, parse or write is swallowed, and the old cache is
            // used.
            runCatching {
                val connection = URI("https://www.nfl.com/schedules/").toURL().openConnection() as HttpURLConnection
                val html = try {
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 5_000
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 my_tivimate")
                    connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer); if (count < 0) break
                            // The body is capped at 6,291,456 bytes; a larger one throws and the
                            // refresh is abandoned.
                            require(output.size() + count <= 6_291_456); output.write(buffer, 0, count)
                        }
                        output.toString("UTF-8")
                    }
                } finally { connection.disconnect() }
                val parsed = parse(html)
                // An empty result throws, so a page with no games never overwrites a good cache.
                require(parsed.isNotEmpty())
                val games = JSONArray(); parsed.forEach {
                    games.put(JSONObject().put("id", it.id).put("away", it.away).put("home", it.home).put("start", it.start).put("status", it.status))
                }
                // Writing to a temporary file and then replacing the cache means readers never see
                // a half-written file.
                val temporary = File("${file.path}.tmp")
                temporary.writeText(JSONObject().put("fetched", now).put("games", games).toString())
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                cache = now to parsed
            }
        }
        val (fetched, games) = cache
        // Data older than a day (or from the future) is not trusted.
        if (now < fetched || now - fetched > 86_400_000L) return emptyList()
        // Started games are kept only while marked in progress and the data is under 15 minutes old.
        return games.filterNot { it.start <= now && (now - fetched >= 900_000L || it.status != "IN_PROGRESS") }
    }
}
