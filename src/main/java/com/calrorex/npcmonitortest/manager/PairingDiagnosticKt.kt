/*
 * Wraps a pairing phase so that every exception leaving it is a PairingUserFailure tagged with
 * that phase.
 */
@file:JvmName("PairingDiagnosticKt")

package com.calrorex.npcmonitortest.manager

import com.calrorex.npcmonitortest.manager.transport.ManagerCallFailure

/** Runs one pairing phase and attaches a safe phase marker before any exception crosses the boundary. */
internal inline fun <T> pairingStep(operation: String, phase: String, action: () -> T): T =
    try {
        action()
    } catch (error: Exception) {
        // Rethrown untouched so that the phase set by an inner step is kept.
        if (error is PairingUserFailure) throw error
        // A ManagerCallFailure throws straight from this branch, so category is only computed for
        // other exceptions, based on the phase.
        val category = when (error) {
            is ManagerCallFailure ->
                throw PairingUserFailure(PairingDiagnostic.from(error, operation).copy(phase = phase))
            else -> when (phase) {
                "LOCAL_READ", "LOCAL_WRITE", "COMMIT" -> "STORAGE_UNCONFIRMED"
                "IDENTITY" -> "IDENTITY_UNCONFIRMED"
                "RESPONSE" -> "RESPONSE_INVALID"
                else -> "STATE_UNKNOWN"
            }
        }
        throw PairingUserFailure(PairingDiagnostic.create(operation, category).copy(phase = phase))
    }
