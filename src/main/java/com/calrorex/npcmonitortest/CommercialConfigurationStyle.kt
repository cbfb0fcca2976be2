/*
 * Styles configuration list rows as dark action buttons with a leading icon, an optional trailing
 * arrow and text of at most two lines. row() chooses the icon kind from the row's position,
 * applies label() with the arrow, then fixes the height from height(). height() grows 54dp with
 * font scale but never goes below that base. row() edits and reassigns the view's existing layout
 * params, so the view must already have them.
 */
package com.calrorex.npcmonitortest

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import kotlin.math.roundToInt

internal object CommercialConfigurationStyle {
    fun height(view: View): Int =
        (CommercialUiTokens.CONFIG_ROW_DP * view.resources.configuration.fontScale.coerceAtLeast(1f) *
            view.resources.displayMetrics.density).roundToInt()

    /**
     * Each icon gets explicit bounds because setCompoundDrawables draws drawables with their
     * bounds as set rather than their intrinsic size.
     */
    fun label(view: TextView, kind: Int, arrow: Boolean = false) {
        val density = view.resources.displayMetrics.density
        val size = (CommercialUiTokens.ICON_DP * density).roundToInt()
        view.setCompoundDrawables(
            CommercialActionIcon(kind, size).apply { setBounds(0, 0, size, size) },
            null,
            if (arrow) {
                val arrowSize = (CommercialUiTokens.ARROW_DP * density).roundToInt()
                CommercialActionIcon(10, arrowSize).apply { setBounds(0, 0, arrowSize, arrowSize) }
            } else {
                null
            },
            null
        )
        view.compoundDrawablePadding = (8f * density).roundToInt()
        view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        view.typeface = Typeface.create(CommercialUiTokens.FONT, Typeface.NORMAL)
        view.textSize = CommercialUiTokens.BODY_SP
        view.includeFontPadding = false
        view.maxLines = 2
        view.ellipsize = TextUtils.TruncateAt.END
    }

    fun row(view: TextView, index: Int) {
        // Row position selects the leading icon kind.
        label(
            view,
            when (index) {
                0 -> 0
                1 -> 7
                2 -> 8
                else -> 1
            },
            arrow = true
        )
        // Both minimums are set because TextView and View keep separate minimum heights, and the
        // layout height then pins the row to exactly this value, e.g. 54 × 1 × 2 = 108px at
        // density 2.
        val height = height(view)
        view.minHeight = height
        view.minimumHeight = height
        view.layoutParams = view.layoutParams.apply { this.height = height }
        view.background = CommercialMenuStyle.action(view)
    }
}
