// Stand-in for androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.
package androidx.media3.exoplayer.upstream;

public interface LoadErrorHandlingPolicy {}
