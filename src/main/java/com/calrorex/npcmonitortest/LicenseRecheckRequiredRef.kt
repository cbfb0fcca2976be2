package com.calrorex.npcmonitortest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LicenseRecheckRequiredRef(receiver: Any) : FunctionReferenceImpl(
    0, receiver, OverlayService::class.java, "licenseRecheckRequired", "licenseRecheckRequired()V", 0
), Function0<Unit> {

    override fun invoke() {
        (receiver as OverlayService).licenseRecheckRequired()
    }
}
