/*
 * Orders group-and-track-index pairs by whether the track format's language begins with the given
 * prefix, ignoring case.
 */
package com.cyvevo.mytivimate

import androidx.media3.common.Tracks

// Tracks whose language starts with the wanted language sort first
class CaptionLanguageComparator(val language: String) : Comparator<Pair<Tracks.Group, Int>> {
    override fun compare(left: Pair<Tracks.Group, Int>, right: Pair<Tracks.Group, Int>): Int {
        val rightLanguage = right.first.getTrackFormat(right.second).language
        val rightMatches = (if (rightLanguage != null) rightLanguage.startsWith(language, true) else false)
        val leftLanguage = left.first.getTrackFormat(left.second).language
        // Right is compared against left, so only right matching returns positive; a null language
        // never matches.
        return compareValues(rightMatches, leftLanguage != null && leftLanguage.startsWith(language, true))
    }
}
