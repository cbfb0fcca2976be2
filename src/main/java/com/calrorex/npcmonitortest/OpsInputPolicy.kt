/*
 * Treats a point-input failure as recoverable when PointInputRecovery allows it, or for
 * FIELD_OUT_OF_BOUNDS in listed packages.
 */
package com.calrorex.npcmonitortest

object OpsInputPolicy {
    fun enabled(pkg:String) = pkg in setOf("com.example.npcmonitortest.v11.lab","com.example.npcmonitortest.v11","com.example.npcmonitortest.v11.legacytest")
    fun recoverable(pkg:String,reason:String) = PointInputRecovery.recoverable(reason) || (enabled(pkg) && reason == "FIELD_OUT_OF_BOUNDS")
}
