/*
 * Turns team names into lowercase ASCII words separated by single spaces, shortening a few words,
 * then widens a team's names with extra spellings looked up by that normalized form. aliases runs
 * every name through normalize before the lookup, so providerNames keys match only because they
 * are written in normalize's output form.
 */
package com.cyvevo.mytivimate

import java.text.Normalizer
import java.util.Locale

/** Normalizes college team names and expands them with the spellings providers use. */
object CollegeTeamNames {
    private val replacements = mapOf("state" to "st", "univ" to "university", "coll" to "college")
    /**
     * Keys are normalized forms: "St. Mary's (MD)" becomes "st marys md", which adds "saint marys
     * college" and "st marys college".
     */
    private val providerNames = mapOf(
        "east texas a m" to listOf("e texas a m"),
        "eastern illinois" to listOf("e illinois"),
        "western illinois" to listOf("w illinois"),
        "mount vernon nazarene" to listOf("mt vernon naz"),
        "carolina university" to listOf("carolina", "carolina u"),
        "park university gilbert" to listOf("park university", "park u gilbert"),
        "cornell ia" to listOf("cornell college"),
        "centenary la" to listOf("centenary"),
        "lincoln ca" to listOf("lincoln"),
        "st marys md" to listOf("saint marys college", "st marys college"),
        "voorhees" to listOf("vorhees college", "voorhees college"),
        "thomas college" to listOf("thomas"),
        "franklin" to listOf("franklin college"),
        "friends" to listOf("friends university"),
        "blackburn" to listOf("blackburn college"),
        "sul ross st" to listOf("sul ross")
    )

    fun normalize(name: String): String {
        // NFKD splits accented letters into a base letter plus marks, and ASCII-only names skip
        // it.
        val cleaned = if (name.any { it.code >= 128 }) {
            Normalizer.normalize(name, Normalizer.Form.NFKD)
        } else name
        val result = StringBuilder(cleaned.length)
        val token = StringBuilder()
        fun flush() {
            if (token.isEmpty()) return
            if (result.isNotEmpty()) result.append(' ')
            val word = token.toString()
            // Only whole words are replaced, so "statesboro" stays as it is.
            result.append(replacements[word] ?: word)
            token.setLength(0)
        }
        // These are substring replacements on the whole string before it is split, so "CSU Fresno"
        // becomes "cal state fresno" and then "cal st fresno".
        val base = cleaned.lowercase(Locale.ROOT)
            .replace("so_", "southern ").replace("csu ", "cal state ")
        for (char in base) {
            when {
                char in 'a'..'z' || char in '0'..'9' -> token.append(char)
                // Names such as St. Mary's should match provider forms like St Marys.
                char == '\u2019' || char == '\'' || char == '`' || char == '.' -> Unit
                // The marks NFKD splits from accented letters are dropped, so "Québec" stays one word.
                Character.getType(char) == Character.NON_SPACING_MARK.toInt() -> Unit
                else -> flush()
            }
        }
        flush()
        return result.toString()
    }

    fun aliases(team: GameTeam): Set<String> {
        // Normalized names shorter than three characters are dropped before the lookup.
        val phrases = (team.aliases + team.name).map(::normalize).filter { it.length >= 3 }.toSet()
        // Provider spellings are added as written, and only for exact normalized matches.
        return phrases + phrases.flatMap { providerNames[it].orEmpty() }
    }
}
