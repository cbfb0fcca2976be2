/*
 * Broad failure groups; ActivationDiagnostics sends the ordinal as the telemetry value.
 */
package com.calrorex.npcmonitortest

enum class ActivationFailureClass {
    UNKNOWN,
    LOCAL_ERROR,
    TRANSPORT_ERROR,
    SERVER_ERROR
}
