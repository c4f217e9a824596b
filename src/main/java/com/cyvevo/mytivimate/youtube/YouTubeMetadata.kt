/*
 * Fetches YouTube watch and playlist pages over HTTP and turns the JSON embedded in their HTML
 * into FeedVideo values. video and playlist each fetch a page with request, cut an embedded object
 * out of it with objectAfter, and read its fields with walk and label. playlist then keeps posting
 * continuation tokens to the browse endpoint, reusing the page's INNERTUBE_CONTEXT, until no token
 * remains. Counts read from the header and alerts are checked against the collected entries, so a
 * playlist that only partly loaded raises an error instead of coming back short.
 */
package com.cyvevo.mytivimate.youtube

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields, so every call makes its own requests and shares nothing with other calls.
 */
class YouTubeMetadata {
    /**
     * When videoDetails is missing, returns an unavailable entry titled with the playability
     * reason cut to 200 chars, or "Unavailable video" if that reason is empty. Otherwise the entry
     * is available only when playabilityStatus.status is exactly "OK", and a missing or
     * non-numeric lengthSeconds gives duration 0. Throws when the id fails the link check or the
     * page has no ytInitialPlayerResponse object.
     */
    fun video(id: String): FeedVideo {
        require(YouTubeLink.validVideo(id))
        val html = request("https://www.youtube.com/watch?v=$id")
        val response = objectAfter(html, "ytInitialPlayerResponse") ?: error("YouTube did not supply video details")
        val video = response.optJSONObject("videoDetails")
            ?: return FeedVideo(
                id = id,
                title = response.optJSONObject("playabilityStatus")?.optString("reason")?.take(200)?.takeIf(String::isNotEmpty)
                    ?: "Unavailable video",
                available = false
            )
        return FeedVideo(
            id = id,
            title = video.optString("title", "YouTube video"),
            channel = video.optString("author"),
            duration = video.optString("lengthSeconds").toLongOrNull() ?: 0,
            available = response.optJSONObject("playabilityStatus")?.optString("status") == "OK"
        )
    }

