package com.cyvevo.mytivimate.youtube

/** One video in a feed list. */
data class FeedVideo(
    val id: String,
    val title: String,
    val channel: String = "",
    val duration: Long = 0L,
    val available: Boolean = true,
) {
    /** YouTube's stock thumbnail URL for this video. */
    val thumbnail: String
        get() = "https://i.ytimg.com/vi/$id/hqdefault.jpg"
}
