/*
 * Orders items by mode number. Modes other than 1–3 keep the input order.
 */
package com.cyvevo.mytivimate

object MediaSort {
    fun sorted(items: List<LibraryItem>, mode: Int): List<LibraryItem> =
        when (mode) {
            1 -> items.sortedBy { it.name.lowercase() }
            // Ratings that fail to parse, or are NaN or infinite, count as -1 and sink to the end.
            2 -> items.sortedByDescending { it.rating.toDoubleOrNull()?.takeIf { rating -> !rating.isNaN() && !rating.isInfinite() } ?: -1.0 }
            3 -> items.sortedByDescending { it.added.toLongOrNull() ?: 0L }
            else -> items
        }
}
