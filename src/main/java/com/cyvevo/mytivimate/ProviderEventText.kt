/*
 * Classifies provider event titles and splits them into a display title and a schedule detail.
 * `split` strips schedule text in a fixed order: start/stop markers, a trailing date, a " // "
 * tail, an " @ " time or trailing time, then a leading time. Several later steps run only while no
 * detail has been found, and the pieces found are joined with " • ".
 */
package com.cyvevo.mytivimate

internal object ProviderEventText {
    private val missingWords = Regex(
        "(?i)^(?:name\\s*:|no (?:event(?: streaming)?(?: now)?|information(?: available)?|program(?:me)?(?: information)?(?: available)?|epg(?: data)?|data)|tba|tbd|off(?:line)?|coming soon|unavailable|not available)?\\s*[-.:]*$",
    )
    private val clock = "(?:\\d{1,2}:\\d{2}(?::\\d{2})?(?:\\s*[ap]m)?|\\d{1,2}\\s*[ap]m)(?:\\s*(?:[ecmp][sd]?t|utc|gmt|bst|cet))?\\b"
    private val month = "jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec"
    private val suffixDate = Regex("(?i)(?:\\s*[-–|,@]\\s*|\\s+)\\(?((?:(?:mon|tue|wed|thu|fri|sat|sun)(?:[a-z]*day)?\\.?,?\\s+)?(?:(?:$month)[a-z]*\\.?\\s+\\d{1,2}(?:st|nd|rd|th)?|\\d{1,2}(?:st|nd|rd|th)?\\s+(?:$month)[a-z]*\\.?|(?!24/7)\\d{1,2}/\\d{1,2}(?:/\\d{2,4})?|20\\d\\d-\\d\\d-\\d\\d)(?:,?\\s+20\\d\\d)?(?:\\s*(?:[-@|,]|at)?\\s*$clock)?)\\)?$")
    private val startStop = Regex("(?i)(?:^|\\s+)((?:start|stop|end):\\s*20\\d{2}.*)$")
    private val trailingTime = Regex("(?i)(?:\\s*[-–|,]\\s*|\\s+(?:at\\s+)?)\\(?((?:(?:mon|tue|wed|thu|fri|sat|sun)(?:[a-z]*day)?\\.?,?\\s+)?$clock)\\)?$")
    private val leadingTime = Regex("(?i)\\(?($clock)\\)?\\s*[-–|:]?\\s*(\\S.*)")
    private val atTime = Regex("(?i)^\\s*(?:(?:mon|tue|wed|thu|fri|sat|sun)(?:[a-z]*day)?\\.?,?\\s+)?(?:$clock|(?:$month)[a-z]*\\.?\\s+\\d|\\d{1,2}(?:st|nd|rd|th)?\\s+(?:$month)\\b|\\d{1,2}/\\d{1,2}\\b|20\\d\\d-\\d\\d-\\d\\d)")

    /**
     * True for a blank title, or one made only of a placeholder phrase such as "no epg data",
     * "tba" or "offline", optionally followed by dashes, dots or colons; case is ignored.
     */
    fun missing(title: String): Boolean =
        missingWords.matches(title.trim())

    fun split(body: String): Parts {
        var title = body.trim()
        val details = mutableListOf<String>()

        startStop.find(title)?.let {
            details += it.groupValues[1]
            title = title.take(it.range.first).trim()
        }
        // For "Team A vs Team B - Jan 5 8:00pm" this takes "Jan 5 8:00pm" as detail and leaves
        // "Team A vs Team B"; a "24/7" label is never read as a numeric date.
        suffixDate.find(title)?.let {
            details += it.groupValues[1]
            title = title.take(it.range.first).trim()
        }
        if (" // " in title) {
            details += title.substringAfter(" // ")
            title = title.substringBefore(" // ").trim()
        }
        // The text after the last " @ " becomes detail only if it begins with a clock time or a
        // date; any other text after " @ " stays in the title.
        if (" @ " in title && atTime.containsMatchIn(title.substringAfterLast(" @ "))) {
            details += title.substringAfterLast(" @ ")
            title = title.substringBeforeLast(" @ ").trim()
        } else if (details.isEmpty()) {
            val match = trailingTime.find(title)
            if (match != null) {
                details += match.groupValues[1]
                title = title.take(match.range.first).trim()
            }
        }
        if (details.isEmpty()) {
            // Reached only when nothing was found so far: "20:00 Match Name" gives detail "20:00"
            // and title "Match Name".
            val match = leadingTime.matchEntire(title)
            if (match != null) {
                details += match.groupValues[1]
                title = match.groupValues[2]
            }
        }

        // Drop a trailing "(x)" when the title already ends with x.
        if (title.endsWith(')')) {
            val start = title.lastIndexOf(" (")
            if (start >= 0) {
                val extra = title.substring(start + 2, title.length - 1)
                val base = title.take(start)
                if (extra.isNotBlank() && base.endsWith(extra, true)) title = base
            }
        }

        return Parts(title, details.joinToString(" • "))
    }

    data class Parts(val title: String, val detail: String)
}
