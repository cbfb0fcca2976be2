package com.calrorex.npcmonitortest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StalledNativeDrainedRef(receiver: Any) : FunctionReferenceImpl(
    0, receiver, OverlayService::class.java, "stalledNativeDrained", "stalledNativeDrained()Z", 0
), Function0<Boolean> {

    override fun invoke(): Boolean {
        return (receiver as OverlayService).stalledNativeDrained()
    }
}
