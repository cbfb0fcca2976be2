/*
 * Wraps the device channel's entitlement check, snapshot window and snapshot upload calls, turning
 * each JSON reply into a checked domain value. Each call captures the current scope and passes a
 * validity lambda that compares it, so cancel invalidates every call in flight at once. Replies
 * must pass cross-field rules before a value is returned, and every failure leaves through mapped
 * as a ManagerDeviceFailure.
 */
package com.calrorex.npcmonitortest.manager.transport

import com.calrorex.npcmonitortest.manager.ManagerAccess
import com.calrorex.npcmonitortest.manager.ManagerAccessResult
import com.calrorex.npcmonitortest.manager.ManagerDeviceError
import com.calrorex.npcmonitortest.manager.ManagerDeviceFailure
import com.calrorex.npcmonitortest.manager.ManagerDeviceTransport
import com.calrorex.npcmonitortest.manager.ManagerSecret
import com.calrorex.npcmonitortest.manager.ManagerSnapshotAck
import com.calrorex.npcmonitortest.manager.ManagerSnapshotWindow
import com.calrorex.npcmonitortest.manager.ManagerTimeAnchor

/** Device-channel HTTP calls; every failure is reported as a ManagerDeviceFailure. */
class ManagerHttpDevice(private val http: ManagerHttp) : ManagerDeviceTransport {
  /**
   * Identity token for the current generation of calls; Volatile so a swap made by cancel on one
   * thread is seen by validity checks running on others.
   */
  @Volatile private var scope = Any()
  // Swapping the scope makes the validity checks of calls already in flight fail.
  override fun cancel() { val old = scope; scope = Any(); http.cancel(old) }
  /**
   * ManagerCallFailure kinds are translated to device errors, keeping the failure's retryMs. Any
   * other exception, including a failed require or error in the parsing below, becomes INVALID.
   * The failure thrown from the first catch is not caught by the second.
   */
  private fun <T> mapped(action: () -> T): T = try { action() } catch (e: ManagerCallFailure) {
    throw ManagerDeviceFailure(when (e.kind) {
      ManagerFault.REVOKED -> ManagerDeviceError.REVOKED
      ManagerFault.VERIFICATION -> ManagerDeviceError.VERIFY
      ManagerFault.ORDERING -> ManagerDeviceError.ORDERING
      ManagerFault.CONFLICT -> ManagerDeviceError.CONFLICT
      ManagerFault.CANCELLED -> ManagerDeviceError.CANCELLED
      ManagerFault.PARSE, ManagerFault.VALIDATION, ManagerFault.AUTH, ManagerFault.REDIRECT -> ManagerDeviceError.INVALID
      else -> ManagerDeviceError.RETRY
    }, e.retryMs)
  } catch (e: Exception) { throw ManagerDeviceFailure(ManagerDeviceError.INVALID) }

