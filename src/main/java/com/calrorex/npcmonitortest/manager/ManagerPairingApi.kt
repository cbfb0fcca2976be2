/*
 * Builds the manager pairing and unlink request paths; complete appends the claim id and a
 * :complete action.
 */
package com.calrorex.npcmonitortest.manager

object ManagerPairingApi {
    const val CLAIM = "/manager/v1/pairing-claims"
    fun complete(id: String) = "/manager/v1/pairing-claims/$id:complete"
    const val UNLINK = "/manager/v1/device:unlink"
}
