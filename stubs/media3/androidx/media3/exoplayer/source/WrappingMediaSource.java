// Stand-in for androidx.media3.exoplayer.source.WrappingMediaSource.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import java.util.List;

public abstract class WrappingMediaSource extends BaseMediaSource {
    protected final MediaSource mediaSource;

    protected WrappingMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaSource.getMediaItem();
    }

    @Override
    public boolean canUpdateMediaItem(MediaItem mediaItem) {
        return mediaSource.canUpdateMediaItem(mediaItem);
    }

    @Override
    protected void prepareSourceInternal() {
        MediaSourceCaller caller = getCaller();
        // Only the child's timelines pass through onChildSourceInfoRefreshed. Loading, errors,
        // track groups and seek queries go straight to the caller captured at prepare time, and
        // Media3's own MediaSourceCaller carries none of these.
        mediaSource.prepareSource(new MediaSourceCaller() {
            @Override
            public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
                onChildSourceInfoRefreshed(timeline);
            }

            @Override
            public void onLoadingChanged(long bufferedEndMs, boolean ended, int seekCount) {
                caller.onLoadingChanged(bufferedEndMs, ended, seekCount);
            }

            @Override
            public void onLoadError(Exception error) {
                caller.onLoadError(error);
            }

            @Override
            public void onTrackGroups(List<TrackGroup> groups) {
                caller.onTrackGroups(groups);
            }

            @Override
            public boolean shouldContinueLoading(long bufferedEndMs) {
                return caller.shouldContinueLoading(bufferedEndMs);
            }

            @Override
            public int getSeekCount() {
                return caller.getSeekCount();
            }

            @Override
            public long getSeekPositionMs() {
                return caller.getSeekPositionMs();
            }
        });
    }

    @Override
    protected void releaseSourceInternal() {
        mediaSource.releaseSource();
    }

    protected void onChildSourceInfoRefreshed(Timeline newTimeline) {
        refreshSourceInfo(newTimeline);
    }
}
