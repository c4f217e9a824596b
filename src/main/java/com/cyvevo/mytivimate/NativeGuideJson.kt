/*
 * Parses Sling and Fubo guide JSON into stations and programmes, and converts both to and from a
 * compact JsonObject form for storage. The Sling catalogue and the Fubo feed are streamed through
 * objectRows, which hands each element of one named top-level array to a lambda that filters rows
 * and builds NativeStation or Programme values. The Sling schedule is parsed as a whole document.
 * The lenient accessors turn absent or mistyped keys into empty values instead of exceptions,
 * while structural problems surface as IllegalArgumentException from require.
 */
package com.cyvevo.mytivimate

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Reader
import java.time.Instant

object NativeGuideJson {
    /**
     * Case-insensitive whole-word match on test or dummy, used by both feeds to drop placeholder
     * channels by name.
     */
    private val testName = Regex("(?i)\\b(?:test|dummy)\\b")

    /**
     * Falls back to a fresh empty JsonObject, so chained lookups such as obj("a").obj("b") never
     * throw; callers detect absence with size() == 0.
     */
    internal fun JsonObject.obj(key: String) = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    internal fun JsonObject.arr(key: String) = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    /**
     * Any primitive is rendered as text, so a number like 42 becomes "42". JSON null is not a
     * primitive, so it yields "".
     */
    internal fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /**
     * Returns null unless the value is a real JSON boolean; the string "true" gives null. Callers
     * compare with == true or == false so that null counts as unknown.
     */
    internal fun JsonObject.bool(key: String) = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    /**
     * Distinct JVM names let the extensions also be called as ordinary two-argument functions
     * without clashing signatures.
     */
    @JvmName("objOf") internal fun obj(o: JsonObject, key: String) = o.obj(key)
    @JvmName("arrOf") internal fun arr(o: JsonObject, key: String) = o.arr(key)
    @JvmName("strOf") internal fun str(o: JsonObject, key: String) = o.str(key)
    @JvmName("boolOf") internal fun bool(o: JsonObject, key: String) = o.bool(key)

    /**
     * An all-digit value is epoch seconds, scaled with overflow checking: "1700000000" becomes
     * 1700000000000 ms. Anything else must parse as an ISO-8601 instant; blank input throws.
     */
    private fun time(value: String): Long = value.toLongOrNull()?.let { Math.multiplyExact(it, 1000) } ?: Instant.parse(value).toEpochMilli()

