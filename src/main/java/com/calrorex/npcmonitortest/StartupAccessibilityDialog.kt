/*
 * Builds a dialog that explains the accessibility requirement and shows a status line. It offers a
 * settings button and a later button. Every size is converted from dp using the activity's
 * density, and the colours are fixed RGB values. The caller must show the returned dialog. Back,
 * outside touches and the later button all end in the cancel callback.
 */
package com.calrorex.npcmonitortest

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Builds the accessibility permission guidance dialog. */
internal object StartupAccessibilityDialog {
    const val MESSAGE =
        "Auto Boss V2 cần quyền Hỗ trợ tiếp cận để theo dõi màn hình game, nhận diện NPC và thực hiện các thao tác chạm tự động.\n\nVui lòng truy cập Cài đặt, chọn ứng dụng Auto Boss V2 và bật quyền Hỗ trợ tiếp cận."

    fun create(
        activity: Activity,
        status: String,
        settings: () -> Unit,
        cancel: () -> Unit,
    ): Dialog {
        val density = activity.resources.displayMetrics.density
        // Truncates toward zero, so at density 1.5 a value of 15 becomes 22.
        fun dp(value: Int) = (value * density).toInt()
        fun text(value: String, size: Float, accent: Boolean = false) = TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(if (accent) Color.rgb(250, 215, 130) else Color.rgb(233, 242, 250))
            setPadding(0, dp(8), 0, dp(12))
        }
        val dialog = Dialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(16))
            background = GradientDrawable().apply {
                setColor(Color.rgb(10, 28, 43))
                cornerRadius = dp(16).toFloat()
                setStroke(dp(2), Color.rgb(218, 178, 79))
            }
        }
        root.addView(text("YÊU CẦU CẤP QUYỀN", 21f, true))
        root.addView(text(MESSAGE, 16f))
        root.addView(text(status, 15f, true))
        root.addView(Button(activity).apply {
            text = "TRUY CẬP CÀI ĐẶT"
            minHeight = dp(52)
            setTextColor(Color.rgb(8, 25, 40))
            backgroundTintList = ColorStateList.valueOf(Color.rgb(235, 195, 92))
            // Calls settings but leaves the dialog open, so the caller must dismiss it if that is
            // needed.
            setOnClickListener { settings() }
        })
        root.addView(Button(activity).apply {
            text = "ĐỂ SAU"
            minHeight = dp(48)
            // Cancelling here, not dismissing, fires the cancel listener below, so this button
            // runs the same path as back.
            setOnClickListener { dialog.cancel() }
        })
        // The ScrollView keeps the long message reachable on short screens.
        dialog.setContentView(ScrollView(activity).apply { addView(root); isFillViewport = false })
        dialog.setOnCancelListener { cancel() }
        // The transparent window lets the rounded, stroked drawable show its corners.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }
}
