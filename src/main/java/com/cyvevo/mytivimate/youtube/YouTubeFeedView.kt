/*
 * Draws a remote-friendly feed screen and turns D-pad, OK, menu and touch input into focus moves
 * and callbacks. Three focus zones share state: zone 0 is the header button row indexed by header,
 * zone 1 the section list indexed by side, and zone 2 a three-column grid of six entries per page
 * indexed by selected. onDraw paints in a 1280x720 virtual space, and onTouchEvent maps touches
 * back with the same geometry, so layout numbers must change in both. Callers push data through
 * navigation and loaded, and the view reports choices through the play, actions, menu and section
 * lambdas.
 */
package com.cyvevo.mytivimate.youtube

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.cyvevo.mytivimate.LogoLoader

class YouTubeFeedView(
    context: Context,
    private val play: (FeedEntry) -> Unit,
    private val actions: (FeedEntry) -> Unit,
    private val menu: (Int) -> Unit,
    private val section: (String) -> Unit = {}
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The lambda repaints the view; get may return null, and then a play-symbol placeholder is
    // drawn instead.
    private val thumbnails = LogoLoader({ invalidate() }, 512, 16384)
    private val accent = Color.rgb(115, 229, 205)
    private val muted = Color.rgb(158, 179, 205)
    // Button indices are what menu receives; the menu key sends 4, the "Settings" slot, when no
    // video is selected.
    private val buttons = listOf("Search", "Sort", "Add link", "Video options", "Settings", "Back")
    private var entries: List<FeedEntry> = emptyList()
    // Pairs of key and label: the key is matched against active, and the label is drawn.
    private var sections: List<Pair<String, String>> = emptyList()
    private var active = "all"
    private var selected = 0
    private var side = 0
    private var header = 0
    private var zone = 0
    // Set by the held runnable so that the following key-up skips the short-press action.
    private var longPressed = false
    var title = "YouTube Feed"
        set(value) { field = value; invalidate() }
    var status = ""
        set(value) { field = value; invalidate() }
    var detail = ""
        set(value) { field = value; invalidate() }

    fun navigation(values: List<Pair<String, String>>, key: String) {
        // An unknown key leaves the section focus on the first row.
        sections = values; active = key; side = values.indexOfFirst { it.first == key }.coerceAtLeast(0); invalidate()
    }

    fun loaded(values: List<FeedEntry>) {
        // The selection follows the same video id across reloads; otherwise the old index is
        // clamped, e.g. selected 7 with 5 new entries becomes 4, or 0 when the list is empty.
        val previous = current()?.video?.id
        entries = values
        selected = values.indexOfFirst { it.video.id == previous }.takeIf { it >= 0 }
            ?: selected.coerceAtMost((entries.size - 1).coerceAtLeast(0))
        invalidate()
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.rgb(10, 18, 31))
    }

    fun current(): FeedEntry? = entries.getOrNull(selected)

    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float = 20f,
        color: Int = Color.WHITE,
        bold: Boolean = false,
        width: Float = 10_000f
    ) {
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // If the text does not fit, one fewer character than breakText allows is kept and an
        // ellipsis is added: if 10 of 15 characters fit, 9 are drawn plus "…".
        val count = paint.breakText(value, true, width, null)
        val rendered = if (count < value.length) value.take((count - 1).coerceAtLeast(0)) + "…" else value
        canvas.drawText(rendered, x, y, paint)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        c.save()
        // Everything is laid out in a 1280x720 virtual space.
        c.scale(width / 1280f, height / 720f)
        text(c, title, 40f, 55f, 29f, bold = true, width = 1200f)
        text(c, status, 40f, 84f, 17f, muted, width = 1200f)

        // Buttons are 187 wide at a 201 pitch; onTouchEvent uses the same pitch to find the tapped
        // button.
        buttons.forEachIndexed { index, label ->
            val x = 40f + index * 201f
            val focused = zone == 0 && header == index
            paint.color = if (focused) accent else Color.rgb(29, 45, 65)
            c.drawRoundRect(x, 103f, x + 187f, 147f, 10f, 10f, paint)
            text(
                c, label, x + 12f, 132f, 18f,
                if (focused) Color.rgb(6, 25, 30) else Color.WHITE, true, 164f
            )
        }

        // Ten rows are shown, scrolled so a focused row past the eighth stays in the ninth slot:
        // side 12 shows rows 4 to 13.
        val firstSection = (side - 8).coerceAtLeast(0)
        val lastSection = minOf(sections.size, firstSection + 10)
        for (index in firstSection until lastSection) {
            val y = 174f + (index - firstSection) * 46f
            val focused = zone == 1 && side == index
            paint.color = when {
                focused -> accent
                sections[index].first == active -> Color.rgb(35, 66, 76)
                else -> Color.rgb(17, 29, 44)
            }
            c.drawRoundRect(40f, y, 268f, y + 40f, 8f, 8f, paint)
            text(c, sections[index].second, 52f, y + 27f, 18f,
                if (focused) Color.rgb(6, 25, 30) else Color.WHITE, sections[index].first == active, 203f)
        }

        text(c, detail, 291f, 181f, 17f, muted, width = 930f)
        // Pages of six start at a multiple of six: selected 8 shows entries 6 to 11.
        val first = selected / 6 * 6
        val visible = entries.indices.drop(first).take(6)
        visible.forEachIndexed { slot, index ->
            val entry = entries[index]
            // Slot 4 is column 1, row 1, so it is drawn at x 610, y 422.
            val x = 292f + slot % 3 * 318f
            val y = 201f + slot / 3 * 221f
            val focused = zone == 2 && selected == index
            paint.color = if (focused) accent else Color.rgb(36, 52, 72)
            c.drawRoundRect(x - 3f, y - 3f, x + 304f, y + 205f, 10f, 10f, paint)
            paint.color = Color.rgb(17, 30, 47)
            c.drawRoundRect(x, y, x + 301f, y + 202f, 8f, 8f, paint)
            val bitmap = thumbnails.get(entry.video.thumbnail)
            if (bitmap != null) c.drawBitmap(bitmap, null, RectF(x + 3f, y + 3f, x + 298f, y + 143f), paint)
            else text(c, "▶", x + 135f, y + 88f, 30f, muted)
            // A watched video shows a full bar; otherwise position over duration, clamped to 0..1
            // when drawn.
            val fraction = when {
                entry.progress.state == WatchState.WATCHED -> 1f
                entry.progress.duration > 0 -> entry.progress.position.toFloat() / entry.progress.duration
                else -> 0f
            }
            if (fraction > 0f) {
                paint.color = accent
                c.drawRect(x + 3f, y + 139f, x + 3f + 295f * fraction.coerceIn(0f, 1f), y + 143f, paint)
            }
            text(c, entry.video.title, x + 10f, y + 166f, 18f, bold = true, width = 281f)
            // Approval status takes priority over availability, which takes priority over the
            // channel name.
            val meta = when {
                !entry.approved -> "Needs approval"
                !entry.video.available -> "Unavailable"
                else -> entry.video.channel.ifBlank { "YouTube" }
            }
            text(c, meta, x + 10f, y + 190f, 15f, muted, width = 205f)
            text(
                c,
                if (entry.progress.state == WatchState.WATCHED) "✓" else duration(entry.video.duration),
                x + 225f, y + 190f, 15f, accent, width = 70f
            )
        }

        if (entries.isEmpty()) {
            text(c, "No videos here yet", 330f, 315f, 25f, bold = true)
            text(c, "Use Add link, or ask Admin to share approved videos.", 330f, 354f,
                19f, muted, width = 820f)
        }
        // With 13 entries and selected 12, this reads "13–13 of 13".
        text(
            c,
            if (entries.isEmpty()) "" else
                "${first + 1}–${minOf(first + 6, entries.size)} of ${entries.size}",
            1000f, 668f, 17f, muted, width = 230f
        )
        text(c, "OK: watch / resume     Hold OK or Video options: delete, mark watched, move" +
            "     ←: folders", 40f, 697f, 17f, muted, width = 1200f)
        c.restore()
    }

    private fun chooseSection() {
        // Only a change of section resets the grid selection and notifies section.
        sections.getOrNull(side)?.first?.let {
            if (active != it) { active = it; selected = 0; section(it) }
        }
    }

    private fun moveFocus(code: Int) {
        when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> when (zone) {
                // Up moves one grid row; from the top row, focus goes to the header.
                2 -> if (selected >= 3) selected -= 3 else zone = 0
                // Moving through sections selects each one at once, not only on OK.
                1 -> if (side > 0) { side--; chooseSection() } else zone = 0
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> when (zone) {
                // With no entries, down from the header skips the empty grid and goes to the
                // sections.
                0 -> zone = if (entries.isEmpty()) 1 else 2
                2 -> if (selected + 3 < entries.size) selected += 3
                1 -> if (side < sections.lastIndex) { side++; chooseSection() }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> when (zone) {
                0 -> header = (header - 1).coerceAtLeast(0)
                // Left from the first column moves focus to the section list.
                2 -> if (selected % 3 == 0) zone = 1 else selected--
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> when (zone) {
                0 -> header = (header + 1).coerceAtMost(buttons.lastIndex)
                1 -> if (entries.isNotEmpty()) zone = 2
                // Right stays within the row and stops at the last entry.
                2 -> if (selected % 3 < 2 && selected < entries.lastIndex) selected++
            }
        }
        // Kept in step with focus so that accessibility services read the focused item.
        contentDescription = when (zone) {
            0 -> buttons[header]
            1 -> sections.getOrNull(side)?.second
            else -> current()?.video?.title
        }
        invalidate()
    }

    override fun onKeyDown(code: Int, event: KeyEvent): Boolean = when (code) {
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> { moveFocus(code); true }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            // Only the first down event starts the long-press timer; key repeats do not restart
            // it.
            if (event.repeatCount == 0) {
                longPressed = false
                postDelayed(held, ViewConfiguration.getLongPressTimeout().toLong())
            }
            true
        }
        KeyEvent.KEYCODE_MENU -> { current()?.let(actions) ?: menu(4); true }
        else -> super.onKeyDown(code, event)
    }

    override fun onKeyUp(code: Int, event: KeyEvent): Boolean = when (code) {
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            // Cancels a pending long press; if it already fired, longPressed stops the short-press
            // action too.
            removeCallbacks(held)
            if (!longPressed) when (zone) {
                0 -> menu(header)
                // Choosing a section also moves focus into the grid when it has entries.
                1 -> { chooseSection(); if (entries.isNotEmpty()) zone = 2 }
                else -> current()?.let(play)
            }
            invalidate(); true
        }
        else -> super.onKeyUp(code, event)
    }

    // Long press of OK on a video opens its actions instead of playing it.
    private val held = Runnable {
        // A long press only acts in the grid; elsewhere, OK acts on key-up as usual.
        if (zone == 2) { longPressed = true; current()?.let(actions) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only finger-up acts, but every event is consumed so that the up event arrives.
        if (event.action != MotionEvent.ACTION_UP) return true
        val x = event.x * 1280f / width
        val y = event.y * 720f / height
        when {
            // x 450 gives (450-40)/201 = 2, the "Add link" button; gaps between buttons pick the
            // button to their left.
            y in 103f..147f -> {
                header = ((x - 40f) / 201f).toInt().coerceIn(0, buttons.lastIndex)
                zone = 0; menu(header)
            }
            x in 40f..268f && y in 174f..628f -> {
                // Uses the same window start as onDraw: with side 12, a tap at y 220 picks row 4+1
                // = 5.
                side = ((side - 8).coerceAtLeast(0) + ((y - 174f) / 46f).toInt())
                    .coerceIn(0, (sections.size - 1).coerceAtLeast(0))
                zone = 1; chooseSection()
            }
            x in 292f..1229f && y in 201f..624f -> {
                val page = selected / 6 * 6
                // On the page starting at 6, a tap at x 700, y 450 gives row 1, column 1, so 6+3+1
                // = 10.
                val target = page + ((y - 201f) / 221f).toInt() * 3 + ((x - 292f) / 318f).toInt()
                // A tap on a card plays it right away; taps on empty slots do nothing.
                if (target in entries.indices) { selected = target; zone = 2; play(entries[target]) }
            }
        }
        invalidate(); return true
    }

    override fun onDetachedFromWindow() {
        // Stops a pending long press from firing after the view leaves the window.
        removeCallbacks(held)
        super.onDetachedFromWindow()
    }

    fun close() {
        thumbnails.close()
        removeCallbacks(held)
    }

    companion object {
        /**
         * 3725 seconds gives "1:02:05", 125 gives "2:05", and zero or less gives an empty string.
         */
        fun duration(seconds: Long): String = when {
            seconds <= 0 -> ""
            seconds >= 3600 -> "${seconds / 3600}:${(seconds / 60 % 60).toString()
                .padStart(2, '0')}:${(seconds % 60).toString().padStart(2, '0')}"
            else -> "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
        }
    }
}
