/*
 * Detects 24/7 names and folds all matching group keys into one synthetic parent row.
 */
package com.cyvevo.mytivimate

internal object GroupHierarchy {
    const val ALL_DAY = "parent:24-7"
    /**
     * Digits next to the marker reject it, so "124/7" fails while "24 x 7" matches.
     */
    private val pattern = Regex("(?i)(?<![0-9])24\\s*[/x×-]\\s*7(?![0-9])")

    fun isAllDay(name: String) = pattern.containsMatchIn(name)

    /**
     * The parent sits where the first match was, so [A, 24/7 X, B, 24/7 Y] collapsed gives [A,
     * parent, B].
     */
    fun rows(keys: List<String>, name: (String) -> String, expanded: Boolean): List<String> {
        val children = keys.filter { isAllDay(name(it)) }
        if (children.isEmpty()) return keys
        val result = ArrayList<String>()
        var inserted = false
        keys.forEach { key ->
            if (key in children) {
                if (!inserted) {
                    result += ALL_DAY
                    if (expanded) result += children
                    inserted = true
                }
            } else result += key
        }
        return result
    }
}
