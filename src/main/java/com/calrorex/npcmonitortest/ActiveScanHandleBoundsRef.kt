package com.calrorex.npcmonitortest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ActiveScanHandleBoundsRef(receiver: Any) : FunctionReferenceImpl(
    0, receiver, OverlayService::class.java, "activeScanHandleBounds", "activeScanHandleBounds()Ljava/util/List;", 0
), Function0<List<MenuBounds>> {

    override fun invoke(): List<MenuBounds> {
        return (receiver as OverlayService).activeScanHandleBounds()
    }
}
