/*
 * Turns confirm-node facts into named counts. exactOK and allowedLabel count only guard-eligible
 * nodes. rejectedButtons counts buttons whose reason is any value other than the string NONE. An
 * empty list gives zero for every count.
 */
package com.calrorex.npcmonitortest

object ConfirmButtonSummary {
    fun counts(nodes: List<ConfirmNodeFacts>): Map<String, Int> = mapOf(
        "nativeButtons" to nodes.count { it.button },
        "guardEligible" to nodes.count { it.guardEligible },
        "exactOK" to nodes.count { it.guardEligible && it.exactOK },
        "allowedLabel" to nodes.count { it.guardEligible && it.allowedLabel },
        "rejectedButtons" to nodes.count { it.button && it.rejectedReason != "NONE" }
    )
}
