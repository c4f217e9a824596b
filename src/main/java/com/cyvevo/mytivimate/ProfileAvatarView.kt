/*
 * Draws one of six avatar illustrations chosen by the avatar string, and any unrecognised value
 * gets the default figure. Every shape is drawn in a 200 by 200 design space that is scaled into
 * the largest centred square of the view. The avatar value is read on each draw. A single Paint is
 * shared by every step, and its shader, colour, style, stroke width and cap carry over from one
 * call to the next. The circle, poly and round helpers reset the shader and fill style before
 * drawing, while inline stroke calls set their own style. Shapes are painted in order, so later
 * ones cover earlier ones.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class ProfileAvatarView(context: Context, var avatar: String) : View(context) {
    /**
     * Shared by every drawing call, so each step sets whatever paint state it relies on.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        // s is the shorter side. The translate centres the square and the scale maps 0..200 onto
        // 0..s; for example, a 300x200 view gives s=200, a shift of (50,0) and a scale of 1.
        val s = min(width, height).toFloat(); c.save()
        c.translate((width - s) / 2f, (height - s) / 2f); c.scale(s / 200f, s / 200f)
        val ink = Color.rgb(246, 245, 233); val line = Color.rgb(29, 40, 57)
        // first starts the background gradient and second colours the outer ring. The else
        // branches cover "smile" and unknown names.
        val first = when (avatar) { "fox" -> 0xff77396b.toInt(); "owl" -> 0xff6554b2.toInt(); "rocket" -> 0xff207e9b.toInt(); "star" -> 0xff4058ae.toInt(); "planet" -> 0xff774b9c.toInt(); else -> 0xff256bb0.toInt() }
        val second = when (avatar) { "fox" -> 0xfff1ae74.toInt(); "owl" -> 0xffb8a9ff.toInt(); "rocket" -> 0xff71dded.toInt(); "star" -> 0xffe8cd81.toInt(); "planet" -> 0xffdba9f4.toInt(); else -> 0xff83d7ff.toInt() }
        // Centred 2 units low with radius 97, this disc shows past the radius-93 face disc by 6
        // units at the bottom and 2 at the top.
        circle(c, 100f, 102f, 97f, 0xff07121f.toInt())
        // The gradient centre sits up and to the left of the disc centre. CLAMP repeats the end
        // colour beyond radius 165, and the shader is cleared after the fill so that the ring
        // below uses a plain colour.
        p.shader = RadialGradient(65f, 46f, 165f, intArrayOf(first, 0xff111b35.toInt()), null, Shader.TileMode.CLAMP)
        p.style = Paint.Style.FILL; c.drawCircle(100f, 100f, 93f, p); p.shader = null
        p.style = Paint.Style.STROKE; p.color = second; p.strokeWidth = 2.5f; c.drawCircle(100f, 100f, 92f, p)
        // Android arc angles run clockwise from 3 o'clock, so 207° to 295° is a faint arc across
        // the upper-left edge.
        p.color = 0x55ffffff; p.strokeWidth = 1f; c.drawArc(13f, 13f, 187f, 187f, 207f, 88f, false, p)
        for ((x, y) in listOf(35f to 73f, 158f to 51f, 154f to 153f, 48f to 144f)) circle(c, x, y, 1.8f, 0x99ffffff.toInt())
        // Within each branch the order of calls is the stacking order.
        when (avatar) {
            "fox" -> {
                // poly takes flattened x,y pairs, so this call is a ten-point closed outline.
                poly(c, 0xfff88735.toInt(), 43f, 43f, 83f, 64f, 117f, 64f, 157f, 43f, 153f, 112f, 132f, 145f, 100f, 166f, 68f, 145f, 47f, 112f)
                poly(c, 0xffb84832.toInt(), 50f, 55f, 78f, 73f, 51f, 96f); poly(c, 0xffb84832.toInt(), 150f, 55f, 122f, 73f, 149f, 96f)
                poly(c, 0xffffb768.toInt(), 52f, 89f, 80f, 69f, 100f, 86f, 120f, 69f, 148f, 89f, 100f, 139f)
                poly(c, ink, 48f, 103f, 77f, 113f, 100f, 137f, 123f, 113f, 152f, 103f, 135f, 142f, 100f, 162f, 65f, 142f)
                // Each small highlight must come after its pupil, or the pupil would cover it.
                circle(c, 74f, 105f, 10f, line); circle(c, 126f, 105f, 10f, line); circle(c, 77f, 102f, 3f, ink); circle(c, 129f, 102f, 3f, ink)
                poly(c, line, 89f, 133f, 111f, 133f, 100f, 143f); round(c, 98f, 141f, 102f, 149f, 2f, line)
            }
            "owl" -> {
                circle(c, 100f, 111f, 56f, 0xffa396df.toInt()); poly(c, ink, 49f, 51f, 86f, 70f, 55f, 96f); poly(c, ink, 151f, 51f, 114f, 70f, 145f, 96f)
                circle(c, 72f, 102f, 31f, ink); circle(c, 128f, 102f, 31f, ink); circle(c, 75f, 103f, 15f, 0xff45b9c7.toInt()); circle(c, 125f, 103f, 15f, 0xff45b9c7.toInt())
                circle(c, 75f, 103f, 9f, line); circle(c, 125f, 103f, 9f, line); circle(c, 79f, 98f, 4f, ink); circle(c, 129f, 98f, 4f, ink)
                poly(c, 0xffffc24c.toInt(), 89f, 130f, 111f, 130f, 100f, 148f); poly(c, 0xffd7cdf6.toInt(), 75f, 148f, 100f, 157f, 125f, 148f, 100f, 171f)
            }
            "rocket" -> {
                // The rotation of 28° about the centre tilts everything until the restore at the
                // end of this branch. The flame is drawn first so the body covers its top.
                c.save(); c.rotate(28f, 100f, 100f); poly(c, 0xffffb749.toInt(), 89f, 135f, 111f, 135f, 100f, 174f); poly(c, ink, 94f, 138f, 106f, 138f, 100f, 162f)
                poly(c, 0xfff47154.toInt(), 80f, 100f, 60f, 144f, 91f, 133f); poly(c, 0xfff47154.toInt(), 120f, 100f, 140f, 144f, 109f, 133f)
                // The body needs cubic curves, so it is drawn inline and sets fill style and
                // colour itself.
                p.color = ink; p.style = Paint.Style.FILL; val b = Path().apply { moveTo(100f, 35f); cubicTo(73f, 59f, 74f, 104f, 83f, 137f); lineTo(117f, 137f); cubicTo(126f, 104f, 127f, 59f, 100f, 35f) }; c.drawPath(b, p)
                poly(c, 0xff58b7f5.toInt(), 100f, 35f, 85f, 55f, 115f, 55f); circle(c, 100f, 87f, 19f, line); circle(c, 100f, 87f, 14f, 0xff65cae8.toInt()); circle(c, 96f, 83f, 5f, 0xffd5f8ff.toInt()); round(c, 87f, 120f, 113f, 128f, 3f, 0xffaabbd0.toInt()); c.restore()
            }
            "star" -> {
                // Ten vertices alternate between radius 65 and radius 30 in steps of 36°, starting
                // at the top: i=0 gives (100,35), and i=1 at −54° gives about (117.6,75.7).
                val pts = FloatArray(20); for (i in 0 until 10) { val a = -Math.PI / 2 + i * Math.PI / 5; val r = if (i % 2 == 0) 65f else 30f; pts[i * 2] = 100f + cos(a).toFloat() * r; pts[i * 2 + 1] = 100f + sin(a).toFloat() * r }
                poly(c, 0xffffd35d.toInt(), *pts); poly(c, 0xffffedb3.toInt(), 100f, 35f, 100f, 108f, 62f, 121f, 70f, 91f); circle(c, 85f, 99f, 5f, line); circle(c, 115f, 99f, 5f, line)
                // A 170° sweep starting at 5° passes through 90°, the bottom, so the stroke curves
                // under the eyes.
                p.color = line; p.style = Paint.Style.STROKE; p.strokeWidth = 3f; c.drawArc(88f, 106f, 112f, 121f, 5f, 170f, false, p)
            }
            "planet" -> {
                circle(c, 100f, 100f, 46f, 0xfff6bf7d.toInt()); circle(c, 85f, 82f, 10f, 0xffffdaad.toInt()); circle(c, 116f, 117f, 7f, 0xffde9967.toInt())
                // The ring is a stroked oval drawn after the body, so it crosses over the body,
                // and its rotation is undone right away.
                c.save(); c.rotate(-30f, 100f, 100f); p.color = ink; p.style = Paint.Style.STROKE; p.strokeWidth = 10f; c.drawOval(25f, 77f, 175f, 123f, p); c.restore()
            }
            else -> {
                round(c, 36f, 79f, 49f, 117f, 6f, 0xff62c7f2.toInt()); round(c, 151f, 79f, 164f, 117f, 6f, 0xff62c7f2.toInt()); round(c, 95f, 38f, 105f, 61f, 4f, 0xff91b6d6.toInt())
                circle(c, 100f, 35f, 7f, 0xff8be8ff.toInt()); round(c, 45f, 57f, 155f, 150f, 26f, 0xffb7d9ee.toInt()); round(c, 49f, 61f, 151f, 143f, 24f, ink)
                round(c, 58f, 75f, 142f, 116f, 16f, 0xff112b47.toInt()); round(c, 72f, 87f, 82f, 103f, 5f, 0xff7ae7ff.toInt()); round(c, 118f, 87f, 128f, 103f, 5f, 0xff7ae7ff.toInt())
                // The round cap stays set on p for every later draw, including later stroked arcs.
                p.color = 0xff246e9b.toInt(); p.style = Paint.Style.STROKE; p.strokeWidth = 4f; p.strokeCap = Paint.Cap.ROUND; c.drawArc(82f, 119f, 118f, 136f, 5f, 170f, false, p)
            }
        }
        // Pairs with the save before the translate and scale.
        c.restore()
    }
    private fun circle(c: Canvas, x: Float, y: Float, r: Float, color: Int) { p.shader = null; p.style = Paint.Style.FILL; p.color = color; c.drawCircle(x, y, r, p) }
    /**
     * xy must hold an even count of at least two values, because the loop reads them in pairs
     * after the first point.
     */
    private fun poly(c: Canvas, color: Int, vararg xy: Float) { p.shader = null; p.color = color; p.style = Paint.Style.FILL; val path = Path().apply { moveTo(xy[0], xy[1]); var i = 2; while (i < xy.size) { lineTo(xy[i], xy[i + 1]); i += 2 }; close() }; c.drawPath(path, p) }
    /**
     * z is used as both the horizontal and vertical corner radius.
     */
    private fun round(c: Canvas, l: Float, t: Float, r: Float, b: Float, z: Float, color: Int) { p.shader = null; p.color = color; p.style = Paint.Style.FILL; c.drawRoundRect(l, t, r, b, z, z, p) }
}
