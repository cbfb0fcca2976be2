/*
 * Marks views as dark or paper under one tag key and applies fixed sizing, padding, colour and
 * background styling taken from CommercialUiTokens. onDark reads that tag, so code walking a view
 * tree can pass each parent's role down to children that carry no tag. note and uniformRow set the
 * role before styling. pointSpacing only changes margins on children already in the group, so it
 * must run after they are added.
 */
package com.calrorex.npcmonitortest

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

object CommercialRefinementStyle {
    fun dark(view: View) = view.setTag(R.id.commercial_surface_role, true)

    fun paper(view: View) = view.setTag(R.id.commercial_surface_role, false)

    // An explicit surface role on the view wins; otherwise the parent's role is used.
    fun onDark(view: View, inherited: Boolean): Boolean =
        view.getTag(R.id.commercial_surface_role) as? Boolean ?: inherited

    /**
     * Paper caption: up to three lines, 4 dp padding on every side, at least 30 dp tall, with the
     * background removed.
     */
    fun note(view: TextView) {
        paper(view)
        view.background = null
        view.setTextColor(CommercialUiTokens.PAPER_TEXT)
        view.textSize = CommercialUiTokens.CAPTION_SP
        view.maxLines = 3
        view.typeface = Typeface.create(CommercialUiTokens.FONT, Typeface.NORMAL)
        view.includeFontPadding = false
        val inset = view.dp(4)
        view.setPadding(inset, inset, inset, inset)
        view.minHeight = view.dp(30)
    }

    fun uniformRow(view: TextView) {
        dark(view)
        view.background = CommercialMenuStyle.action(view)
        view.textSize = CommercialUiTokens.BODY_SP
        view.includeFontPadding = false
        view.gravity = Gravity.CENTER
        // Touch height grows with the font scale but never drops below the base target.
        view.minHeight = (CommercialUiTokens.TOUCH_DP * view.resources.configuration.fontScale.coerceAtLeast(1f) * view.resources.displayMetrics.density).roundToInt()
    }

    /**
     * The first child gets no top margin and every later child gets 4 dp, so space appears only
     * between items. Bottom margins are set to zero. Children whose params are not
     * LinearLayout.LayoutParams are skipped. Setting layoutParams again requests a new layout.
     */
    fun pointSpacing(group: LinearLayout) {
        for (index in 0 until group.childCount) {
            (group.getChildAt(index).layoutParams as? LinearLayout.LayoutParams)?.apply {
                topMargin = if (index == 0) 0 else group.dp(CommercialUiTokens.POINT_GAP_DP)
                bottomMargin = 0
            }?.let { group.getChildAt(index).layoutParams = it }
        }
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, 4 dp becomes 11 px.
     */
    private fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
