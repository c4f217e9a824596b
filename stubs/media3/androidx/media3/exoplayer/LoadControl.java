// Stand-in for androidx.media3.exoplayer.LoadControl.
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

/**
 * Every method is abstract here, while the library gives many of them default bodies, several
 * forwarding to older overloads that this stub leaves out.
 */
public interface LoadControl {
    final class Parameters {
        public final PlayerId playerId;
        public final Timeline timeline;
        public final MediaSource.MediaPeriodId mediaPeriodId;
        public final long playbackPositionUs;
        public final long bufferedDurationUs;
        public final float playbackSpeed;
        public final boolean playWhenReady;
        public final boolean rebuffering;
        public final long targetLiveOffsetUs;
        public final long lastRebufferRealtimeMs;

        public Parameters(PlayerId playerId, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long playbackPositionUs,
                long bufferedDurationUs, float playbackSpeed, boolean playWhenReady, boolean rebuffering, long targetLiveOffsetUs,
                long lastRebufferRealtimeMs) {
            this.playerId = playerId;
            this.timeline = timeline;
            this.mediaPeriodId = mediaPeriodId;
            this.playbackPositionUs = playbackPositionUs;
            this.bufferedDurationUs = bufferedDurationUs;
            this.playbackSpeed = playbackSpeed;
            this.playWhenReady = playWhenReady;
            this.rebuffering = rebuffering;
            this.targetLiveOffsetUs = targetLiveOffsetUs;
            this.lastRebufferRealtimeMs = lastRebufferRealtimeMs;
        }
    }

    void onPrepared(PlayerId playerId);

    void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections);

    void onStopped(PlayerId playerId);

    void onReleased(PlayerId playerId);

    Allocator getAllocator(PlayerId playerId);

    long getBackBufferDurationUs(PlayerId playerId);

    boolean retainBackBufferFromKeyframe(PlayerId playerId);

    boolean shouldContinuePreloading(PlayerId playerId, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId,
            long bufferedDurationUs);

    boolean shouldContinueLoading(Parameters parameters);

    boolean shouldStartPlayback(Parameters parameters);
}
