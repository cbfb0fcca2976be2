/*
 * Draws a chevron as two round-capped lines meeting at the horizontal middle. When expanded, the
 * tip sits at 35% of the height above the base, so it points up; when collapsed, the tip sits at
 * 65%, so it points down.
 */
package com.calrorex.npcmonitortest

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Expand/collapse chevron for the report cards. */
internal class ReportDisclosureIcon(
    private val expanded: Boolean,
    private val color: Int
) : Drawable() {
    override fun draw(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = this@ReportDisclosureIcon.color
            // Stroke width is a tenth of the bounds width: a 40 px icon draws 4 px lines.
            strokeWidth = bounds.width() / 10f
            strokeCap = Paint.Cap.ROUND
        }
        val left = bounds.left.toFloat()
        val top = bounds.top.toFloat()
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        val midX = left + w * .5f
        val tipY = top + h * if (expanded) .35f else .65f
        val baseY = top + h * if (expanded) .65f else .35f
        canvas.drawLine(left + w * .22f, baseY, midX, tipY, paint)
        canvas.drawLine(midX, tipY, left + w * .78f, baseY, paint)
    }
    /**
     * Alpha and color filters are ignored; the color is fixed at construction.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Android")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
