/*
 * An exception that carries a pairing diagnostic; its message is the diagnostic's safeTag.
 */
package com.calrorex.npcmonitortest.manager

internal class PairingUserFailure(val diagnostic: PairingDiagnostic) : Exception(diagnostic.safeTag)
