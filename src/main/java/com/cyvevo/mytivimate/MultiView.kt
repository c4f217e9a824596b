/*
 * Plays up to four channel streams at once in a grid, each in its own frame with its own
 * ExoPlayer, and lets the remote move a selection among them. add and remove keep the screens
 * list, the child views and selected in step. Each change ends in arrange, which sizes the cells
 * from the host's guide viewport and gives sound only to the selected, unmuted screen. With single
 * on, only the selected screen is shown, at full size. close releases every player but leaves the
 * frames attached.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

class MultiView(context: Context, private val host: MainActivity) : FrameLayout(context) {
    /**
     * Everything one tile owns. When the tile goes, its player must be detached from video and
     * released.
     */
    data class Screen(
        val channel: Channel,
        val frame: FrameLayout,
        val video: PlayerView,
        val label: TextView,
        val player: ExoPlayer,
    )

    /**
     * List order is grid order: indices 0 and 1 form the top row and 2 and 3 the bottom row.
     */
    val screens = mutableListOf<Screen>()
    /**
     * Stays within screens.indices, or is 0 when the list is empty.
     */
    var selected = 0
        private set

    private var single = false
    private var muted = false

    init {
        setBackgroundColor(Color.BLACK)
        isFocusable = true
        isFocusableInTouchMode = true
        val help = TextView(context).apply {
            text = "Press OK to show menu · Arrows select a screen · Back returns"
            setTextColor(Color.LTGRAY)
            gravity = Gravity.CENTER
        }
        // The help bar is the first child, so frames added later draw over it where they overlap.
        addView(help, LayoutParams(LayoutParams.MATCH_PARENT, 60, Gravity.BOTTOM))
        // Width and height are 0 until layout, so the grid is rebuilt when the size changes (arrange itself lays out
        // again, so every layout would loop).
        addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) arrange()
        }
    }

    /**
     * With replace, the new screen takes the selected slot. For example, with four screens and
     * selected 2, the old screen at 2 is released and the new one is inserted at 2. Without
     * replace, the new screen is appended.
     */
    fun add(channel: Channel, replace: Boolean = false) {
        val insertAt = if (replace) selected else screens.size
        // Removal runs before the four-screen check so that replace still works on a full grid.
        // Without replace, a full grid makes this call do nothing.
        if (replace && screens.isNotEmpty()) remove(selected)
        // At most four screens at once.
        if (screens.size >= 4) return
        val frame = FrameLayout(context)
        val video = PlayerView(context).apply {
            useController = false
            isFocusable = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        }
        frame.addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            setMargins(4, 4, 4, 4)
        })
        val label = TextView(context).apply {
            text = channel.name
            textSize = 14f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(150, 0, 0, 0))
            setPadding(12, 4, 12, 4)
        }
        frame.addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        addView(frame)
        val user = host.repo.prefs.getString("agent", "my_tivimate/0.1")!!
        val dataSource = DefaultHttpDataSource.Factory()
            .setUserAgent(user)
            .setAllowCrossProtocolRedirects(true)
        val player = ExoPlayer.Builder(context)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(10_000, 20_000, 500, 1_000)
                    .build()
            )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(DefaultDataSource.Factory(context, dataSource))
            )
            .build().also { video.player = it; it.volume = 0f }
        screens.add(insertAt.coerceAtMost(screens.size), Screen(channel, frame, video, label, player))
        // The new screen becomes the selection.
        selected = insertAt.coerceAtMost(screens.lastIndex)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Resetting to the name clears an earlier error suffix once playback recovers.
                if (playbackState == Player.STATE_READY) label.text = channel.name
            }

            override fun onPlayerError(error: PlaybackException) {
                // The error is only shown; nothing here retries the stream.
                label.text = "${channel.name} · ${error.errorCodeName}"
            }
        })
        player.setMediaItem(MediaItem.fromUri(channel.url))
        player.prepare()
        player.play()
        arrange()
        requestFocus()
    }

    /**
     * The player is detached from its view before release, and selected is clamped. For example,
     * with three screens and selected 2, removing index 2 leaves selected at 1.
     */
    fun remove(index: Int) {
        if (index !in screens.indices) return
        val screen = screens.removeAt(index)
        screen.video.player = null
        screen.player.release()
        removeView(screen.frame)
        selected = selected.coerceIn(0, (screens.size - 1).coerceAtLeast(0))
        arrange()
    }

    private fun arrange() {
        // Skipped until the view has a size; the layout listener calls it again once the size is
        // known.
        if (width == 0 || height == 0) return
        val view = host.guideViewport(width, height)
        val mapWidth = (960f * view.scale).toInt()
        val mapHeight = (500f * view.scale).toInt()
        val gap = (8f * view.scale).toInt()
        // At scale 1: gap 8, cells 476×246, and index 3 sits at column 484, row 254. A lone screen
        // is centred at 242,127. Two screens share row 127. In single mode the cell is 960×500 at
        // 0,0.
        screens.forEachIndexed { index, screen ->
            screen.frame.visibility = if (single && index != selected) GONE else VISIBLE
            val count = screens.size
            val cellWidth = if (single) mapWidth else (mapWidth - gap) / 2
            val cellHeight = if (single) mapHeight else (mapHeight - gap) / 2
            val column = if (single) 0 else if (count == 1) (mapWidth - cellWidth) / 2 else index % 2 * (cellWidth + gap)
            val row = if (single) 0 else if (count <= 2) (mapHeight - cellHeight) / 2 else index / 2 * (cellHeight + gap)
            screen.frame.layoutParams = LayoutParams(cellWidth, cellHeight).apply {
                leftMargin = view.left.toInt() + column
                topMargin = view.top.toInt() + row
            }
            screen.frame.background = GradientDrawable().apply {
                setColor(Color.BLACK)
                setStroke((2f * view.scale).toInt(), if (index == selected) Color.LTGRAY else Color.DKGRAY)
                cornerRadius = 8f * view.scale
            }
            // Only the selected screen plays sound, and mute silences it too.
            screen.player.volume = if (index == selected && !muted) 1f else 0f
        }
    }

    fun mute(value: Boolean) {
        muted = value
        arrange()
    }

    fun fullScreen() {
        single = !single
        arrange()
    }

    fun pause() {
        screens.forEach { it.player.pause() }
    }

    fun close() {
        // The list is copied before iterating and then cleared. The frames stay as child views.
        screens.toList().forEach {
            it.video.player = null
            it.player.release()
        }
        screens.clear()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Left and right step by one, and up and down by two to match the two-column rows.
            // Moves clamp at the ends instead of wrapping; for example, down from 1 with three
            // screens lands on 2.
            KeyEvent.KEYCODE_DPAD_LEFT -> selected = (selected - 1).coerceAtLeast(0)
            KeyEvent.KEYCODE_DPAD_RIGHT -> selected = (selected + 1).coerceAtMost((screens.size - 1).coerceAtLeast(0))
            KeyEvent.KEYCODE_DPAD_UP -> selected = (selected - 2).coerceAtLeast(0)
            KeyEvent.KEYCODE_DPAD_DOWN -> selected = (selected + 2).coerceAtMost((screens.size - 1).coerceAtLeast(0))
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_MENU -> if (event.repeatCount == 0) host.multiViewMenu()
            // Back first leaves single-screen mode, and a second Back closes multiview.
            KeyEvent.KEYCODE_BACK -> if (single) { single = false; arrange() } else host.closeMultiView()
            else -> return super.onKeyDown(keyCode, event)
        }
        // Each handled key re-runs arrange, so the border highlight and the volume follow the new
        // selection.
        arrange()
        return true
    }
}
