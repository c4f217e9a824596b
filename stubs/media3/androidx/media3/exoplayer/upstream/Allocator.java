// Stand-in for androidx.media3.exoplayer.upstream.Allocator.
package androidx.media3.exoplayer.upstream;

public interface Allocator {}
