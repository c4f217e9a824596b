// Stand-in for androidx.media3.exoplayer.DefaultRenderersFactory.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public class DefaultRenderersFactory implements RenderersFactory {
    private final Context context;
    MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;
    boolean enableDecoderFallback;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
        this.mediaCodecSelector = mediaCodecSelector;
        return this;
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        this.enableDecoderFallback = enableDecoderFallback;
        return this;
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        // Both flags are ignored here; the library passes them to the sink builder.
        return new DefaultAudioSink.Builder(context).build();
    }

    AudioSink buildAudioSink() {
        return buildAudioSink(context, false, false);
    }
}