  override fun check(token: ManagerSecret, useStart: Boolean, valid: () -> Boolean) = mapped {
    val call = scope
    // Only the USE_START trigger sends a non-empty body; validity fails once cancel swaps the
    // scope or the caller's valid returns false.
    val r = http.call("/manager/v1/device/entitlement:check", "POST", if (useStart) """{"trigger":"USE_START"}""" else "{}", token.value, call,
      { call === scope && valid() })
    // A 503 is still parsed because it carries the UNAVAILABLE decision; every other status must
    // be 200.
    if (r.status != 503) r.requireSuccess(200)
    val d = r.data
    d.fields("contract_version", "result", "server_now", "entitlement_revision", "known_effective_until",
      "verification_valid_until", "monitoring_enabled", "monitoring_epoch", "next_check_at", "retry_after_seconds",
      "last_confirmed_decision", "expired_since", "retention_until")
    require(d.str("contract_version") == "ABM_DEVICE_ENTITLEMENT_CHECK_V1")
    // The revision is read but its value is not kept.
    d.num("entitlement_revision")
    val decision = ManagerAccessResult.valueOf(d.str("result"))
    // Status and decision must agree: 503 if and only if the result is UNAVAILABLE.
    require((r.status == 503) == (decision == ManagerAccessResult.UNAVAILABLE))
    val serverNow = d["server_now"].timestamp()
    val anchor = ManagerTimeAnchor(serverNow, r.startedMono)
    val effective = d["known_effective_until"]?.timestamp()
    val verification = d["verification_valid_until"]?.timestamp()
    val enabled = d["monitoring_enabled"] as? Boolean ?: error("INVALID_ENABLED")
    require(enabled == (decision == ManagerAccessResult.ACTIVE))
    if (enabled) requireNotNull(verification).let {
      // Verification must lie after server now, not past known_effective_until, and at most
      // 7,200,000 ms ahead; with server now at 1,000,000 it may be at most 8,200,000.
      require(it > anchor.serverMs && effective != null && it <= effective && it - anchor.serverMs <= 2 * 60 * 60 * 1000L)
    }
    val next = d["next_check_at"]?.timestamp()
    // When enabled, next_check_at must be after server now and no later than verification expiry.
    if (enabled) require(next != null && next > anchor.serverMs && verification != null && next <= verification)
    // EXPIRED also needs an effective time, a future next check, expired_since no later than
    // server now and retention_until not before expired_since.
    if (decision == ManagerAccessResult.EXPIRED) require(effective != null && next != null &&
      next > anchor.serverMs && d["expired_since"].timestamp() <= anchor.serverMs &&
      d["retention_until"].timestamp() >= d["expired_since"].timestamp())
    if (decision == ManagerAccessResult.UNAVAILABLE) require(d.num("retry_after_seconds") > 0)
    require(d.num("monitoring_epoch") > 0)
    // retry_after_seconds becomes milliseconds, so 30 gives 30,000; a missing or non-Long value
    // gives 0.
    ManagerAccess(decision, anchor, effective, verification, next, ((d["retry_after_seconds"] as? Long ?: 0L) * 1000), d.num("monitoring_epoch"), enabled)
  }

  override fun window(token: ManagerSecret, valid: () -> Boolean, deadline: Long) = mapped {
    val call = scope
    val r = http.call("/manager/v1/device/snapshot-window", "POST", "{}", token.value, call, { call === scope && valid() }, deadline)
    r.requireSuccess(200)
    val d = r.data
    d.fields("contract_version", "snapshot_window_id", "server_now", "server_issued_at", "expires_at",
      "monitoring_epoch", "entitlement_revision", "verification_valid_until")
    require(d.str("contract_version") == "ABM_SNAPSHOT_WINDOW_V1")
    val serverNow = d["server_now"].timestamp()
    require(d["server_issued_at"].timestamp() == serverNow)
    val expires = d["expires_at"].timestamp()
    // Expiry must follow server now by at most 120,000 ms and not pass verification_valid_until;
    // with server now at 5,000 it ends by 125,000.
    require(expires > serverNow && expires - serverNow <= 120_000L &&
      expires <= d["verification_valid_until"].timestamp())
    d.num("entitlement_revision")
    ManagerSnapshotWindow(d.str("snapshot_window_id").identifier(), ManagerTimeAnchor(serverNow, r.startedMono), expires, d.num("monitoring_epoch"))
  }

  override fun snapshot(token: ManagerSecret, body: String, valid: () -> Boolean, deadline: Long) = mapped {
    val call = scope
    val r = http.call("/manager/v1/device/snapshot", "PUT", body, token.value, call, { call === scope && valid() }, deadline)
    r.requireSuccess(200)
    val d = r.data
    d.fields("contract_version", "accepted_sequence", "duplicate", "stale", "server_now")
    require(d.str("contract_version") == "ABM_ACK_V1")
    d["server_now"].timestamp()
    // Passes if duplicate is a Boolean or stale is true; a missing duplicate with stale false
    // fails as INVALID.
    require(d["duplicate"] == true || d["duplicate"] == false || d["stale"] == true)
    // Each flag is true only when its JSON value is exactly true.
    ManagerSnapshotAck(d.num("accepted_sequence"), d["duplicate"] == true, d["stale"] == true)
  }
}
