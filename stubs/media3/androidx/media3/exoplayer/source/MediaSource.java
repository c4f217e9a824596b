// Stand-in for androidx.media3.exoplayer.source.MediaSource; the caller members are what the stand-in player needs.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.util.List;

public interface MediaSource {
    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);

        int[] getSupportedTypes();

        Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);
    }

    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }

        public boolean isAd() {
            return false;
        }
    }

    /** Receives what a prepared source publishes, on the source's own threads. Positions are period milliseconds. */
    interface MediaSourceCaller {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline);

        /** Data is buffered up to bufferedEndMs (C.TIME_UNSET when the source has no timing), as seen after seek seekCount. */
        void onLoadingChanged(long bufferedEndMs, boolean ended, int seekCount);

        void onLoadError(Exception error);

        /** The tracks the source found in its manifest, before anything is decoded. */
        default void onTrackGroups(List<TrackGroup> groups) {}

        boolean shouldContinueLoading(long bufferedEndMs);

        int getSeekCount();

        long getSeekPositionMs();
    }

    MediaItem getMediaItem();

    default boolean canUpdateMediaItem(MediaItem mediaItem) {
        return false;
    }

    void prepareSource(MediaSourceCaller caller);

    void releaseSource();
}
