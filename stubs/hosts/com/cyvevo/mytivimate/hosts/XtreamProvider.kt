// Stand-in for a user's Xtream provider at 127.0.0.1: checks its user and password and answers get.php, xmltv.php, player_api.php and the stream paths from the catalogue <data>/127.0.0.1/xtream.json; other paths are plain files.
package com.cyvevo.mytivimate.hosts

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

class XtreamProvider(data: File, private val files: (HttpExchange) -> Unit) : (HttpExchange) -> Unit {
    private val folder = File(data, "127.0.0.1")
    // /live|movie|series/<user>/<password>/<id>.<ext>, and /timeshift/<user>/<password>/<minutes>/<start>/<id>.<ext>
    private val media = Regex("^/(live|movie|series|timeshift)/([^/]+)/([^/]+)/(?:[^/]+/[^/]+/)?([0-9]+)\\.[A-Za-z0-9]+$")
    private val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)

    override fun invoke(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val stream = media.matchEntire(path)
        val catalogueFile = File(folder, "xtream.json")
        if (!catalogueFile.isFile || (stream == null && path !in setOf("/get.php", "/xmltv.php", "/player_api.php"))) return files(exchange)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val catalogue = JsonParser.parseString(catalogueFile.readText()).asJsonObject
        val user = stream?.groupValues?.get(2)?.let(::decode) ?: query["username"]
        val password = stream?.groupValues?.get(3)?.let(::decode) ?: query["password"]
        if (user != catalogue.text("username") || password != catalogue.text("password")) return send(exchange, 401, "text/plain", "Invalid username or password")
        val origin = "http://" + exchange.requestHeaders.getFirst("Host")
        val credentials = "${enc(user)}/${enc(password)}"
        val live = catalogue.list("live_streams")
        when {
            stream != null -> {
                val id = stream.groupValues[4]
                // A timeshift request's duration and start are ignored here, and the live entry's
                // whole file is sent. An Xtream server plays the archive from that start instead.
                val entry = when (stream.groupValues[1]) {
                    "movie" -> catalogue.list("vod_streams").firstOrNull { it.text("stream_id") == id }
                    "series" -> catalogue.list("series").flatMap { show ->
                        show.getAsJsonObject("episodes")?.entrySet()?.flatMap { it.value.asJsonArray.map { e -> e.asJsonObject } }.orEmpty()
                    }.firstOrNull { it.text("id") == id }
                    else -> live.firstOrNull { it.text("stream_id") == id }
                }
                val file = entry?.text("file")?.let { File(folder, it) }?.takeIf { it.isFile }
                    ?: return send(exchange, 404, "text/plain", "No such stream")
                exchange.responseHeaders.set("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "video/mp2t")
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            path == "/get.php" -> {
                val groups = catalogue.list("live_categories").associate { it.text("category_id") to it.text("category_name") }
                val extension = if (query["output"] == "m3u8") "m3u8" else "ts"
                send(exchange, 200, "audio/x-mpegurl", buildString {
                    appendLine("#EXTM3U x-tvg-url=\"$origin/xmltv.php?username=${enc(user)}&password=${enc(password)}\"")
                    live.forEach {
                        appendLine("#EXTINF:-1 tvg-id=\"${it.text("epg_channel_id").orEmpty()}\" tvg-name=\"${it.text("name")}\" " +
                            "tvg-logo=\"${it.text("stream_icon").orEmpty()}\" group-title=\"${groups[it.text("category_id")].orEmpty()}\",${it.text("name")}")
                        appendLine("$origin/live/$credentials/${it.text("stream_id")}.$extension")
                    }
                })
            }
            path == "/xmltv.php" -> send(exchange, 200, "application/xml", buildString {
                appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>")
                val guided = live.filter { !it.text("epg_channel_id").isNullOrBlank() }
                guided.forEach { appendLine("<channel id=\"${xml(it.text("epg_channel_id"))}\"><display-name>${xml(it.text("name"))}</display-name></channel>") }
                guided.forEach { channel ->
                    listings(channel).forEach { (start, stop, title) ->
                        appendLine("<programme start=\"${time.format(start)}\" stop=\"${time.format(stop)}\" channel=\"${xml(channel.text("epg_channel_id"))}\"><title>${xml(title)}</title></programme>")
                    }
                }
                appendLine("</tv>")
            })
            else -> {
                // A player_api.php request with no action gets 404 here, unlike an Xtream server,
                // which answers it with the account's user and server details.
                val action = query["action"].orEmpty()
                val answer = when (action) {
                    "get_live_categories", "get_live_streams", "get_vod_categories", "get_vod_streams", "get_series_categories", "get_series" ->
                        JsonArray().apply {
                            catalogue.list(action.removePrefix("get_")).filter { query["category_id"] in setOf(null, it.text("category_id")) }.forEach(::add)
                        }
                    "get_vod_info" -> catalogue.list("vod_streams").firstOrNull { it.text("stream_id") == query["vod_id"] }
                        ?.let { JsonObject().apply { add("info", it); add("movie_data", it) } }
                    "get_series_info" -> catalogue.list("series").firstOrNull { it.text("series_id") == query["series_id"] }
                        ?.let { JsonObject().apply { add("info", it); add("episodes", it.get("episodes") ?: JsonObject()) } }
                    "get_simple_data_table" -> live.firstOrNull { it.text("stream_id") == query["stream_id"] }?.let { channel ->
                        JsonObject().apply {
                            add("epg_listings", JsonArray().apply {
                                listings(channel).forEach { (start, stop, title) ->
                                    add(JsonObject().apply {
                                        addProperty("title", Base64.getEncoder().encodeToString(title.toByteArray()))
                                        addProperty("start_timestamp", start.epochSecond.toString())
                                        addProperty("stop_timestamp", stop.epochSecond.toString())
                                    })
                                }
                            })
                        }
                    }
                    else -> null
                } ?: return send(exchange, 404, "application/json", "{\"error\":\"Unknown action or id\"}")
                send(exchange, 200, "application/json", answer.toString())
            }
        }
    }

    // A stream's "programmes" are daily "HH:mm Title" slots, laid out from yesterday to tomorrow (UTC); each runs until the next.
    private fun listings(channel: JsonObject): List<Triple<Instant, Instant, String>> {
        val slots = channel.getAsJsonArray("programmes")?.map { it.asString }.orEmpty()
        val today = LocalDate.now(ZoneOffset.UTC)
        return (-1L..1L).flatMap { day ->
            slots.map { today.plusDays(day).atTime(LocalTime.parse(it.substringBefore(' '))).toInstant(ZoneOffset.UTC) to it.substringAfter(' ') }
        }.zipWithNext { (start, title), (stop, _) -> Triple(start, stop, title) }
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.list(name: String): List<JsonObject> = getAsJsonArray(name)?.map { it.asJsonObject }.orEmpty()
    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
    private fun enc(value: String?) = URLEncoder.encode(value.orEmpty(), "UTF-8")
    private fun xml(value: String?) = value.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    private fun send(exchange: HttpExchange, code: Int, type: String, text: String) {
        val body = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
