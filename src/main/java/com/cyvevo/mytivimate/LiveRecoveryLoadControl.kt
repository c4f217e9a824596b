/*
 * Wraps another LoadControl and forwards every call except shouldStartPlayback. After a rebuffer
 * on a live, non-ad item, it holds playback until a larger playout buffer has built up. The item
 * counts as live based on its media item tag, looked up through the current timeline.
 */
package com.cyvevo.mytivimate

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator

internal class LiveRecoveryLoadControl(
    private val base: LoadControl,
    recoveryBufferMs: Int = 5_000,
) : LoadControl {
    /**
     * The value is clamped to 5–10 s, then converted to microseconds; for example, 3 000 becomes 5
     * 000 000 µs.
     */
    private val recoveryUs = recoveryBufferMs.coerceIn(5_000, 10_000) * 1_000L
    /**
     * These are scratch objects reused by isLive on every call.
     */
    private val period = Timeline.Period()
    private val window = Timeline.Window()

    override fun onPrepared(playerId: PlayerId) = base.onPrepared(playerId)

    override fun getAllocator(playerId: PlayerId): Allocator = base.getAllocator(playerId)

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        tracks: TrackGroupArray,
        selections: Array<out ExoTrackSelection?>,
    ) = base.onTracksSelected(parameters, tracks, selections)

    override fun onStopped(playerId: PlayerId) = base.onStopped(playerId)

    override fun onReleased(playerId: PlayerId) = base.onReleased(playerId)

    override fun getBackBufferDurationUs(playerId: PlayerId): Long = base.getBackBufferDurationUs(playerId)

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean = base.retainBackBufferFromKeyframe(playerId)

    override fun shouldContinuePreloading(
        playerId: PlayerId,
        timeline: Timeline,
        mediaPeriodId: MediaSource.MediaPeriodId,
        bufferedDurationUs: Long,
    ): Boolean = base.shouldContinuePreloading(playerId, timeline, mediaPeriodId, bufferedDurationUs)

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean =
        base.shouldContinueLoading(parameters)

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        val start = base.shouldStartPlayback(parameters)
        // The stricter rule applies only when the base would start and the player is rebuffering a
        // live, non-ad period; otherwise the base decision stands.
        if (!start || !parameters.rebuffering || parameters.mediaPeriodId.isAd || !parameters.isLive()) {
            return start
        }
        // Media duration is converted to wall-clock playout time at the current speed; at 2x, 8 s
        // of media is 4 s of playout, below the 5 s minimum.
        val bufferedPlayoutUs = Util.getPlayoutDurationForMediaDuration(
            parameters.bufferedDurationUs,
            parameters.playbackSpeed,
        )
        // If the base has stopped loading, the buffer cannot grow, so playback starts rather than
        // stalling.
        return bufferedPlayoutUs >= recoveryUs || !base.shouldContinueLoading(parameters)
    }

    private fun LoadControl.Parameters.isLive(): Boolean {
        val timeline = timeline
        // A period missing from the timeline is treated as not live.
        val periodIndex = timeline.getIndexOfPeriod(mediaPeriodId.periodUid)
        if (periodIndex == C.INDEX_UNSET) return false
        timeline.getPeriod(periodIndex, period)
        timeline.getWindow(period.windowIndex, window)
        val tag = window.mediaItem.localConfiguration?.tag
        // && binds tighter than ||, so only LIVE_ADAPTIVE also needs a live, dynamic window; the
        // other two tags count as live unconditionally.
        return tag == PlaybackSources.Kind.LIVE_BUFFER || tag == PlaybackSources.Kind.LIVE_TRANSPORT ||
            tag == PlaybackSources.Kind.LIVE_ADAPTIVE && window.isLive() && window.isDynamic
    }
}
