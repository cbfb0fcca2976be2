package com.calrorex.npcmonitortest

import android.view.View

class DragTouchSaveRunnable(
    private val anchor: View,
    private val service: OverlayService,
    private val committedSpace: DisplaySpace,
    private val listener: OverlayService.DragTouchListener
) : Runnable { override fun run() {
val sameSpace = service.displaySpace.snapshot() == committedSpace
if (sameSpace) {
    service.saveCurrentCenter(listener.view, listener.pointName)
}
} }
