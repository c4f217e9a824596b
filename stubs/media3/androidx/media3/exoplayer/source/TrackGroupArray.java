// Stand-in for androidx.media3.exoplayer.source.TrackGroupArray.
package androidx.media3.exoplayer.source;

import androidx.media3.common.TrackGroup;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public final int length;

    public TrackGroupArray(TrackGroup... trackGroups) {
        // Stores only the count, unlike Media3.
        this.length = trackGroups.length;
    }
}
