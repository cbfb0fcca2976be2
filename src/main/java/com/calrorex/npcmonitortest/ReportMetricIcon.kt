/*
 * Draws one of several stroked line icons chosen by kind, in a 28-by-28 design space scaled to the
 * bounds. The canvas is saved before the translate and scale and restored afterwards, so the
 * caller's canvas state is unchanged. Kind 3, and any value without a branch, draws the default
 * crosshair.
 */
package com.calrorex.npcmonitortest

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Small vector icon set used by the report. */
internal class ReportMetricIcon(private val kind: Int, private val color: Int) : Drawable() {

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // X and y scale separately, so non-square bounds stretch the icon. The 2-unit stroke
        // scales too: 56 px bounds give a factor of 2 and 4 px lines.
        canvas.scale(bounds.width() / 28f, bounds.height() / 28f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = this@ReportMetricIcon.color
            style = Paint.Style.STROKE
            strokeWidth = 2f
            strokeCap = Paint.Cap.ROUND
        }
        when (kind) {
            // Two crossing diagonals plus two short strokes near the bottom corners.
            0 -> {
                canvas.drawLine(5f, 5f, 23f, 23f, paint)
                canvas.drawLine(23f, 5f, 5f, 23f, paint)
                canvas.drawLine(4f, 18f, 10f, 24f, paint)
                canvas.drawLine(18f, 24f, 24f, 18f, paint)
            }
            // A circle with a check mark inside.
            1 -> {
                canvas.drawCircle(14f, 14f, 11f, paint)
                canvas.drawLine(8f, 14f, 12f, 18f, paint)
                canvas.drawLine(12f, 18f, 21f, 9f, paint)
            }
            // A clock face, with one hand pointing up and another toward the lower right.
            2 -> {
                canvas.drawCircle(14f, 14f, 11f, paint)
                canvas.drawLine(14f, 7f, 14f, 14f, paint)
                canvas.drawLine(14f, 14f, 20f, 17f, paint)
            }
            // Three bars rising in height from left to right, all sharing the bottom edge at y 25.
            4 -> {
                canvas.drawRect(4f, 17f, 8f, 25f, paint)
                canvas.drawRect(12f, 10f, 16f, 25f, paint)
                canvas.drawRect(20f, 3f, 24f, 25f, paint)
            }
            // A tall rounded rectangle with a small tab at the top and three horizontal lines, the
            // last one shorter.
            5 -> {
                canvas.drawRoundRect(RectF(5f, 5f, 23f, 26f), 2f, 2f, paint)
                canvas.drawRect(10f, 2f, 18f, 7f, paint)
                canvas.drawLine(9f, 12f, 19f, 12f, paint)
                canvas.drawLine(9f, 17f, 19f, 17f, paint)
                canvas.drawLine(9f, 22f, 16f, 22f, paint)
            }
            else -> {
                // A ring with a centre dot and four ticks reaching out toward the edges.
                canvas.drawCircle(14f, 14f, 9f, paint)
                canvas.drawCircle(14f, 14f, 1f, paint)
                canvas.drawLine(14f, 1f, 14f, 7f, paint)
                canvas.drawLine(14f, 21f, 14f, 27f, paint)
                canvas.drawLine(1f, 14f, 7f, 14f, paint)
                canvas.drawLine(21f, 14f, 27f, 14f, paint)
            }
        }
        canvas.restore()
    }

    /**
     * Alpha and color filters are ignored, so only the constructor color is ever drawn.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
