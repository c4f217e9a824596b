/*
 * Reacts to one ExoPlayer's events by updating the main activity's status text, buffering label,
 * guide, viewing tracking and controls. Some handlers act only when the activity's current player
 * is this instance, so a listener left on an older player does less. Items tagged as live buffer
 * get recovery: a negative position or a behind-window or expired-buffer error jumps back to live,
 * and other errors fall back to plain live transport. Ended media saves its position and can queue
 * the next episode, while other errors show a retry dialog.
 */
package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

class PlayerEventListener(private val exoPlayer: ExoPlayer, private val activity: MainActivity) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        // Diagnostics are recorded once per batched event set, labelled by which of the two events
        // arrived.
        if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) LivePlaybackDiagnostics.record(exoPlayer, "state")
        if (events.contains(Player.EVENT_RENDERED_FIRST_FRAME)) LivePlaybackDiagnostics.record(exoPlayer, "first-frame")
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Ignores callbacks from a player that is no longer the activity's active one.
        if (activity.player == exoPlayer) {
            activity.viewingActivity.playbackChanged(activity.playing, isPlaying)
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // The flag is cleared here so the re-prepare happens once per background stop.
        if (playWhenReady && activity.player == exoPlayer && activity.stoppedForBackground) {
            activity.stoppedForBackground = false
            // After a background stop, an idle player that still holds an item must be
            // prepared again. Live TV also reloads the item first.
            if (exoPlayer.getPlaybackState() == Player.STATE_IDLE && exoPlayer.getCurrentMediaItem() != null) {
                if (activity.liveTvPlayer()) exoPlayer.setMediaItem(exoPlayer.getCurrentMediaItem()!!)
                exoPlayer.prepare()
            }
        }
        if (activity.full && activity.player == exoPlayer) activity.controls.playbackChanged()
        // A negative position on a live-buffer item means the paused point is gone, so resuming
        // jumps to the live default position.
        if (playWhenReady && exoPlayer.getCurrentMediaItem()?.localConfiguration?.tag == PlaybackSources.Kind.LIVE_BUFFER && exoPlayer.getCurrentPosition() < 0L) {
            exoPlayer.seekToDefaultPosition()
            Toast.makeText(activity, "Paused video expired · Returned to live", Toast.LENGTH_LONG).show()
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        activity.scheduleFrameRate()
    }

    override fun onTracksChanged(tracks: Tracks) {
        if (activity.captionsEnabled()) {
            val iterator = tracks.groups.iterator()
            // Captions are applied only when no text track is already selected. An empty
            // group list also applies them.
            do {
                if (!iterator.hasNext()) {
                    activity.applyCaptions(true)
                    return
                }
                val next = iterator.next()
                // A text track is already selected
                if (next.type == C.TRACK_TYPE_TEXT && next.isSelected) return
            } while (true)
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Cleared on each item change so the buffering label reads as a fresh start until the new
        // item renders a frame.
        activity.seenVideoFrame = false
    }

    override fun onRenderedFirstFrame() {
        activity.seenVideoFrame = true
    }

    override fun onPlaybackStateChanged(state: Int) {
        // The text is chosen before visibility so a rebuffer after the first frame reads
        // differently from initial startup.
        activity.bufferingLabel.setText(if (activity.seenVideoFrame) "Buffering · waiting for video" else "Starting video…")
        // Shown only while buffering; hidden otherwise.
        activity.bufferingLabel.setVisibility(if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE)
        activity.setStatus(if (state == Player.STATE_BUFFERING) {
            "Buffering…"
        } else if (state == Player.STATE_READY) {
            "Playing " + (if (activity.playing?.name != null) activity.playing?.name!! else "")
        } else if (state == Player.STATE_ENDED) {
            "Playback ended"
        } else {
            "Ready"
        })
        activity.guide.invalidate()
        if (state == Player.STATE_ENDED) {
            activity.saveMediaPosition()
            // The auto_next_episode preference counts as on when it is unset.
            if (activity.repo.prefs.getBoolean("auto_next_episode", true)) {
                val mediaParent = activity.mediaParent
                val currentEpisode = activity.currentEpisode
                if (mediaParent != null && currentEpisode != null) {
                    // With three episodes and the current one at index 2, nextIndex is 3 and
                    // getOrNull yields null, so the last episode queues nothing.
                    val nextIndex = mediaParent.episodes.indexOf(currentEpisode) + 1
                    mediaParent.episodes.getOrNull(nextIndex)?.let {
                        // Posting defers the next playMedia call until this listener callback has
                        // returned.
                        activity.handler.post(object : Runnable {
                            override fun run() {
                                activity.playMedia(mediaParent, it, false)
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Recovery applies only to live-buffer items on a live TV player whose current channel the
        // profile allows; every other error reports failure.
        if (exoPlayer.getCurrentMediaItem()?.localConfiguration?.tag == PlaybackSources.Kind.LIVE_BUFFER && activity.liveTvPlayer() && activity.playing?.let { activity.profileAllows(it) } == true) {
            // Pending seeks are cancelled before the player is repositioned or reloaded.
            activity.playerSeek.cancel()
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW || BufferedVideoExpiredException.causedBy(error)) {
                exoPlayer.seekToDefaultPosition()
                exoPlayer.prepare()
                Toast.makeText(activity, "Oldest buffered video expired · Returned to live", Toast.LENGTH_LONG).show()
            } else {
                // Re-tagging the same item as LIVE_TRANSPORT means a repeat failure on it no
                // longer matches the live-buffer check and reaches the dialog branch.
                exoPlayer.setMediaItem(exoPlayer.getCurrentMediaItem()!!.buildUpon().setTag(PlaybackSources.Kind.LIVE_TRANSPORT).build())
                exoPlayer.prepare()
                Toast.makeText(activity, "Live buffer unavailable on this feed · Watching live", Toast.LENGTH_LONG).show()
            }
        } else {
            activity.setStatus("Playback failed · " + error.errorCodeName)
            activity.guide.invalidate()
            activity.showFitted(AlertDialog.Builder(activity).setTitle("Unable to play this channel").setMessage(error.errorCodeName + "\nCheck your provider connection or try another channel.").setPositiveButton("Retry", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Retry replays the current channel with the same fullscreen state.
                    activity.playing?.let { activity.play(it, activity.full, true) }
                }
            }).setNegativeButton("TV guide", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // TV guide leaves fullscreen instead of retrying.
                    activity.fullscreen(false)
                }
            }))
        }
    }
}
