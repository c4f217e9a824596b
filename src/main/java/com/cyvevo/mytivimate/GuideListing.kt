/*
 * Builds the guide title, detail and row text for a channel from its guide label, or returns null
 * when the label is blank or the channel gets no row. Event labels win first: their title is
 * tidied and any ISO timestamp in the detail is rewritten as readable US text. Other channels go
 * through FeedCatalog, then KidsStarter, then the all-day check. All-day channels get a "24/7" row
 * whose title loses the 24/7 and quality tags unless the catalog entry is marked reviewed.
 */
package com.cyvevo.mytivimate

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Derives a guide row without inventing schedule text. */
internal data class GuideListing(val title: String, val detail: String, val row: String) {
    companion object {
        /**
         * Case-insensitive; matches "24/7", "24x7", "24×7" or "24-7" plus an optional colon, so
         * "24/7: Cartoons" becomes "Cartoons".
         */
        private val dayPrefix = Regex("""(?i)^24\s*[/x×-]\s*7\s*:?\s*""")
        private val daySuffix = Regex("""(?i)\s+24\s*[/x×-]\s*7\s*$""")
        /**
         * Needs whitespace before the first tag and removes a run of tags, so "News HD RAW"
         * becomes "News", while a bare "HD" stays.
         */
        private val quality = Regex("""(?i)\s+(?:4K|8K|UHD|FHD|HD|RAW)(?:\s+(?:4K|8K|UHD|FHD|HD|RAW))*$""")
        /**
         * Any seconds are matched but dropped, and the date and time may be split by spaces, a "T"
         * or a bullet.
         */
        private val iso = Regex("""(20\d{2}-\d{2}-\d{2})(?:[ T]+|\s*•\s*)(\d{2}:\d{2})(?::\d{2})?""")
        private fun date(text: String) = iso.replace(text) { match ->
            runCatching {
                // An 18:30 match prints as "6:30 PM" after the weekday and date; an impossible
                // value such as month 13 fails to parse and keeps the original text.
                LocalDateTime.parse("${match.groupValues[1]}T${match.groupValues[2]}")
                    .format(DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", Locale.US))
            }.getOrDefault(match.value)
        }

        fun from(channel: Channel, label: GuideLabel, now: Long): GuideListing? {
            if (label.blank(now)) return null
            if (label.event) {
                val title = label.title.replace('_', ' ').replace('`', '\'')
                val time = date(label.detail)
                val detail = "Provider listing" + if (time.isBlank()) "" else " • $time"
                // The detail still shows "Time not confirmed", but the row puts "Provider listing"
                // in its place.
                val row = title + if (time.isBlank() || time == "Time not confirmed") " • Provider listing" else " • $time"
                return GuideListing(title, detail, row)
            }
            val feed = FeedCatalog.info(channel)
            // Without a catalog entry, a kids starter choice that has a
            // description supplies the row; a blank description falls through.
            if (feed == null) {
                KidsStarter.choice(channel)?.takeIf { it.description.isNotBlank() }?.let { rich ->
                    return GuideListing(
                        rich.title,
                        "${rich.description} • Channel feed; programme schedule not supplied",
                        "Channel feed • ${rich.description}"
                    )
                }
            }
            // Group and name are joined so an all-day marker in either one counts.
            if (!GroupHierarchy.isAllDay(channel.group + " " + channel.name)) {
                // Documentary and learning feeds still get a description row;
                // no schedule is invented for them.
                return if (feed?.has("documentary") == true || feed?.has("learning") == true) GuideListing(
                    feed.title,
                    feed.description + " • Channel feed; programme schedule not supplied",
                    "Channel feed • ${feed.description}"
                ) else null
            }
            val title = if (feed?.has("reviewed-title") == true) feed.title else {
                // The ifBlank fallback covers a title made only of tags, such as "24/7", which
                // would strip to nothing.
                label.title.replace(dayPrefix, "").replace(daySuffix, "")
                    .replace(quality, "").trim().ifBlank { label.title }
            }
            val about = feed?.description?.let { " • $it" } ?: ""
            return GuideListing(title, "24/7 feed$about • Episode details not supplied", "24/7 • $title")
        }
    }
}
