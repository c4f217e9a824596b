/*
 * Takes a programme description's first sentence and splits it into candidate matchup pairs around
 * connector words. lead cuts the text at the first sentence end that does not follow an
 * abbreviation. parts then returns an empty list for text that is too long, has an excluded word,
 * mentions several games or has two strong connectors. Otherwise it pairs the text before each
 * connector with the text after it, with any trailing venue removed.
 */
package com.cyvevo.mytivimate

import java.util.Locale

object ProgrammeMatchText {
    /**
     * Matches a period, "!" or "?" followed by whitespace or end of text, or any newline.
     */
    private val end = Regex("[.!?](?=\\s|$)|\\n")
    private val abbreviations = setOf("no", "st", "jr", "sr", "mr", "mrs", "dr", "vs")
    /**
     * "and" counts as a connector only when "meet" follows within 400 characters.
     */
    private val connector = Regex("(?i)\\b(?:faces?|hosts?|visits?|meets?|takes? on|versus|vs\\.?|at|and(?=.{1,400}\\bmeet\\b))\\b")
    private val strongConnector = Regex("(?i)\\b(?:faces?|hosts?|visits?|meets?|takes? on|versus|vs\\.?)\\b")
    private val multiple = Regex("(?i)\\b(?:then|before|after|doubleheader|followed by)\\b")
    private val place = Regex("(?i)\\b(?:at|in|from)\\b")
    private val venue = Regex("(?i)\\b(?:arena|stadium|field|center|centre|park|gym|coliseum|pavilion)\\b")
    private val joined = Regex("(?i)\\band\\b")
    private val nonMatch = Regex(
        "(?i)\\b(?:replays?|reruns?|repeats?|classic|highlights?|recap|review|preview|studio|analysis|" +
            "discussion|breakdown|countdown|pregame|postgame|yesterday|tomorrow|previous|prior|last|next|" +
            "faced|hosted|visited|played|met|beat|defeated|won|lost|will|would|could|might|either|or)\\b",
    )

    fun lead(description: String): String? {
        val text = description.trim()
        if (text.isEmpty()) return null
        // Skips periods after listed abbreviations, so "St. Louis hosts Dallas. Live" yields "St.
        // Louis hosts Dallas".
        var found = end.findAll(text).firstOrNull()
        while (found != null) {
            val previous = text.take(found.range.first).takeLastWhile { it.isLetter() }.lowercase(Locale.ROOT)
            if (found.value != "." || previous !in abbreviations) break
            found = end.find(text, found.range.last + 1)
        }
        val sentence = text.take(found?.range?.first ?: text.length).trim()
        // Returns null when the sentence is empty or longer than 500 characters.
        return sentence.takeIf { it.isNotEmpty() && it.length <= 500 }
    }

    fun parts(text: String): List<Pair<String, String>> = when {
        text.length > 500 || excluded(text) -> emptyList()
        multiple.containsMatchIn(text) -> emptyList()
        // take(2) stops the scan once a second strong connector is found.
        strongConnector.findAll(text).take(2).count() > 1 -> emptyList()
        else -> connector.findAll(text).map { match ->
            text.take(match.range.first) to withoutVenue(text.substring(match.range.last + 1))
        }.toList()
    }

    fun excluded(text: String) = nonMatch.containsMatchIn(text)

    /**
     * Cuts at the last "at", "in" or "from" whose tail names a venue and has no comma, semicolon
     * or "and", so " Dallas at X Center" becomes " Dallas ".
     */
    private fun withoutVenue(text: String) = place.findAll(text).lastOrNull { match ->
        val tail = text.substring(match.range.last + 1)
        venue.containsMatchIn(tail) && listOf(',', ';').none(tail::contains) && !tail.contains(joined)
    }?.let { text.take(it.range.first) } ?: text
}
