// Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory.
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) {
        this(new DefaultDataSource.Factory(context));
    }

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        MediaItem.LocalConfiguration local = mediaItem.localConfiguration;
        String mimeType = local == null ? null : local.mimeType;
        String path = local == null || local.uri.getPath() == null ? "" : local.uri.getPath().toLowerCase();
        // Picks only HLS or progressive, unlike Media3, which also builds DASH, SmoothStreaming
        // and RTSP sources when those modules are present.
        boolean hls = mimeType != null ? mimeType.equalsIgnoreCase("application/x-mpegURL")
                || mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl") : path.endsWith(".m3u8");
        if (hls) return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }

    @Override
    public int[] getSupportedTypes() {
        return new int[] {C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_OTHER};
    }

    /**
     * Ignores the provider, unlike Media3, which passes it to the sources it builds.
     */
    @Override
    public DefaultMediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        return this;
    }
}
