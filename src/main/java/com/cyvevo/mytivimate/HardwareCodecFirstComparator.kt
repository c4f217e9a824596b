package com.cyvevo.mytivimate

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

class HardwareCodecFirstComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int {
        // Hardware codecs come first, because false sorts before true.
        return compareValues(a.softwareOnly, b.softwareOnly)
    }
}
