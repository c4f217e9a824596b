/*
 * Turns public guide data from DIRECTV JSON, Prime Video page data, Tubi page and schedule JSON,
 * and Roku XMLTV into NativeStation catalogues and Programme lists. JSON input goes through root,
 * which parses strictly, or through embedded, which cuts a JSON object literal out of page or
 * script text after a marker. Most limits and shape checks are require calls that throw
 * IllegalArgumentException. The Prime, Tubi and Roku parsers return a Page and put per-station
 * schedule failures into its invalid set. DIRECTV problems and broken catalogue structure throw
 * instead.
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
import java.io.StringReader
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

object NativeGuideAdditional {
    /**
     * Strict mode rejects lenient JSON syntax, and the END_DOCUMENT check rejects anything after
     * the first value, such as a second object. asJsonObject throws if the top level is not an
     * object, and use closes the reader.
     */
    fun root(reader: Reader): JsonObject = JsonReader(reader).use {
        it.strictness = Strictness.STRICT
        val value = JsonParser.parseReader(it).asJsonObject
        require(it.peek() == JsonToken.END_DOCUMENT); value
    }
    /**
     * Keeps only primitive elements, removes duplicates and sorts them, so input order does not
     * matter: ["b","a","b"] gives ["a","b"].
     */
    private fun strings(o: JsonObject, key: String) = NativeGuideJson.arr(o, key).filter(JsonElement::isJsonPrimitive).map { it.asString }.distinct().sorted()
    /**
     * Instant.parse takes only the ISO-8601 instant form; any other text throws
     * DateTimeParseException.
     */
    private fun instant(s: String) = Instant.parse(s).toEpochMilli()

    /**
     * Entries without a 36-character hex-and-hyphen resourceId or a non-blank channelName are
     * dropped without error. associate keeps the last entry for a repeated id. Aliases are the
     * name and call sign with blanks and duplicates removed. It throws when the list has fewer
     * than 1 or more than 10,000 entries, or when no entry survives the filter.
     */
    fun directvCatalogue(reader: Reader): Map<String, NativeStation> {
        val items: JsonArray = NativeGuideJson.arr(root(reader), "channelInfoList")
        require(items.size() in 1..10_000)
        val out = items.map(JsonElement::getAsJsonObject).filter { NativeGuideJson.str(it, "resourceId").matches(Regex("[a-fA-F0-9-]{36}")) && NativeGuideJson.str(it, "channelName").isNotBlank() }.associate { o ->
            val id = NativeGuideJson.str(o, "resourceId")
            id to NativeStation(id, NativeGuideJson.str(o, "channelName"), listOf(NativeGuideJson.str(o, "channelName"), NativeGuideJson.str(o, "callSign")).filter { it.isNotBlank() }.distinct(), "US · market ${NativeGuideJson.str(o, "marketId")} · ${NativeGuideJson.str(o, "format")}")
        }
        require(out.isNotEmpty()); return out
    }

    /**
     * Any channel that was not requested or is missing from the catalogue throws and fails the
     * whole response. There is no per-channel failed set here, and at most 15 schedules are
     * accepted.
     */
    fun directvSchedule(reader: Reader, stations: Map<String, NativeStation>, requested: Set<String>): Map<String, List<Programme>> {
        val data = root(reader)
        require(data.has("schedules"))
        val schedules = NativeGuideJson.arr(data, "schedules")
        require(schedules.size() <= 15)
        return schedules.map(JsonElement::getAsJsonObject).associate { channel ->
            val id = NativeGuideJson.str(channel, "channelId")
            require(id in requested && id in stations)
            require(channel.has("contents"))
            id to NativeGuideJson.arr(channel, "contents").flatMap { entry -> val content = entry.asJsonObject; val categories = strings(content, "genres") + strings(content, "categories")
                // Only LINEAR consumables become programmes. Each one takes its times from the
                // consumable and its text from the parent content, and its programChannelId must
                // be blank or match the channel.
                NativeGuideJson.arr(content, "consumables").map(JsonElement::getAsJsonObject).filter { NativeGuideJson.str(it, "consumableType") == "LINEAR" }.map { item -> require(NativeGuideJson.str(item, "programChannelId").let { it.isBlank() || it == id })
                    // Qualifiers are lowercased first. If any repeat, tape or delayed tag is
                    // present, live is false; otherwise "live" gives true and anything else gives
                    // null. For example, ["Live","Repeat"] gives false.
                    val quals = strings(item, "qualifiers").map { it.lowercase() }; val repeat = quals.any { it in setOf("repeat", "tape", "delayed") }
                    // A blank description falls back to longDescription. sport joins the sorted
                    // genres, then the sorted categories, with duplicates removed across both.
                    Programme("directv:$id", NativeGuideJson.str(content, "title"), instant(NativeGuideJson.str(item, "startTime")), instant(NativeGuideJson.str(item, "endTime")), NativeGuideJson.str(content, "description").ifBlank { NativeGuideJson.str(content, "longDescription") }, ProgrammeGuide("DIRECTV", NativeGuideJson.str(content, "episodeTitle"), sport = categories.distinct().joinToString(" · "), live = if (repeat) false else if ("live" in quals) true else null)) }
            }.also { require(it.size <= 2000) }
        }
    }

    /**
     * Finds the marker, then the first '{' after it, and scans to the brace that closes it. For
     * `{"a":"}"}`, the quoted brace is skipped and depth returns to 0 only at the last character.
     */
    fun embedded(text: String, marker: String): JsonObject {
        val start = text.indexOf(marker).also { require(it >= 0) { "Public guide data missing" } }
        val open = text.indexOf('{', start + marker.length).also { require(it >= 0) }
        // Find the brace closing the object, ignoring braces inside string literals.
        var depth = 0; var quoted = false; var escaped = false; var end = -1
        for (i in open until text.length) { val c = text[i]
            // A backslash sets escaped so the next character is ignored, which keeps `\"` from
            // ending the string.
            if (quoted) { if (escaped) escaped = false else if (c == '\\') escaped = true else if (c == '"') quoted = false }
            else when (c) { '"' -> quoted = true; '{' -> depth++; '}' -> if (--depth == 0) { end = i + 1; break } }
        }
        // end stays -1 when the braces never balance, so unterminated data fails here.
        require(end > open)
        // Script-only literals outside strings are turned into JSON null.
        val sanitized = Regex("\"(?:\\\\.|[^\"\\\\])*\"|\\b(?:undefined|NaN)\\b").replace(text.substring(open, end)) { if (it.value.startsWith('"')) it.value else "null" }
        return root(StringReader(sanitized))
    }

    fun primeContainer(reader: Reader): JsonObject {
        // Input that starts with '{' after leading whitespace is read as raw JSON. Anything else
        // is treated as a page holding the hydration element.
        val raw = reader.readText(); val page = if (raw.trimStart().startsWith("{")) root(StringReader(raw)) else embedded(raw, "id=\"dv-web-page-hydration-data\"")
        // Uses body when it has containers; otherwise it falls back to init.preparations.body.
        val body = NativeGuideJson.obj(page, "body").takeIf { it.has("containers") } ?: NativeGuideJson.obj(NativeGuideJson.obj(NativeGuideJson.obj(page, "init"), "preparations"), "body")
        // single throws unless exactly one container is titled Prime and has entities.
        return NativeGuideJson.arr(body, "containers").map { it.asJsonObject }.single { NativeGuideJson.str(it, "title") == "Prime" && it.has("entities") }
    }
    /**
     * Entities whose station id lacks the amzn1.dv. prefix or whose name is blank are skipped. A
     * repeated id with identical data is accepted, while a repeated id with different data throws
     * for the whole page. A bad schedule adds the id to failed, but the station stays in stations.
     */
    fun primePage(data: JsonObject): Page {
        require(data.has("entities")); val stations = linkedMapOf<String, NativeStation>(); val guide = linkedMapOf<String, List<Programme>>(); val failed = linkedSetOf<String>()
        NativeGuideJson.arr(data, "entities").also { require(it.size() <= 2000) }.map(JsonElement::getAsJsonObject).forEach { entity ->
            val s = NativeGuideJson.obj(entity, "station"); val id = NativeGuideJson.str(s, "id")
            if (id.startsWith("amzn1.dv.") && NativeGuideJson.str(s, "name").isNotBlank()) {
                val station = NativeStation(id, NativeGuideJson.str(s, "name"), listOf(NativeGuideJson.str(s, "name")), "US · Prime public live catalogue")
                stations.put(id, station).let { require(it == null || it == station) }
                // start and end go through toLong, so non-numeric text throws and marks the
                // station failed. The title prefers seriesTitle and the episode prefers
                // linearEpisodeTitle, each falling back to title.
                runCatching { require(s.has("schedule") && NativeGuideJson.arr(s, "schedule").size() <= 2000); guide[id] = NativeGuidePolicy.clean(NativeGuideJson.arr(s, "schedule").map { item -> val o = item.asJsonObject; val m = NativeGuideJson.obj(o, "metadata"); val badge = NativeGuideJson.obj(m, "linearBadge")
                    // live is true only when the badge has isLive true and its label equals LIVE
                    // ignoring case; otherwise it is null, never false.
                    Programme("prime:$id", NativeGuideJson.str(m, "seriesTitle").ifBlank { NativeGuideJson.str(m, "title") }, NativeGuideJson.str(o, "start").toLong(), NativeGuideJson.str(o, "end").toLong(), NativeGuideJson.str(m, "synopsis"), ProgrammeGuide("Prime Video", NativeGuideJson.str(m, "linearEpisodeTitle").ifBlank { NativeGuideJson.str(m, "title") }, live = if (NativeGuideJson.bool(badge, "isLive") == true && NativeGuideJson.str(badge, "label").equals("LIVE", true)) true else null)) }, station) }.onFailure { failed += id }
            }
        }
        return Page(stations, guide, failed)
    }

    fun tubiIds(reader: Reader): Set<String> {
        val epg = NativeGuideJson.obj(embedded(reader.readText(), "window.__data="), "epg")
        // contentIdsByContainer may be an object whose values are arrays of rows or a plain array
        // of rows. If it is absent, error throws IllegalStateException.
        val rows = epg.get("contentIdsByContainer")?.let {
            if (it.isJsonObject) it.asJsonObject.entrySet().flatMap { e -> e.value.asJsonArray.asIterable() } else it.asJsonArray.asIterable()
        } ?: error("Tubi catalogue missing")
        // The result must hold 1 to 1000 distinct ids made only of digits.
        return rows.map(JsonElement::getAsJsonObject).flatMap { NativeGuideJson.arr(it, "contents").map { id -> id.asString } }.toSet().also { require(it.size in 1..1000 && it.all { id -> id.matches(Regex("[0-9]+")) }) }
    }

    /**
     * Each row must be requested, named and unique, or the whole page throws. Only program parsing
     * failures are kept per station and recorded in failed.
     */
    fun tubiSchedule(reader: Reader, requested: Set<String>): Page {
        val data = root(reader); require(data.has("rows"))
        val stations = linkedMapOf<String, NativeStation>(); val guide = linkedMapOf<String, List<Programme>>(); val failed = linkedSetOf<String>()
        NativeGuideJson.arr(data, "rows").also { require(it.size() <= 150) }.map(JsonElement::getAsJsonObject).forEach { row ->
            val id = NativeGuideJson.str(row, "content_id"); val name = NativeGuideJson.str(row, "title")
            require(id in requested && name.isNotBlank()); val station = NativeStation(id, name, listOf(name), "US · Tubi · ${NativeGuideJson.str(row, "lang")}")
            require(stations.put(id, station) == null)
            runCatching { require(row.has("programs") && NativeGuideJson.arr(row, "programs").size() <= 2000); guide[id] = NativeGuidePolicy.clean(NativeGuideJson.arr(row, "programs").map { item -> val p = item.asJsonObject
                Programme("tubi:$id", NativeGuideJson.str(p, "title"), instant(NativeGuideJson.str(p, "start_time")), instant(NativeGuideJson.str(p, "end_time")), NativeGuideJson.str(p, "description"), ProgrammeGuide("Tubi", NativeGuideJson.str(p, "episode_title"), live = NativeGuideJson.bool(p, "is_live"))) }, station) }.onFailure { failed += id }
        }
        return Page(stations, guide, failed)
    }

    /**
     * Streams XMLTV with SAX, and channel and programme elements may not nest. A programme is kept
     * when it overlaps the window (end > from and start < until). With from=100 and until=200, a
     * programme from 50 to 100 is dropped and one from 150 to 250 is kept.
     */
    fun roku(reader: Reader, from: Long = Long.MIN_VALUE, until: Long = Long.MAX_VALUE): Page {
        require(from < until, { "Invalid guide window" })
        val stations = linkedMapOf<String, NativeStation>(); val rows = linkedMapOf<String, MutableList<Programme>>(); val failed = linkedSetOf<String>(); var count = 0
        // External entities are switched off. The load-external-dtd feature is specific to one
        // parser, so a parser that rejects it is ignored via runCatching.
        val parser = SAXParserFactory.newInstance().newSAXParser().xmlReader.apply { setFeature("http://xml.org/sax/features/external-general-entities", false); setFeature("http://xml.org/sax/features/external-parameter-entities", false); runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) } }
        // Every entity or DTD lookup resolves to empty input, so nothing outside the document is
        // read.
        parser.entityResolver = EntityResolver { _, _ -> InputSource(StringReader("")) }
        parser.contentHandler = object : DefaultHandler() {
            // Fields hold the channel or programme currently open and are reset at its start tag.
            var channel = false; var id = ""; val names = mutableListOf<String>(); var programme = false; var start = ""; var stop = ""; var title = ""; var subtitle = ""; var desc = ""; var episode = ""; var categories = mutableListOf<String>(); var field = ""; var text = StringBuilder(); var live: Boolean? = null
            override fun startElement(uri: String?, local: String?, qName: String, attrs: Attributes) {
                when (qName) {
                    "channel" -> { require(!channel && !programme); channel = true; id = attrs.getValue("id") ?: ""; names.clear(); require(id.matches(Regex("[a-f0-9]{32}"))) }
                    "programme" -> { require(!channel && !programme); programme = true; id = attrs.getValue("channel") ?: ""; start = attrs.getValue("start") ?: ""; stop = attrs.getValue("stop") ?: ""; title = ""; desc = ""; episode = ""; subtitle = ""; categories.clear(); live = null; count++; require(count <= 200_000) }
                    "live" -> if (programme) live = true
                    "previously-shown" -> if (programme) live = false
                }
                // Every start tag resets field and text. For `<title>News<x/></title>`, field is
                // "x" when title closes, so title gets an empty value.
                field = qName; text = StringBuilder()
            }
            // Limits the text of one element to 131,072 characters; longer text throws and stops
            // parsing.
            override fun characters(ch: CharArray, offset: Int, length: Int) { require(text.length + length <= 131_072); text.appendRange(ch, offset, offset + length) }
            override fun endElement(uri: String?, local: String?, qName: String) {
                val value = if (qName == field) text.toString().trim() else ""
                when (qName) {
                    "display-name" -> if (channel && value.isNotBlank()) names += value
                    "channel" -> { require(names.isNotEmpty()); require(stations.put(id, NativeStation(id, names.first(), names.distinct(), "Roku · community XMLTV")) == null && stations.size <= 10_000); channel = false }
                    "title" -> if (programme && title.isBlank()) title = value
                    "sub-title" -> if (programme) subtitle = value
                    "desc" -> if (programme) desc = value
                    "category" -> if (programme && value.isNotBlank()) categories += value
                    "episode-num" -> if (programme && episode.isBlank()) episode = value
                    "programme" -> {
                        // A failure inside a programme, including an unknown channel, marks the
                        // channel failed while parsing continues. Times need 14 digits, a space
                        // and a numeric offset such as +0000.
                        runCatching { require(id in stations); val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")
                            val parsed = Programme("roku:$id", title, OffsetDateTime.parse(start, fmt).toInstant().toEpochMilli(), OffsetDateTime.parse(stop, fmt).toInstant().toEpochMilli(), desc,
                                ProgrammeGuide("Roku", subtitle.takeIf { it.isNotBlank() && !it.equals(title, true) } ?: episode, sport = categories.distinct().sorted().joinToString(" · "), live = live))
                            require(parsed.start > 0 && parsed.end > parsed.start) { "Invalid programme times" }
                            // The 2001st programme kept for a channel throws, which marks that
                            // channel failed.
                            if (parsed.end > from && parsed.start < until) { val out = rows.getOrPut(id) { mutableListOf() }; require(out.size < 2000); out += parsed }
                        }.onFailure { failed += id }
                        programme = false
                    }
                }
            }
        }
        // A document with no channel elements throws.
        parser.parse(InputSource(reader)); require(stations.isNotEmpty())
        // clean failures join failed. filterKeys then drops every failed channel, even one where
        // only a single programme failed, although stations still lists it.
        val guide = rows.mapNotNull { (id, values) -> runCatching { id to NativeGuidePolicy.clean(values, stations.getValue(id)) }.getOrElse { failed += id; null } }.toMap().filterKeys { it !in failed }
        return Page(stations, guide, failed)
    }
    /**
     * invalid holds ids whose schedules failed, so stations may contain ids that are missing from
     * rows.
     */
    data class Page(val stations: Map<String, NativeStation>, val rows: Map<String, List<Programme>>, val invalid: Set<String> = emptySet())
}
