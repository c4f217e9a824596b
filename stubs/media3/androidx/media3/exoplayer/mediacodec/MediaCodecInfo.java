// Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecInfo.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final String codecMimeType;
    public final CodecCapabilities capabilities;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;
    public final boolean vendor;

    private MediaCodecInfo(String name, String mimeType, String codecMimeType, CodecCapabilities capabilities,
            boolean hardwareAccelerated, boolean softwareOnly, boolean vendor) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
        this.vendor = vendor;
    }

    /**
     * forceDisableAdaptive and forceSecure are ignored here, while the library uses them, with the
     * capabilities, to set its adaptive and secure fields.
     */
    public static MediaCodecInfo newInstance(String name, String mimeType, String codecMimeType, CodecCapabilities capabilities,
            boolean hardwareAccelerated, boolean softwareOnly, boolean vendor, boolean forceDisableAdaptive, boolean forceSecure) {
        return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, hardwareAccelerated, softwareOnly, vendor);
    }
}
