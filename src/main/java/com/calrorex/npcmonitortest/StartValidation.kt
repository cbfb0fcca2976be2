/*
 * Returns the first failing StartProblem, or null when the snapshot passes. ORIENTATION_GUIDANCE_MS
 * is how long the orientation guidance stays shown.
 */
package com.calrorex.npcmonitortest

internal object StartValidation {
    /**
     * NaN or infinite edges fail isFinite, and a zero-area region fails too.
     */
    private fun valid(r: ScanRegion) = listOf(r.left, r.top, r.right, r.bottom)
        .all { it.isFinite() && it in 0f..1f } && r.width > 0f && r.height > 0f

    fun configuration(s: StartSnapshot) = when {
        !s.license -> StartProblem.LICENSE
        !s.configured || s.pointCount == 0 -> StartProblem.CONFIGURATION
        s.pointCount !in 1..25 || !s.pointsValid -> StartProblem.POINTS
        s.keyPoint !in 1..s.pointCount -> StartProblem.KEY_POINT
        // The inner region is checked only when enabled, and it must lie inside the outer one.
        !valid(s.outer) || AutoBossPipeline.innerEnabled(s.innerEnabled) && (!valid(s.inner) || s.inner.left < s.outer.left || s.inner.top < s.outer.top || s.inner.right > s.outer.right || s.inner.bottom > s.outer.bottom) -> StartProblem.ROI
        !s.landscape -> StartProblem.ORIENTATION
        else -> null
    }

    /**
     * Configuration problems always come before the permission problems.
     */
    fun ready(s: StartSnapshot) = configuration(s) ?: when {
        !s.accessibility -> StartProblem.ACCESSIBILITY
        !s.overlay -> StartProblem.OVERLAY
        !s.capture -> StartProblem.CAPTURE
        else -> null
    }
}

const val ORIENTATION_GUIDANCE_MS = 10_000L
