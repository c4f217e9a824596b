// Stand-in for androidx.media3.common.C.
package androidx.media3.common;

/**
 * This stub defines only a few of Media3's C constants.
 */
public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int INDEX_UNSET = -1;
    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int CONTENT_TYPE_HLS = 2;
    public static final int CONTENT_TYPE_OTHER = 4;
    public static final int FORMAT_HANDLED = 4;
    public static final int SELECTION_FLAG_DEFAULT = 1;

    private C() {}
}
