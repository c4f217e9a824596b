// Stand-in for androidx.media3.exoplayer.source.BaseMediaSource.
package androidx.media3.exoplayer.source;

import androidx.media3.common.Timeline;

public abstract class BaseMediaSource implements MediaSource {
    private volatile MediaSourceCaller caller;

    @Override
    public final void prepareSource(MediaSourceCaller caller) {
        // Keeps one caller, unlike Media3's BaseMediaSource, which tracks a set of callers.
        this.caller = caller;
        prepareSourceInternal();
    }

    @Override
    public final void releaseSource() {
        releaseSourceInternal();
    }

    protected abstract void prepareSourceInternal();

    protected abstract void releaseSourceInternal();

    protected final MediaSourceCaller getCaller() {
        return caller;
    }

    protected final void refreshSourceInfo(Timeline timeline) {
        caller.onSourceInfoRefreshed(this, timeline);
    }
}
