/*
 * Builds the configuration panel's header bar: a bold title centred across the full width and a
 * close button pinned to the end, both over the shared action surface. The header's minimum height
 * comes from the companion height(). After every layout pass, the close button's hit area is
 * widened toward 48dp and installed as the touch delegate of the header's parent. The widened area
 * only works when the header sits inside a View parent. Clicking the button runs the onClose
 * callback.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.TouchDelegate
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import kotlin.math.roundToInt

internal class CommercialConfigurationHeader(
    context: Context,
    onClose: () -> Unit
) : FrameLayout(context) {
    /**
     * Assigned in init before any layout pass, which matters because onLayout reads its hit rect
     * on every pass.
     */
    private lateinit var closeButton: ImageButton

    init {
        background = CommercialMenuStyle.action(this)
        minimumHeight = height(this)

        TextView(context).apply {
            text = "Cấu hình"
            tag = "autoBossTitle"
            gravity = Gravity.CENTER
            textSize = CommercialUiTokens.TITLE_SP
            typeface = Typeface.create(CommercialUiTokens.FONT, Typeface.BOLD)
            setTextColor(CommercialUiTokens.TITLE)
            // The 48dp side padding keeps the centred title clear of the 40dp close button at the
            // end edge.
            setPadding(dp(48), dp(4), dp(48), dp(4))
            addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        ImageButton(context).apply {
            contentDescription = "Đóng Cấu hình"
            // Clearing the tint list stops a theme tint from recolouring the state list set below.
            backgroundTintList = null
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                    setColor(CommercialUiTokens.PRESSED)
                    cornerRadius = dp(CommercialUiTokens.RADIUS_DP).toFloat()
                })
                // The empty state set matches every state, so it has to be added after the pressed
                // entry: StateListDrawable uses the first entry that matches.
                addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            }
            setImageDrawable(CommercialActionIcon(11, dp(CommercialUiTokens.ICON_DP)))
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { onClose() }
            closeButton = this
        }
        addView(closeButton, LayoutParams(dp(40), dp(40), Gravity.END or Gravity.CENTER_VERTICAL))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Grow the close button's touch area to at least 48dp through the parent's touch delegate.
        val hit = Rect()
        closeButton.getHitRect(hit)
        // getHitRect is relative to this header; offsetting by the header's own left and top moves
        // the rect into parent coordinates, which a touch delegate set on the parent expects.
        hit.offset(this.left, this.top)
        // At density 2, dp(48) is 96, so an 80px button gives (96-80)/2 = 8 and an inset of -8,
        // growing each side to 96px. A button already wider than 48dp gives 0 and no change.
        val expansion = (-((dp(CommercialUiTokens.TOUCH_DP) - closeButton.width) / 2).coerceAtLeast(0))
        // A negative inset enlarges the rect. The new delegate replaces any touch delegate the
        // parent already held.
        hit.inset(expansion, expansion)
        (parent as? View)?.touchDelegate = TouchDelegate(hit, closeButton)
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 20dp at density 2.625 is
     * 52.5 + 0.5, giving 53.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        const val HEADER_HEIGHT_DP = 40

        // Font scale below 1 is clamped to 1, so small fonts never shrink the header; at fontScale
        // 1.3 and density 3 it is 40 × 1.3 × 3 = 156px.
        fun height(view: View): Int =
            (HEADER_HEIGHT_DP * view.resources.configuration.fontScale.coerceAtLeast(1f) *
                view.resources.displayMetrics.density).roundToInt()
    }
}
