/*
 * Finds visible channels that likely carry the same feed, matching by shared EPG id or by name
 * with quality tags stripped.
 */
package com.cyvevo.mytivimate

import java.text.Normalizer
import java.util.Locale

object ProviderAlternatives {
    /**
     * For example, "ESPN HD" and "espn 4K" both reduce to "ESPN".
     */
    private fun key(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .uppercase(Locale.ROOT)
            .replace(Regex("\\b(?:HD|FHD|UHD|4K|RAW|HEVC|H264|H265|60FPS)\\b"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    fun find(channel: Channel, visible: List<Channel>): List<Channel> {
        // A channel that GuideLabel parses as an event gets no alternatives.
        if (GuideLabel.parse(channel.name).event) return listOf(channel)
        // An EPG id that is blank or equal to the channel's own id is not used for matching.
        val epg = channel.epgId.takeIf { it.isNotBlank() && it != channel.id }
        // The channel itself stays first, and duplicate ids keep their first occurrence.
        return (listOf(channel) + visible.filter { other ->
            (epg != null && other.epgId.equals(epg, true) || key(other.name) == key(channel.name)) &&
                !GuideLabel.parse(other.name).event
        }).distinctBy { it.id }
    }
}
