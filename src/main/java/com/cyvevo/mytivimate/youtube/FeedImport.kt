package com.cyvevo.mytivimate.youtube

/** A queued import of a playlist or a single video. */
data class FeedImport(
    val id: String,
    val url: String,
    val list: String,
    val playlist: Boolean,
    val status: String,
    val error: String,
    val attempted: Long,
)
