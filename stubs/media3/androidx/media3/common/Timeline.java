// Stand-in for androidx.media3.common.Timeline.
package androidx.media3.common;

import androidx.media3.common.util.Util;

public abstract class Timeline {
    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getPeriodCount() {
            return 0;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            return C.INDEX_UNSET;
        }
    };

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public abstract int getWindowCount();

    public final Window getWindow(int windowIndex, Window window) {
        return getWindow(windowIndex, window, 0);
    }

    public abstract Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs);

    public abstract int getPeriodCount();

    public final Period getPeriod(int periodIndex, Period period) {
        return getPeriod(periodIndex, period, false);
    }

    public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

    public abstract int getIndexOfPeriod(Object uid);

    public static final class Window {
        /**
         * The real placeholder also sets an empty URI, so its localConfiguration is non-null; this
         * one has none.
         */
        private static final MediaItem PLACEHOLDER_MEDIA_ITEM = new MediaItem.Builder().setMediaId("androidx.media3.common.Timeline").build();

        public MediaItem mediaItem = PLACEHOLDER_MEDIA_ITEM;
        public MediaItem.LiveConfiguration liveConfiguration;
        public boolean isSeekable;
        public boolean isDynamic;
        public long defaultPositionUs = C.TIME_UNSET;
        public long durationUs = C.TIME_UNSET;
        public long positionInFirstPeriodUs;

        public Window() {}

        public Window set(MediaItem mediaItem, boolean isSeekable, boolean isDynamic, MediaItem.LiveConfiguration liveConfiguration,
                long defaultPositionUs, long durationUs, long positionInFirstPeriodUs) {
            this.mediaItem = mediaItem;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.liveConfiguration = liveConfiguration;
            this.defaultPositionUs = defaultPositionUs;
            this.durationUs = durationUs;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
            return this;
        }

        public boolean isLive() {
            return liveConfiguration != null;
        }

        public long getDefaultPositionMs() {
            return Util.usToMs(defaultPositionUs);
        }

        public long getDurationMs() {
            return Util.usToMs(durationUs);
        }

        public long getPositionInFirstPeriodMs() {
            return Util.usToMs(positionInFirstPeriodUs);
        }
    }

    public static final class Period {
        public Object uid;
        public int windowIndex;
        public long durationUs = C.TIME_UNSET;

        public Period() {}

        public Period set(Object uid, int windowIndex, long durationUs) {
            this.uid = uid;
            this.windowIndex = windowIndex;
            this.durationUs = durationUs;
            return this;
        }
    }
}
