// Stand-in for androidx.media3.exoplayer.source.ProgressiveMediaSource: reads the stream to its end, demuxing nothing.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class ProgressiveMediaSource extends BaseMediaSource {
    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory);
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_OTHER};
        }

        /**
         * Ignores the provider, unlike Media3, whose factory keeps it for the sources it makes.
         */
        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private volatile boolean released;
    private volatile DataSource dataSource;
    private Thread loader;

    private ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal() {
        // Opens and reads the stream at prepare on a daemon thread, unlike Media3, where loading
        // runs in the media periods the player creates.
        loader = new Thread(this::load, "ProgressiveMediaSource");
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    protected void releaseSourceInternal() {
        released = true;
        if (loader != null) loader.interrupt();
        DataSource current = dataSource;
        if (current != null) {
            try {
                current.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void load() {
        MediaSourceCaller caller = getCaller();
        DataSource source = dataSourceFactory.createDataSource();
        dataSource = source;
        try {
            long length = source.open(new DataSpec(mediaItem.localConfiguration.uri));
            if (released) return;
            // Without a demuxer the duration is unknown; a stream of unknown length counts as live.
            refreshSourceInfo(new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, 0, 0, false, false, mediaItem,
                    length == C.LENGTH_UNSET ? mediaItem.liveConfiguration : null));
            byte[] buffer = new byte[64 * 1024];
            boolean reported = false;
            // Bytes read are dropped and shouldContinueLoading is never consulted, so reading does
            // not wait on buffer limits.
            while (!released) {
                int count = source.read(buffer, 0, buffer.length);
                if (count == C.RESULT_END_OF_INPUT) break;
                if (!reported) {
                    reported = true;
                    caller.onLoadingChanged(C.TIME_UNSET, false, caller.getSeekCount());
                }
            }
            if (!released) caller.onLoadingChanged(C.TIME_UNSET, true, caller.getSeekCount());
        } catch (Exception e) {
            if (!released) caller.onLoadError(e);
        } finally {
            try {
                source.close();
            } catch (Exception ignored) {
            }
        }
    }
}
