package com.calrorex.npcmonitortest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LicenseRecheckVerifiedRef(receiver: Any) : FunctionReferenceImpl(
    0, receiver, OverlayService::class.java, "licenseRecheckVerified", "licenseRecheckVerified()V", 0
), Function0<Unit> {

    override fun invoke() {
        (receiver as OverlayService).licenseRecheckVerified()
    }
}
