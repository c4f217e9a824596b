package com.cyvevo.mytivimate.youtube

/** One list of a feed, with its playlist id and sync status. */
data class FeedList(
    val id: String,
    val name: String,
    val playlist: String = "",
    val synced: Long = 0L,
    val error: String = "",
)
