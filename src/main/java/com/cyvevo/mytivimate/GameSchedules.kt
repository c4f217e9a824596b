/*
 * Keeps a disk cache of sports scoreboard schedules, one JSON file per league, group and day under
 * the app's files directory, filled from the ESPN site scoreboard API. refresh and refreshCurrent
 * call updateSource for each league, group and date; it downloads the scoreboard (or calls the
 * injected fetch), parses the events into ScheduledGame lists and replaces that day's file. cached
 * and cachedCurrent read the files back through readSnapshot, which merges, deduplicates and sorts
 * the games. Decoded records are memoized in a shared LRU map guarded by one global lock, and file
 * writes use 64 striped locks; both are companion state shared by every instance.
 */
package com.cyvevo.mytivimate

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * When fetch is given it is tried first for every URL, and a null result falls back to download.
 */
class GameSchedules(context: Context, private val fetch: ((String) -> String?)? = null) {
    /**
     * updated is the newest fetched stamp among the accepted records, or 0 when none is accepted.
     * sources counts accepted records, and failures counts source updates that threw.
     */
    data class Snapshot(
        val games: List<ScheduledGame>,
        val updated: Long,
        val failures: Int = 0,
        val sources: Int = 0,
    )

    /**
     * modified and size are the file's values when it was parsed, and they are used to detect a
     * changed file. requestLimit is 0 for records written without that key.
     */
    private data class Decoded(
        val modified: Long,
        val size: Long,
        val fetched: Long,
        val games: List<ScheduledGame>,
        val requestLimit: Int,
    )

    /**
     * An empty group means the request carries no groups parameter.
     */
    private data class Source(
        val league: GameLeague,
        val group: String,
        val date: LocalDate,
    )

    private val directory = File(context.filesDir, "sports-schedules-v1").apply { mkdirs() }

    /**
     * Reads every cached day, including future days written by refresh; a failed directory listing
     * yields an empty snapshot.
     */
    fun cached(now: Long): Snapshot {
        return readSnapshot(now, directory.listFiles()?.filter { it.extension == "json" }.orEmpty())
    }

    /**
     * File names must match the target built in updateSource, in the form
     * league-group-yyyyMMdd.json, for today and yesterday in the system time zone.
     */
    private fun currentFiles(now: Long, leagues: Set<GameLeague>): List<File> {
        val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        return listOf(today, today.minusDays(1)).flatMap { day ->
            leagues.flatMap { league ->
                groups(league).map { group -> File(directory, "${league.name}-$group-${day.format(DateTimeFormatter.BASIC_ISO_DATE)}.json") }
            }
        }
    }

    fun cachedCurrent(now: Long, leagues: Set<GameLeague>): Snapshot {
        return readSnapshot(now, currentFiles(now, leagues).filter(File::exists))
    }

    private fun groups(league: GameLeague): List<String> = league.scoreboardGroups

    /**
     * Unreadable or malformed files are skipped. A record counts only if it was fetched within the
     * last 24 hours and not after now; one fetched 25 hours ago contributes nothing. Games sharing
     * a key keep the copy with the latest fetched stamp before the usable filter and the sort by
     * start. A record still counts toward sources and updated even if all its games are filtered
     * out.
     */
    private fun readSnapshot(now: Long, files: List<File>): Snapshot {
        var sources = 0
        var updated = 0L
        val games = files.flatMap { file ->
            runCatching { readRecord(file) }.getOrNull()?.takeIf { record ->
                now >= record.fetched && now - record.fetched < 24 * 60 * 60 * 1000L
            }?.let { record ->
                sources++
                updated = maxOf(updated, record.fetched)
                record.games
            } ?: emptyList()
        }.groupBy { it.key }.map { (_, duplicates) -> duplicates.maxBy { it.fetched } }.filter { it.usable(now) }.sortedBy { it.start }
        return Snapshot(games, updated, sources = sources)
    }

