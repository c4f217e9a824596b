package com.cyvevo.mytivimate

class LowercaseComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val second = b.lowercase()
        val first = a.lowercase()
        // Ignores case, so "news" and "News" compare as equal.
        return compareValues(first, second)
    }
}
