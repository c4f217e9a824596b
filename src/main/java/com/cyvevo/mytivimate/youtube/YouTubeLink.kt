/*
 * Reads what a user types as a YouTube link or id and builds playback addresses from a user
 * template. parse accepts a bare 11-character id, or a link on one of the known hosts, and returns
 * a Parsed value. The ids come from the path or from the query and fragment parameters. A link
 * with neither id, or with only a mix, is refused. canonical rebuilds a standard watch or playlist
 * address from a Parsed value, timestamp reads clock-style text, and playbackUrl fills a checked
 * template.
 */
package com.cyvevo.mytivimate.youtube

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/** Reads YouTube links, ids and timestamps, and builds custom playback addresses. */
object YouTubeLink {
    data class Parsed(val videoId: String?, val playlistId: String?, val startSeconds: Long = 0L) {
        // Without the requested id the other one is used; parse() guarantees at least one.
        fun canonical(playlist: Boolean): String =
            if (playlistId != null && (playlist || videoId == null)) "https://www.youtube.com/playlist?list=$playlistId"
            else "https://www.youtube.com/watch?v=$videoId" + if (startSeconds > 0) "&t=$startSeconds" else ""
    }

    /**
     * Ids are checked with matches, so the whole text must fit: a video id is exactly 11 of these
     * characters and a list id is 10 to 160.
     */
    private val video = Regex("[A-Za-z0-9_-]{11}")
    private val list = Regex("[A-Za-z0-9_-]{10,160}")
    private val hosts = setOf("youtube.com", "m.youtube.com", "music.youtube.com", "youtu.be", "youtube-nocookie.com")

    fun validVideo(id: String) = video.matches(id)

    fun parse(url: String): Parsed {
        val text = url.trim()
        if (validVideo(text)) return Parsed(text, null)
        val uri = runCatching { URI(if (text.contains("://")) text else "https://$text") }.getOrNull()
        val host = uri?.host?.lowercase(Locale.ROOT)?.removePrefix("www.")
        require(uri != null && uri.scheme.lowercase(Locale.ROOT) in setOf("http", "https") && host in hosts) {
            "Enter a YouTube video or playlist link"
        }
        // Query pairs come first and fragment pairs last, so for a key in both the fragment's
        // value wins. Parts without "=" are dropped, and a value that fails to decode becomes
        // empty.
        val query = (uri.rawQuery.orEmpty().split('&') + uri.rawFragment.orEmpty().split('&'))
            .filter { it.contains('=') }
            .associate { it.substringBefore('=') to runCatching { URLDecoder.decode(it.substringAfter('='), "UTF-8") }.getOrDefault("") }
        val segments = uri.rawPath.orEmpty().split('/').filter { it.isNotEmpty() }
        val pathId = when {
            host == "youtu.be" -> segments.firstOrNull()
            // Only the second segment after shorts, embed, live or v counts; any other path leaves
            // the id to the v parameter.
            segments.size >= 2 && segments[0] in setOf("shorts", "embed", "live", "v") -> segments[1]
            else -> null
        }
        // A path id takes precedence over v: if the path id is present but invalid, videoId is
        // null even when v holds a valid id.
        val videoId = (pathId ?: query["v"])?.takeIf(::validVideo)
        val listId = query["list"]?.takeIf { list.matches(it) }
        // Mixes change continuously, so a mix beside a video is dropped and a mix alone is refused.
        require(listId == null || !listId.startsWith("RD") || videoId != null) {
            "YouTube mixes change continuously; save individual videos or a regular playlist"
        }
        val playlistId = listId?.takeUnless { it.startsWith("RD") }
        require(videoId != null || playlistId != null) { "This link has no YouTube video or playlist" }
        // t is read before start; both go through seconds, so a malformed value gives 0 rather
        // than an error.
        return Parsed(videoId, playlistId, seconds(query["t"] ?: query["start"]))
    }

    // "90", "90s", "1m30s" or "1h2m3s"; anything else is 0.
    private fun seconds(value: String?): Long {
        val text = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // A plain number is taken as seconds, and a negative one is clamped to 0.
        text.toLongOrNull()?.let { return it.coerceAtLeast(0L) }
        // Each unit is optional, but the order h, m, s is fixed. An empty text matches with all
        // groups empty and gives 0, and "1m30s" gives (0·60+1)·60+30 = 90.
        val match = Regex("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?").matchEntire(text) ?: return 0L
        val (h, m, s) = match.destructured
        // A group too long for Long throws inside runCatching and yields 0.
        return runCatching { (h.ifEmpty { "0" }.toLong() * 60 + m.ifEmpty { "0" }.toLong()) * 60 + s.ifEmpty { "0" }.toLong() }.getOrDefault(0L)
    }

    fun timestamp(text: String): Long {
        val parts = text.trim().split(':')
        // Only two or three colon-separated parts of 1 to 6 digits each are accepted; anything
        // else, such as "90" or "1::2", gives 0.
        if (parts.size !in 2..3 || parts.any { it.isEmpty() || it.length > 6 || !it.all(Char::isDigit) }) return 0L
        // Parts are not range-checked: "1:02:03" gives (1·60+2)·60+3 = 3723, and "0:90" gives 90.
        return parts.fold(0L) { total, part -> total * 60 + part.toLong() }
    }

    fun playbackUrl(template: String, id: String, start: Long): String {
        val value = template.trim()
        require(value.startsWith("https://", ignoreCase = true)) { "Use an https:// address" }
        require(value.contains("{id}")) { "Include {id} where the video id goes" }
        require(validVideo(id)) { "Not a YouTube video id" }
        // Every {id} and {start} is replaced. {start} is optional, and a negative start is written
        // as 0.
        val url = value.replace("{id}", id).replace("{start}", start.coerceAtLeast(0L).toString())
        // A filled address that URI cannot parse, or that has no host, is refused with this
        // message.
        require(runCatching { URI(url).host }.getOrNull().orEmpty().isNotEmpty()) { "Enter a complete https:// address" }
        return url
    }
}
