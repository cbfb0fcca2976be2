/*
 * Raised with the stage name, which is also the exception's message.
 */
package com.calrorex.npcmonitortest.detection

class DetectorBudgetExceeded(
    val stage: String,
) : RuntimeException(stage)
