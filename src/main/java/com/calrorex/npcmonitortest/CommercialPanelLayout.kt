/*
 * A vertical container that draws the paper panel background and, on top of its children, a
 * three-layer rounded rim and four corner ornaments. Sizes are captured in onSizeChanged: the rim
 * rect is inset 2dp, and the corner boxes come from CommercialUiMetrics.cornerBoxes, which also
 * receives the main flag. dispatchDraw only reads those cached values, so no ornaments appear
 * before the first size change.
 */
package com.calrorex.npcmonitortest

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

@SuppressLint("ViewConstructor")
internal class CommercialPanelLayout(
    context: Context,
    private val main: Boolean = false
) : LinearLayout(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rim = RectF()
    private val corner: Drawable = ContextCompat.getDrawable(context, R.drawable.commercial_corner)!!
    private val density = resources.displayMetrics.density
    /**
     * Stays empty until the first onSizeChanged, so nothing is drawn in the corner loop before
     * that.
     */
    private var corners = emptyList<CommercialUiMetrics.Box>()

    init {
        clipChildren = true
        clipToPadding = false
        clipToOutline = false
        background = CommercialMenuStyle.panel(this)
        // On API 29 and later, force dark is turned off so the system cannot recolour the paper
        // and rim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        rim.set(CommercialUiTokens.FRAME_INSET_DP * density, CommercialUiTokens.FRAME_INSET_DP * density, width - CommercialUiTokens.FRAME_INSET_DP * density, height - CommercialUiTokens.FRAME_INSET_DP * density)
        corners = CommercialUiMetrics.cornerBoxes(
            width.toFloat(),
            height.toFloat(),
            density,
            main
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Drawing after super places the rim and ornaments above the children rather than beneath
        // them.
        super.dispatchDraw(canvas)
        val panelSave = canvas.save()
        canvas.clipRect(0, 0, width, height)
        val radius = CommercialUiTokens.PANEL_RADIUS_DP * density
        // The three strokes share one rect and radius and go from widest to thinnest, so each
        // thinner line sits centred on the one before, giving a layered edge.
        paint.color = CommercialUiTokens.GOLD_SHADOW
        paint.strokeWidth = 3f * density
        canvas.drawRoundRect(rim, radius, radius, paint)
        paint.color = CommercialUiTokens.GOLD_LIGHT
        paint.strokeWidth = 2f * density
        canvas.drawRoundRect(rim, radius, radius, paint)
        paint.color = CommercialUiTokens.GOLD
        paint.strokeWidth = .6f * density
        canvas.drawRoundRect(rim, radius, radius, paint)
        // Each corner ornament is the same drawable, rotated a quarter turn per corner.
        corners.forEachIndexed { index, box ->
            val save = canvas.save()
            // The pivots go top-left, top-right, bottom-right, bottom-left for indices 0 to 3.
            // With a rotation of index × 90°, the square drawn from (0,0) always extends inward
            // from its corner. This relies on cornerBoxes returning boxes in that order.
            canvas.translate(
                if (index == 0 || index == 3) box.left else box.right,
                if (index < 2) box.top else box.bottom
            )
            canvas.rotate(index * 90f)
            // The ornament is drawn square, with its side taken from the box width only.
            val side = (box.right - box.left).toInt()
            corner.setBounds(0, 0, side, side)
            corner.draw(canvas)
            canvas.restoreToCount(save)
        }
        canvas.restoreToCount(panelSave)
    }
}
