/*
 * Holds the format of the selected video stream and renders it two ways: description() builds a
 * readable multi-line summary, and observation() builds a Gson JSON record tagged with the channel
 * and a timestamp. Both treat a non-positive number, a non-finite frame rate or a blank string as
 * absent. The text shows "Unknown" for such values, and the JSON leaves them out.
 */
package com.cyvevo.mytivimate

import com.google.gson.JsonObject
import java.util.Locale

data class StreamInformation(
    val width: Int,
    val height: Int,
    val frameRate: Float,
    val mime: String,
    val codec: String,
    val bitrate: Int
) {
    fun description(): String {
        val resolution = if (width > 0 && height > 0) "$width × $height" else "Unknown"
        val rate = if (frameRate.isFinite() && frameRate > 0f) {
            // Locale.US keeps the decimal separator a dot whatever the device locale is.
            String.format(Locale.US, "%.3f fps (stream metadata)", frameRate)
        } else { "Unknown" }
        val container = mime.ifBlank { "Unknown" }
        val track = codec.ifBlank { "Unknown" }
        val videoBitrate = if (bitrate > 0) {
            // Bitrate is taken as bits per second, so 4_500_000 shows as "4.50 Mb/s (declared)".
            String.format(Locale.US, "%.2f Mb/s (declared)", bitrate / 1_000_000.0)
        } else { "Unknown" }
        return "Video resolution: $resolution\nFrame rate: $rate\n" +
            "Video type: $container\nCodec: $track\nBitrate: $videoBitrate\n\n" +
            "This is the selected video stream. Adaptive quality can change. " +
            "These values do not measure original production quality or prove " +
            "that video was not upscaled."
    }

    fun observation(channel: Channel, now: Long) = JsonObject().apply {
        addProperty("channelId", channel.id)
        addProperty("channelName", channel.name)
        addProperty("group", channel.group)
        addProperty("channelKey", NativeGuidePolicy.channelKey(channel))
        addProperty("at", now)
        // Width and height are written together only when both are positive, so a record never
        // carries just one of them.
        if (width > 0 && height > 0) {
            addProperty("width", width)
            addProperty("height", height)
        }
        if (frameRate.isFinite() && frameRate > 0f) {
            addProperty("nominalFrameRate", frameRate)
        }
        if (mime.isNotBlank()) addProperty("mime", mime)
        if (codec.isNotBlank()) addProperty("codec", codec)
        if (bitrate > 0) addProperty("declaredBitrate", bitrate)
        addProperty("measurement", "selected player video format")
    }
}
