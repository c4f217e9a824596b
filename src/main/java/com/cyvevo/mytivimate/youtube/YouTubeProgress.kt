/*
 * Immutable playback progress for a video: observe folds in each playback sample and mark applies
 * a manual watched toggle, both returning updated copies.
 */
package com.cyvevo.mytivimate.youtube

data class YouTubeProgress(
    val position: Long = 0L,
    val duration: Long = 0L,
    val state: WatchState = WatchState.UNWATCHED,
) {
    fun observe(seconds: Double, length: Double, ended: Boolean = false): YouTubeProgress {
        // Invalid samples leave progress unchanged.
        if (!seconds.isFinite() || !length.isFinite() || seconds < 0 || length < 0) return this
        // Values are truncated and capped at one week; position uses that cap while length is
        // zero.
        val knownDuration = length.toLong().coerceIn(0L, 7L * 24L * 60L * 60L)
        val observedPosition = seconds.toLong()
            .coerceIn(0L, knownDuration.takeIf { it > 0L } ?: 7L * 24L * 60L * 60L)
        // Counts as finished near the end: the last 5% of the video, between 2 and 30 seconds.
        val finished = ended || (
            knownDuration > 0L &&
                observedPosition >= (knownDuration - minOf(30L, maxOf(2L, knownDuration / 20L))).coerceAtLeast(1L)
            )
        // Zero length keeps the earlier duration.
        val nextDuration = knownDuration.takeIf { it > 0L } ?: duration
        return copy(
            position = observedPosition,
            duration = nextDuration,
            state = when {
                // WATCHED never reverts here; for length 600, reaching 570 finishes it.
                state == WatchState.WATCHED || finished -> WatchState.WATCHED
                observedPosition > 0L -> WatchState.IN_PROGRESS
                else -> state
            },
        )
    }

    /**
     * Unwatching also resets position to zero.
     */
    fun mark(watched: Boolean): YouTubeProgress = copy(
        state = if (watched) WatchState.WATCHED else WatchState.UNWATCHED,
        position = if (watched) position else 0L,
    )
}