    /**
     * Calls progress with the running number of distinct videos after each page. The id must be 10
     * to 160 letters, digits, underscores or hyphens and must not start with RD.
     */
    fun playlist(id: String, progress: (Int) -> Unit = {}): Playlist {
        require(id.matches(Regex("[A-Za-z0-9_-]{10,160}")))
        require(!id.startsWith("RD")) { "YouTube mixes change continuously; save individual videos or a regular playlist" }
        val firstHtml = request("https://www.youtube.com/playlist?list=$id")
        var response = objectAfter(firstHtml, "ytInitialData") ?: error("YouTube did not supply this playlist")
        // The context is only needed once a continuation token appears, so a page without it fails
        // only when a second page is requested.
        val apiContext = objectAfter(firstHtml, "\"INNERTUBE_CONTEXT\"")
        val title = response.optJSONObject("metadata")
            ?.optJSONObject("playlistMetadataRenderer")
            ?.optString("title").orEmpty()
        // An empty title is treated as an unreachable playlist, and the text of an ERROR alert is
        // preferred as the message.
        require(title.isNotEmpty()) { alert(response).ifBlank { "Playlist is private, removed or unavailable" } }
        // Keyed by id, so an id seen again on a later page replaces its entry in place and keeps
        // its first-seen position.
        val videos = linkedMapOf<String, FeedVideo>()
        val seenContinuations = hashSetOf<String>()
        var unplayable = 0
        var reportedCount = 0
        var unavailableCount = 0

        // First number matched by the pattern, with thousands separators removed
        fun String.count(pattern: String): Int =
            Regex(pattern).find(this)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull() ?: 0

        listOf("header", "sidebar").mapNotNull(response::opt).forEach { root ->
            walk(root) { item ->
                val text = label(item).ifBlank { item.optString("content") }
                // For example "1,234 videos" yields 1234, and "1 video" also matches. The largest
                // figure found anywhere in these subtrees is kept.
                reportedCount = maxOf(reportedCount, text.count("""(\d[\d,]*) videos?"""))
            }
        }
        // Reads the largest "N unavailable videos" figure from the alerts; it is 0 when there are
        // no alerts.
        walk(response.optJSONArray("alerts")) { item ->
            unavailableCount = maxOf(unavailableCount, label(item).count("""(\d[\d,]*) unavailable videos?"""))
        }

        // An empty object makes the first pass find nothing instead of failing when contents is
        // absent.
        var page: Any = response.optJSONObject("contents") ?: JSONObject()
        while (true) {
            var pageContinuation: String? = null
            // A single walk collects videos in either renderer shape and also picks up the
            // continuation token. If several continuationCommand objects occur, the last one
            // visited wins.
            walk(page, visit = { item ->
                item.optJSONObject("playlistVideoRenderer")?.let { video ->
                    val id = video.optString("videoId")
                    if (YouTubeLink.validVideo(id)) {
                        val itemTitle = label(video.optJSONObject("title"))
                        // isPlayable counts as true when absent, and the placeholder titles mark
                        // an entry unplayable even when the flag says it is playable.
                        val playable = video.optBoolean("isPlayable", true) && itemTitle !in setOf("[Private video]", "[Deleted video]")
                        videos[id] = FeedVideo(
                            id = id,
                            title = itemTitle,
                            channel = label(video.optJSONObject("shortBylineText")),
                            duration = YouTubeLink.timestamp(label(video.optJSONObject("lengthText"))),
                            available = playable
                        )
                        if (!playable) unplayable++
                    }
                }
                item.optJSONObject("lockupViewModel")?.let { lockup ->
                    val id = lockup.optString("contentId")
                    // Only lockups whose contentType contains VIDEO are taken. These entries are
                    // built without an explicit available value.
                    if (YouTubeLink.validVideo(id) && lockup.optString("contentType").contains("VIDEO")) {
                        val metadata = lockup.optJSONObject("metadata")
                            ?.optJSONObject("lockupMetadataViewModel")
                        val rows = metadata?.optJSONObject("metadata")
                            ?.optJSONObject("contentMetadataViewModel")
                            ?.optJSONArray("metadataRows")
                        // The channel is the first part of the first metadata row; it is empty
                        // when any step of that path is missing.
                        val author = rows
                            ?.optJSONObject(0)
                            ?.optJSONArray("metadataParts")
                            ?.optJSONObject(0)
                            ?.optJSONObject("text")
                            ?.optString("content")
                            .orEmpty()
                        var seconds = 0L
                        // Takes the duration from a thumbnail badge whose text contains a colon.
                        // If several badges match, the last one visited sets the value; with none,
                        // the duration stays 0.
                        walk(lockup.optJSONObject("contentImage")) { part ->
                            part.optJSONObject("thumbnailBadgeViewModel")?.optString("text")
                                ?.takeIf { value -> value.contains(':') }
                                ?.let { value -> seconds = YouTubeLink.timestamp(value) }
                        }
                        videos[id] = FeedVideo(
                            id = id,
                            title = metadata?.optJSONObject("title")?.optString("content").orEmpty().ifBlank { "YouTube video" },
                            channel = author,
                            duration = seconds
                        )
                    }
                }
                item.optJSONObject("continuationCommand")?.optString("token")
                    ?.takeIf { value -> value.isNotEmpty() }
                    ?.let { pageContinuation = it }
            })
            progress(videos.size)

            val token = pageContinuation
            if (token == null) break
            // Stops with an error at 10,000 distinct videos or when a token repeats, since a
            // repeated token would otherwise keep requesting the same page.
            require(videos.size < 10_000 && seenContinuations.add(token)) {
                "Playlist import stopped safely; retry to load the remaining items"
            }
            val context = requireNotNull(apiContext) { "YouTube changed its playlist format; retry later" }
            // The browse reply replaces response, so the later alert lookup reads the last page
            // fetched, not the first.
            response = JSONObject(
                request(
                    "https://www.youtube.com/youtubei/v1/browse?prettyPrint=false",
                    JSONObject().put("context", context).put("continuation", token)
                )
            )
            // Either key holds the appended items, and walk accepts this array directly as the
            // next page.
            val nextPage = response.optJSONArray("onResponseReceivedActions")
                ?: response.optJSONArray("onResponseReceivedEndpoints")
            if (nextPage != null) {
                page = nextPage
                continue
            }
            // A reply with neither array ends paging. This is accepted only when a positive
            // reported count is already met: 95 loaded plus 5 unavailable against 100 reported
            // passes, 90 plus 5 throws, and a reported count of 0 also throws here.
            check(reportedCount > 0 && videos.size + unavailableCount >= reportedCount) {
                "YouTube returned an incomplete playlist; try again later"
            }
            break
        }

        require(videos.isNotEmpty()) { alert(response).ifBlank { "This playlist has no available entries" } }
        // Skipped when no count was found; for example, 48 videos plus 2 unavailable against 50
        // reported passes.
        check(reportedCount == 0 || videos.size + unavailableCount >= reportedCount) {
            "YouTube returned ${videos.size} of $reportedCount entries; try again later"
        }
        // unavailable takes the larger of the two counts, not their sum.
        return Playlist(title, videos.values.toList(), maxOf(unplayable, unavailableCount))
    }

