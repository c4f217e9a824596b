/*
 * Chooses the player's audio sink: with the passthrough preference on, the stock factory builds it
 * from the device's detected audio capabilities; otherwise the sink gets fixed default
 * capabilities, which keeps output to PCM.
 */
package com.cyvevo.mytivimate

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

class PlayerRenderersFactory(private val activity: MainActivity) : DefaultRenderersFactory(activity) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink? {
        if (activity.repo.prefs.getBoolean("passthrough", false)) {
            return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
        }
        return DefaultAudioSink.Builder(context).setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES).build()
    }
}