    /** Streams every object of the single top-level array [field] to [consume], skipping all other fields. */
    private fun objectRows(reader: Reader, field: String, consume: (JsonObject) -> Unit) {
        JsonReader(reader).use { json ->
            json.strictness = Strictness.STRICT
            var found = false
            var rows = 0
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == field) {
                    // A repeated field key is rejected rather than merged.
                    require(!found)
                    found = true
                    json.beginArray()
                    while (json.hasNext()) {
                        rows += 1
                        // Throws before the 10,001st row is consumed.
                        require(rows <= 10_000) { "Catalogue too large" }
                        // Reads exactly one value at the reader's position; asJsonObject throws if
                        // that row is not an object.
                        consume(JsonParser.parseReader(json).asJsonObject)
                    }
                    json.endArray()
                } else json.skipValue()
            }
            json.endObject()
            // Trailing content after the root object, an empty array, or an absent field all fail
            // here.
            require(found && rows > 0 && json.peek() == JsonToken.END_DOCUMENT) { "Missing catalogue" }
        }
    }

    fun slingCatalogue(reader: Reader): Map<String, NativeStation> {
        // Insertion-ordered map. A repeated channel_guid overwrites the value but keeps its first
        // position.
        val stations = linkedMapOf<String, NativeStation>()
        objectRows(reader, "channels") {
            val metadata = it.obj("metadata")
            val id = it.str("channel_guid")
            val name = metadata.str("channel_name").ifBlank { it.str("network_affiliate_name").ifBlank { it.str("title") } }
            // A row is kept only with a 32-hex-digit id, a non-blank name and is_linear_channel
            // explicitly true. Missing visibility or hide flags never exclude a row; only explicit
            // values do.
            if (!id.matches(Regex("[a-fA-F0-9]{32}")) || name.isBlank() || metadata.bool("is_linear_channel") != true || it.obj("visibility").bool("visible") == false || it.bool("cmw_hide_channel") == true || name.contains(testName)) return@objectRows
            // Aliases are the name plus a non-blank call sign, deduplicated. A blank language
            // still yields "US · ".
            stations[id] = NativeStation(
                id,
                name,
                listOf(name, metadata.str("call_sign")).filter(String::isNotBlank).distinct(),
                "US · ${metadata.str("language")}",
                metadata.bool("is_free")
            )
        }
        // Fails when every row was filtered out.
        require(stations.isNotEmpty())
        return stations
    }

    fun slingSchedule(reader: Reader, station: NativeStation): List<Programme> {
        val root = JsonParser.parseReader(reader).asJsonObject
        require(root.has("schedule")) { "Missing Sling schedule" }
        val schedule = root.obj("schedule")
        // Identity prefers channel_guid and falls back to external_id; it must equal the requested
        // station's id.
        require(schedule.str("channel_guid").ifBlank { schedule.str("external_id") } == station.id && schedule.has("scheduleList")) { "Sling channel identity changed" }
        // A non-object entry or an unparseable start or stop time fails the whole schedule. More
        // than 2000 entries throws before NativeGuidePolicy.clean runs.
        return schedule.arr("scheduleList").map { element ->
            val item = element.asJsonObject
            val metadata = item.obj("metadata")
            val title = item.str("title").ifBlank { item.str("grid_title") }
            val episode = metadata.str("episode_title")
            // Primitive genre entries are joined with " · " and stored in the sport field.
            val genre = metadata.arr("genre").filter(JsonElement::isJsonPrimitive).map { genreItem -> genreItem.asString }.joinToString(" · ")
            Programme("sling:${station.id}", title, time(item.str("schedule_start")), time(item.str("schedule_stop")), metadata.str("description").ifBlank { metadata.str("short_description") }, ProgrammeGuide("Sling", episode, sport = genre, live = metadata.bool("is_live") ?: metadata.bool("live"), originalAirDate = item.str("orig_air_date")))
        }.also { require(it.size <= 2000) }.let { NativeGuidePolicy.clean(it, station) }
    }

    /**
     * stations holds every accepted channel, rows holds programmes for the selected channels, and
     * invalid holds ids whose programme parsing threw.
     */
    data class FuboPage(val stations: Map<String, NativeStation>, val rows: Map<String, List<Programme>>, val invalid: Set<String>)

    fun fuboSchedule(reader: Reader, only: Set<String>? = null): FuboPage {
        val stations = linkedMapOf<String, NativeStation>()
        val programmes = linkedMapOf<String, MutableList<Programme>>()
        val invalid = linkedSetOf<String>()
        objectRows(reader, "response") {
            val data = it.obj("data")
            val channel = data.obj("channel")
            val id = channel.str("id")
            // A non-primitive tag throws outside runCatching and aborts the whole page.
            val tags = channel.arr("tags").map { tag -> tag.asString.lowercase() }
            val name = channel.str("displayName").ifBlank { channel.str("name") }.takeIf { candidate -> candidate.isNotBlank() && id.isNotBlank() && !listOf(candidate, channel.str("name"), channel.str("broadcaster")).joinToString(" ").contains(Regex("(?i)\\b(?:Canada|Spain)\\b")) && !candidate.contains(testName) } ?: return@objectRows
            // Tags were lowercased, so this exclusion is case-insensitive.
            if (tags.any { it in setOf("internal", "epg_false", "espn_plus", "ppv", "canada", "spain") }) return@objectRows
            val station = NativeStation(id, name, listOf(name, channel.str("callSign")).filter(String::isNotBlank).distinct(), "US · ${channel.str("name")} · ${channel.str("broadcaster")}", tags.contains("fast_channel"))
            val previous = stations.put(id, station)
            // A channel seen twice must yield an equal station; otherwise the entire page fails.
            require(previous == null || previous == station) { "Conflicting Fubo identity" }
            // The station is recorded before this filter, so stations lists channels even when
            // their programmes are skipped.
            if (only != null && id !in only) return@objectRows
            // Any exception in this block marks the id invalid without stopping the remaining
            // rows.
            runCatching {
                require(data.has("programsWithAssets")) { "Missing Fubo programmes" }
                // Repeated rows for one channel append to the same list, so the 2000 cap applies
                // to their combined total.
                val list = programmes.getOrPut(id) { mutableListOf() }
                data.arr("programsWithAssets").forEach { element ->
                    val programWithAssets = element.asJsonObject
                    val program = programWithAssets.obj("program")
                    val metadata = program.obj("metadata")
                    val teams = metadata.obj("teamsMetadata").let { value -> listOf(value.obj("awayTeam").str("name"), value.obj("homeTeam").str("name")).filter(String::isNotBlank).distinct() }
                    val sport = metadata.arr("sports").map { sport -> sport.asJsonObject.str("name") }.filter(String::isNotBlank).distinct().sorted().joinToString(" · ")
                    // Leagues fall back to the subheading only when the programme has at least one
                    // sport.
                    val league = metadata.arr("leagues").map { league -> league.asJsonObject.str("leagueName") }.filter(String::isNotBlank).distinct().sorted().joinToString(" · ").ifBlank { if (sport.isNotBlank()) program.str("subheading") else "" }
                    programWithAssets.arr("assets").forEach { asset ->
                        val window = asset.asJsonObject.obj("accessRightsV2").obj("live").takeIf { rights -> rights.size() > 0 } ?: asset.asJsonObject.obj("accessRights")
                        // delayed is true only when isDelay is the boolean true.
                        if (window.size() > 0) list += Programme("fubo:$id", program.str("heading").ifBlank { program.str("title") }, time(window.str("startTime")), time(window.str("endTime")), program.str("longDescription").ifBlank { program.str("shortDescription") }, ProgrammeGuide("Fubo", program.str("title"), teams, sport, league, asset.asJsonObject.obj("qualifiers").bool("isLive"), asset.asJsonObject.obj("qualifiers").bool("isDelay") == true))
                    }
                }
                require(list.size <= 2000)
            }.onFailure { invalid += id }
        }
        require(stations.isNotEmpty())
        return FuboPage(stations, programmes, invalid)
    }

    internal fun station(s: NativeStation) = JsonObject().apply {
        // free is omitted when null, so station(o) reads it back as null.
        addProperty("id", s.id); addProperty("name", s.name); addProperty("edition", s.edition); s.free?.let { addProperty("free", it) }
        add("aliases", JsonArray().also { array -> s.aliases.forEach(array::add) })
    }

    /**
     * Non-primitive aliases make getAsString throw.
     */
    internal fun station(o: JsonObject) = NativeStation(o.str("id"), o.str("name"), o.arr("aliases").map(JsonElement::getAsString), o.str("edition"), o.bool("free"))

    internal fun programme(p: Programme) = JsonObject().apply {
        addProperty("channel", p.channel); addProperty("title", p.title); addProperty("start", p.start); addProperty("end", p.end); addProperty("description", p.description)
        p.guide?.let { guide -> add("guide", JsonObject().apply {
            addProperty("source", guide.source); addProperty("episode", guide.episode); add("teams", JsonArray().also { array -> guide.teams.forEach(array::add) })
            // live is written only when known; the other guide fields are always written.
            addProperty("sport", guide.sport); addProperty("league", guide.league); guide.live?.let { addProperty("live", it) }
            addProperty("delayed", guide.delayed); addProperty("originalAirDate", guide.originalAirDate)
        }) }
    }

    internal fun programme(o: JsonObject): Programme {
        val guideJson = o.obj("guide")
        // An absent or empty guide object maps to a null guide, and a missing delayed flag reads
        // as false.
        val guide = if (guideJson.size() == 0) null else ProgrammeGuide(guideJson.str("source"), guideJson.str("episode"), guideJson.arr("teams").map(JsonElement::getAsString), guideJson.str("sport"), guideJson.str("league"), guideJson.bool("live"), guideJson.bool("delayed") == true, guideJson.str("originalAirDate"))
        // start and end were written as numbers and come back as text through str. A missing value
        // gives "" and toLong throws.
        return Programme(o.str("channel"), o.str("title"), o.str("start").toLong(), o.str("end").toLong(), o.str("description"), guide)
    }
}
