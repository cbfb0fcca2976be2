/*
 * Turns a conditions snapshot into one reason code for why an auto-click may not run, or null when
 * nothing blocks it.
 */
package com.calrorex.npcmonitortest

internal object AutoClickEligibility {
  /**
   * The first failing check in this order wins: a state that is both not running and busy reports
   * "NOT_RUNNING".
   */
  fun blockedReason(state: AutoClickConditions): String? =
      when {
        !state.accepted -> "NOT_ACCEPTED"
        !state.running -> "NOT_RUNNING"
        state.observation -> "OBSERVATION"
        !state.generationCurrent -> "STALE_OBSERVATION_GENERATION"
        !state.sessionCurrent -> "STALE_RUN_SESSION"
        !state.configuration -> "INVALID_CONFIGURATION"
        !state.accessibility -> "ACCESSIBILITY_UNAVAILABLE"
        !state.overlay -> "OVERLAY_PERMISSION"
        !state.capture -> "CAPTURE_NOT_READY"
        state.busy -> "SEQUENCE_BUSY"
        state.wait -> "WAIT"
        state.cooldown -> "COOLDOWN"
        else -> null
      }
}
