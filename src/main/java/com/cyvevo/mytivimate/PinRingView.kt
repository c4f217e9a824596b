/*
 * Paints a PIN keypad guide: four digit badges on an outer ring at up, right, down and left, plus
 * one at the center inside an inner ring. Setting bank to 5 shifts every digit up by five, and the
 * setter also refreshes the spoken description and redraws.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Five numbered circles (UP, RIGHT, DOWN, LEFT, OK) showing the digits 0-4 or 5-9. Numbers are painted; the view is neither focusable nor clickable. */
class PinRingView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var bank = 0
        set(value) {
            // Any value other than 5, such as 3, becomes 0, so the digits shown are always 0-4 or
            // 5-9.
            field = if (value == 5) 5 else 0
            contentDescription = "PIN remote: up ${field + 1}, right ${field + 2}, down ${field + 3}, left ${field + 4}, OK ${field}. Hold OK to switch numbers."
            invalidate()
        }

    init {
        isFocusable = false
        isClickable = false
        // Going through the setter also sets the initial content description.
        bank = 0
    }

    override fun onDraw(canvas: Canvas) {
        // All sizes scale from the shorter side, so on a 200x300 view the ring radius is 74.
        val size = minOf(width, height).toFloat()
        val cx = width / 2f; val cy = height / 2f
        val ring = size * 0.37f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = size * 0.012f
        paint.color = Color.rgb(140, 149, 160)
        canvas.drawCircle(cx, cy, ring, paint)
        canvas.drawCircle(cx, cy, size * 0.16f, paint)  // inner ring marks the OK button tile

        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = size * 0.13f
        drawNumber(canvas, size, bank, cx, cy)            // OK at center
        drawNumber(canvas, size, bank + 1, cx, cy - ring) // up
        drawNumber(canvas, size, bank + 2, cx + ring, cy)   // right
        drawNumber(canvas, size, bank + 3, cx, cy + ring)
        drawNumber(canvas, size, bank + 4, cx - ring, cy) // left
    }

    private fun drawNumber(canvas: Canvas, size: Float, digit: Int, x: Float, y: Float) {
        paint.color = Color.rgb(38, 43, 50)
        canvas.drawCircle(x, y, size * 0.10f, paint)
        paint.color = Color.WHITE
        // Ascent is negative, so subtracting half of ascent plus descent centres the digit
        // vertically on y.
        canvas.drawText(digit.toString(), x, y - (paint.ascent() + paint.descent()) / 2f, paint)
    }
}
