/*
 * The activity report card: paper background, a title, four metric rows (bosses detected, cycles,
 * running time, average per boss) with their icons, and a disclosure row that shows or hides a
 * note on where the counts come from. show() takes the four values from ActivityReportValues.rows.
 */
package com.calrorex.npcmonitortest

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

@SuppressLint("ViewConstructor")
class ActivityReportView(context: Context) : LinearLayout(context) {
    private val density = resources.displayMetrics.density
    private val values = ArrayList<TextView>()
    private val note: TextView
    private val disclosure: ImageView

    init {
        orientation = VERTICAL
        background = ReportPaperDrawable()
        val pad = dp(18)
        setPadding(pad, pad, pad, pad)
        addView(TextView(context).apply {
            text = "Báo cáo hoạt động"
            gravity = Gravity.CENTER
            textSize = CommercialUiTokens.TITLE_SP
            typeface = Typeface.create(CommercialUiTokens.FONT, Typeface.BOLD)
            setTextColor(CommercialUiTokens.PAPER_TEXT)
        })
        listOf("Boss phát hiện" to 0, "Chu kỳ" to 1, "Thời gian chạy" to 2, "Trung bình" to 4).forEach { (label, kind) ->
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, 0)
            }
            row.addView(ImageView(context).apply {
                setImageDrawable(ReportMetricIcon(kind, CommercialUiTokens.GOLD_SHADOW))
            }, LayoutParams(dp(24), dp(24)))
            row.addView(text(label), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
            val value = text("—").apply { typeface = Typeface.create(CommercialUiTokens.FONT, Typeface.BOLD) }
            values += value
            row.addView(value)
            addView(row)
        }
        disclosure = ImageView(context)
        val more = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(10), 0, 0)
            addView(text("Chi tiết"), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(disclosure, LayoutParams(dp(20), dp(20)))
            setOnClickListener { expand(note.visibility != View.VISIBLE) }
        }
        addView(more)
        note = text("Số Boss và chu kỳ đếm trong các lần chạy Auto Boss; thời gian chỉ tính lúc đang chạy.").apply {
            CommercialRefinementStyle.note(this)
        }
        addView(note)
        expand(false)
    }

    fun show(rows: List<String>) {
        rows.forEachIndexed { index, value -> values.getOrNull(index)?.text = value }
    }

    private fun expand(open: Boolean) {
        note.visibility = if (open) View.VISIBLE else View.GONE
        disclosure.setImageDrawable(ReportDisclosureIcon(open, CommercialUiTokens.GOLD_SHADOW))
    }

    private fun text(value: String) = TextView(context).apply {
        text = value
        textSize = CommercialUiTokens.BODY_SP
        setTextColor(CommercialUiTokens.PAPER_TEXT)
    }

    private fun dp(value: Int) = (value * density).toInt()
}