    private fun updateSource(source: Source, now: Long, today: LocalDate, force: Boolean) {
        val (league, group, day) = source
        val date = day.format(DateTimeFormatter.BASIC_ISO_DATE)
        val target = File(directory, "${league.name}-$group-$date.json")
        // Striped locks keep concurrent updates of the same file apart.
        synchronized(sourceLocks[Math.floorMod(target.absolutePath.hashCode(), sourceLocks.size)]) {
            // Checked after taking the lock, so a cancelled refresh stops before any network work.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val cached = runCatching { readRecord(target) }.getOrNull()
            // Today and past days are refetched after 10 minutes, and future days after 6 hours.
            val fetchInterval = if (day <= today) 10 * 60 * 1000L else 6 * 60 * 60 * 1000L
            // Only records fetched with the current request limit are trusted as fresh.
            if (cached?.requestLimit == 500) {
                val currentTime = System.currentTimeMillis()
                // A record stamped after this call's now but not after the wall clock was written
                // by an overlapping update, so it is kept even when forced. For example, with
                // now=1000, fetched=1500 and clock=2000, the method returns.
                if (now + 1 <= cached.fetched && cached.fetched <= currentTime) return
                // The age must lie in [0, interval), so a record stamped in the future or older
                // than the interval is refetched.
                if (!force && now - cached.fetched in 0 until fetchInterval) return
            }
            val url = "https://site.api.espn.com/apis/site/v2/sports/${league.path}/scoreboard" +
                "?dates=$date&limit=500" + if (group.isEmpty()) "" else "&groups=$group"
            val body = fetch?.invoke(url) ?: download(url)
            // A malformed body throws here, before anything is written, so the old file stays and
            // the caller counts a failure.
            val games = parse(body, league, now)
            val encoded = encode(games, league, now).put("requestLimit", 500)
            // The new content is written to a side file first, so the target is replaced only once
            // the full text is on disk.
            val temp = File("${target.path}.tmp")
            temp.writeText(encoded.toString())
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // Dropping the memo entry forces the next read to reparse even if the new file's
            // modification time and size match the old one.
            synchronized(lock) { decoded.remove(target.absolutePath) }
        }
    }

    /**
     * Updates today and yesterday without forcing, in parallel. invokeAll blocks until every task
     * ends, and each task reports success or failure instead of throwing.
     */
    fun refreshCurrent(now: Long, leagues: Set<GameLeague>): Snapshot {
        val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        val sources = listOf(today, today.minusDays(1)).flatMap { day ->
            leagues.flatMap { league -> groups(league).map { group -> Source(league, group, day) } }
        }
        val failures = liveRequests.invokeAll(
            sources.map { source ->
                Callable { runCatching { updateSource(source, now, today, force = false) }.isSuccess }
            },
        ).count { !it.get() }
        // Reads with the wall clock rather than now, so the 24-hour window is measured from after
        // the fetches.
        return cachedCurrent(System.currentTimeMillis(), leagues).copy(failures = failures)
    }

    /**
     * Days run in the order today, yesterday, then later days, all sequentially. Without
     * weekLeagues every league gets days 1 to 7. Otherwise the days stop before the date of
     * WeeklyGames.endOfWeek: if that is 3 days ahead, offsets 1 and 2 run.
     */
    fun refresh(now: Long, force: Boolean = false, weekLeagues: Set<GameLeague>? = null, onPriority: ((Snapshot) -> Unit)? = null): Snapshot {
        val failed = mutableSetOf<String>()
        var failures = 0
        val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        val offsets = if (weekLeagues == null) listOf(0, -1) + (1..7) else {
            val end = Instant.ofEpochMilli(WeeklyGames.endOfWeek(now)).atZone(ZoneId.systemDefault()).toLocalDate()
            listOf(0, -1) + (1 until (end.toEpochDay() - today.toEpochDay()).toInt())
        }
        for (offset in offsets) {
            for (league in weekLeagues ?: GameLeague.entries) {
                for (group in groups(league)) {
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    val key = "${league.name}:$group"
                    // After one failure, later days of that league and group are skipped and are
                    // not counted again as failures.
                    if (key in failed) {
                        continue
                    }
                    runCatching {
                        updateSource(Source(league, group, today.plusDays(offset.toLong())), now, today, force)
                    }.onFailure {
                        failures++
                        failed += key
                    }
                }
            }
            // After today and yesterday, onPriority receives an early snapshot of every cached
            // file, not only weekLeagues.
            if (offset == -1) onPriority?.invoke(cached(now).copy(failures = failures))
        }
        // Removes JSON files last modified more than 3 days before now; side .tmp files are not
        // matched.
        directory.listFiles()?.let { files ->
            files.filter { it.extension == "json" && now - it.lastModified() > 3 * 24 * 60 * 60 * 1000L }
                .forEach { it.delete() }
        }
        return cached(now).copy(failures = failures)
    }

