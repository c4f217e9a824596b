// Stand-in for androidx.media3.exoplayer.audio.AudioCapabilities.
package androidx.media3.exoplayer.audio;

public final class AudioCapabilities {
    /**
     * It holds no encodings here, unlike the library's default.
     */
    public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES = new AudioCapabilities();

    private AudioCapabilities() {}
}
