// Stand-in for androidx.media3.common.util.Util.
package androidx.media3.common.util;

import androidx.media3.common.C;

public final class Util {
    private Util() {}

    public static long getPlayoutDurationForMediaDuration(long mediaDuration, float playbackSpeed) {
        if (playbackSpeed == 1f) return mediaDuration;
        return Math.round((double) mediaDuration / playbackSpeed);
    }

    public static long usToMs(long timeUs) {
        // Unlike the real method, this also divides TIME_END_OF_SOURCE.
        return timeUs == C.TIME_UNSET ? timeUs : timeUs / 1000;
    }
}
