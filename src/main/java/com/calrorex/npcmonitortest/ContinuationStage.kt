/*
 * Enumerates the stages of a continuation, from IDLE through the waits to INVALID.
 */
package com.calrorex.npcmonitortest

enum class ContinuationStage {
    IDLE,
    BEFORE_POINT,
    NATIVE_PENDING,
    TEXT,
    DELAY,
    KEY_WAIT,
    AUTH_WAIT,
    INVALID
}
