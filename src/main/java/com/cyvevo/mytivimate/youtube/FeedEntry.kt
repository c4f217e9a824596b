package com.cyvevo.mytivimate.youtube

/**
 * A feed video with its progress and timestamps. The newest-first sort
 * orders the "continue" section by [updated] and the others by [added].
 */
data class FeedEntry(
    val video: FeedVideo,
    val progress: YouTubeProgress,
    val added: Long,
    val updated: Long,
    /** False while the video still waits for approval; such entries
        form the "pending" section. */
    val approved: Boolean = true,
)
