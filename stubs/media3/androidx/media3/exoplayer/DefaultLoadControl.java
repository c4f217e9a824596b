// Stand-in for androidx.media3.exoplayer.DefaultLoadControl.
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

public class DefaultLoadControl implements LoadControl {
    private final Allocator allocator = new Allocator() {};
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;

    public DefaultLoadControl() {
        this(50_000, 1_000, 2_000);
    }

    private DefaultLoadControl(int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        maxBufferUs = maxBufferMs * 1000L;
        bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
    }

    @Override
    public void onPrepared(PlayerId playerId) {}

    @Override
    public void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {}

    @Override
    public void onStopped(PlayerId playerId) {}

    @Override
    public void onReleased(PlayerId playerId) {}

    @Override
    public Allocator getAllocator(PlayerId playerId) {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs(PlayerId playerId) {
        return 0;
    }

    @Override
    public boolean retainBackBufferFromKeyframe(PlayerId playerId) {
        return false;
    }

    @Override
    public boolean shouldContinuePreloading(PlayerId playerId, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId,
            long bufferedDurationUs) {
        return false;
    }

    @Override
    public boolean shouldContinueLoading(Parameters parameters) {
        // The library loads below the minimum buffer, stops at the maximum or at its byte target,
        // and between them keeps its last decision; this stub loads whenever the buffer is under
        // the maximum.
        return parameters.bufferedDurationUs < maxBufferUs;
    }

    @Override
    public boolean shouldStartPlayback(Parameters parameters) {
        long bufferedUs = Util.getPlayoutDurationForMediaDuration(parameters.bufferedDurationUs, parameters.playbackSpeed);
        long minBufferUs = parameters.rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        if (parameters.targetLiveOffsetUs != C.TIME_UNSET) minBufferUs = Math.min(parameters.targetLiveOffsetUs / 2, minBufferUs);
        // The library ends this test with its allocated-byte target; this stub uses the
        // maximum-duration check instead.
        return minBufferUs <= 0 || bufferedUs >= minBufferUs || !shouldContinueLoading(parameters);
    }

    public static final class Builder {
        private int maxBufferMs = 50_000;
        private int bufferForPlaybackMs = 1_000;
        private int bufferForPlaybackAfterRebufferMs = 2_000;

        public Builder() {}

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            this.maxBufferMs = Math.max(minBufferMs, maxBufferMs);
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        }
    }
}
