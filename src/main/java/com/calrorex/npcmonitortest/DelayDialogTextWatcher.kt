package com.calrorex.npcmonitortest

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DelayDialogTextWatcher(
    private val programmatic: Ref.BooleanRef,
    private val draft: PointTextEditState,
    private val feedback: TextView
) : TextWatcher { override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
if (!programmatic.element) {
    draft.textChanged(s?.toString().orEmpty())
    feedback.text = ""
}
} override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {} override fun afterTextChanged(s: Editable?) {} }
