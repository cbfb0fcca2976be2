/*
 * Declares click calls that take an observation generation and return a GestureReceipt.
 */
package com.calrorex.npcmonitortest

interface DebugGestureBoundary {
    fun clickGuarded(x: Float, y: Float, observationGeneration: Long): GestureReceipt
    /**
     * This ordered variant also takes a point identity and a validity callback.
     */
    fun clickOrderedGuarded(
        x: Float,
        y: Float,
        observationGeneration: Long,
        identity: PointGestureIdentity,
        valid: () -> Boolean
    ): GestureReceipt
}
