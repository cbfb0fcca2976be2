/*
 * Paints a rounded panel with a diagonal gradient fill, an inset outline and a small ornament in
 * the top-left corner that is mirrored into the bottom-right, all sized to the drawable's bounds.
 * draw reuses one Paint and changes its shader, color and style between the fill, outline and
 * ornament passes, so the order of those changes matters.
 */
package com.calrorex.npcmonitortest

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class ReportPaperDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        paint.reset()
        paint.isAntiAlias = true
        val rect = RectF(bounds)
        paint.shader = LinearGradient(
            rect.left,
            rect.top,
            rect.right,
            rect.bottom,
            intArrayOf(0xFFFFEDC7.toInt(), 0xFFECD29C.toInt(), 0xFFFFF2D2.toInt()),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(rect, 22f, 22f, paint)
        // The shader must be cleared here, or the outline would also be painted with the gradient.
        paint.shader = null
        paint.color = 0xFFB99243.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        // The 3-pixel stroke is centred on the path, so insetting by 2 keeps its outer half inside
        // the bounds.
        rect.inset(2f, 2f)
        canvas.drawRoundRect(rect, 22f, 22f, paint)
        paint.style = Paint.Style.FILL
        paint.color = 0x1B3F5C30

        // Faint sprig ornament in the top-left corner, mirrored into the bottom-right one.
        repeat(2) { corner ->
            canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            if (corner == 1) {
                // Translating to the far corner and then rotating 180 degrees maps (x, y) to
                // (width − x, height − y).
                canvas.translate(bounds.width().toFloat(), bounds.height().toFloat())
                canvas.rotate(180f)
            }
            // 650 ornament units span the full width, so a 325-pixel-wide drawable gives a scale
            // of 0.5.
            val scale = bounds.width() / 650f
            canvas.scale(scale, scale)
            canvas.drawRect(24f, 4f, 28f, 115f, paint)
            repeat(4) { index ->
                canvas.save()
                // Leaves sit on the stem at y = 20, 43, 66 and 89, and lean alternately one way
                // and then the other.
                canvas.translate(26f, 20f + index * 23f)
                canvas.rotate(if (index % 2 == 0) -35f else 30f)
                canvas.drawOval(RectF(0f, -5f, 55f, 5f), paint)
                canvas.restore()
            }
            canvas.restore()
        }
    }

    /**
     * Alpha and color filter calls are ignored, so the drawable always draws the same way.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
