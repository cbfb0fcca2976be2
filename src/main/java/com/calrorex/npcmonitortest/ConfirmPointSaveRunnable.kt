package com.calrorex.npcmonitortest

import android.view.View
import android.widget.TextView

class ConfirmPointSaveRunnable(
    private val anchor: View,
    private val service: OverlayService,
    private val name: String,
    private val pointView: TextView,
    private val expectedCount: Int
) : Runnable { override fun run() {
// Persist the laid-out centers only while this point view and point count are still current.
if (!service.shuttingDown && !service.isRunning && service.pointViews[name] === pointView) {
    if (service.pointEditor.count == expectedCount) {
        val points = service.visiblePointSnapshot()
        if (points != null) service.writePointCenters(points)
    }
}
} }