    companion object {
        private val lock = Any()
        /**
         * Being in the companion, these locks also serialize two instances writing the same path.
         */
        private val sourceLocks = Array(64) { Any() }
        /**
         * Bounds parallel fetches from refreshCurrent to four threads across all instances.
         */
        private val liveRequests = Executors.newFixedThreadPool(4)
        /**
         * Access order, the third argument, makes this an LRU map that drops the least recently
         * used entry once it holds more than 96.
         */
        private val decoded = object : LinkedHashMap<String, Decoded>(64, .75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Decoded>?) = size > 96
        }

        /**
         * Parsing happens under the global lock, so reads are serialized. A memo entry is reused
         * only while the file's modification time and size are unchanged. A missing or malformed
         * file throws.
         */
        private fun readRecord(file: File): Decoded {
            synchronized(lock) {
                val modified = file.lastModified()
                val size = file.length()
                decoded[file.absolutePath]?.takeIf { it.modified == modified && it.size == size }?.let { return it }
                val json = JSONObject(file.readText())
                return Decoded(modified, size, json.getLong("fetched"), decode(json), json.optInt("requestLimit"))
                    .also { decoded[file.absolutePath] = it }
            }
        }

        /**
         * Connect and read each time out after 4 seconds. A body over 4 MiB fails the require with
         * IllegalArgumentException. For error responses, inputStream throws IOException, and
         * finally still disconnects.
         */
        private fun download(url: String): String {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            return try {
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.setRequestProperty("User-Agent", "my_tivimate/0.4.26")
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        require(output.size() + count <= 4 * 1024 * 1024)
                        output.write(buffer, 0, count)
                    }
                    output.toString("UTF-8")
                }
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Each competition becomes at most one game, after this many checks. It needs exactly two
         * competitors with a valid home and away team, a parseable date and a status. It must also
         * be neither completed nor postponed or otherwise stopped. The result keeps the first game
         * for each key.
         */
        internal fun parse(text: String, league: GameLeague, stamp: Long): List<ScheduledGame> {
            val events = JSONObject(text).getJSONArray("events")
            return buildList {
                for (index in 0 until events.length()) {
                    val event = events.getJSONObject(index)
                    val competitions = event.optJSONArray("competitions") ?: continue
                    for (c in 0 until competitions.length()) {
                        val competition = competitions.getJSONObject(c)
                        val teams = competition.optJSONArray("competitors") ?: continue
                        if (teams.length() != 2) continue
                        val competitors = (0 until teams.length()).map(teams::getJSONObject)
                        val home = parseTeam(competitors, league, "home") ?: continue
                        val away = parseTeam(competitors, league, "away") ?: continue
                        val start = runCatching {
                            // The competition's date is preferred, and the event's date is used
                            // when the competition has none.
                            OffsetDateTime.parse(competition.optString("date", event.optString("date")))
                                .toInstant().toEpochMilli()
                        }.getOrNull() ?: continue
                        val status = competition.optJSONObject("status") ?: event.optJSONObject("status") ?: continue
                        val type = status.optJSONObject("type") ?: continue
                        val name = type.optString("name")
                        val state = type.optString("state")
                        // Only upcoming ("pre") and live ("in") games are kept.
                        if (type.optBoolean("completed") || state !in listOf("pre", "in") ||
                            name in listOf("STATUS_POSTPONED", "STATUS_CANCELED", "STATUS_CANCELLED", "STATUS_SUSPENDED", "STATUS_DELAYED")
                        ) continue
                        val networks = mutableListOf<String>()
                        competition.optJSONArray("broadcasts")?.let { broadcasts ->
                            for (n in 0 until broadcasts.length()) {
                                broadcasts.getJSONObject(n).optJSONArray("names")?.let { names ->
                                    for (i in 0 until names.length()) networks.add(names.getString(i))
                                }
                            }
                        }
                        // The event id is evaluated even when the competition has its own id, so
                        // an event without an id fails the whole parse.
                        val id = competition.optString("id", event.getString("id"))
                        // The time counts as unknown when timeValid is false or the status marks
                        // it isTBDFlex.
                        val timeKnown = competition.optBoolean("timeValid", true) &&
                            competition.optJSONObject("status")?.optBoolean("isTBDFlex") != true
                        add(ScheduledGame(id, league, home, away, start, state, networks.distinct(), stamp, timeKnown))
                    }
                }
            }.distinctBy { it.key }
        }

