/*
 * Turns a held or tapped direction key into seeks on the active ExoPlayer. begin records the key,
 * player, media item and start time, then schedules the repeat runnable after 600ms; handleActive
 * routes later events for that key and settles the gesture on its UP; once seeks a single step
 * outright. A release before the first repeat run counts as a tap: a single step seek or the
 * supplied tap action. Each repeat run advances a target, issues a preview seek and reschedules
 * itself. The first run saves the player's seek parameters and scrubbing mode, and end restores
 * them and clears all gesture state.
 */
package com.cyvevo.mytivimate

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters

/** Implements a single-cancelable-key scrubbing model for one active player. */
class PlayerSeekController(
    private val player: () -> ExoPlayer?,
    private val step: (Int) -> Long,
    private val preview: (Long, Int, Long) -> Unit,
    private val finishPreview: () -> Unit,
    private val unavailable: (Int) -> Unit
) {
    /**
     * Runs the repeat steps on the main thread; end removes any pending run.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var source: ExoPlayer? = null
    private var item: MediaItem? = null
    private var tapAction: (() -> Unit)? = null
    /**
     * -1 means no gesture is active, and handleActive then ignores every event.
     */
    private var key = -1
    private var direction = 1
    /**
     * Uptime of the initial DOWN, used for the hold time passed to SeekAcceleration and for the
     * 600ms tap window on unseekable media.
     */
    private var started = 0L
    private var target = 0L
    /**
     * Position when holding began; cancel seeks back here.
     */
    private var origin = 0L
    private var previousSeekParameters: SeekParameters = SeekParameters.EXACT
    private var previousScrubbing = false
    private var holding = false
    private var unseekable = false
    /**
     * Window offset last seen; followWindow shifts target and origin by any change to it.
     */
    private var windowOffset = 0L
    /**
     * Long.MIN_VALUE means no preview seek has been issued since begin, so the first one goes
     * through whatever the playback state is.
     */
    private var lastPreviewPosition = Long.MIN_VALUE

    private val repeat = object : Runnable {
        override fun run() {
            // The player, media item or seekability changed, so the gesture is dropped.
            val p = current() ?: return cancel()
            followWindow(p)
            // Only the first run after the 600ms delay switches the player into scrubbing.
            if (!holding) {
                holding = true
                origin = p.currentPosition
                previousSeekParameters = p.seekParameters
                previousScrubbing = p.isScrubbingModeEnabled
                p.setSeekParameters(SeekParameters.CLOSEST_SYNC)
                p.setScrubbingModeEnabled(true)
            }
            val held = SystemClock.uptimeMillis() - started
            val delta = SeekAcceleration.step(held, step(direction))
            // While held, a new preview seek is only issued once the player is ready
            // again, and the next step is scheduled 300ms later.
            target = bounded(p, target + direction * delta)
            // Preview seeks stop one second short of a known duration, so 60_000 caps them at
            // 59_000; an unknown or zero duration sets no cap.
            val duration = p.duration
                .takeIf { it != C.TIME_UNSET && it > 0 }
                ?.let { (it - 1_000L).coerceAtLeast(0L) }
                ?: Long.MAX_VALUE
            val seekPosition = target.coerceAtMost(duration)
            if (seekPosition != lastPreviewPosition &&
                (lastPreviewPosition == Long.MIN_VALUE || p.playbackState == Player.STATE_READY)
            ) {
                lastPreviewPosition = seekPosition
                p.seekTo(seekPosition)
            }
            // The preview receives the bounded target, not the capped seek position.
            preview(target, direction, delta)
            handler.postDelayed(this, 300L)
        }
    }

    /**
     * Non-DOWN events return false so the caller handles them, and key repeats are swallowed.
     * Without a player the event is still consumed, but key stays -1. Unseekable media schedules
     * no repeat, so the UP alone decides what happens.
     */
    fun begin(event: KeyEvent, direction: Int, onTap: (() -> Unit)? = null): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.repeatCount != 0) return true
        cancel()
        val p = player() ?: return true
        key = event.keyCode
        this.direction = direction
        started = SystemClock.uptimeMillis()
        source = p
        item = p.currentMediaItem
        target = p.currentPosition
        lastPreviewPosition = Long.MIN_VALUE
        windowOffset = offset(p)
        tapAction = onTap
        unseekable = !seekable(p)
        if (!unseekable) handler.postDelayed(repeat, 600L)
        return true
    }

    fun handleActive(event: KeyEvent): Boolean {
        if (key == -1) return false
        if (event.keyCode != key) {
            // A DOWN on another key aborts the gesture but is not consumed.
            if (event.action == KeyEvent.ACTION_DOWN) cancel()
            return false
        }
        if (event.action == KeyEvent.ACTION_UP) {
            if (unseekable) {
                // Consume the matching UP for unseekable media.
                val valid = source === player() && source?.currentMediaItem == item && !event.isCanceled
                val action = tapAction?.takeIf { SystemClock.uptimeMillis() - started < 600L }
                val dir = direction
                // State is cleared before the tap action or unavailable callback runs.
                end(null)
                if (valid) (action ?: { unavailable(dir) }).invoke()
            } else {
                val p = current()?.also { followWindow(it) }
                val wasHolding = holding
                // A tap action replaces the step seek only when the key was released before
                // holding began.
                val action = tapAction?.takeIf { !wasHolding }
                val requested = if (p != null) {
                    // Holding commits the scrub target; a tap steps from the live position, so
                    // 30_000 with a 10_000 step backward gives 20_000.
                    bounded(p, if (wasHolding) target else p.currentPosition + direction * step(direction))
                } else {
                    null
                }
                if (event.isCanceled) {
                    cancel()
                } else {
                    if (wasHolding) {
                        end(
                            requested,
                            snapToFrame = p?.let { requested != it.duration } ?: false
                        )
                    } else {
                        end(null)
                        if (p != null && requested != null) (action ?: { p.seekTo(requested) })()
                    }
                }
            }
            return true
        }
        // Other events for the active key, such as repeated DOWNs, are consumed.
        return true
    }

    /**
     * Any gesture in progress is cancelled first; unseekable media reports through unavailable
     * instead of seeking.
     */
    fun once(direction: Int) {
        cancel()
        val p = player() ?: return
        if (!seekable(p)) unavailable(direction)
        else p.seekTo(bounded(p, p.currentPosition + direction * step(direction)))
    }

    fun cancel() {
        val p = current()?.also { followWindow(it) }
        // Only a held gesture seeks back to its origin; otherwise state is just cleared.
        end(if (holding && p != null) bounded(p, origin) else null)
    }

    /** Position of the current window within its first period, or 0 for an empty timeline. */
    private fun offset(p: Player): Long = if (p.currentTimeline.isEmpty) 0L else p.currentTimeline.getWindow(p.currentMediaItemIndex, Timeline.Window()).positionInFirstPeriodMs

    /**
     * Example: windowOffset 5_000 becomes 8_000, so target 40_000 turns into 37_000 and still
     * refers to the same point in the period.
     */
    private fun followWindow(p: Player) {
        val current = offset(p)
        val delta = current - windowOffset
        target -= delta
        origin -= delta
        windowOffset = current
    }

    private fun seekable(p: Player) = p.isCurrentMediaItemSeekable && p.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)

    /**
     * Null unless the recorded player is still the current one, plays the same media item and is
     * still seekable.
     */
    private fun current(): ExoPlayer? = source?.takeIf { it === player() && it.currentMediaItem == item && seekable(it) }

    /**
     * Example: a live window with default position 120_000 clamps 150_000 to 120_000. With no
     * usable end, only the lower bound of 0 applies.
     */
    private fun bounded(p: Player, position: Long): Long {
        val end = if (p.isCurrentMediaItemLive && !p.currentTimeline.isEmpty) {
            // For live media, bound to the window's default position when it is known.
            (p.currentTimeline.getWindow(p.currentMediaItemIndex, Timeline.Window()).defaultPositionMs.takeIf { it != C.TIME_UNSET } ?: p.duration)
        } else {
            p.duration
        }.takeIf { it != C.TIME_UNSET && it >= 0L }
        val lower = position.coerceAtLeast(0L)
        return end?.let(lower::coerceAtMost) ?: lower
    }

    /**
     * Direction, started, target and origin are left unchanged because begin sets them again.
     */
    private fun end(destination: Long?, snapToFrame: Boolean = false) {
        val p = source
        val wasHolding = holding
        // Removing the callback first keeps a pending step from running after the reset.
        handler.removeCallbacks(repeat)
        key = -1
        source = null
        item = null
        tapAction = null
        holding = false
        unseekable = false
        if (wasHolding && p != null) {
            // When snapping, the final seek still uses CLOSEST_SYNC and the previous
            // seek parameters are restored afterwards.
            if (!snapToFrame) p.setSeekParameters(previousSeekParameters)
            // A null destination leaves the player wherever the last preview seek put it.
            destination?.let(p::seekTo)
            p.setScrubbingModeEnabled(previousScrubbing)
            if (snapToFrame) p.setSeekParameters(previousSeekParameters)
            finishPreview()
        }
    }
}
