/*
 * Writes one log line of player state per event, and only for items whose tag is a
 * PlaybackSources.Kind. For LIVE_BUFFER items it adds the stored duration from the latest store,
 * plus read, write and connection counters from LiveBufferSource; other kinds log only the player
 * and window fields.
 */
package com.cyvevo.mytivimate

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

internal object LivePlaybackDiagnostics {

    fun record(player: ExoPlayer, event: String) {
        val kind = player.currentMediaItem?.localConfiguration?.tag as? PlaybackSources.Kind ?: return
        val window = Timeline.Window()
        // The window is filled only when the timeline has entries; otherwise the fresh Window's
        // default values are logged.
        if (!player.currentTimeline.isEmpty) {
            player.currentTimeline.getWindow(player.currentMediaItemIndex, window)
        }
        val localBuffer = kind == PlaybackSources.Kind.LIVE_BUFFER
        // Zero in these timestamps means no read or write is recorded or pending.
        val lastByteAt = if (localBuffer) LiveBufferSource.lastByteAtMs else 0L
        val readStartedAt = if (localBuffer) LiveBufferSource.pendingReadAtMs else 0L
        val writeStartedAt = if (localBuffer) LiveBufferSource.pendingWriteAtMs else 0L
        Log.i(
            "GF75Playback",
            "event=$event" +
                " kind=$kind state=${player.playbackState} play=${player.playWhenReady}" +
                " aheadMs=${player.totalBufferedDuration} positionMs=${player.currentPosition}" +
                " windowMs=${window.durationMs} defaultMs=${window.defaultPositionMs}" +
                " targetMs=${window.liveConfiguration?.targetOffsetMs}" +
                if (localBuffer) {
                    " storedMs=${LiveBufferSource.latestStore?.stats()?.first ?: 0L}" +
                        " readAgeMs=${if (lastByteAt == 0L) -1 else SystemClock.elapsedRealtime() - lastByteAt}" +
                        " maxReadGapMs=${LiveBufferSource.maxReadGapMs}" +
                        " bytes=${LiveBufferSource.receivedBytes}" +
                        " readWaitMs=${if (readStartedAt == 0L) 0 else SystemClock.elapsedRealtime() - readStartedAt}" +
                        " writeWaitMs=${if (writeStartedAt == 0L) 0 else SystemClock.elapsedRealtime() - writeStartedAt}" +
                        " maxReadMs=${LiveBufferSource.maxReadCallMs} maxWriteMs=${LiveBufferSource.maxWriteMs}" +
                        " reconnects=${LiveBufferSource.reconnects.get()} active=${LiveBufferSource.activeConnections.get()}"
                } else {
                    ""
                },
        )
    }
}
