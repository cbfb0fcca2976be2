/*
 * Sends the pairing claim, completion and unlink requests and folds every reply into a small
 * result type instead of throwing. Claim and complete send no bearer token; unlink sends the
 * device token. Any exception, including a failed require, yields the Unavailable variant.
 * Specific status and error pairs map to Invalid, Conflict or CONFIRMED_REVOKED.
 */
package com.calrorex.npcmonitortest.manager.transport

import com.calrorex.npcmonitortest.manager.ManagerClaimReply
import com.calrorex.npcmonitortest.manager.ManagerClaimRequest
import com.calrorex.npcmonitortest.manager.ManagerCompleteReply
import com.calrorex.npcmonitortest.manager.ManagerPairingApi
import com.calrorex.npcmonitortest.manager.ManagerPairingTransport
import com.calrorex.npcmonitortest.manager.ManagerSecret
import com.calrorex.npcmonitortest.manager.ManagerUnlinkReply

/** Pairing claim, completion and unlink calls over ManagerHttp. */
class ManagerHttpPairing(private val http: ManagerHttp) : ManagerPairingTransport {
  /**
   * Replaced by cancelPendingCalls; each call's validity lambda compares it with the scope
   * captured when that call started.
   */
  @Volatile private var scope = Any()
  override val available = true
  // Swapping the scope makes the validity checks of calls already in flight fail.
  override fun cancelPendingCalls() { val old = scope; scope = Any(); http.cancel(old) }

  override fun claim(request: ManagerClaimRequest): ManagerClaimReply {
    val call = scope
    return try {
      val r = http.call(ManagerPairingApi.CLAIM, "POST", ManagerJson.encode(linkedMapOf(
        "code" to request.code,
        "installation_id" to request.installationId
      )), null, call, { scope === call })
      // Only these two status and error pairs mean the code was refused. Any other reply must pass
      // requireSuccess(201) and the field checks, or it ends as Unavailable.
      if (r.status == 400 && r.data["error"] == "INVALID_CODE" ||
        r.status == 409 && r.data["error"] == "PAIRING_UNAVAILABLE") {
        ManagerClaimReply.Invalid
      } else {
        r.requireSuccess(201)
        r.data.fields("claim_id", "claim_secret")
        ManagerClaimReply.Accepted(
          r.data.str("claim_id").identifier(),
          ManagerSecret(r.data.str("claim_secret")),
          600_000L
        )
      }
    } catch (_: Exception) { ManagerClaimReply.Unavailable }
  }

  override fun complete(
    claimId: String,
    claimSecret: ManagerSecret,
    requestId: String
  ): ManagerCompleteReply {
    val call = scope
    return try {
      val r = http.call(ManagerPairingApi.complete(claimId.identifier()), "POST", ManagerJson.encode(linkedMapOf(
        "claim_secret" to claimSecret.value,
        "request_id" to requestId
      )), null, call, { scope === call })
      // A 409 with COMPLETION_UNAVAILABLE is reported as Conflict rather than as a failure.
      if (r.status == 409 && r.data["error"] == "COMPLETION_UNAVAILABLE") {
        ManagerCompleteReply.Conflict
      } else {
        r.requireSuccess(200)
        r.data.fields("link_id", "device_token", "scope")
        // The granted scope list must match these three entries exactly and in this order.
        require(r.data["scope"] == listOf("telemetry.write", "own_entitlement.read", "self.unlink"))
        val token = r.data.str("device_token")
        // The token must be exactly 64 lowercase hex characters; uppercase letters or any other
        // length end as Unavailable.
        require(Regex("[a-f0-9]{64}").matches(token))
        ManagerCompleteReply.Linked(r.data.str("link_id").identifier(), ManagerSecret(token))
      }
    } catch (_: Exception) { ManagerCompleteReply.Unavailable }
  }

  override fun unlink(linkId: String, token: ManagerSecret): ManagerUnlinkReply {
    val call = scope
    return try {
      val r = http.call(ManagerPairingApi.UNLINK, "POST", "{}", token.value, call, { scope === call })
      // A 401 saying the link or credential is revoked counts as confirmed revocation, not as a
      // failure.
      if (r.status == 401 && r.data["error"] == "LINK_OR_CREDENTIAL_REVOKED") {
        ManagerUnlinkReply.CONFIRMED_REVOKED
      } else {
        r.requireSuccess(200)
        r.data.fields("unlinked")
        // Success also needs unlinked to be exactly true; false or a missing value ends as
        // UNAVAILABLE.
        require(r.data["unlinked"] == true)
        ManagerUnlinkReply.ACK
      }
    } catch (_: Exception) { ManagerUnlinkReply.UNAVAILABLE }
  }
}
