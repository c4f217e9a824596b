// Stand-in for androidx.media3.ui.TimeBar.
package androidx.media3.ui;

/**
 * Omits Media3's removeListener and ad-group setters.
 */
public interface TimeBar {
    void addListener(OnScrubListener listener);

    void setPosition(long position);

    void setBufferedPosition(long bufferedPosition);

    void setDuration(long duration);

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);

        void onScrubMove(TimeBar timeBar, long position);

        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }
}
