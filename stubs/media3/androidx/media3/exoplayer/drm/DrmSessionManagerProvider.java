// Stand-in for androidx.media3.exoplayer.drm.DrmSessionManagerProvider.
package androidx.media3.exoplayer.drm;

public interface DrmSessionManagerProvider {}
