/*
 * Keeps a JSON ledger of per-channel review decisions that tie channels to stations of native
 * guide sources, along with which sources are enabled, and caches each source's stations and
 * programmes in a separate JSON file. Every public method locks the instance. The ledger is read
 * lazily, once, through load(). Each mutation writes its file atomically before it changes the
 * in-memory fields and bumps revision. Snapshots are read on first use, kept in memory, and
 * replaced by publish. fill merges approved, time-windowed programmes into a channel's list, and
 * signature folds file metadata, revision and freshness into one string.
 */
package com.cyvevo.mytivimate

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.OutputStreamWriter
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class NativeGuideStore(private val directory: File) {
    private val ledgerFile = File(directory, "native-guide-reviews-v1.json")
    /**
     * Set after the first load attempt, whether it succeeded or not, so load() parses the ledger
     * file at most once until restoreReviews replaces it.
     */
    private var loaded = false
    // Set when an existing ledger could not be read; writes then refuse rather than replace it.
    private var unreadable = false
    /**
     * Keyed by key(source, channelId), so each channel holds at most one review per source.
     */
    private var reviews: Map<String, NativeReview> = emptyMap()
    private var enabled: Set<NativeGuideSource> = emptySet()
    /**
     * Memoizes snapshot() results per source, including empty fallbacks. Only publish and
     * clearCache replace or drop entries.
     */
    private val snapshots = LinkedHashMap<NativeGuideSource, NativeSnapshot>()

    /**
     * Volatile so the value can be read without taking the lock. It is incremented only after a
     * mutation's file write has succeeded.
     */
    @Volatile
    var revision = 0L
        private set

    /**
     * Combines the source key and the channel id with a colon, so the same channel id under two
     * sources gives two distinct keys.
     */
    private fun key(s: NativeGuideSource, id: String) = "${s.key}:$id"
    private fun cacheFile(s: NativeGuideSource) = File(directory, "native-guide-${s.key}-v1.json")

    /**
     * Throws if the file is missing, empty, too large, not JSON, or not a JSON object. Callers
     * treat any such throw as an unusable file.
     */
    private fun read(file: File): JsonObject {
        // Reject empty files and files over 32 MiB before parsing.
        require(file.length() in 1..32L * 1024 * 1024)
        return file.inputStream().reader(Charsets.UTF_8).use {
            JsonParser.parseReader(it).asJsonObject
        }
    }

    /**
     * Writes to a sibling ".tmp" file, flushes it and fsyncs it before renaming, so the target is
     * either the old file or the complete new one. Any exception propagates, which lets callers
     * leave memory unchanged when the write fails.
     */
    private fun atomic(file: File, value: JsonObject) {
        val temporary = File("${file.path}.tmp")
        try {
            temporary.outputStream().use { stream ->
                val writer = OutputStreamWriter(stream, Charsets.UTF_8)
                writer.write(value.toString())
                writer.flush()
                stream.fd.sync()
            }
            try {
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes
            // leftovers from a failed write or move.
            temporary.delete()
        }
    }

    /**
     * Any failure here leaves reviews and enabled empty, including a missing file, one over the
     * size limit, bad JSON or a failed check. loaded is still set, so a bad ledger is not read
     * again until restoreReviews replaces it; an existing one marks the store unreadable.
     */
    private fun load() {
        if (loaded) return
        runCatching {
            decodeLedger(read(ledgerFile)).let {
                reviews = it.first
                enabled = it.second
            }
        }.onFailure { unreadable = ledgerFile.exists() }
        loaded = true
    }

    // A write must not replace a ledger that exists but could not be read.
    private fun loadForWrite() {
        load()
        check(!unreadable) { "Saved reviews could not be read" }
    }

    /**
     * Builds the version-1 shape that decodeLedger reads back: enabled sources and decisions as
     * enum names, and reviews in the map's iteration order.
     */
    private fun ledger(
        records: Map<String, NativeReview>,
        activeSources: Set<NativeGuideSource>,
    ) = JsonObject().apply {
        addProperty("version", 1)
        add("enabled", JsonArray().also { array ->
            activeSources.forEach { array.add(it.name) }
        })
        add("reviews", JsonArray().also { array ->
            records.values.forEach { record ->
                array.add(JsonObject().apply {
                    addProperty("channelId", record.channelId)
                    addProperty("channelKey", record.channelKey)
                    addProperty("channelName", record.channelName)
                    addProperty("group", record.group)
                    addProperty("source", record.source.name)
                    addProperty("stationId", record.stationId)
                    addProperty("stationKey", record.stationKey)
                    addProperty("decision", record.decision.name)
                    addProperty("at", record.at)
                })
            }
        })
    }

    /**
     * Validation is all-or-nothing: any failed require, a bad enum name, or a non-numeric "at"
     * throws before anything is returned. Both "reviews" and "enabled" must be present even when
     * they are empty.
     */
    private fun decodeLedger(
        o: JsonObject,
    ): Pair<Map<String, NativeReview>, Set<NativeGuideSource>> {
        require(NativeGuideJson.str(o, "version") == "1")
        require(o.has("reviews") && o.has("enabled"))
        val array = NativeGuideJson.arr(o, "reviews")
        // Caps the ledger at 50,000 reviews before any record is checked.
        require(array.size() <= 50_000)
        val list = array.map {
            it.asJsonObject.apply {
                require(NativeGuideJson.str(this, "channelKey")
                    .matches(Regex("[a-f0-9]{64}")))
                require(NativeGuideJson.str(this, "stationKey")
                    .matches(Regex("[a-f0-9]{64}")))
                require(NativeGuideJson.str(this, "channelId").isNotBlank()
                    && NativeGuideJson.str(this, "stationId").isNotBlank())
            }
        }.map {
            NativeReview(
                channelId = NativeGuideJson.str(it, "channelId"),
                channelKey = NativeGuideJson.str(it, "channelKey"),
                channelName = NativeGuideJson.str(it, "channelName"),
                group = NativeGuideJson.str(it, "group"),
                source = NativeGuideSource.valueOf(NativeGuideJson.str(it, "source")),
                stationId = NativeGuideJson.str(it, "stationId"),
                stationKey = NativeGuideJson.str(it, "stationKey"),
                decision = NativeDecision.valueOf(NativeGuideJson.str(it, "decision")),
                at = NativeGuideJson.str(it, "at").toLong(),
            )
        }
        // Rejects two records with the same source and channel id. Otherwise the map below would
        // silently keep only the last one.
        require(list.map { key(it.source, it.channelId) }.distinct().size == list.size)
        val map = LinkedHashMap<String, NativeReview>()
        list.forEach { map[key(it.source, it.channelId)] = it }
        // Any value that is not a known source makes valueOf throw and
        // leaves this backup unrestorable rather than partially restored.
        val set = NativeGuideJson.arr(o, "enabled").map { NativeGuideSource.valueOf(it.asString) }.toSet()
        return map to set
    }

    /**
     * When load() failed, this serializes the empty in-memory state rather than the file's
     * contents.
     */
    fun exportReviews() = synchronized(this) {
        load()
        ledger(reviews, enabled).toString()
    }

    @Synchronized
    fun validateReviews(text: String) {
        decodeLedger(JsonParser.parseString(text).asJsonObject)
    }

    fun restoreReviews(text: String): Unit = synchronized(this) {
        // Decodes before writing, so invalid text leaves both the file and memory untouched.
        val decoded = decodeLedger(JsonParser.parseString(text).asJsonObject)
        atomic(ledgerFile, ledger(decoded.first, decoded.second))
        reviews = decoded.first
        enabled = decoded.second
        loaded = true
        // Clearing unreadable here is what lets writes resume after a ledger that could not be
        // read has been replaced.
        unreadable = false
        revision++
    }

    fun isEnabled(source: NativeGuideSource) = synchronized(this) {
        // Loads lazily; when the ledger is missing or unreadable, every source reads as disabled.
        load(); source in enabled
    }

    fun setEnabled(
        source: NativeGuideSource,
        value: Boolean,
        channels: List<Channel>,
        now: Long,
    ): Unit = synchronized(this) {
        loadForWrite()
        // Only enabling is guarded. At least one channel needs an approved, non-stale programme
        // airing now, where start <= now < end. Disabling needs no match.
        if (value) {
            require(channels.any { c -> approvedRows(source, c, now).any {
                it.start <= now && it.end > now && it.guide?.stale != true
            } }) { "Approve a current channel match first" }
        }
        // Set arithmetic makes the call idempotent: enabling a source already enabled, or
        // disabling one that is not, still rewrites the ledger and bumps revision.
        val next = if (value) enabled + source else enabled - source
        atomic(ledgerFile, ledger(reviews, next))
        enabled = next
        revision++
    }

    fun snapshot(source: NativeGuideSource) = synchronized(this) {
        // Any read or validation failure falls back to an empty NativeSnapshot. That result is
        // memoized too, so a bad cache file is not read again until publish or clearCache.
        snapshots[source] ?: runCatching {
            val o = read(cacheFile(source))
            require(NativeGuideJson.str(o, "version") == "1" &&
                NativeGuideJson.str(o, "source") == source.name)
            // Stations are indexed by id. A duplicate id keeps the last one, and the 10,000 cap is
            // checked after that deduplication.
            val stations = NativeGuideJson.arr(o, "stations").map {
                NativeGuideJson.station(it.asJsonObject)
            }.associateBy { it.id }
            require(stations.size <= 10_000)
            val rows = NativeGuideJson.obj(o, "rows").entrySet().associate { entry ->
                entry.key to entry.value.asJsonArray.map { row ->
                    NativeGuideJson.programme(row.asJsonObject)
                }
            }
            // Caps the total number of programmes summed across all stations.
            require(rows.values.sumOf { it.size } <= 200_000)
            val fetched = NativeGuideJson.obj(o, "fetched").entrySet()
                .associate { it.key to it.value.asLong }
            NativeSnapshot(stations, rows, fetched, NativeGuideJson.str(o, "catalogueAt").toLong())
        }.getOrElse { NativeSnapshot() }.also { snapshots[source] = it }
    }

    fun publish(
        source: NativeGuideSource,
        stations: Map<String, NativeStation>,
        updates: Map<String, List<Programme>>,
        now: Long,
        catalogueAt: Long = now,
    ): Unit = synchronized(this) {
        // Updates may only name stations in the new catalogue, and the catalogue must not be
        // empty.
        require(stations.isNotEmpty() && updates.keys.all { it in stations })
        val cleanUpdates = updates.mapValues { (station, rows) ->
            NativeGuidePolicy.clean(rows, stations.getValue(station))
        }
        // Each cleaned programme must belong to this source, meaning its channel starts with the
        // source key and a colon.
        require(cleanUpdates.values.flatten().all {
            it.channel.startsWith("${source.key}:")
        })
        val current = snapshot(source)
        // A station keeps its cached rows and fetch time only if its fingerprint is unchanged. For
        // example, with old A and B, a new catalogue of A (same), B (changed) and C, and updates
        // for C only, the rows become A's old rows plus C's, B is dropped, and fetched becomes A's
        // old time plus C at now.
        val retained = current.stations.keys.filter { id ->
            current.stations[id]?.fingerprint == stations[id]?.fingerprint
        }.toSet()
        // On the right of +, updates override retained rows for the same station.
        val nextRows = current.rows.filterKeys { it in retained } + cleanUpdates
        val nextFetched = current.fetched.filterKeys { it in retained } +
            cleanUpdates.keys.associateWith { now }
        val nextSnapshot = NativeSnapshot(stations, nextRows, nextFetched, catalogueAt)
        val o = JsonObject().apply {
            addProperty("version", 1)
            addProperty("source", source.name)
            addProperty("catalogueAt", catalogueAt)
            add("stations", JsonArray().also { array -> stations.values.forEach {
                array.add(NativeGuideJson.station(it))
            } })
            add("rows", JsonObject().also { rowsJson -> nextRows.forEach { (id, values) ->
                rowsJson.add(id, JsonArray().also { array ->
                    values.forEach { array.add(NativeGuideJson.programme(it)) }
                })
            } })
            add("fetched", JsonObject().also { fetchedJson ->
                nextFetched.forEach { (id, at) -> fetchedJson.addProperty(id, at) }
            })
        }
        // The file is written before memory is updated, so a failed write leaves the old snapshot
        // in use.
        atomic(cacheFile(source), o)
        snapshots[source] = nextSnapshot
        revision++
    }

    @Synchronized
    fun records(source: NativeGuideSource): List<NativeReview> {
        // Reviews of any decision are returned, whether or not they still match the current
        // channel.
        load(); return reviews.values.filter { it.source == source }
    }

    @Synchronized
    fun forget(source: NativeGuideSource, channelId: String) {
        loadForWrite()
        // Removing an absent key still rewrites the ledger and bumps revision.
        val next = reviews - key(source, channelId)
        atomic(ledgerFile, ledger(next, enabled))
        reviews = next
        revision++
    }

    @Synchronized
    fun decision(
        source: NativeGuideSource,
        c: Channel,
        s: NativeStation,
    ): NativeDecision {
        load()
        // A stored decision counts only while NativeGuidePolicy.matches accepts it against the
        // current channel and station; otherwise the result is PENDING.
        return reviews[key(source, c.id)]?.takeIf {
            NativeGuidePolicy.matches(it, c, s)
        }?.decision ?: NativeDecision.PENDING
    }

    @Synchronized
    fun decide(
        source: NativeGuideSource,
        c: Channel,
        station: NativeStation,
        decision: NativeDecision,
        now: Long,
    ) {
        loadForWrite()
        require(NativeGuidePolicy.accepts(source, c))
        val current = snapshot(source)
        // The station must match the cached snapshot's fingerprint, so a review cannot be recorded
        // against a station identity that has changed since the last publish.
        require(current.stations[station.id]?.fingerprint == station.fingerprint) {
            "Source identity changed; refresh review"
        }
        // Only approvals need fresh data and a programme airing now (start <= now < end). Other
        // decisions skip this check.
        if (decision == NativeDecision.APPROVED) {
            val ok = NativeGuidePolicy.fresh(
                current.fetched[station.id] ?: 0L,
                now,
                source,
            ) && current.rows[station.id].orEmpty().any {
                it.start <= now && it.end > now
            }
            require(ok) { "Refresh and review the current programme first" }
        }
        val record = NativeReview(
            c.id,
            NativeGuidePolicy.channelKey(c),
            c.name,
            c.group,
            source,
            station.id,
            station.fingerprint,
            decision,
            now,
        )
        val next = reviews + (key(source, c.id) to record)
        atomic(ledgerFile, ledger(next, enabled))
        reviews = next
        revision++
    }

    /**
     * Called only from within synchronized methods that have already loaded the ledger. Every
     * failed condition yields an empty list rather than an exception.
     */
    private fun approvedRows(
        source: NativeGuideSource,
        c: Channel,
        now: Long,
    ): List<Programme> {
        if (!NativeGuidePolicy.accepts(source, c)) return emptyList()
        val review = reviews[key(source, c.id)]
            ?.takeIf { it.decision == NativeDecision.APPROVED }
            ?: return emptyList()
        val current = snapshot(source)
        val station = current.stations[review.stationId] ?: return emptyList()
        if (!NativeGuidePolicy.matches(review, c, station)) return emptyList()
        val fetched = current.fetched[station.id] ?: return emptyList()
        // A fetch time more than a minute ahead of now is not trusted.
        if (fetched > now + 60_000) return emptyList()
        val stale = !NativeGuidePolicy.fresh(fetched, now, source)
        // Keeps programmes that overlap a 24-hour window on each side of now. For now =
        // 100,000,000, a row is kept if it ends after 13,600,000 and starts before 186,400,000.
        return (current.rows[station.id] ?: emptyList())
            .filter { it.end > now - 86_400_000 && it.start < now + 86_400_000 }
            .map { it.copy(guide = it.guide?.copy(stale = stale)) }
    }

    fun fill(
        c: Channel,
        base: List<Programme>,
        now: Long,
        preview: Boolean = false,
    ) = synchronized(this) {
        load()
        var next = base
        // Sources are folded in enum order, each merging into the previous result. With preview,
        // all sources are used, enabled or not.
        NativeGuideSource.entries.forEach { source ->
            if (preview || source in enabled) {
                next = NativeGuidePolicy.fill(next, approvedRows(source, c, now))
            }
        }
        next
    }

    fun approvedIds(source: NativeGuideSource, channels: List<Channel>) =
        synchronized(this) {
            load()
            val current = snapshot(source)
            channels.mapNotNull { c ->
                val record = reviews[key(source, c.id)] ?: return@mapNotNull null
                if (record.decision != NativeDecision.APPROVED) return@mapNotNull null
                // An approval counts only while its station is present in the cached snapshot and
                // still matches.
                val station = current.stations[record.stationId] ?: return@mapNotNull null
                if (NativeGuidePolicy.matches(record, c, station)) {
                    record.stationId
                } else {
                    null
                }
            }.toSet()
        }

    // Station ids of approved reviews whose channel key still matches; unlike
    // approvedIds this does not consult the station cache.
    fun requestedIds(source: NativeGuideSource, channels: List<Channel>) =
        synchronized(this) {
            load()
            channels.mapNotNull { c ->
                val record = reviews[key(source, c.id)] ?: return@mapNotNull null
                if (record.decision != NativeDecision.APPROVED) return@mapNotNull null
                if (record.channelKey != NativeGuidePolicy.channelKey(c)) {
                    return@mapNotNull null
                }
                record.stationId
            }.toSet()
        }

    fun clearCache(): Unit = synchronized(this) {
        // Only cache files are deleted; the ledger is left alone. The next snapshot() then finds
        // no file and memoizes an empty snapshot.
        NativeGuideSource.entries.forEach { cacheFile(it).delete() }
        snapshots.clear()
        revision++
    }

    fun signature(): String = synchronized(this) {
        load()
        // The freshness values computed below use this single timestamp. Through freshness, the
        // string can change over time even when no file or revision changes.
        val now = System.currentTimeMillis()
        "${ledgerFile.length()}:${ledgerFile.lastModified()}" +
            NativeGuideSource.entries.joinToString {
                val file = cacheFile(it)
                "${file.length()}:${file.lastModified()}"
            } + ":$revision:" + enabled.joinToString { source ->
                reviews.values.filter {
                    it.source == source && it.decision == NativeDecision.APPROVED
                }.joinToString {
                    // Calling snapshot() here may read and memoize cache files.
                    val fetched = snapshot(source).fetched[it.stationId] ?: 0L
                    NativeGuidePolicy.fresh(fetched, now, source).toString()
                }
            }
    }
}
