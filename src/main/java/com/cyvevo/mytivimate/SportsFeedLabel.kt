/*
 * Turns a feed's match note into a short badge and a two-line row: the channel name, then the
 * badge followed by the full note.
 */
package com.cyvevo.mytivimate

object SportsFeedLabel {
    /** Short badge text for a feed's match note. */
    fun short(note: String) = when {
        note.isBlank() -> "No match details"
        note == "Manual · this game only" || note == "Your assignment for this game" -> "Your assignment"
        note.startsWith("EPG teams") || note.startsWith("Guide matches") -> "Guide match"
        note.startsWith("Provider event name") || note == "Provider lists this matchup" ->
            "Provider listing"
        else -> "Possible feed"
    }

    fun row(channel: String, note: String) = buildString {
        append(channel); append('\n'); append(short(note))
        // A blank note shows only "No match details", with no separator.
        if (note.isNotBlank()) { append(" · "); append(note) }
    }
}
