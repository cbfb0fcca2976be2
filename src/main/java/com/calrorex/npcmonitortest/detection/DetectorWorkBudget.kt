/*
 * Counts work steps and throws DetectorBudgetExceeded, naming the stage, once the limit is spent.
 */
package com.calrorex.npcmonitortest.detection

class DetectorWorkBudget(private val limit: Int) {
    var used = 0
        private set

    /**
     * With limit 3, three calls succeed and the fourth throws; with limit 0 the first throws.
     */
    fun spend(stage: String) {
        if (used >= limit) throw DetectorBudgetExceeded(stage)
        used += 1
    }
}
