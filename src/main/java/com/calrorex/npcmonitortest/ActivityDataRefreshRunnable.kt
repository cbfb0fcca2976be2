package com.calrorex.npcmonitortest

import android.app.Dialog

class ActivityDataRefreshRunnable(
    private val dialog: Dialog,
    private val service: OverlayService,
    private val report: ActivityReportView
) : Runnable { override fun run() {
if (!dialog.isShowing) return
OverlayService.refreshActivityData(service, report)
service.sessionUiHandler.postDelayed(this, 1_000L)
} }
