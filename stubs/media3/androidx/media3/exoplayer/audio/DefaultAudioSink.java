// Stand-in for androidx.media3.exoplayer.audio.DefaultAudioSink.
package androidx.media3.exoplayer.audio;

import android.content.Context;

public final class DefaultAudioSink implements AudioSink {
    public final AudioCapabilities audioCapabilities;

    private DefaultAudioSink(AudioCapabilities audioCapabilities) {
        this.audioCapabilities = audioCapabilities;
    }

    public static final class Builder {
        private AudioCapabilities audioCapabilities;

        /**
         * The context is ignored here, while the library's builder uses it to detect audio
         * capabilities.
         */
        public Builder(Context context) {}

        public Builder setAudioCapabilities(AudioCapabilities audioCapabilities) {
            this.audioCapabilities = audioCapabilities;
            return this;
        }

        public DefaultAudioSink build() {
            return new DefaultAudioSink(audioCapabilities);
        }
    }
}
