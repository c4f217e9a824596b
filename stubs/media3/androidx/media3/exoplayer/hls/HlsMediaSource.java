// Stand-in for androidx.media3.exoplayer.hls.HlsMediaSource: loads media playlists and reads their segments, demuxing nothing; a master playlist's variants and renditions become its tracks.
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends BaseMediaSource {
    public static final class Factory implements androidx.media3.exoplayer.source.MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        /**
         * The provider is dropped here and segments are never decrypted, while the library's
         * factory keeps the provider for the sources it creates.
         */
        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }

        /**
         * The policy is dropped here, so any failed load ends loading through onLoadError with no
         * retry, while the library retries as the policy decides.
         */
        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }
    }

    private static final class Segment {
        final long sequence;
        final long durationMs;
        final Uri uri;
        long startMs;

        Segment(long sequence, long durationMs, Uri uri) {
            this.sequence = sequence;
            this.durationMs = durationMs;
            this.uri = uri;
        }

        long endMs() {
            return startMs + durationMs;
        }
    }

    private static final class Playlist {
        long targetDurationMs = 10_000;
        long mediaSequence;
        boolean ended;
        Uri variant;
        final List<Segment> segments = new ArrayList<>();
        // Formats a master playlist declares: its variants, then its audio and subtitle renditions.
        final List<Format> variants = new ArrayList<>();
        final List<Format> renditions = new ArrayList<>();
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final Object lock = new Object();
    private volatile boolean released;
    private volatile DataSource dataSource;
    private Thread loader;
    // Period start times of the segments seen so far, so the window keeps its place as the live playlist slides.
    private final Map<Long, Long> startsBySequence = new HashMap<>();
    private long lastEndMs;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal() {
        loader = new Thread(this::load, "HlsMediaSource");
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    protected void releaseSourceInternal() {
        released = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        if (loader != null) loader.interrupt();
        DataSource current = dataSource;
        if (current != null) {
            try {
                current.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void load() {
        MediaSourceCaller caller = getCaller();
        try {
            Uri playlistUri = mediaItem.localConfiguration.uri;
            Playlist playlist = loadPlaylist(playlistUri);
            // Only the first variant listed is followed, and it is never switched, and rendition
            // playlists are never loaded, while the library adapts between variants and loads the
            // selected renditions.
            if (playlist.variant != null) {
                caller.onTrackGroups(trackGroups(playlist));
                playlistUri = playlist.variant;
                playlist = loadPlaylist(playlistUri);
            }
            // The player answers the first timeline with a seek to its start position.
            int seenSeek = caller.getSeekCount();
            place(playlist);
            Playlist published = publish(playlist, null);
            long nextSequence = -1;
            long bufferedStartMs = 0;
            long bufferedEndMs = 0;
            long reloadAt = System.nanoTime() + playlist.targetDurationMs * 1_000_000L;
            while (!released) {
                int seekCount = caller.getSeekCount();
                if (seekCount != seenSeek && published != null) {
                    seenSeek = seekCount;
                    long positionMs = caller.getSeekPositionMs();
                    if (nextSequence < 0 || positionMs < bufferedStartMs || positionMs > bufferedEndMs) {
                        nextSequence = sequenceAt(playlist, positionMs);
                        Segment segment = find(playlist, nextSequence);
                        bufferedStartMs = segment != null ? segment.startMs : lastEndMs;
                        bufferedEndMs = bufferedStartMs;
                    }
                    caller.onLoadingChanged(bufferedEndMs, ended(playlist, nextSequence), seekCount);
                }
                Segment segment = nextSequence < 0 ? null : find(playlist, nextSequence);
                if (segment == null && nextSequence >= 0 && !playlist.segments.isEmpty()
                        && nextSequence < playlist.segments.get(0).sequence) {
                    // The next segment has left the live window: carry on from the oldest one kept.
                    segment = playlist.segments.get(0);
                    nextSequence = segment.sequence;
                    bufferedStartMs = segment.startMs;
                    bufferedEndMs = bufferedStartMs;
                }
                if (segment != null && caller.shouldContinueLoading(bufferedEndMs)) {
                    readSegment(segment);
                    if (released) break;
                    bufferedEndMs = segment.endMs();
                    nextSequence++;
                    caller.onLoadingChanged(bufferedEndMs, ended(playlist, nextSequence), seenSeek);
                    continue;
                }
                if (!playlist.ended && System.nanoTime() >= reloadAt) {
                    Playlist reloaded = loadPlaylist(playlistUri);
                    if (released) break;
                    place(reloaded);
                    boolean changed = published == null || reloaded.segments.size() != published.segments.size()
                            || !reloaded.segments.isEmpty() && reloaded.segments.get(0).sequence != published.segments.get(0).sequence
                            || reloaded.ended != published.ended;
                    playlist = reloaded;
                    published = publish(playlist, published);
                    // As the player does: a full target duration after a change, half of it otherwise.
                    reloadAt = System.nanoTime() + (changed ? playlist.targetDurationMs : playlist.targetDurationMs / 2) * 1_000_000L;
                    continue;
                }
                synchronized (lock) {
                    if (!released) lock.wait(50);
                }
            }
        } catch (Exception e) {
            if (!released) caller.onLoadError(e);
        }
    }

    /** Publishes a timeline when the window changed; returns the playlist that the published timeline shows. */
    private Playlist publish(Playlist playlist, Playlist published) {
        if (playlist.segments.isEmpty()) return published;
        if (published != null && !published.segments.isEmpty()
                && published.segments.get(0).sequence == playlist.segments.get(0).sequence
                && published.segments.size() == playlist.segments.size() && published.ended == playlist.ended) {
            return published;
        }
        Segment first = playlist.segments.get(0);
        long durationMs = playlist.segments.get(playlist.segments.size() - 1).endMs() - first.startMs;
        MediaItem.LiveConfiguration live = null;
        long defaultPositionMs = 0;
        if (!playlist.ended) {
            long targetOffsetMs = mediaItem.liveConfiguration.targetOffsetMs != C.TIME_UNSET
                    ? mediaItem.liveConfiguration.targetOffsetMs : 3 * playlist.targetDurationMs;
            live = mediaItem.liveConfiguration.buildUpon().setTargetOffsetMs(targetOffsetMs).build();
            defaultPositionMs = Math.max(0, durationMs - targetOffsetMs);
        }
        refreshSourceInfo(new SinglePeriodTimeline(playlist.ended ? (first.startMs + durationMs) * 1000 : C.TIME_UNSET,
                durationMs * 1000, first.startMs * 1000, defaultPositionMs * 1000, true, !playlist.ended, mediaItem, live));
        return playlist;
    }

    /** Gives each segment its start time in the period, carried over from earlier loads of the playlist. */
    private void place(Playlist playlist) {
        long startMs = lastEndMs;
        long before = 0;
        for (Segment segment : playlist.segments) {
            Long known = startsBySequence.get(segment.sequence);
            if (known != null) {
                startMs = known - before;
                break;
            }
            before += segment.durationMs;
        }
        startsBySequence.clear();
        for (Segment segment : playlist.segments) {
            segment.startMs = startMs;
            startsBySequence.put(segment.sequence, startMs);
            startMs += segment.durationMs;
            lastEndMs = startMs;
        }
    }

    private static long sequenceAt(Playlist playlist, long positionMs) {
        for (Segment segment : playlist.segments) {
            if (segment.endMs() > positionMs) return segment.sequence;
        }
        return playlist.mediaSequence + playlist.segments.size();
    }

    private static Segment find(Playlist playlist, long sequence) {
        long index = sequence - playlist.mediaSequence;
        return index >= 0 && index < playlist.segments.size() ? playlist.segments.get((int) index) : null;
    }

    private static boolean ended(Playlist playlist, long nextSequence) {
        return playlist.ended && nextSequence >= playlist.mediaSequence + playlist.segments.size();
    }

    private void readSegment(Segment segment) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        dataSource = source;
        try {
            // Each segment is requested whole from its URI, and byte ranges, initialization maps
            // and keys in the playlist are ignored, unlike the library's parser.
            source.open(new DataSpec(segment.uri));
            byte[] buffer = new byte[64 * 1024];
            while (!released && source.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                // The stand-in renders nothing, so the bytes are only read.
            }
        } finally {
            dataSource = null;
            source.close();
        }
    }

    private Playlist loadPlaylist(Uri uri) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        dataSource = source;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            source.open(new DataSpec(uri));
            byte[] buffer = new byte[16 * 1024];
            for (int count; (count = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                if (count > 0) out.write(buffer, 0, count);
            }
        } finally {
            dataSource = null;
            source.close();
        }
        return parse(uri, new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    private static Playlist parse(Uri baseUri, String text) throws IOException {
        String[] lines = text.replace("\uFEFF", "").split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header");
        }
        Playlist playlist = new Playlist();
        long durationMs = -1;
        boolean variantNext = false;
        for (String raw : lines) {
            String line = raw.trim();
            try {
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    playlist.targetDurationMs = (long) (Double.parseDouble(line.substring(22)) * 1000);
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    playlist.mediaSequence = Long.parseLong(line.substring(22));
                } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                    // Positions follow the #EXTINF durations, so they carry on across a discontinuity.
                    continue;
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    playlist.ended = true;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    durationMs = Math.round(Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma)) * 1000);
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variantNext = true;
                    playlist.variants.add(variantFormat(playlist.variants.size(), attributes(line)));
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    Format rendition = renditionFormat(attributes(line));
                    if (rendition != null) playlist.renditions.add(rendition);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    Uri uri = resolve(baseUri, line);
                    if (variantNext) {
                        if (playlist.variant == null) playlist.variant = uri;
                        variantNext = false;
                    } else if (durationMs >= 0) {
                        playlist.segments.add(new Segment(playlist.mediaSequence + playlist.segments.size(), durationMs, uri));
                        durationMs = -1;
                    }
                }
            } catch (NumberFormatException e) {
                throw new IOException("Malformed playlist line: " + line, e);
            }
        }
        return playlist;
    }

    /** One adaptive video group of the variants, then a group for each rendition, as the real source exposes them. */
    private static List<TrackGroup> trackGroups(Playlist master) {
        List<TrackGroup> groups = new ArrayList<>();
        if (!master.variants.isEmpty()) groups.add(new TrackGroup("main", master.variants.toArray(new Format[0])));
        for (Format rendition : master.renditions) groups.add(new TrackGroup(rendition.id, rendition));
        return groups;
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) values.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        return values;
    }

    private static Format variantFormat(int index, Map<String, String> attributes) {
        String codecs = attributes.get("CODECS");
        String videoCodec = null;
        if (codecs != null) {
            for (String codec : codecs.split(",")) {
                if (codec.trim().matches("(avc|hvc|hev|vp09|av01).*")) videoCodec = codec.trim();
            }
        }
        Format.Builder format = new Format.Builder().setId(String.valueOf(index))
                .setContainerMimeType("application/x-mpegURL").setCodecs(videoCodec)
                .setSampleMimeType(videoCodec == null || videoCodec.startsWith("avc") ? "video/avc"
                        : videoCodec.startsWith("vp09") ? "video/x-vnd.on2.vp9" : videoCodec.startsWith("av01") ? "video/av01" : "video/hevc");
        if (attributes.containsKey("BANDWIDTH")) format.setPeakBitrate(Integer.parseInt(attributes.get("BANDWIDTH")));
        if (attributes.containsKey("AVERAGE-BANDWIDTH")) format.setAverageBitrate(Integer.parseInt(attributes.get("AVERAGE-BANDWIDTH")));
        String resolution = attributes.get("RESOLUTION");
        if (resolution != null && resolution.contains("x")) {
            format.setWidth(Integer.parseInt(resolution.substring(0, resolution.indexOf('x'))))
                    .setHeight(Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1)));
        }
        if (attributes.containsKey("FRAME-RATE")) format.setFrameRate(Float.parseFloat(attributes.get("FRAME-RATE")));
        return format.build();
    }

    private static Format renditionFormat(Map<String, String> attributes) {
        String type = attributes.get("TYPE");
        // Every audio rendition gets AAC here whatever the CODECS attribute says, and every
        // closed-caption rendition gets CEA-608 whatever its INSTREAM-ID, while the library
        // derives both.
        String mimeType = "AUDIO".equals(type) ? "audio/mp4a-latm" : "SUBTITLES".equals(type) ? "text/vtt"
                : "CLOSED-CAPTIONS".equals(type) ? "application/cea-608" : null;
        if (mimeType == null) return null;
        return new Format.Builder().setId(attributes.get("GROUP-ID") + ":" + attributes.get("NAME"))
                .setLabel(attributes.get("NAME")).setLanguage(attributes.get("LANGUAGE"))
                .setContainerMimeType("application/x-mpegURL").setSampleMimeType(mimeType)
                .setSelectionFlags("YES".equals(attributes.get("DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0).build();
    }

    /** Resolves a playlist entry against the playlist URI, whatever its scheme. */
    private static Uri resolve(Uri base, String reference) {
        Uri uri = Uri.parse(reference);
        if (uri.getScheme() != null) return uri;
        String baseText = base.toString();
        int query = baseText.indexOf('?');
        if (query >= 0) baseText = baseText.substring(0, query);
        if (reference.startsWith("//")) return Uri.parse(base.getScheme() + ":" + reference);
        if (reference.startsWith("/")) return Uri.parse(base.getScheme() + "://" + base.getEncodedAuthority() + reference);
        return Uri.parse(baseText.substring(0, baseText.lastIndexOf('/') + 1) + reference);
    }
}
