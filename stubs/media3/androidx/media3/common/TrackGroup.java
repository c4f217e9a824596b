// Stand-in for androidx.media3.common.TrackGroup.
package androidx.media3.common;

public final class TrackGroup {
    public final String id;
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this("", formats);
    }

    public TrackGroup(String id, Format... formats) {
        this.id = id;
        this.formats = formats;
        this.length = formats.length;
        // An empty array gives TRACK_TYPE_UNKNOWN here, while the real class rejects it with
        // IllegalArgumentException.
        this.type = formats.length == 0 ? C.TRACK_TYPE_UNKNOWN : trackType(formats[0].sampleMimeType);
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    private static int trackType(String mimeType) {
        if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (mimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (mimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        if (mimeType.startsWith("text/") || mimeType.equals("application/x-subrip") || mimeType.equals("application/ttml+xml")
                || mimeType.equals("application/cea-608") || mimeType.equals("application/cea-708")
                || mimeType.equals("application/x-media3-cues")) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }
}
