/*
 * Parses M3U text into Channel records. An #EXTINF line sets the pending name, group and
 * attributes, an #EXTGRP line overrides the group, and the next non-comment line is taken as the
 * stream URL, resolved against the source when relative. Entries whose URL is not http or https
 * are dropped, and pending metadata is cleared after every URL line. Channels with a repeated ID
 * are removed, keeping the first. epgUrl reads the guide URL from the header line.
 */
package com.cyvevo.mytivimate

import java.net.URI

object PlaylistParser {
    /**
     * Matches key="value" pairs whose values contain no quotes, so tvg-id="a" group-title="News"
     * yields tvg-id=a and group-title=News.
     */
    private val attribute = Regex("([\\w-]+)=\"([^\"]*)\"")

    /**
     * If a key appears twice, the later value wins.
     */
    fun attributes(line: String): Map<String, String> =
        attribute.findAll(line).associate { it.groupValues[1] to it.groupValues[2] }

    fun parse(text: String, source: String, playlist: String): List<Channel> {
        // Only a BOM, spaces and line breaks may precede the header; otherwise parsing fails.
        if (!text.trimStart('\uFEFF', ' ', '\n', '\r').startsWith("#EXTM3U")) {
            throw IllegalArgumentException("The server did not return an M3U playlist.")
        }
        val channels = mutableListOf<Channel>()
        var name = ""
        var group = ""
        var attrs = emptyMap<String, String>()
        // Parse the source URI only when a relative entry needs resolving.
        val baseUri = lazy { URI(source) }

        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF:") -> {
                    attrs = attributes(line)
                    // The title follows the first comma outside quoted attribute values.
                    name = run {
                        var inQuotes = false
                        var split = -1
                        // In #EXTINF:-1 tvg-name="A, B",News the quoted comma is skipped, so the
                        // title is News.
                        line.forEachIndexed { index, character ->
                            if (character == '"') inQuotes = !inQuotes
                            if (character == ',' && !inQuotes && split == -1) split = index
                        }
                        if (split >= 0) line.substring(split + 1).trim() else ""
                    }.ifBlank { attrs["tvg-name"].orEmpty() }
                    group = attrs["group-title"].orEmpty()
                }
                line.startsWith("#EXTGRP:") -> group = line.substringAfter(':')
                // Other directives and blank lines keep the pending metadata.
                line.isBlank() || line.startsWith("#") -> Unit
                else -> {
                    val url = if (line.startsWith("http://") || line.startsWith("https://")) line
                    else runCatching { baseUri.value.resolve(line).toString() }.getOrDefault(line)
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        // The guide ID is tvg-id, or else the channel name.
                        val epg = attrs["tvg-id"].orEmpty().ifBlank { name }
                        // The ID combines playlist, URL hash and channel name.
                        val id = "$playlist:${url.hashCode()}:$name"
                        channels += Channel(
                            id = id,
                            name = name.ifBlank { "Channel ${channels.size + 1}" },
                            group = group.ifBlank { "Ungrouped" },
                            url = url,
                            logo = attrs["tvg-logo"].orEmpty(),
                            playlist = playlist,
                            epgId = epg,
                            catchupMode = attrs["catchup"].orEmpty(),
                            catchupSource = attrs["catchup-source"].orEmpty(),
                            catchupDays = attrs["catchup-days"]?.toIntOrNull()?.coerceIn(0, 30) ?: 0
                        )
                    }
                    // Reset even for rejected URLs, so metadata never carries over to the next
                    // entry.
                    name = ""
                    group = ""
                    attrs = emptyMap()
                }
            }
        }
        // Keep the first occurrence if a list repeats an ID.
        val unique = HashSet<String>()
        // HashSet.add returns false for an ID already seen, which filters out the repeat.
        return channels.filter { unique.add(it.id) }
    }

    /** The playlist-level XMLTV URL from #EXTM3U metadata. */
    fun epgUrl(text: String): String {
        // Only the first line is read as the header.
        val header = text.lineSequence().firstOrNull().orEmpty()
        val attrs = attributes(header)
        // x-tvg-url is preferred over url-tvg, only the first comma-separated URL is kept, and the
        // result is empty when neither is present.
        return (attrs["x-tvg-url"] ?: attrs["url-tvg"].orEmpty()).substringBefore(',')
    }
}
