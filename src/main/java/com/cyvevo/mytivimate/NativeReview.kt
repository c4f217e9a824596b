/*
 * Records one review decision for a channel and station pair, with its source and time.
 */
package com.cyvevo.mytivimate

internal data class NativeReview(
    val channelId: String,
    val channelKey: String,
    val channelName: String,
    val group: String,
    val source: NativeGuideSource,
    val stationId: String,
    val stationKey: String,
    val decision: NativeDecision,
    val at: Long
)
