/*
 * Draws search results on a canvas scaled to a layout 1100 units wide, and moves a selection over
 * them with the D-pad or by touch. results() groups runs of media results into poster rows of up
 * to five and puts every other result in its own text row; each row stores its top and height in
 * layout units, and row and column index into that list. reveal() moves scroll so the selected row
 * stays on screen, and onDraw uses the same scale and scroll to skip rows that are out of view.
 * restoreSelection only takes effect if it is called before the next results() call; rows with no
 * openable item act as headers and are skipped.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

/**
 * editQuery is called when Up is pressed on the topmost selectable row, so the user can go back to
 * the query.
 */
class SearchResultsView(context: Context, private val editQuery: () -> Unit) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val images = LogoLoader({ invalidate() }, 384, 16384)
    private var rows = emptyList<Row>()
    /**
     * Key to select again on the next results() call; it is cleared once found or when the user
     * moves, so a later refresh does not override the user's own choice.
     */
    private var pendingKey: String? = null
    private var row = 0
    private var column = 0
    /**
     * Measured in layout units before scaling, not in pixels.
     */
    private var scroll = 0f

    init { isFocusable = true; isFocusableInTouchMode = true; setBackgroundColor(Color.rgb(24, 28, 32)) }

    fun restoreSelection(key: String?) { pendingKey = key }

    fun current() = rows.getOrNull(row)?.items?.getOrNull(column)

    fun results(values: List<SearchPanel.Result>) {
        // Read before rows is replaced, because current() still looks at the old rows here.
        val key = pendingKey ?: current()?.key
        var top = 0f
        rows = buildList {
            var i = 0
            while (i < values.size) {
                val result = values[i]
                // Example: for media, media, media, header, media, the first three form one row,
                // the header gets its own row, and the last media item starts a new row; take(5)
                // caps each poster row.
                val items = if (result.media) values.drop(i).takeWhile { it.media }.take(5) else listOf(result)
                // Rows are 330 units for posters, 48 for headers (open == null) and 62 for
                // openable text rows; the top offsets add up from these.
                val height = if (result.media) 330f else if (result.open == null) 48f else 62f
                add(Row(items, top, height))
                top += height
                i += items.size
            }
        }
        // Only openable items count, so a header with the same key is never selected.
        row = rows.indexOfFirst { item -> item.items.any { it.key == key && it.open != null } }
        if (row >= 0) {
            column = rows[row].items.indexOfFirst { it.key == key }
            pendingKey = null
        } else {
            // Falls back to the first selectable row, or to row 0 if there is none; with empty
            // rows, current() then returns null.
            row = rows.indexOfFirst { item -> item.items.any { it.open != null } }.coerceAtLeast(0)
            column = 0
        }
        reveal()
        invalidate()
    }

    private fun label(c: Canvas, value: String, x: Float, y: Float, size: Float, color: Int, width: Float, bold: Boolean = false) {
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val count = paint.breakText(value, true, width, null)
        // If breakText reports that fewer characters fit than the string holds, one more is
        // dropped to make room for the ellipsis: 20 of 30 fitting gives 19 characters plus "…".
        val text = if (count < value.length) value.take((count - 1).coerceAtLeast(0)) + "…" else value
        c.drawText(text, x, y, paint)
    }

    private fun reveal() {
        // Before layout the size is zero; onSizeChanged calls this again once it is known.
        if (width <= 0 || height <= 0) return
        val item = rows.getOrNull(row) ?: return
        // The visible height is in layout units. With width 550 the scale is 0.5, so a height of
        // 600 shows 1200 units; the 0.1 floor keeps the divisor from reaching zero.
        val visible = height / (width / 1100f).coerceAtLeast(0.1f)
        if (item.top < scroll) scroll = item.top
        if (item.top + item.height > scroll + visible) scroll = (item.top + item.height - visible).coerceAtLeast(0f)
        // The selected item's label and subtitle are exposed to accessibility services.
        contentDescription = current()?.let { "${it.label} ${it.subtitle}" }.orEmpty()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); reveal() }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        val scale = width / 1100f
        canvas.scale(scale, scale)
        canvas.translate(0f, -scroll)
        val visibleBottom = scroll + height / scale
        rows.forEachIndexed { rowIndex, item ->
            if (item.top + item.height < scroll || item.top > visibleBottom) return@forEachIndexed
            item.items.forEachIndexed { index, result ->
                val selected = hasFocus() && row == rowIndex && column == index
                val rowTop = item.top
                if (result.media) {
                    val poster = 220f
                    // Posters are 220 units apart and start at 7, so index 2 is drawn at x = 447.
                    val x = 7f + index * poster
                    paint.color = if (selected) Color.rgb(115, 229, 205) else Color.rgb(43, 57, 73)
                    canvas.drawRoundRect(x, rowTop + 3f, x + 186f + 20f, rowTop + 320f, 9f, 9f, paint)
                    val logo = images.get(result.poster)
                    paint.color = Color.rgb(16, 25, 38)
                    canvas.drawRect(x + 8f, rowTop + 10f, x + 178f + 20f, rowTop + 262f + 10f, paint)
                    if (logo != null) canvas.drawBitmap(logo, null, RectF(x + 8f, rowTop + 10f, x + 198f, rowTop + 272f), paint)
                    else { label(canvas, if (result.subtitle.startsWith("Show")) "SHOW" else "MOVIE", x + 18f, rowTop + 122f, 19f, Color.LTGRAY, 170f); label(canvas, result.label, x + 18f, rowTop + 154f, 16f, Color.WHITE, 170f) }
                    val foreground = if (selected) Color.rgb(6, 25, 30) else Color.WHITE
                    label(canvas, result.label, x + 10f, rowTop + 294f, 17f, foreground, 186f, true)
                    label(canvas, result.subtitle, x + 10f, rowTop + 313f, 12f, foreground, 186f)
                } else {
                    if (selected) { paint.color = Color.rgb(61, 86, 111); canvas.drawRoundRect(7f, rowTop + 3f, 1093f, rowTop + item.height - 4f, 7f, 7f, paint) }
                    // Headers are drawn bold, slightly larger and in the accent colour.
                    label(canvas, result.label, 20f, rowTop + 33f, if (result.open == null) 21f else 19f, if (result.open == null) Color.rgb(115, 229, 205) else Color.WHITE, 1060f, result.open == null)
                }
            }
        }
        canvas.restore()
    }

    override fun onKeyDown(code: Int, event: KeyEvent): Boolean {
        when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT -> column = (column - 1).coerceAtLeast(0)
            // Text rows hold one item, so lastIndex is 0 and column stays 0.
            KeyEvent.KEYCODE_DPAD_RIGHT -> column = (column + 1).coerceAtMost(rows.getOrNull(row)?.items?.lastIndex ?: 0)
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                val direction = if (code == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                var next = row + direction
                // Header-only rows are skipped in the direction of travel.
                while (next in rows.indices && rows[next].items.all { it.open == null }) next += direction
                // Moving above the first selectable row calls editQuery; moving below the last one
                // does nothing. The key is consumed either way.
                if (next !in rows.indices) { if (direction < 0) editQuery(); reveal(); invalidate(); return true }
                row = next; pendingKey = null
                // Going from column 4 of a full poster row to a row of two posters lands on column
                // 1.
                column = column.coerceAtMost(rows[row].items.lastIndex)
                reveal(); invalidate(); return true
            }
            // Only the first key event opens the item, so holding the key does not open it again.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { if (event.repeatCount == 0) current()?.open?.invoke(); return true }
            else -> return super.onKeyDown(code, event)
        }
        // Only Left and Right reach this point; the other handled keys return earlier.
        pendingKey = null; reveal(); invalidate(); return true
    }
    override fun onFocusChanged(gain: Boolean, direction: Int, rect: Rect?) { super.onFocusChanged(gain, direction, rect); invalidate() }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The touch point is converted to layout units plus scroll, and only a selectable row
        // under it is used. In a poster row the column is x divided by 220: with width 550, x =
        // 300 becomes 600 units, which is column 2.
        if (event.action == MotionEvent.ACTION_UP) { val y = event.y / (width / 1100f) + scroll; row = rows.indexOfFirst { y >= it.top && y < it.top + it.height && it.items.any { r -> r.open != null } }.takeIf { it >= 0 } ?: return true; pendingKey = null; column = if (rows[row].items.first().media) (event.x / (width / 1100f) / 220f).toInt().coerceIn(0, rows[row].items.lastIndex) else 0; current()?.open?.invoke(); performClick() }
        return true
    }
    override fun performClick(): Boolean { super.performClick(); return true }
    fun close() = images.close()
    /**
     * top is the sum of the heights of all earlier rows, in layout units.
     */
    private data class Row(val items: List<SearchPanel.Result>, val top: Float, val height: Float)
}
