// Stand-in for androidx.media3.exoplayer.source.SinglePeriodTimeline.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;

public final class SinglePeriodTimeline extends Timeline {
    private static final Object UID = new Object();

    private final long periodDurationUs;
    private final long windowDurationUs;
    private final long windowPositionInPeriodUs;
    private final long windowDefaultStartPositionUs;
    private final boolean isSeekable;
    private final boolean isDynamic;
    private final MediaItem mediaItem;
    private final MediaItem.LiveConfiguration liveConfiguration;

    public SinglePeriodTimeline(long periodDurationUs, long windowDurationUs, long windowPositionInPeriodUs,
            long windowDefaultStartPositionUs, boolean isSeekable, boolean isDynamic, MediaItem mediaItem,
            MediaItem.LiveConfiguration liveConfiguration) {
        this.periodDurationUs = periodDurationUs;
        this.windowDurationUs = windowDurationUs;
        this.windowPositionInPeriodUs = windowPositionInPeriodUs;
        this.windowDefaultStartPositionUs = windowDefaultStartPositionUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
        this.mediaItem = mediaItem;
        this.liveConfiguration = liveConfiguration;
    }

    @Override
    public int getWindowCount() {
        return 1;
    }

    @Override
    public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
        if (windowIndex != 0) throw new IndexOutOfBoundsException();
        // Ignores defaultPositionProjectionUs, unlike Media3, which projects the default start of
        // a dynamic window forward by it.
        return window.set(mediaItem, isSeekable, isDynamic, liveConfiguration, windowDefaultStartPositionUs, windowDurationUs,
                windowPositionInPeriodUs);
    }

    @Override
    public int getPeriodCount() {
        return 1;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        if (periodIndex != 0) throw new IndexOutOfBoundsException();
        // Sets the uid even when setIds is false, unlike Media3, which leaves ids null then.
        return period.set(UID, 0, periodDurationUs);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return UID.equals(uid) ? 0 : C.INDEX_UNSET;
    }
}
