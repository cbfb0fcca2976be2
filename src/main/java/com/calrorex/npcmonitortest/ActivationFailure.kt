/*
 * Reasons an activation attempt failed; ordinals are sent as telemetry parameters.
 */
package com.calrorex.npcmonitortest

enum class ActivationFailure {
    UNKNOWN,
    CONFIG,
    KEY_FORMAT,
    PENDING_STORE,
    KEYSTORE,
    CONNECT,
    TIMEOUT,
    IO,
    POLICY,
    SERVER_ERROR
}