        /**
         * Takes the first competitor on the requested side. Aliases are the names of at least 3
         * characters, deduplicated, with the short team name added only for Pro leagues.
         */
        private fun parseTeam(competitors: List<JSONObject>, league: GameLeague, side: String): GameTeam? {
            val team = competitors.firstOrNull { it.optString("homeAway") == side }?.optJSONObject("team") ?: return null
            val id = team.optString("id")
            val name = team.optString("displayName")
            if (id.isBlank() || name.isBlank()) return null
            val aliases = mutableListOf(
                name,
                team.optString("shortDisplayName"),
                team.optString("location"),
                team.optString("abbreviation"),
            )
            if (league.level == "Pro") aliases.add(team.optString("name"))
            return GameTeam(id, name, aliases.filter { it.length >= 3 }.distinct())
        }

        private fun encodeTeam(team: GameTeam) = JSONObject()
            .put("id", team.id)
            .put("name", team.name)
            .put("aliases", JSONArray(team.aliases))

        /**
         * This layout is what decode reads back; updateSource adds requestLimit.
         */
        private fun encode(games: List<ScheduledGame>, league: GameLeague, stamp: Long) = JSONObject()
            .put("fetched", stamp)
            .put("league", league.name)
            .put("games", JSONArray().apply {
                games.forEach { game ->
                    put(JSONObject()
                        .put("id", game.id)
                        .put("home", encodeTeam(game.home))
                        .put("away", encodeTeam(game.away))
                        .put("start", game.start)
                        .put("state", game.state)
                        .put("networks", JSONArray(game.networks))
                        .put("timeKnown", game.timeKnown))
                }
            })

        private fun JSONArray.strings() = (0 until length()).map { getString(it) }

        private fun JSONObject.decodeTeam() = GameTeam(
            id = getString("id"),
            name = getString("name"),
            aliases = getJSONArray("aliases").strings(),
        )

        /**
         * Every game takes its league and fetched stamp from the record. timeKnown defaults to
         * true for older records, and any other missing field throws, so readSnapshot skips the
         * whole file.
         */
        private fun decode(record: JSONObject): List<ScheduledGame> {
            val games = record.getJSONArray("games")
            return (0 until games.length()).map { index ->
                val game = games.getJSONObject(index)
                ScheduledGame(
                    id = game.getString("id"),
                    league = GameLeague.valueOf(record.getString("league")),
                    home = game.getJSONObject("home").decodeTeam(),
                    away = game.getJSONObject("away").decodeTeam(),
                    start = game.getLong("start"),
                    state = game.getString("state"),
                    networks = game.getJSONArray("networks").strings(),
                    fetched = record.getLong("fetched"),
                    timeKnown = game.optBoolean("timeKnown", true),
                )
            }
        }
    }
}
