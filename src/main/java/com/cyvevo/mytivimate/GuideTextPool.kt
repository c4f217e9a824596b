/*
 * Interns guide strings in an access-ordered map that evicts the least recently used entry beyond
 * capacity, so equal texts share one instance.
 */
package com.cyvevo.mytivimate

internal class GuideTextPool(private val capacity: Int = 16_384) {
    private val values = object : LinkedHashMap<String, String>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > capacity
    }

    fun keep(text: String): String {
        if (text.isEmpty() || text.length > 8_192) return text
        return values.getOrPut(text) { text }
    }
}
