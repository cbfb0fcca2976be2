package com.calrorex.npcmonitortest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RealScreenSizeRef(receiver: Any) : FunctionReferenceImpl(
    0, receiver, OverlayService::class.java, "getRealScreenSize", "getRealScreenSize()Lkotlin/Pair;", 0
), Function0<Pair<Float, Float>> {

    override fun invoke(): Pair<Float, Float> {
        return (receiver as OverlayService).getRealScreenSize()
    }
}
