package com.calrorex.npcmonitortest

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DelayDialogOperationListener(
    private val operation: Ref.ObjectRef<PointOperationEditPolicy.Operation>,
    private val toggle: Switch,
    private val feedback: TextView,
    private val draft: PointTextEditState,
    private val textGroup: LinearLayout,
    private val existing: Ref.ObjectRef<Result<PointTextSecureStore.Entry?>>,
    private val masked: TextView,
    private val content: EditText
) : AdapterView.OnItemSelectedListener { override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
operation.element = PointOperationEditPolicy.Operation.values()[position]
toggle.isChecked = operation.element != PointOperationEditPolicy.Operation.CLICK
feedback.text = if (operation.element == PointOperationEditPolicy.Operation.PASSWORD) "PASSWORD V2: nhập rồi bấm OK, tiếp tục chuỗi Point." else ""
OverlayService.refreshDelayDialog(draft, textGroup, toggle, existing, masked, content, operation) } override fun onNothingSelected(parent: AdapterView<*>?) {} }
