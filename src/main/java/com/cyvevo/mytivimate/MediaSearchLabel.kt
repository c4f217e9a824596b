/*
 * Builds the display text for a library item. It produces a title with any leading tag prefix
 * removed, a runtime in minutes, and a dot-separated subtitle of kind, year, runtime and language.
 */
package com.cyvevo.mytivimate

object MediaSearchLabel {
    private val prefix =
        Regex("""(?i)^(?:(?:4K|8K|UHD|FHD|HD)[ -]*)?(?:EN|ENG|FR|DE|ES|IT|PT|NL|AR(?:-SUBS)?|GR|PL|IR|AL|BG|SE|SC|NF|D\+|P\+|VP)\s*[-:|]\s*""")
    private val year = Regex("""\b(?:19|20)\d{2}\b""")

    fun title(item: LibraryItem): String =
        prefix.replace(item.name, "").trim()

    fun runtime(value: String): String {
        val text = value.trim()
        if (text.isEmpty() || text == "null") return ""
        val parts = text.split(':').map { it.toIntOrNull() }
        // Only a three-part clock value counts. For example, "01:45:30" gives 1*60+45 = 105 min,
        // and the seconds are dropped. "0:00:40" gives 0, which is not above 0, so the raw text is
        // returned.
        val minutes = if (parts.size == 3 && parts.none { it == null }) {
            parts[0]!! * 60 + parts[1]!!
        } else {
            null
        }
        return when {
            minutes != null && minutes > 0 -> "$minutes min"
            // A bare number such as "95" is already taken to be minutes.
            text.matches(Regex("""\d+""")) -> "$text min"
            else -> text
        }
    }

    fun subtitle(item: LibraryItem): String {
        // The item's own year wins only if it is a 19xx or 20xx year. Otherwise the first such
        // year in the name is used. If there is none, date is null and drops out of the list.
        val date = item.year.takeIf { it.matches(Regex("""(?:19|20)\d{2}""")) }
            ?: year.find(item.name)?.value
        val time = runtime(item.duration).ifBlank { if (item.kind == "movie") "Runtime unavailable" else "" }
        val language = if (LibrarySearch.english(item)) "EN" else item.language.takeIf { it.isNotBlank() && it != "null" } ?: "Language unlabeled"
        return listOfNotNull(
            if (item.kind == "series") "Show" else "Movie",
            date,
            time.ifBlank { null },
            language,
        ).joinToString(" · ")
    }
}
