/*
 * Decides whether a library item counts as English and filters and ranks items against a search
 * query. english() trusts an explicit language field; otherwise it strips quality tags from the
 * name, reads a short language prefix and combines it with language words found in the category.
 * find() scores each item's title, keeps non-negative scores (and only English items when asked),
 * then sorts by ascending score.
 */
package com.cyvevo.mytivimate

import java.util.Locale

internal object LibrarySearch {
    const val ENGLISH_ONLY = "search_english_only"

    /**
     * Keys are upper case because every lookup goes through upper(); several tokens share one
     * code, so GER and DEUTSCH both give de.
     */
    private val languages = mapOf(
        "EN" to "en", "ENG" to "en", "ENGLISH" to "en",
        "FR" to "fr", "FRA" to "fr", "FRE" to "fr", "FRENCH" to "fr", "FRANCAIS" to "fr",
        "DE" to "de", "DEU" to "de", "GER" to "de", "GERMAN" to "de", "DEUTSCH" to "de",
        "ES" to "es", "SPA" to "es", "SPANISH" to "es", "ESPANOL" to "es",
        "IT" to "it", "ITA" to "it", "ITALIAN" to "it",
        "PT" to "pt", "POR" to "pt", "PORTUGUESE" to "pt",
        "NL" to "nl", "DUTCH" to "nl",
        "AR" to "ar", "ARABIC" to "ar", "TR" to "tr", "TURKISH" to "tr",
        "HI" to "hi", "HINDI" to "hi", "PL" to "pl", "POLISH" to "pl",
        "RU" to "ru", "RUSSIAN" to "ru", "SE" to "sv", "SV" to "sv", "SWEDISH" to "sv",
        "NO" to "no", "NORWEGIAN" to "no", "DA" to "da", "DANISH" to "da",
        "FI" to "fi", "FINNISH" to "fi", "JA" to "ja", "JAPANESE" to "ja",
        "KO" to "ko", "KOREAN" to "ko", "ZH" to "zh", "CHINESE" to "zh",
        "GR" to "el", "EL" to "el", "GREEK" to "el",
        "HE" to "he", "HEBREW" to "he", "IR" to "fa", "FA" to "fa", "PERSIAN" to "fa",
        "BG" to "bg", "BULGARIAN" to "bg", "AL" to "sq", "SQ" to "sq", "ALBANIAN" to "sq"
    )
    private val words = Regex("[A-Z]+")
    /**
     * Removes any leading run of quality tags with their brackets and separators, so "[FHD] FR:
     * FILM" becomes "FR: FILM".
     */
    private val qualityPrefix =
        Regex("^(?:[\\s\\[({|:.-]*(?:4K|UHD|FHD|HD|SD)[\\s\\])}|:.-]*)+")
    /**
     * A 2–3 letter code counts only when a separator or closing bracket follows it: "FR: FILM"
     * yields FR, while "FILM" yields nothing.
     */
    private val titlePrefix =
        Regex("^[\\s\\[({|:.-]*([A-Z]{2,3})(?=\\s*(?:[:|.-]|[\\])}]))")

    /**
     * Locale.ROOT keeps the case mapping independent of the device locale.
     */
    private fun upper(value: String) = value.uppercase(Locale.ROOT)

    // An explicit language field decides on its own; otherwise the title
    // prefix and the category words are used.
    fun english(item: LibraryItem): Boolean {
        // Blank, "null" and "und" are treated as no language given.
        val code = item.language.trim().takeUnless {
            it.isBlank() || it.equals("null", true) || it.equals("und", true)
        }
        if (code != null) {
            // Any English token is enough, so "EN/FR" counts as English; a field with no known
            // token does not.
            return words.findAll(upper(code))
                .any { languages[it.value] == "en" }
        }

        val title = qualityPrefix.replace(upper(item.name), "")
        val titleLanguage = titlePrefix
            .find(title)
            ?.let { languages[it.groupValues[1]] }
        if (titleLanguage != null && titleLanguage != "en") return false

        val categoryLanguages = words.findAll(upper(item.category))
            .mapNotNull { languages[it.value] }
            .toSet()
        // A non-English category word rejects the item even when the title prefix is EN.
        if (categoryLanguages.any { it != "en" }) return false

        // With no language clue at all, the item is not treated as English.
        return titleLanguage == "en" ||
            categoryLanguages == setOf("en")
    }

    fun matches(item: LibraryItem, query: String, englishOnly: Boolean): Boolean =
        SearchText.Query(query).matches(item.name) && (!englishOnly || english(item))

    fun find(
        items: List<LibraryItem>,
        query: String,
        englishOnly: Boolean,
        cancelled: () -> Boolean = { false }
    ): List<LibraryItem> {
        val search = SearchText.Query(query)
        return items.mapNotNull { item ->
            if (cancelled()) return emptyList()
            val score = search.score(MediaSearchLabel.title(item))
            // A negative score means no match; lower scores sort first.
            item.takeIf { score >= 0 && (!englishOnly || english(it)) }?.let { it to score }
        }.sortedBy { it.second }.map { it.first }
    }
}
