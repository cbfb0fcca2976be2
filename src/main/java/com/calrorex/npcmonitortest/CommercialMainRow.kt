/*
 * A horizontal row that rewrites its children's widths before the normal LinearLayout measure,
 * whenever its width is bounded. The first buttonCount children get one cell each, and any later
 * children share out the cells of a three-cell row that the buttons leave unused.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.widget.LinearLayout
import kotlin.ranges.coerceAtLeast

internal class CommercialMainRow(
    context: Context,
    private val buttonCount: Int
) : LinearLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Buttons take one cell each; any later child takes the cells of the missing buttons.
            val usable = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(1)
            val cellWidth = CommercialUiMetrics.cellWidth(usable)
            for (index in 0 until childCount) {
                val params = getChildAt(index).layoutParams as LayoutParams
                params.width = if (index < buttonCount) {
                    CommercialUiMetrics.innerSize(cellWidth, params.leftMargin, params.rightMargin)
                } else {
                    (3 - buttonCount) * cellWidth
                }
                // Heights are forced only for buttons and only when the parent gives an exact
                // height.
                if (index < buttonCount && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    params.height = CommercialUiMetrics.innerSize(
                        MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom,
                        params.topMargin,
                        params.bottomMargin
                    )
                }
            }
        }
        // The params are changed before super measures, so the new sizes apply in this same pass;
        // with an unspecified width they are left untouched.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
