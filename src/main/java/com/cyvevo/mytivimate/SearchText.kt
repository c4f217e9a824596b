/*
 * Turns titles and queries into lowercase words separated by single spaces, and ranks how well a
 * title matches a query. normalize takes one of two paths: input with any non-ASCII character goes
 * through regex passes and NFKD decomposition, while ASCII-only input is handled one character at
 * a time. Both paths drop apostrophes, turn & into "and" and collapse other non-alphanumeric runs
 * into one space. Query normalizes its own text once; scoreNormalized returns 0 to 4, lower
 * meaning a closer match, or -1 for no match.
 */
package com.cyvevo.mytivimate

import java.text.Normalizer
import java.util.Locale

object SearchText {
    private val marks = Regex("\\p{M}+")
    private val punctuation = Regex("[^\\p{L}\\p{N}]+")
    private val apostrophes = Regex("['’`]")

    fun normalize(value: String): String {
        // NFKD splits accented letters into a base letter plus combining marks, which are then
        // removed, so "é" becomes "e".
        if (value.any { it >= '\u0080' }) return apostrophes.replace(value, "").replace("&", " and ")
            .let { Normalizer.normalize(it, Normalizer.Form.NFKD) }
            .replace(marks, "").lowercase(Locale.ROOT)
            .replace(punctuation, " ").trim()
        // Plain ASCII input is normalized by hand without the regex passes.
        val builder = StringBuilder(value.length)
        // Set by any skipped character, so exactly one space goes before the next word and none is
        // added at the ends: "Hello, World!" becomes "hello world".
        var separate = false
        for (char in value) {
            if (char == '\'' || char == '`') continue
            if (char == '&') {
                // "Tom & Jerry" becomes "tom and jerry".
                if (builder.isNotEmpty() && builder.last() != ' ') builder.append(' ')
                builder.append("and")
            } else if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9') {
                if (separate && builder.isNotEmpty()) builder.append(' ')
                builder.append(char.lowercaseChar())
                separate = false
                continue
            }
            separate = true
        }
        return builder.toString()
    }

    /** True when the strings differ by at most one insertion, deletion, substitution or adjacent swap. */
    private fun oneEdit(left: String, right: String): Boolean {
        if (kotlin.math.abs(left.length - right.length) > 1) return false
        if (left.length == right.length) {
            // With equal lengths, one differing position is a substitution, and two neighbouring
            // positions with crossed characters are a swap, as in "matrxi" and "matrix".
            val differences = left.indices.filter { left[it] != right[it] }
            return differences.size <= 1 || differences.size == 2 && differences[1] == differences[0] + 1 &&
                left[differences[0]] == right[differences[1]] && left[differences[1]] == right[differences[0]]
        }
        val shorter = if (left.length < right.length) left else right
        val longer = if (left.length < right.length) right else left
        var offset = 0
        // When the lengths differ by one, the common prefix is skipped and the rest of the shorter
        // string must equal the rest of the longer one after one character: "titanc" and "titanic"
        // stop at offset 5, leaving "c" on both sides.
        while (offset < shorter.length && shorter[offset] == longer[offset]) offset++
        return shorter.substring(offset) == longer.substring(offset + 1)
    }

    class Query(value: String) {
        private val normalized = normalize(value)
        /**
         * "and" is not kept as a term, so "&" and "and" do not affect the word checks; normalized
         * still contains it for the whole-phrase checks.
         */
        private val terms = normalized.split(' ').filter { it.isNotBlank() && it != "and" }
        fun score(value: String): Int = scoreNormalized(normalize(value))
        fun scoreNormalized(text: String): Int {
            // A blank query, or one that is only "and", matches nothing.
            if (terms.isEmpty()) return -1
            if (text == normalized) return 0
            if (text.startsWith(normalized)) return 1
            if (text.contains(normalized)) return 2
            val words = text.split(' ')
            if (terms.all { term -> words.any { it.startsWith(term) } }) return 3
            // At most one long term may match a word with a single typo.
            var fuzzy = 0
            for (term in terms) {
                if (words.any { it == term || it.startsWith(term) }) continue
                // fuzzy is incremented before the limit is checked, so a second long term without
                // a prefix match fails even if it is one edit away, and terms shorter than 5 must
                // match as a prefix. "matrxi reloaded" scores 4 against "the matrix reloaded".
                if (term.length >= 5 && ++fuzzy <= 1 && words.any { oneEdit(term, it) }) continue
                return -1
            }
            return 4
        }
        fun matches(value: String) = score(value) >= 0
    }
}
