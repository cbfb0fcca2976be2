/*
 * Records the checks made on a candidate confirm node, and derives an eligibility flag plus the
 * first failed check as a reason code.
 */
package com.calrorex.npcmonitortest

data class ConfirmNodeFacts(
    val samePackage: Boolean,
    val button: Boolean,
    val enabled: Boolean,
    val clickable: Boolean,
    val exactOK: Boolean,
    val allowedLabel: Boolean
) {
    val guardEligible: Boolean
        get() = samePackage && button && enabled && clickable
    val rejectedReason: String
        get() = when {
            // Checks run in this order, so a non-button in another package reports
            // NOT_NATIVE_BUTTON; exactOK never affects either result.
            !button -> "NOT_NATIVE_BUTTON"
            !samePackage -> "WRONG_PACKAGE"
            !enabled -> "DISABLED"
            !clickable -> "NOT_CLICKABLE"
            !allowedLabel -> "LABEL_NOT_ALLOWED"
            else -> "NONE"
        }
}
