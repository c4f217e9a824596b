// Stand-in for androidx.media3.exoplayer.audio.AudioSink.
package androidx.media3.exoplayer.audio;

public interface AudioSink {}
