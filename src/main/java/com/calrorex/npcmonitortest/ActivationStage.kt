/*
 * Activation steps; ActivationDiagnostics sends each ordinal as the telemetry parameter.
 */
package com.calrorex.npcmonitortest

enum class ActivationStage {
    ACTIVATION_BEGIN,
    PENDING_READY,
    PUBLIC_KEY_READY,
    HTTP_ATTEMPT,
    HTTP_RESPONSE,
    ACTIVATION_END
}
