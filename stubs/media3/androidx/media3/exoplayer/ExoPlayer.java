// Stand-in for androidx.media3.exoplayer.ExoPlayer.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {
    SeekParameters getSeekParameters();

    void setSeekParameters(SeekParameters seekParameters);

    boolean isScrubbingModeEnabled();

    void setScrubbingModeEnabled(boolean scrubbingModeEnabled);

    /** The selected video track's format when the source's manifest declares one (the stand-in decodes nothing). */
    Format getVideoFormat();

    final class Builder {
        final Context context;
        final RenderersFactory renderersFactory;
        LoadControl loadControl;
        MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
            this(context, new DefaultRenderersFactory(context));
        }

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /**
         * The library's builder throws if build is called twice; this stub builds a new player
         * each time.
         */
        public ExoPlayer build() {
            if (loadControl == null) loadControl = new DefaultLoadControl();
            if (mediaSourceFactory == null) mediaSourceFactory = new DefaultMediaSourceFactory(context);
            return new ExoPlayerImpl(this);
        }
    }
}
