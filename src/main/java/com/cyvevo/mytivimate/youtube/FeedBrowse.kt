/*
 * Filters feed entries by section and by every word of the search query, then orders them by the
 * chosen sort index, whose positions match the labels in sorts. Any index other than 1, 2 or 3
 * falls back to newest first.
 */
package com.cyvevo.mytivimate.youtube

import java.util.Locale

/**
 * Browse helpers: [sorts] labels the sort options in index order; [select]
 * applies one of them, plus the section and search query, to the entries.
 */
object FeedBrowse {
    val sorts = listOf("Newest first", "Title A–Z", "Channel A–Z", "Shortest first")

    fun select(
        entries: List<FeedEntry>,
        section: String,
        query: String,
        sort: Int,
    ): List<FeedEntry> {
        // An empty or all-space query splits into one blank string, which the filter drops, so no
        // terms remain and every entry passes.
        val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Any section name not listed below, such as "all", keeps every entry.
        val filtered = entries.filter { entry ->
            val inSection = when (section) {
                "pending" -> !entry.approved
                "unwatched" -> entry.progress.state == WatchState.UNWATCHED
                "continue" -> entry.progress.state == WatchState.IN_PROGRESS
                "watched" -> entry.progress.state == WatchState.WATCHED
                else -> true
            }
            // Each term may match the title or the channel, e.g. "cat vid" matches a video titled
            // "Cat Video".
            inSection && terms.all { term ->
                "${entry.video.title} ${entry.video.channel}".lowercase().contains(term)
            }
        }
        return when (sort) {
            1 -> filtered.sortedBy { it.video.title.lowercase() }
            2 -> filtered.sortedWith(
                compareBy<FeedEntry> { it.video.channel.lowercase() }
                    .thenBy { it.video.title.lowercase() },
            )
            // Unknown (non-positive) durations go last.
            3 -> filtered.sortedBy { it.video.duration.takeIf { d -> d > 0 } ?: Long.MAX_VALUE }
            else -> when (section) {
                "continue" -> filtered.sortedByDescending { it.updated }
                else -> filtered.sortedByDescending { it.added }
            }
        }
    }
}
