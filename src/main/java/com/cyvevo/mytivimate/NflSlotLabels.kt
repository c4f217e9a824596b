/*
 * Turns a provider channel name such as "NFL | 3 - ..." into a GuideLabel: the league and slot
 * become the display name, and the tail is split into a title and a details line built from any
 * prime-time tag, date, 12-hour time and zone found in it.
 */
package com.cyvevo.mytivimate

import java.util.Locale
import kotlin.text.Regex

internal object NflSlotLabels {
    private val slot = Regex(
        """(?i)^(NFL|NBA|WNBA|NHL|MLB|NCAAF|NCAAB|UEFA)\s*\|\s*(4K|[0-9]+)\s*-\s*(.*)$"""
    )
    /**
     * Only am/pm times match; minutes default to "00", so "8pm" becomes "8:00 PM".
     */
    private val clock = Regex("""(?i)\b(1[0-2]|[1-9])(?::([0-5][0-9]))?\s*(am|pm)\b""")
    private val date = Regex("""\b20\d{2}-\d{2}-\d{2}(?:[ T]\d{2}:\d{2})?\b""")
    private val zone = Regex("""(?i)\b(?:UTC|GMT|ET|CT|MT|PT|EST|EDT|CST|CDT|MST|MDT|PST|PDT)\b""")
    private val night = Regex("""(?i)^(TNF|SNF|MNF)\s+""")

    fun parse(raw: String): GuideLabel? {
        // Names outside the listed leagues or without the pipe-and-dash layout return null.
        val match = slot.matchEntire(raw.trim()) ?: return null
        val tail = match.groupValues[3].trim()
        val sport = match.groupValues[1].uppercase(Locale.ROOT)
        val display = sport + " " + match.groupValues[2].uppercase(Locale.ROOT)
        // For example, "nfl | 3 - TNF Bills at Jets 8:15 pm ET" gives "NFL 3", the title "Bills at
        // Jets" and the details "TNF • 8:15 PM • ET · provider".
        if (tail.isBlank()) return GuideLabel(display, "No event listed", "", true, false, true)

        val clockMatch = clock.find(tail)
        val slateMatch = night.find(tail)
        val slate = slateMatch?.groupValues?.get(1)?.uppercase(Locale.ROOT)
        // The title is what remains after stripping time, prime-time tag, date and zone.
        val withoutTime = clockMatch?.let { tail.removeRange(it.range) } ?: tail
        // Only the first time is removed, but every date and zone is stripped; the prime-time tag
        // is removed only at the start of the text.
        val title = zone.replace(date.replace(night.replace(withoutTime, ""), ""), "")
            .trim(' ', '|', '(', ')', '-')
        val time = clockMatch?.let {
            val minutes = it.groupValues[2].ifEmpty { "00" }
            "${it.groupValues[1]}:$minutes ${it.groupValues[3].uppercase(Locale.ROOT)}"
        }
        val details = listOfNotNull(
            slate,
            date.find(tail)?.value,
            time,
            zone.find(tail)?.value?.uppercase(Locale.ROOT),
        )
        return GuideLabel(
            display,
            title.ifBlank { tail },
            if (details.isEmpty()) "" else details.joinToString(" • ") + " · provider",
            true
        )
    }
}
