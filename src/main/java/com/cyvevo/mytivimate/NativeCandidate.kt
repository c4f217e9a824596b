package com.cyvevo.mytivimate

/**
 * Equality covers every field, so candidates that differ only in their programme lists compare
 * unequal.
 */
internal data class NativeCandidate(
    val channel: Channel,
    val station: NativeStation,
    val decision: NativeDecision,
    val rows: List<Programme>,
    val fetched: Long,
    val existing: List<Programme>,
    // true when the existing content differs from what was just fetched
    val changed: Boolean = false,
    // how many alternatives this station has; >1 means the match is ambiguous
    val alternatives: Int = 1,
)