    /**
     * Returns the text of the last ERROR alertRenderer found under alerts, cut to 200 chars, or an
     * empty string when there is none.
     */
    private fun alert(response: JSONObject): String {
        var found = ""
        walk(response.optJSONArray("alerts")) { item ->
            item.optJSONObject("alertRenderer")?.takeIf { alert -> alert.optString("type") == "ERROR" }?.let { alert ->
                found = label(alert.optJSONObject("text"))
            }
        }
        return found.take(200)
    }

    /**
     * Sends a GET when requestBody is null and a POST of the JSON otherwise. Any non-2xx status
     * throws, and disconnect runs in finally on every path.
     */
    private fun request(url: String, requestBody: JSONObject? = null): String {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            )
            // The count patterns and placeholder titles in playlist are English text, so the reply
            // is requested in English.
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            requestBody?.let { body ->
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes the body as UTF-8 by default.
                connection.outputStream.use { output -> output.write(body.toString().toByteArray()) }
            }
            require(connection.responseCode in 200..299) { "YouTube metadata is unavailable; try again later" }
            return connection.inputStream.bufferedReader().use { reader ->
                buildString {
                    val buffer = CharArray(8192)
                    while (true) {
                        // Checks for interruption between reads so a cancelled thread stops at the
                        // next chunk; a blocked read still waits out readTimeout.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        val count = reader.read(buffer)
                        if (count < 0) break
                        // The size check runs before each append, so a reply reaching 12,582,912
                        // chars throws before that chunk is added.
                        require(length + count < 12_582_912) { "Metadata response is too large" }
                        append(buffer, 0, count)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Prefers a non-blank simpleText; otherwise joins the text of every run, so runs "Foo "
         * and "Bar" give "Foo Bar". Null input, or neither key, gives "".
         */
        internal fun label(obj: JSONObject?): String {
            if (obj == null) return ""
            obj.optString("simpleText").takeIf(String::isNotBlank)?.let { return it }
            val runs = obj.optJSONArray("runs") ?: return ""
            return (0 until runs.length()).joinToString("") { runs.optJSONObject(it)?.optString("text").orEmpty() }
        }

        // Visits every JSONObject nested anywhere inside the value, depth first
        internal fun walk(value: Any?, visit: (JSONObject) -> Unit) {
            // A parent is visited before its children. Strings, numbers and null are ignored, and
            // recursion depth follows the JSON nesting.
            when (value) {
                is JSONObject -> {
                    visit(value)
                    val keys = value.keys()
                    while (keys.hasNext()) walk(value.opt(keys.next()), visit)
                }
                is JSONArray -> repeat(value.length()) { walk(value.opt(it), visit) }
            }
        }

        // Parses the first balanced JSON object starting within 50 chars after the marker
        internal fun objectAfter(html: String, marker: String): JSONObject? {
            var searchFrom = 0
            while (true) {
                val markerIndex = html.indexOf(marker, searchFrom)
                if (markerIndex < 0) return null
                val openIndex = html.indexOf('{', markerIndex + marker.length)
                // For example, in "ytInitialData = {" the brace qualifies. If no brace starts
                // close enough, the search resumes after this occurrence of the marker.
                if (openIndex < 0 || openIndex - markerIndex - marker.length > 50) {
                    searchFrom = markerIndex + marker.length
                    continue
                }
                // Braces inside string literals are ignored, and escapes are tracked so that \"
                // does not end a string.
                var depth = 0
                var quoted = false
                var escaped = false
                for (index in openIndex until html.length) {
                    val char = html[index]
                    if (quoted) {
                        when {
                            escaped -> escaped = false
                            char == '\\' -> escaped = true
                            char == '"' -> quoted = false
                        }
                    } else when (char) {
                        '"' -> quoted = true
                        '{' -> depth++
                        '}' -> {
                            depth--
                            if (depth == 0) {
                                // Returns the first balanced object; if it fails to parse, the
                                // result is null and later markers are not tried.
                                return runCatching { JSONObject(html.substring(openIndex, index + 1)) }.getOrNull()
                            }
                        }
                    }
                }
                // Reached only when the braces never balance before the end of the HTML; the next
                // occurrence of the marker is then tried.
                searchFrom = markerIndex + marker.length
            }
        }
    }

    /**
     * unavailable is the count of entries that could not be played.
     */
    data class Playlist(val title: String, val videos: List<FeedVideo>, val unavailable: Int = 0)
}
