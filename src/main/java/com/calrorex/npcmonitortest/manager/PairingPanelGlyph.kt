/*
 * Draws one of several small icons, picked by `kind`, into the largest centred square that fits
 * the view. Every shape is laid out on a 64-by-64 unit grid that is scaled to that square. One
 * Paint is shared by all branches, so each branch sets the style, colour and stroke width it needs
 * before it draws. Setting `kind` triggers a redraw. Any kind other than LINKED, ERROR, DOT or
 * COPY draws the plain link picture.
 */
package com.calrorex.npcmonitortest.manager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class PairingPanelGlyph(context: Context) : View(context) {
    /**
     * The setter stores the value and then calls invalidate, so onDraw runs again with the new
     * kind; values such as the default "LINK" or "NONE" fall through to the else branch.
     */
    var kind: String = "LINK"
        set(value) { field = value; invalidate() }
    /**
     * Style, colour and stroke width carry over from one draw to the next, which is why onDraw
     * resets the style to FILL before choosing a branch.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Screen readers skip this view, so it is purely decorative.
     */
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // s is the shorter side; for a 200×100 view, s is 100, the offset is (50, 0) and the scale
        // is 100/64 = 1.5625.
        val s = minOf(width, height)
        // The returned count lets restoreToCount at the end undo the translate and the scale,
        // together with any save that a branch leaves open.
        val save = canvas.save()
        canvas.translate((width - s) / 2f, (height - s) / 2f)
        canvas.scale(s / 64f, s / 64f)
        paint.style = Paint.Style.FILL
        when (kind) {
            "LINKED" -> {
                paint.color = 0xFFDCEDD0.toInt()
                canvas.drawCircle(32f, 32f, 31f, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3.5f
                paint.color = 0xFF17673E.toInt()
                // The rotation about the centre (32, 32) only lasts until
                // restoreToCount(linkSave), so the badge drawn afterwards stays upright.
                val linkSave = canvas.save()
                canvas.rotate(43f, 32f, 32f)
                // Two rounded rectangles overlap between y 29 and 35, and the line joins them,
                // giving two interlocked loops once they are rotated.
                canvas.drawRoundRect(23f, 10f, 41f, 35f, 9f, 9f, paint)
                canvas.drawRoundRect(23f, 29f, 41f, 54f, 9f, 9f, paint)
                canvas.drawLine(32f, 25f, 32f, 39f, paint)
                canvas.restoreToCount(linkSave)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(49f, 48f, 10f, paint)
                paint.color = 0xFFFFFFFF.toInt()
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2.5f
                // A check mark stroked in white over the filled circle at (49, 48).
                val path = Path().apply { moveTo(44f, 48f); lineTo(48f, 52f); lineTo(55f, 44f) }
                canvas.drawPath(path, paint)
            }
            "ERROR" -> {
                paint.color = 0xFFC42323.toInt()
                // The triangle is filled because the style is still FILL from before the when.
                val path = Path().apply { moveTo(32f, 10f); lineTo(57f, 54f); lineTo(7f, 54f); close() }
                canvas.drawPath(path, paint)
                paint.color = 0xFFFFFFFF.toInt()
                paint.strokeWidth = 4f
                canvas.drawLine(32f, 24f, 32f, 38f, paint)
                canvas.drawCircle(32f, 46f, 2f, paint)
            }
            "DOT" -> {
                paint.color = 0xFFFFB700.toInt()
                canvas.drawCircle(32f, 32f, 15f, paint)
            }
            "COPY" -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                paint.color = 0xFF163B2E.toInt()
                canvas.drawRoundRect(24f, 14f, 48f, 42f, 5f, 5f, paint)
                paint.style = Paint.Style.FILL
                paint.color = 0xFFF6E4A4.toInt()
                // The front card is filled and then outlined, so it covers the back card's outline
                // where the two overlap.
                canvas.drawRoundRect(16f, 22f, 40f, 50f, 5f, 5f, paint)
                paint.style = Paint.Style.STROKE
                paint.color = 0xFF163B2E.toInt()
                canvas.drawRoundRect(16f, 22f, 40f, 50f, 5f, 5f, paint)
            }
            else -> {
                paint.color = 0xFFFFF1B4.toInt()
                canvas.drawCircle(32f, 32f, 31f, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3.5f
                paint.color = 0xFF163B2E.toInt()
                // The same rotated link as in LINKED, in other colours and without the badge.
                val linkSave = canvas.save()
                canvas.rotate(43f, 32f, 32f)
                canvas.drawRoundRect(23f, 10f, 41f, 35f, 9f, 9f, paint)
                canvas.drawRoundRect(23f, 29f, 41f, 54f, 9f, 9f, paint)
                canvas.drawLine(32f, 25f, 32f, 39f, paint)
                canvas.restoreToCount(linkSave)
            }
        }
        // Returns the canvas to its state from before onDraw's transforms.
        canvas.restoreToCount(save)
    }
}
