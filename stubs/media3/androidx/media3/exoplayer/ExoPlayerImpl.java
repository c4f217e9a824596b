// Stand-in for androidx.media3.exoplayer's player: a position clock over the media source it loads; it renders nothing, and its tracks are those the source's manifest declares.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class ExoPlayerImpl implements ExoPlayer {
    private static final class Pending {
        final int event;
        final Consumer<Listener> call;

        Pending(int event, Consumer<Listener> call) {
            this.event = event;
            this.call = call;
        }
    }

    /**
     * Events always arrive on the main looper here, whereas the library uses the looper of the
     * thread that builds the player unless another is set.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService playback = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ExoPlayer:Playback");
        thread.setDaemon(true);
        return thread;
    });
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private final LoadControl loadControl;
    private final MediaSource.Factory mediaSourceFactory;
    private final PlayerId playerId = new PlayerId("ExoPlayer");
    private final Runnable check = () -> {
        updateState();
        flush();
    };

    private boolean flushing;
    private boolean released;
    private MediaItem mediaItem;
    private MediaSource source;
    private SourceCaller caller;
    private volatile Timeline timeline = Timeline.EMPTY;
    private int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private PlaybackException error;
    private float volume = 1f;
    private SeekParameters seekParameters = SeekParameters.DEFAULT;
    private boolean scrubbingModeEnabled;
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    // The groups the source declared, and the selection made from them.
    private List<TrackGroup> trackGroups = Collections.emptyList();
    private Tracks tracks = Tracks.EMPTY;
    private String trackSignature = "";
    private boolean pendingDefaultPosition = true;
    private boolean renderedFirstFrame;
    private volatile boolean rebuffering;
    private volatile long lastRebufferRealtimeMs = C.TIME_UNSET;
    // Loading as the current source last reported it, in period milliseconds.
    private long bufferedEndMs = C.TIME_UNSET;
    private boolean hasData;
    private boolean loadEnded;
    private volatile long seekPositionMs;
    private volatile int seekCount;
    // The position clock, in period milliseconds: it runs while READY and playing, up to clockLimitMs.
    private long clockPositionMs;
    private long clockRealtimeMs;
    private boolean clockRunning;
    private long clockLimitMs = Long.MAX_VALUE;

    ExoPlayerImpl(Builder builder) {
        loadControl = builder.loadControl;
        mediaSourceFactory = builder.mediaSourceFactory;
        // Built once as the real player does when it creates its renderers; nothing plays through it.
        if (builder.renderersFactory instanceof DefaultRenderersFactory) {
            ((DefaultRenderersFactory) builder.renderersFactory).buildAudioSink();
        }
    }

    // Player state

    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    @Override
    public PlaybackException getPlayerError() {
        return error;
    }

    @Override
    public long getCurrentPosition() {
        return periodPositionMs() - windowStartMs();
    }

    @Override
    public long getDuration() {
        Timeline.Window window = window();
        return window == null ? C.TIME_UNSET : window.getDurationMs();
    }

    @Override
    public long getBufferedPosition() {
        long position = getCurrentPosition();
        return !hasData || bufferedEndMs == C.TIME_UNSET ? position : Math.max(position, bufferedEndMs - windowStartMs());
    }

    @Override
    public long getTotalBufferedDuration() {
        return getBufferedPosition() - getCurrentPosition();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        Timeline.Window window = window();
        return window != null && window.isSeekable;
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        Timeline.Window window = window();
        return window != null && window.isLive();
    }

    @Override
    public boolean isCommandAvailable(int command) {
        // Every other command reports as available here; the library also checks playlist
        // position, seekability and other state for commands such as seeking to the next item.
        return command != COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM || isCurrentMediaItemSeekable();
    }

    @Override
    public Tracks getCurrentTracks() {
        return tracks;
    }

    @Override
    public VideoSize getVideoSize() {
        Format format = getVideoFormat();
        // The library takes the size from the decoded output; this stub gives the declared size of
        // the selected video track once the first READY state is reached.
        return !renderedFirstFrame || format == null || format.width <= 0 || format.height <= 0
                ? VideoSize.UNKNOWN : new VideoSize(format.width, format.height);
    }

    @Override
    public Format getVideoFormat() {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) return group.getTrackFormat(i);
            }
        }
        return null;
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
        // As the real player does, tracks are selected again later, and onTracksChanged comes then on the looper.
        handler.post(() -> {
            updateTracks(true);
            flush();
        });
    }

    @Override
    public void setVolume(float volume) {
        // Clamped to 0..1 as in the library, but unlike it no volume-changed event reaches
        // listeners.
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public SeekParameters getSeekParameters() {
        return seekParameters;
    }

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
        // Only stored: seeks here always land on the exact requested position, unlike the library,
        // which may snap to a sync point under these parameters.
        this.seekParameters = seekParameters == null ? SeekParameters.DEFAULT : seekParameters;
    }

    @Override
    public boolean isScrubbingModeEnabled() {
        return scrubbingModeEnabled;
    }

    @Override
    public void setScrubbingModeEnabled(boolean scrubbingModeEnabled) {
        // Only stored; nothing in this stub changes with scrubbing mode.
        this.scrubbingModeEnabled = scrubbingModeEnabled;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // Player actions

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        long position = periodPositionMs();
        this.playWhenReady = playWhenReady;
        setClock(position, isPlaying());
        queue(EVENT_PLAY_WHEN_READY_CHANGED,
                listener -> listener.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        queueIsPlaying(wasPlaying);
        flush();
        checkBehindLiveWindow();
        updateState();
        flush();
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        if (released) return;
        boolean prepared = state != STATE_IDLE;
        releaseSource();
        this.mediaItem = mediaItem;
        timeline = Timeline.EMPTY;
        pendingDefaultPosition = true;
        renderedFirstFrame = false;
        trackGroups = Collections.emptyList();
        updateTracks(true);
        setClock(0, false);
        queue(EVENT_MEDIA_ITEM_TRANSITION,
                listener -> listener.onMediaItemTransition(mediaItem, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED));
        if (prepared) {
            startSource();
            setState(STATE_BUFFERING);
        }
        flush();
    }

    @Override
    public void prepare() {
        if (released || state != STATE_IDLE || mediaItem == null) return;
        error = null;
        loadControl.onPrepared(playerId);
        startSource();
        setState(STATE_BUFFERING);
        flush();
    }

    @Override
    public void stop() {
        if (released || state == STATE_IDLE) return;
        releaseSource();
        error = null;
        loadControl.onStopped(playerId);
        setState(STATE_IDLE);
        flush();
    }

    @Override
    public void release() {
        if (released) return;
        releaseSource();
        loadControl.onReleased(playerId);
        released = true;
        listeners.clear();
        pending.clear();
        setClock(periodPositionMs(), false);
        state = STATE_IDLE;
        playback.shutdown();
    }

    @Override
    public void seekTo(long positionMs) {
        if (released || mediaItem == null) return;
        long target = Math.max(0, positionMs);
        Timeline.Window window = window();
        if (window == null) {
            pendingDefaultPosition = false;
            setClock(target, false);
            return;
        }
        if (window.durationUs != C.TIME_UNSET) target = Math.min(target, window.getDurationMs());
        // Unlike the library, a seek here sends listeners no position discontinuity, only the
        // state changes it causes.
        seekToPeriodPosition(window.getPositionInFirstPeriodMs() + target);
    }

    @Override
    public void seekToDefaultPosition() {
        if (released || mediaItem == null) return;
        Timeline.Window window = window();
        if (window != null) {
            seekToPeriodPosition(window.getPositionInFirstPeriodMs() + defaultPositionMs(window));
        } else {
            setClock(0, false);
        }
        // A source prepared later starts at its own default position.
        if (source == null || !caller.hasTimeline) pendingDefaultPosition = true;
    }

    private void seekToPeriodPosition(long positionMs) {
        pendingDefaultPosition = false;
        setClock(positionMs, isPlaying());
        seekPositionMs = positionMs;
        seekCount++;
        if (source != null && hasData) {
            if (bufferedEndMs != C.TIME_UNSET) {
                // A source with timing answers the seek with where its buffer now ends.
                hasData = false;
                loadEnded = false;
                rebuffering = false;
                if (state == STATE_READY || state == STATE_ENDED) setState(STATE_BUFFERING);
            } else if (state == STATE_ENDED) {
                // A progressive stream that was read to its end is read again.
                releaseSource();
                startSource();
                setState(STATE_BUFFERING);
            }
        }
        updateState();
        flush();
    }

    // Media source

    private void startSource() {
        long position = Math.max(0, getCurrentPosition());
        timeline = Timeline.EMPTY;
        setClock(position, false);
        bufferedEndMs = C.TIME_UNSET;
        hasData = false;
        loadEnded = false;
        rebuffering = false;
        MediaSource newSource = mediaSourceFactory.createMediaSource(mediaItem);
        SourceCaller newCaller = new SourceCaller();
        source = newSource;
        caller = newCaller;
        playback.execute(() -> {
            try {
                newSource.prepareSource(newCaller);
            } catch (RuntimeException e) {
                newCaller.onLoadError(e);
            }
        });
    }

    private void releaseSource() {
        if (source == null) return;
        MediaSource oldSource = source;
        caller.active = false;
        source = null;
        caller = null;
        handler.removeCallbacks(check);
        playback.execute(() -> {
            try {
                oldSource.releaseSource();
            } catch (RuntimeException ignored) {
            }
        });
    }

    private void onTimeline(SourceCaller from, Timeline newTimeline) {
        if (from != caller) return;
        timeline = newTimeline;
        Timeline.Window window = window();
        if (!from.hasTimeline) {
            from.hasTimeline = true;
            long start = window.getPositionInFirstPeriodMs();
            long requested = pendingDefaultPosition ? defaultPositionMs(window) : periodPositionMs();
            if (window.durationUs != C.TIME_UNSET) requested = Math.min(requested, window.getDurationMs());
            pendingDefaultPosition = false;
            setClock(start + requested, isPlaying());
            seekPositionMs = start + requested;
            seekCount++;
            // The load control is told of an empty selection here, whereas the library passes the
            // renderers' real track groups and selections.
            loadControl.onTracksSelected(parameters(start + requested, 0), TrackGroupArray.EMPTY, new ExoTrackSelection[0]);
            Tracks current = tracks;
            queue(EVENT_TRACKS_CHANGED, listener -> listener.onTracksChanged(current));
        }
        checkBehindLiveWindow();
        updateState();
        flush();
    }

    private void onTrackGroups(SourceCaller from, List<TrackGroup> groups) {
        if (from != caller) return;
        trackGroups = groups;
        updateTracks(from.hasTimeline);
        flush();
    }

    /**
     * Selects as the default track selector does: overrides first, then for each enabled type the group marked
     * default, else (video and audio only) the first group of the type.
     */
    private void updateTracks(boolean announce) {
        Set<Integer> chosen = new HashSet<>();
        for (TrackSelectionOverride override : trackSelectionParameters.overrides.values()) {
            if (trackGroups.contains(override.mediaTrackGroup)) chosen.add(override.getType());
        }
        List<Tracks.Group> groups = new ArrayList<>();
        StringBuilder signature = new StringBuilder();
        for (TrackGroup group : trackGroups) {
            boolean[] selected = new boolean[group.length];
            int[] support = new int[group.length];
            // Every track is reported as handled; the library reports what the device's renderers
            // can play.
            Arrays.fill(support, C.FORMAT_HANDLED);
            if (!trackSelectionParameters.disabledTrackTypes.contains(group.type)) {
                TrackSelectionOverride override = trackSelectionParameters.overrides.get(group);
                if (override != null) {
                    for (int index : override.trackIndices) selected[index] = true;
                } else if (!chosen.contains(group.type) && group == defaultGroup(group.type)) {
                    selected[0] = true;
                }
            }
            groups.add(new Tracks.Group(group, false, support, selected));
            signature.append(System.identityHashCode(group)).append(Arrays.toString(selected));
        }
        if (signature.toString().equals(trackSignature)) return;
        trackSignature = signature.toString();
        tracks = new Tracks(groups);
        Tracks current = tracks;
        if (announce) queue(EVENT_TRACKS_CHANGED, listener -> listener.onTracksChanged(current));
    }

    private TrackGroup defaultGroup(int type) {
        TrackGroup first = null;
        for (TrackGroup group : trackGroups) {
            if (group.type != type || group.length == 0) continue;
            if ((group.getFormat(0).selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) return group;
            if (first == null && type != C.TRACK_TYPE_TEXT) first = group;
        }
        return first;
    }

    private void onLoading(SourceCaller from, long bufferedEndMs, boolean ended, int answeredSeek) {
        // Reports with timing are stale until the source has seen the latest seek.
        if (from != caller || bufferedEndMs != C.TIME_UNSET && answeredSeek != seekCount) return;
        this.bufferedEndMs = bufferedEndMs;
        hasData = true;
        loadEnded = ended;
        updateState();
        flush();
    }

    private void onError(SourceCaller from, Exception exception) {
        if (from == caller) fail(exception);
    }

    private void fail(Exception exception) {
        // The library reports source failures as an ExoPlaybackException of the source type; here
        // a plain PlaybackException is made.
        PlaybackException playbackException = new PlaybackException("Source error", exception, errorCode(exception));
        error = playbackException;
        releaseSource();
        loadControl.onStopped(playerId);
        queue(EVENT_PLAYER_ERROR, listener -> listener.onPlayerError(playbackException));
        setState(STATE_IDLE);
        flush();
    }

    private static int errorCode(Exception exception) {
        if (exception instanceof BehindLiveWindowException) return PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
        if (exception instanceof HttpDataSource.HttpDataSourceException) {
            return ((HttpDataSource.HttpDataSourceException) exception).reason;
        }
        if (exception instanceof FileNotFoundException) return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        if (exception instanceof IOException) return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        return PlaybackException.ERROR_CODE_UNSPECIFIED;
    }

    /** A live position that the window has slid past can no longer be played. */
    private void checkBehindLiveWindow() {
        Timeline.Window window = window();
        if (window != null && window.isDynamic && playWhenReady && source != null
                && (state == STATE_READY || state == STATE_BUFFERING)
                && periodPositionMs() < window.getPositionInFirstPeriodMs()) {
            fail(new BehindLiveWindowException());
        }
    }

    // State machine

    private void updateState() {
        handler.removeCallbacks(check);
        if (released || state == STATE_IDLE || state == STATE_ENDED) return;
        Timeline.Window window = window();
        long position = periodPositionMs();
        boolean timed = hasData && bufferedEndMs != C.TIME_UNSET;
        long endMs = window != null && !window.isDynamic && window.durationUs != C.TIME_UNSET
                ? window.getPositionInFirstPeriodMs() + window.getDurationMs() : C.TIME_UNSET;
        if (state == STATE_BUFFERING && window != null && hasData
                && (!timed || loadEnded || bufferedEndMs > position && loadControl.shouldStartPlayback(
                        parameters(position, bufferedEndMs - position)))) {
            rebuffering = false;
            setState(STATE_READY);
        }
        if (state == STATE_READY) {
            if (loadEnded && (timed ? position >= (endMs != C.TIME_UNSET ? endMs : bufferedEndMs) : playWhenReady)) {
                setState(STATE_ENDED);
                return;
            }
            if (timed && !loadEnded && playWhenReady && position >= bufferedEndMs) {
                rebuffering = true;
                lastRebufferRealtimeMs = SystemClock.elapsedRealtime();
                setState(STATE_BUFFERING);
            }
        }
        long limitMs = !timed ? Long.MAX_VALUE : loadEnded && endMs != C.TIME_UNSET ? endMs : bufferedEndMs;
        setClockLimit(limitMs);
        if (isPlaying() && limitMs != Long.MAX_VALUE) {
            handler.postDelayed(check, Math.max(1, limitMs - periodPositionMs()));
        }
    }

    private void setState(int newState) {
        if (state == newState) return;
        boolean wasPlaying = isPlaying();
        long position = periodPositionMs();
        state = newState;
        setClock(position, isPlaying());
        queue(EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlaybackStateChanged(newState));
        // First-frame and video-size events come on the first READY state without any decoding;
        // the library sends them when a frame is rendered.
        if (newState == STATE_READY && !renderedFirstFrame) {
            renderedFirstFrame = true;
            VideoSize size = getVideoSize();
            queue(EVENT_VIDEO_SIZE_CHANGED, listener -> listener.onVideoSizeChanged(size));
            queue(EVENT_RENDERED_FIRST_FRAME, Listener::onRenderedFirstFrame);
        }
        queueIsPlaying(wasPlaying);
    }

    private void queueIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) queue(EVENT_IS_PLAYING_CHANGED, listener -> listener.onIsPlayingChanged(playing));
    }

    private LoadControl.Parameters parameters(long positionMs, long bufferedMs) {
        Timeline current = timeline;
        Object periodUid = null;
        long targetLiveOffsetUs = C.TIME_UNSET;
        if (!current.isEmpty()) {
            periodUid = current.getPeriod(0, new Timeline.Period()).uid;
            Timeline.Window window = current.getWindow(0, new Timeline.Window());
            if (window.liveConfiguration != null && window.liveConfiguration.targetOffsetMs != C.TIME_UNSET) {
                targetLiveOffsetUs = window.liveConfiguration.targetOffsetMs * 1000;
            }
        }
        // Speed is fixed at 1 in these parameters; the library passes the current playback speed.
        return new LoadControl.Parameters(playerId, current, new MediaSource.MediaPeriodId(periodUid), positionMs * 1000,
                Math.max(0, bufferedMs) * 1000, 1f, playWhenReady, rebuffering, targetLiveOffsetUs, lastRebufferRealtimeMs);
    }

    private Timeline.Window window() {
        Timeline current = timeline;
        return current.isEmpty() ? null : current.getWindow(0, new Timeline.Window());
    }

    private long windowStartMs() {
        Timeline.Window window = window();
        return window == null ? 0 : window.getPositionInFirstPeriodMs();
    }

    private static long defaultPositionMs(Timeline.Window window) {
        return window.defaultPositionUs == C.TIME_UNSET ? 0 : Math.max(0, window.getDefaultPositionMs());
    }

    // Position clock, also read by loading threads

    private synchronized long periodPositionMs() {
        if (!clockRunning) return clockPositionMs;
        long position = clockPositionMs + SystemClock.elapsedRealtime() - clockRealtimeMs;
        return Math.min(position, Math.max(clockLimitMs, clockPositionMs));
    }

    private synchronized void setClock(long positionMs, boolean running) {
        clockPositionMs = positionMs;
        clockRealtimeMs = SystemClock.elapsedRealtime();
        clockRunning = running;
    }

    private synchronized void setClockLimit(long limitMs) {
        setClock(periodPositionMs(), clockRunning);
        clockLimitMs = limitMs;
    }

    // Listeners, always called on the main looper

    private void queue(int event, Consumer<Listener> call) {
        if (!released) pending.add(new Pending(event, call));
    }

    private void flush() {
        if (flushing) return;
        flushing = true;
        try {
            while (!pending.isEmpty()) {
                List<Pending> batch = new ArrayList<>(pending);
                pending.clear();
                FlagSet.Builder flags = new FlagSet.Builder();
                for (Pending event : batch) {
                    flags.add(event.event);
                    for (Listener listener : listeners) event.call.accept(listener);
                }
                Events events = new Events(flags.build());
                for (Listener listener : listeners) listener.onEvents(this, events);
            }
        } finally {
            flushing = false;
        }
    }

    private final class SourceCaller implements MediaSource.MediaSourceCaller {
        volatile boolean active = true;
        boolean hasTimeline;

        @Override
        public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
            if (active) handler.post(() -> onTimeline(this, timeline));
        }

        @Override
        public void onLoadingChanged(long bufferedEndMs, boolean ended, int seekCount) {
            if (active) handler.post(() -> onLoading(this, bufferedEndMs, ended, seekCount));
        }

        @Override
        public void onLoadError(Exception error) {
            if (active) handler.post(() -> onError(this, error));
        }

        @Override
        public void onTrackGroups(List<TrackGroup> groups) {
            if (active) handler.post(() -> ExoPlayerImpl.this.onTrackGroups(this, groups));
        }

        @Override
        public boolean shouldContinueLoading(long bufferedEndMs) {
            if (!active) return false;
            long position = periodPositionMs();
            return loadControl.shouldContinueLoading(parameters(position, bufferedEndMs - position));
        }

        @Override
        public int getSeekCount() {
            return seekCount;
        }

        @Override
        public long getSeekPositionMs() {
            return seekPositionMs;
        }
    }
}
