/*
 * Draws one of the configuration panel's stroked line icons, chosen by kind, in a 24-by-24 design
 * space scaled to the bounds, in the title gold. Kind 0 is points, 7 profiles, 8 the scan region,
 * 10 the row arrow, 11 the close cross; any other kind draws the settings wheel. sizePx is the
 * intrinsic size, for views that do not set bounds themselves.
 */
package com.calrorex.npcmonitortest

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class CommercialActionIcon(private val kind: Int, private val sizePx: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CommercialUiTokens.TITLE
        style = Paint.Style.STROKE
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            // A target: ring, centre dot and four ticks.
            0 -> {
                canvas.drawCircle(12f, 12f, 7f, paint)
                canvas.drawCircle(12f, 12f, 1f, paint)
                canvas.drawLine(12f, 1f, 12f, 5f, paint); canvas.drawLine(12f, 19f, 12f, 23f, paint)
                canvas.drawLine(1f, 12f, 5f, 12f, paint); canvas.drawLine(19f, 12f, 23f, 12f, paint)
            }
            // A card with a head and shoulders.
            7 -> {
                canvas.drawRoundRect(RectF(3f, 3f, 21f, 21f), 3f, 3f, paint)
                canvas.drawCircle(12f, 10f, 3f, paint)
                canvas.drawLine(7f, 18f, 17f, 18f, paint)
            }
            // Four frame corners around a dashed centre.
            8 -> {
                canvas.drawLine(3f, 3f, 8f, 3f, paint); canvas.drawLine(3f, 3f, 3f, 8f, paint)
                canvas.drawLine(21f, 3f, 16f, 3f, paint); canvas.drawLine(21f, 3f, 21f, 8f, paint)
                canvas.drawLine(3f, 21f, 8f, 21f, paint); canvas.drawLine(3f, 21f, 3f, 16f, paint)
                canvas.drawLine(21f, 21f, 16f, 21f, paint); canvas.drawLine(21f, 21f, 21f, 16f, paint)
                canvas.drawLine(10f, 12f, 14f, 12f, paint)
            }
            // A chevron pointing to the end.
            10 -> {
                canvas.drawLine(9f, 5f, 16f, 12f, paint)
                canvas.drawLine(16f, 12f, 9f, 19f, paint)
            }
            // A cross.
            11 -> {
                canvas.drawLine(6f, 6f, 18f, 18f, paint)
                canvas.drawLine(18f, 6f, 6f, 18f, paint)
            }
            else -> {
                canvas.drawCircle(12f, 12f, 4f, paint)
                for (i in 0 until 8) {
                    canvas.save(); canvas.rotate(i * 45f, 12f, 12f); canvas.drawLine(12f, 2f, 12f, 5f, paint); canvas.restore()
                }
            }
        }
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
