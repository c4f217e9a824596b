// Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecSelector.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

public interface MediaCodecSelector {
    /**
     * Ignores both requires flags, unlike Media3's default, which filters for secure and tunneling
     * decoders.
     */
    MediaCodecSelector DEFAULT = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
        List<MediaCodecInfo> decoders = new ArrayList<>();
        for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    decoders.add(MediaCodecInfo.newInstance(info.getName(), mimeType, type, null,
                            info.isHardwareAccelerated(), info.isSoftwareOnly(), info.isVendor(), false, false));
                }
            }
        }
        return decoders;
    };

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder);
}
