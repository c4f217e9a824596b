// Stand-in for androidx.media3.common.Player.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int EVENT_MEDIA_ITEM_TRANSITION = 1;
    int EVENT_TRACKS_CHANGED = 2;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_VIDEO_SIZE_CHANGED = 25;
    int EVENT_RENDERED_FIRST_FRAME = 26;

    MediaItem getCurrentMediaItem();

    Timeline getCurrentTimeline();

    int getCurrentMediaItemIndex();

    int getPlaybackState();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    boolean isPlaying();

    PlaybackException getPlayerError();

    long getTotalBufferedDuration();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    boolean isCurrentMediaItemSeekable();

    boolean isCurrentMediaItemLive();

    boolean isCommandAvailable(int command);

    void seekTo(long positionMs);

    void seekToDefaultPosition();

    void play();

    void pause();

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void stop();

    void release();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setVolume(float volume);

    float getVolume();

    Tracks getCurrentTracks();

    VideoSize getVideoSize();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    final class Events {
        private final FlagSet flags;

        public Events(FlagSet flags) {
            this.flags = flags;
        }

        public boolean contains(int event) {
            return flags.contains(event);
        }
    }

    interface Listener {
        default void onEvents(Player player, Events events) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onRenderedFirstFrame() {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayerError(PlaybackException error) {}
    }
}
