package com.calrorex.npcmonitortest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DisplaySpaceChangedRef(receiver: Any) : FunctionReferenceImpl(
    2, receiver, OverlayService::class.java, "displaySpaceChanged",
    "displaySpaceChanged(Lcom/calrorex/npcmonitortest/DisplaySpace;Lcom/calrorex/npcmonitortest/DisplaySpace;)V", 0
), Function2<DisplaySpace, DisplaySpace, Unit> {

    override fun invoke(p1: DisplaySpace, p2: DisplaySpace) {
        (receiver as OverlayService).displaySpaceChanged(p1, p2)
    }
}
