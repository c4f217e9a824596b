/*
 * Draws a bottom overlay over the player that shows either a transport view (channel name, time
 * bar, position text, seek, play and live buttons, hint line) or a horizontal row of menu actions.
 * show() rebuilds every child from scratch on each call, and a 500 ms tick keeps refreshing the
 * transport views from the current player through update() while the overlay is visible. hideTask
 * hides the overlay 5 seconds after the last key, focus change or click, unless holdVisible() says
 * to keep it. The host drives held seeks through previewSeek() and finishSeek(), and routes arrow
 * keys using acceptsArrowSeek(), arrowNavigatesButtons() and navigateArrow().
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.ui.DefaultTimeBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * player is called again each time it is needed, so the controls follow whichever player the host
 * holds now; when it returns null, update() returns early and the play, scrub and restart actions
 * do nothing.
 */
internal class PlayerControls(
    context: Context,
    private val host: MainActivity,
    private val player: () -> Player?
) : FrameLayout(context) {
    /**
     * Both tick and hideTask are posted here on the main thread, so one
     * removeCallbacksAndMessages(null) in hide() or on detach cancels both.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * These view references are null while hidden or while the options row is shown, and update()
     * reaches them only through safe calls, so it works with either layout.
     */
    private var timeBar: DefaultTimeBar? = null
    private var elapsed: TextView? = null
    private var playButton: TextView? = null
    private var seekHint: TextView? = null
    /**
     * While a held seek is previewed, this position replaces the player's position in the time bar
     * and text, stops update() from overwriting the hint, and keeps the overlay from hiding.
     */
    private var seekPosition: Long? = null
    private var options = false
    /**
     * False when the overlay was shown without taking focus, as previewSeek() and
     * playbackChanged() do.
     */
    internal var interactive = false
        private set
    /**
     * holdVisible() is checked again when the task fires, because playback may have paused or a
     * seek may have started during the 5 second wait.
     */
    private val hideTask = Runnable { if (!holdVisible()) hide() }
    private val tick = object : Runnable {
        override fun run() {
            update()
            // The tick reposts itself only while visible, so the loop stops on its own after
            // hide().
            if (visibility == VISIBLE) handler.postDelayed(this, 500)
        }
    }

    init {
        visibility = GONE
        isFocusable = true
        clipChildren = false
    }

    fun show(options: Boolean = false, focus: Boolean = true) {
        // Opening the options row always makes the overlay interactive, even when focus is false.
        interactive = focus || options
        isFocusable = interactive
        // Blocking descendants keeps an overlay shown passively from taking D-pad focus.
        descendantFocusability = if (interactive) FOCUS_AFTER_DESCENDANTS else FOCUS_BLOCK_DESCENDANTS
        this.options = options
        // Old views are dropped and their references cleared before rebuilding, so update() never
        // writes into views from the previous layout.
        visibility = VISIBLE; removeAllViews(); timeBar = null; elapsed = null; playButton = null; seekHint = null
        val rm = resources.displayMetrics
        // All sizes go through px() with the viewport scale, and margins add the viewport's left
        // and top offsets; at scale 1.5 the 180 px gradient becomes 270 px.
        val viewport = host.guideViewport(rm.widthPixels, rm.heightPixels)
        val scale = viewport.scale
        addView(View(context).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x00000000, 0xDC000000.toInt()))
        }, LayoutParams(LayoutParams.MATCH_PARENT, px(scale, 180), Gravity.BOTTOM))

        addView(TextView(context).apply {
            // The TextView textSize setter takes sp, so dividing by scaledDensity makes the text
            // about 16 × scale pixels. The clock is read once per show() and is not refreshed by
            // the tick.
            text = SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault()).format(Date()); setTextColor(Color.WHITE); textSize = 16f*scale/rm.scaledDensity
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.RIGHT).apply { rightMargin = viewport.left.toInt()+px(scale,16); topMargin = viewport.top.toInt()+px(scale,12) })

        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { leftMargin = viewport.left.toInt()+px(scale,24); rightMargin = viewport.left.toInt()+px(scale,24); bottomMargin = viewport.top.toInt()+px(scale,16) })

        // The on-demand player offers only "TV guide" ahead of the shared actions.
        // Picture-in-picture is dropped when profiles are enabled, kids mode drops Recordings and
        // Multiview and relabels Settings as "Profiles" with the same action. At least the TV
        // guide or Search entry always survives the filter, so child 0 exists for the focus
        // request.
        if (options) {
            val scroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            scroll.addView(row); column.addView(scroll)
            val actions = if (host.onDemandPlayer()) listOf("TV guide" to { host.returnToTv() }) else listOf(
                "Search" to { hide(); host.search() }, "Channels list" to { host.returnToTv() },
                "Recordings" to { hide(); host.recordingsMenu() },
                "Multiview" to { hide(); host.openMultiView() }
            )
            (actions + listOf(
                "Picture-in-picture" to { hide(); host.enterPip() }, "Video tracks" to { hide(); host.showTracks(C.TRACK_TYPE_VIDEO) },
                "Audio tracks" to { hide(); host.showTracks(C.TRACK_TYPE_AUDIO) }, "Closed captions" to { hide(); host.showTracks(C.TRACK_TYPE_TEXT) },
                "Video size" to { hide(); host.showVideoSize() },
                "Sleep timer" to { hide(); host.sleepTimerMenu() },
                "Settings" to { hide(); host.settings() }
            )).filterNot { (label, _) ->
                (host.profiles.enabled && label == "Picture-in-picture") ||
                    (host.kidsMode && label in setOf("Recordings", "Multiview"))
            }.forEach { (label, action) -> row.addView(
                button(this, scale, rm, if (host.kidsMode && label == "Settings") "Profiles" else label, action), LinearLayout.LayoutParams(px(scale,124), px(scale,72)))
            }; row.getChildAt(0).requestFocus()
        } else {
            column.addView(TextView(context).apply { text = host.playing?.let(host::channelName) ?: ""; setTextColor(Color.WHITE); textSize = 20f*scale/rm.scaledDensity; setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(scale,42)))
            // Scrub start cancels the pending hide so the bar stays up while dragging; scrub stop
            // seeks only if not canceled and then restarts the hide timer.
            timeBar = DefaultTimeBar(context).apply {
                setPlayedColor(Color.rgb(145,199,244)); setScrubberColor(Color.rgb(145,199,244)); isFocusable = true
                addListener(object : androidx.media3.ui.TimeBar.OnScrubListener {
                    override fun onScrubStart(timeBar: androidx.media3.ui.TimeBar, position: Long) { handler.removeCallbacks(hideTask) }
                    override fun onScrubMove(timeBar: androidx.media3.ui.TimeBar, position: Long) {}
                    override fun onScrubStop(timeBar: androidx.media3.ui.TimeBar, position: Long, canceled: Boolean) { if (!canceled) player()?.seekTo(position); scheduleHide() }
                })
            }
            column.addView(timeBar, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(scale,28)))
            val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            elapsed = TextView(context).apply { setTextColor(Color.WHITE); textSize = 14f*scale/rm.scaledDensity }
            buttons.addView(elapsed, LinearLayout.LayoutParams(0, px(scale,44), 1f))
            buttons.addView(seekButton(this, scale, rm, "◀◀", -1), LinearLayout.LayoutParams(px(scale,54), px(scale,44)))
            // update() runs right after toggling so the glyph changes at once instead of on the
            // next tick.
            playButton = button(this, scale, rm, "▶") { player()?.let(::togglePlay); update() }
            buttons.addView(playButton, LinearLayout.LayoutParams(px(scale,54), px(scale,44)))
            buttons.addView(seekButton(this, scale, rm, "▶▶", 1), LinearLayout.LayoutParams(px(scale,54), px(scale,44)))
            val liveTv = host.liveTvPlayer()
            // Live TV gets a wider "Go live" button that calls the host; other playback gets "↻",
            // which seeks to the default position. This slot and the elapsed text both have weight
            // 1, so the three middle buttons stay centered.
            val liveSlot = FrameLayout(context).apply { addView(button(this@PlayerControls, scale, rm, if (liveTv) "Go live" else "↻") { if (liveTv) host.goLive() else player()?.seekToDefaultPosition() }, FrameLayout.LayoutParams(px(scale, if (liveTv) 100 else 54), px(scale,44), Gravity.RIGHT)) }
            buttons.addView(liveSlot, LinearLayout.LayoutParams(0, px(scale,44), 1f))
            column.addView(buttons)
            seekHint = TextView(context).apply { setTextColor(0xFFCCCCCC.toInt()); textSize = 12f*scale/rm.scaledDensity; gravity = Gravity.CENTER }
            column.addView(seekHint, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(scale,24)))
            // The down-arrow button rebuilds the overlay as the options row.
            column.addView(button(this, scale, rm, "⌄") { show(true, true) }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(scale,24)))
            if (focus) playButton?.requestFocus()
        }
        // tick is removed before posting so repeated show() calls never run two refresh loops.
        update(); handler.removeCallbacks(tick); handler.post(tick); scheduleHide()
    }

    /**
     * Truncates toward zero: scale 1.5 with value 9 gives 13.5, so 13 px.
     */
    private fun px(scale: Float, value: Int) = (value * scale).toInt()

    /**
     * Focus turns the label black on a rounded light background. Focus changes and clicks both
     * restart the hide timer.
     */
    private fun button(controls: PlayerControls, scale: Float, rm: DisplayMetrics, text: String, action: () -> Unit) = TextView(controls.context).apply {
        this.text = text; gravity = Gravity.CENTER; setTextColor(0xFFCCCCCC.toInt()); textSize = 15f*scale/rm.scaledDensity; setPadding(px(scale, 12), px(scale, 10), px(scale, 12), px(scale, 10)); isFocusable = true; isClickable = true
        setOnFocusChangeListener { _, focused ->
            setTextColor(if (focused) Color.BLACK else 0xFFCCCCCC.toInt())
            background = if (focused) GradientDrawable().apply { setColor(Color.rgb(224,226,228)); cornerRadius = px(scale,20).toFloat() } else null
            if (focused) controls.scheduleHide()
        }
        setOnClickListener { action(); controls.scheduleHide() }
    }

    /**
     * A click seeks one step through the host. Center and Enter key events, both down and up, go
     * to host.handleSeekButton, whose result decides whether the key is consumed. The description
     * is fixed when the button is built and is not updated later.
     */
    private fun seekButton(controls: PlayerControls, scale: Float, rm: DisplayMetrics, text: String, direction: Int) = button(controls, scale, rm, text) {
        controls.host.seekPlayer(direction)
    }.apply {
        contentDescription = when {
            direction > 0 && controls.host.liveTvPlayer() &&
                controls.player()?.isCurrentMediaItemSeekable() != true -> "Go live"
            direction > 0 -> "Fast forward · hold to seek faster"
            else -> "Rewind · hold to seek faster"
        }
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                controls.host.handleSeekButton(event, direction)
            } else {
                false
            }
        }
    }

    /**
     * Negative times show as 00:00. Minutes never roll into hours, so 3725000 ms gives "62:05".
     */
    // A finished item is moved back to its default position first, so pressing play does not
    // stay stuck at the end.
    internal fun togglePlay(p: Player) = p.run { if (playWhenReady && playbackState != Player.STATE_ENDED) pause() else { if (playbackState == Player.STATE_ENDED) seekToDefaultPosition(); play() } }
    /**
     * Whole seconds are truncated, so 59999 ms shows "00:59".
     */
    private fun time(ms: Long): String { val s = (ms/1000).coerceAtLeast(0); return "%02d:%02d".format(s/60, s%60) }

    /**
     * An unset or non-positive duration counts as 0, which later picks the "Live TV" text for
     * non-live-TV playback.
     */
    private fun update() { val p = player() ?: return; val duration = p.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
        timeBar?.setDuration(duration); timeBar?.setPosition(seekPosition ?: p.currentPosition); timeBar?.setBufferedPosition(p.bufferedPosition)
        timeBar?.isEnabled = p.isCurrentMediaItemSeekable()
        val liveTv = host.liveTvPlayer()
        // For a live item the window's default position marks the live edge, otherwise the
        // duration does. With an edge of 600000 ms and position 540000 ms, behind is 60000, which
        // shows "−01:00 · Live TV"; 2000 ms or less shows "LIVE".
        val liveEdge = if (p.isCurrentMediaItemLive && !p.currentTimeline.isEmpty) p.currentTimeline.getWindow(p.currentMediaItemIndex, Timeline.Window()).defaultPositionMs else duration
        val behind = (liveEdge - (seekPosition ?: p.currentPosition)).coerceAtLeast(0)
        // Cases are tried in order, so seekable live TV is handled before the paused and
        // zero-duration cases.
        elapsed?.text = when {
            liveTv && p.isCurrentMediaItemSeekable() ->
                (if (!p.playWhenReady) "PAUSED · " else "") +
                if (behind > 2000) "−${time(behind)} · Live TV" else "LIVE"
            liveTv && !p.playWhenReady -> "PAUSED · Live TV"
            duration == 0L -> "Live TV"
            else -> "${time(seekPosition ?: p.currentPosition)} / ${time(duration)}"
        }
        // During a preview the hint keeps the step text written by previewSeek().
        if (seekPosition == null) seekHint?.text = when {
            liveTv && p.isCurrentMediaItemSeekable() -> "${time(duration)} buffered · Hold ← / → to seek faster · Go live to catch up"
            p.isCurrentMediaItemSeekable() -> "Hold ← / → or rewind / fast forward to seek faster"
            p.currentMediaItem?.localConfiguration?.tag == PlaybackSources.Kind.LIVE_BUFFER -> "Building live buffer…"
            liveTv -> "Fast forward returns to live · Rewind unavailable on this feed"
            else -> ""
        }
        // An ended item shows ▶ even if playWhenReady is still true, matching togglePlay(), which
        // restarts it.
        playButton?.text = if (p.playWhenReady && p.playbackState != Player.STATE_ENDED) "Ⅱ" else "▶"
    }

    /**
     * seekPosition is set before show() so that show()'s own scheduleHide() sees a preview and
     * posts no hide. A hidden overlay or the options row is replaced by the transport view without
     * taking focus.
     */
    internal fun previewSeek(position: Long, direction: Int, accelerationMs: Long) {
        seekPosition = position
        if (visibility != VISIBLE || options) show(options = false, focus = false)
        handler.removeCallbacks(hideTask)
        // Minutes are used only for whole minutes of at least two: 180000 gives "3 min", while
        // 60000 gives "60 sec" and 90000 gives "90 sec".
        val step = if (accelerationMs >= 120_000L && accelerationMs % 60_000L == 0L) {
            "${accelerationMs/60_000L} min"
        } else {
            "${accelerationMs/1_000L} sec"
        }
        seekHint?.text = "${if (direction > 0) "Fast forward" else "Rewind"} · $step · Release to finish"
        update()
    }

    /**
     * Clearing the preview lets update() restore the normal hint and lets the hide timer run
     * again.
     */
    internal fun finishSeek() { seekPosition = null; update(); scheduleHide() }

    /**
     * Only left and right count, and only while the transport view is showing.
     */
    internal fun acceptsArrowSeek(keyCode: Int): Boolean {
        if (visibility != VISIBLE || options ||
            keyCode !in setOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)
        ) return false
        val seekable = player()?.isCurrentMediaItemSeekable() == true
        // A live TV feed accepts arrow seeks even when it is not seekable.
        return seekable || host.liveTvPlayer()
    }

    /**
     * Returns false when the controls are passive or the time bar holds focus.
     */
    internal fun arrowNavigatesButtons() = interactive && timeBar?.hasFocus() != true

    internal fun keepVisible() { scheduleHide() }

    internal fun navigateArrow(keyCode: Int) {
        // With nothing focused no focus moves, but the hide timer is still restarted.
        findFocus()?.focusSearch(if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            View.FOCUS_RIGHT
        } else {
            View.FOCUS_LEFT
        })?.requestFocus()
        scheduleHide()
    }

    // An active seek preview or paused live TV keeps the controls on screen.
    private fun holdVisible(): Boolean {
        if (seekPosition != null) return true
        // Outside a preview, only paused live TV in the transport view holds; an ended or idle
        // player does not.
        if (options || !host.liveTvPlayer()) return false
        val p = player() ?: return false
        return !p.playWhenReady && p.playbackState != Player.STATE_ENDED &&
            p.playbackState != Player.STATE_IDLE
    }

    internal fun playbackChanged() {
        // A live TV pause while hidden brings up the overlay passively, and holdVisible() then
        // keeps it up.
        if (host.liveTvPlayer() && player()?.let { !it.playWhenReady } == true &&
            visibility != VISIBLE
        ) show(focus = false)
        // Rescheduling drops the pending hide if playback is now held, or restarts the 5 second
        // wait otherwise.
        if (visibility == VISIBLE) { update(); scheduleHide() }
    }

    private fun scheduleHide() {
        handler.removeCallbacks(hideTask)
        if (!holdVisible()) handler.postDelayed(hideTask, 5_000)
    }

    fun hide() {
        visibility = GONE
        interactive = false
        // Cancels the tick loop and any pending hide together. Child views stay attached until the
        // next show() removes them.
        handler.removeCallbacksAndMessages(null)
        timeBar = null
        elapsed = null
        playButton = null
        seekHint = null
        seekPosition = null
    }

    /**
     * D-pad down in the transport view opens the options row and consumes the key; in the options
     * row it is dispatched normally.
     */
    override fun dispatchKeyEvent(event: KeyEvent) =
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !options) {
            show(options = true)
            true
        } else {
            // Every other key press restarts the hide timer before the normal dispatch.
            if (event.action == KeyEvent.ACTION_DOWN) scheduleHide()
            super.dispatchKeyEvent(event)
        }
    /**
     * Pending callbacks are dropped so none run after the view leaves the window.
     */
    override fun onDetachedFromWindow() { handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow() }
}
