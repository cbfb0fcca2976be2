/*
 * Runs device licensing against a remote commercial API: activation, session verification,
 * refresh, renewal and reset. Each state-changing call keeps a request marker in the pending
 * store. The marker is indexed by a SHA-256 digest of the key, and of the token too for refresh
 * and renew. The call then fetches a server challenge, signs a canonical message with the device
 * key, posts it and checks the echoed reply fields. A P: marker means the request id is reserved
 * but not yet posted, and S: means the server may have seen it, so retries go to a reconcile
 * endpoint with the same id.
 */
package com.calrorex.npcmonitortest.license

import com.calrorex.npcmonitortest.ActivationDiagnostics
import com.calrorex.npcmonitortest.ActivationFailure
import com.calrorex.npcmonitortest.ActivationStage
import com.calrorex.npcmonitortest.E4Diagnostics
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID

// Strict retry adapter: one to three ASCII digits only, accepted deltas 0..900.
fun commercialRetryAfter(raw: String?): Long? =
    raw?.takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toLongOrNull()?.takeIf { it in 0L..900L }

/**
 * init enforces that the mode flags combine only in allowed ways. expiredOnlyClock gives
 * wall-clock epoch millis that are compared with server timestamps. elapsedClock gives monotonic
 * millis, derived from nanoTime, that post stamps on every reply.
 */
class CommercialLicenseAdapter(
  private val wire: CommercialTransport,
  private val keys: CommercialDeviceKeys,
  private val pending: CommercialPendingStore,
  private val audience: String,
  private val releaseConfig: CommercialReleaseConfig? = null,
  private val earlyRenewalLab: Boolean = false,
  private val expiredOnlyV1: Boolean = false,
  private val expiredOnlyClock: () -> Long = { System.currentTimeMillis() },
  private val session120m: Boolean = false,
  private val elapsedClock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
  private val base = "/commercial/v1"
  // Outcome of one challenge round: the body for the action endpoint, plus the license id,
  // generation and policy from the challenge reply that later checks compare against the action
  // reply.
  private data class Proof(
    val body: Map<String, Any>,
    val license: String,
    val generation: Long,
    val policy: String,
  )
  // Built on first use; its posts go through post, so replies carry elapsed stamps, and its proofs
  // always use purpose activate.
  private val expiredActivation: ExpiredOnlyActivation by lazy {
    ExpiredOnlyActivation(
      wire = CommercialTransport { p, b, s -> post(p, b, s) },
      pending = pending,
      audience = audience,
      proof = { key, request, policy ->
        proof(
          key = key,
          request = request,
          purpose = "activate",
          policy = policy,
        ).let { ExpiredOnlyProof(it.body, it.license, it.generation, it.policy) }
      },
      now = expiredOnlyClock,
      session120m = session120m,
    )
  }

  private val savedRecovery: CommercialSavedSessionRecovery by lazy {
    CommercialSavedSessionRecovery(pending, expiredOnlyClock)
  }

  // Rejects expiredOnlyV1 together with earlyRenewalLab, and earlyRenewalLab together with a
  // releaseConfig, by throwing IllegalArgumentException from the constructor.
  init {
    require(!(expiredOnlyV1 && earlyRenewalLab))
    require(!(earlyRenewalLab && releaseConfig != null))
    // With a releaseConfig, that config must be valid and name this exact audience. Otherwise the
    // audience must be an https URI made of a bare host. A port fails because rawAuthority then
    // differs from host, a trailing slash fails because rawPath is non-empty, and a URI parse
    // error counts as false.
    require(
      releaseConfig?.let { it.valid() && audience == it.audience } ?: runCatching {
        val u = URI(audience)
        u.scheme == "https" && u.host != null && u.rawAuthority == u.host &&
          u.rawPath.isNullOrEmpty() && u.rawQuery == null && u.rawFragment == null
      }.getOrDefault(false),
    )
  }

  // With a releaseConfig, non-commercial input throws and legacy is never called; without one,
  // CommercialRouting picks the branch.
  fun <T> dispatch(input: String, commercial: () -> T, legacy: () -> T): T =
    if (releaseConfig != null) { require(releaseConfig.family(input) == CommercialKeyFamily.COMMERCIAL)
      commercial() } else CommercialRouting.dispatch(input, commercial, legacy)

  // Lowercase hex, so always 64 characters; it feeds store index names, the public key hash and
  // the key_hash the server must echo.
  private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    .joinToString("") { "%02x".format(it) }

  private fun digest(s: String) = sha(s.toByteArray(Charsets.UTF_8))

  // Throws IllegalArgumentException for any non-commercial family; callers either map that to
  // INVALID_LICENSE_KEY or let their outer catch handle it.
  private fun key(input: String): String {
    val k = CommercialRouting.normalize(input)
    val family = releaseConfig?.family(k) ?: CommercialRouting.family(k)
    require(family == CommercialKeyFamily.COMMERCIAL)
    return k
  }

  // UUID.fromString also accepts uppercase or shortened groups, so the round-trip comparison
  // admits only the canonical lowercase form that is stored and signed.
  private fun id(value: String): String {
    val parsed = UUID.fromString(value)
    require(parsed.toString() == value)
    return value
  }

  // Backslashes are escaped first, so the backslashes inserted later for quotes and control
  // characters are not doubled again.
  private fun quoted(s: String) = "\"" + s
    .replace("\\", "\\\\")
    .replace("\"", "\\\"")
    .replace("\n", "\\n")
    .replace("\r", "\\r")
    .replace("\t", "\\t") + "\""

  private fun number(x: Any?): Long {
    require(x is Number)
    val n = x.toLong()
    require(n >= 0 && n <= 9_000_000_000_000_000L && x.toDouble() == n.toDouble())
    return n
  }

  // A 429 status wins over any body code; otherwise the body's code passes only if it is 1 to 64
  // uppercase letters or underscores.
  private fun error(reply: CommercialWireReply): String = when {
    reply.status == 429 -> "RATE_LIMITED"
    (reply.body["error"] as? String)?.matches(Regex("[A-Z_]{1,64}")) == true ->
      reply.body["error"] as String
    else -> "INVALID_RESPONSE"
  }

  private fun post(
    path: String,
    body: Map<String, Any?>,
    bearer: String?,
    policy: String? = null,
  ): CommercialWireReply {
    // Reading the clock before the call lets result measure session deadlines from the moment of
    // sending, not of arrival.
    val sent = elapsedClock()
    val reply = wire.postWithPolicy(path, body, bearer, policy)
    return CommercialWireReply(
      status = reply.status,
      body = reply.body,
      retryAfterSeconds = reply.retryAfterSeconds,
      sentElapsed = sent,
      receivedElapsed = elapsedClock(),
    )
  }

  // Any check or cast failure here throws before the action is posted, and each caller's catch
  // turns that into a failed result.
  private fun proof(
    key: String,
    request: String,
    purpose: String,
    token: String? = null,
    policy: String? = null,
  ): Proof {
    val publicKey = ActivationDiagnostics.observe(ActivationFailure.KEYSTORE) {
      keys.publicKeyBase64()
    }
    ActivationDiagnostics.stage(ActivationStage.PUBLIC_KEY_READY)
    // The hash is taken over the decoded key bytes, so it is independent of the Base64 text.
    val publicKeyHash = sha(Base64.getDecoder().decode(publicKey))
    val reply = post(
      "$base/challenge",
      mapOf(
        "purpose" to purpose,
        "license_key" to key,
        "device_public_key" to publicKey,
        "request_id" to request,
      ),
      token,
      policy,
    )
    // Challenge failures surface as CommercialApiFailure carrying status and Retry-After, which
    // refresh, renew and verify map to results.
    if (reply.status != 200 || reply.body["ok"] != true)
      throw CommercialApiFailure(error(reply), reply.status, reply.retryAfterSeconds)
    val b = reply.body
    // The reply must echo this exact audience, purpose, request id and key digest, binding the
    // challenge to this request.
    check(b["audience"] == audience && b["purpose"] == purpose &&
      b["request_id"] == request && b["key_hash"] == digest(key))
    val generation = number(b["generation"])
    val challenge = b["challenge"] as String
    val licenseId = b["license_id"] as String
    check(challenge.length <= 128 && licenseId.matches(Regex("[A-Za-z0-9._:-]{1,120}")))
    // Without a token the last element is an empty quoted string, so activate proofs never match
    // token-bound proofs in that slot.
    val tokenHash = token?.let(::digest).orEmpty()
    // The signature covers this exact string, so field order or quoting cannot change without
    // changing what is signed. Generation is the only unquoted element: 7 is written as 7, not
    // "7".
    val canonical = listOf(
      quoted("AUTOBOSS_COMMERCIAL_DEVICE_V1"), quoted(audience), quoted(purpose),
      quoted(digest(key)), quoted(publicKeyHash), quoted(challenge), quoted(request),
      generation.toString(), quoted(tokenHash),
    ).joinToString(",", "[", "]")
    val signature = keys.signMessage(canonical)
    return Proof(
      body = mapOf(
        "license_key" to key,
        "device_public_key" to publicKey,
        "request_id" to request,
        "challenge" to challenge,
        "signature" to signature,
      ),
      license = licenseId,
      generation = generation,
      policy = CommercialSessionPolicy.selected(b, session120m),
    )
  }

  private fun result(r: CommercialWireReply, license: String, verify: Boolean = false) =
    E4Diagnostics.parse(r.status) {
    // Anything other than status 200 with ok true becomes a failed result, and status 500 or above
    // is flagged ambiguous because the server may have acted.
    if (r.status == 200 && r.body["ok"] == true) {
      val b = r.body
      check(
        b["contract_version"] == "COMMERCIAL_ACTIVATION_V1" &&
          b["license_id"] == license && b["subject"] == "lic:$license",
      )
      val expires = b["license_expires_at"] as String
      val activated = b["activated_at"] as String
      val sessionExpires = b["session_expires_at"] as String
      val days = number(b["duration_days"])
      // Expiry must equal activation plus whole days: activation at midnight with 30 days needs an
      // expiry exactly 2,592,000,000 ms later, and one second off fails. The session must also end
      // no later than the license and, outside the lab mode, lie in the future.
      check(days in listOf(30L, 90L, 180L) &&
        Instant.parse(expires).toEpochMilli() == Instant.parse(activated).toEpochMilli() + days * 86_400_000L &&
        Instant.parse(sessionExpires) <= Instant.parse(expires) &&
        (earlyRenewalLab || Instant.parse(sessionExpires) > Instant.now()))
      // A verify reply must also say valid, and no token is read from it.
      check(!verify || b["valid"] == true)
      // When the server falls back to the legacy policy, the session must end within 1 to 300,000
      // ms of the local wall clock.
      if (session120m && CommercialSessionPolicy.selected(b, true) ==
        "LEGACY_SESSION_300S"
      ) {
        val legacyMillis = Instant.parse(sessionExpires).toEpochMilli() - expiredOnlyClock()
        check(legacyMillis in 1L..300_000L)
      }
      val token = if (verify) null else (b["token"] as String).also {
        check(it.matches(Regex("[a-f0-9]{64}")))
      }
      val e2Timing = if (earlyRenewalLab) E2SessionTiming.parse(b) else null
      // The policy's own deadline is used when it gives one. Otherwise the deadline is the send
      // time plus the remaining session, capped at 300,000 ms and floored at 0. Sent at elapsed
      // 10,000 with 120,000 ms left gives 130,000; with 900,000 ms left it gives 310,000.
      val sessionDeadline = if (session120m) {
        CommercialSessionPolicy.deadline(r, true, expires) ?: r.sentElapsed?.plus(
          minOf(
            300_000L,
            Instant.parse(sessionExpires).toEpochMilli() - expiredOnlyClock(),
          ).coerceAtLeast(0L),
        )
      } else {
        null
      }
      CommercialDeviceResult(
        ok = true,
        token = token,
        licenseExpiresAt = expires,
        sessionExpiresAt = sessionExpires,
        activatedAt = activated,
        e2Timing = e2Timing,
        authorizationDeadlineElapsed = sessionDeadline,
        sessionPolicy = CommercialSessionPolicy.selected(b, session120m),
        serverGeneration = b["generation"]?.let { number(it) },
      )
    } else CommercialDeviceResult(
      false, error = error(r), outcomeUnknown = r.status >= 500, httpStatus = r.status,
      retryAfterSeconds = r.retryAfterSeconds,
    )
    }

  fun hasPendingExpiredOnly(): Boolean =
    expiredOnlyV1 && expiredActivation.hasPending()

  fun acknowledgeExpiredOnly(input: String, metadata: ExpiredOnlyMetadata): Boolean =
    expiredOnlyV1 && expiredActivation.acknowledge(key(input), metadata)

  fun activate(input: String): CommercialDeviceResult {
    // Saved-session release mode wraps each activation in savedRecovery.attempt.
    if (expiredOnlyV1 && releaseConfig != null) return savedRecovery.attempt {
      activateRoute(input)
    }
    return activateRoute(input)
  }

  private fun activateRoute(input: String): CommercialDeviceResult {
    // A legacy activate marker under the same index blocks this flow, and a store read error is
    // reported as ambiguous rather than thrown.
    if (expiredOnlyV1) {
      val key = runCatching { key(input) }.getOrElse {
        return CommercialDeviceResult(
          false, "INVALID_LICENSE_KEY",
        )
      }
      val pendingIndex = runCatching { pending.read("activate:${digest(key)}") }
        .getOrElse {
          return CommercialDeviceResult(
            false,
            "LOCAL_REQUEST_STORE_FAILED",
            outcomeUnknown = true,
          )
        }
      if (pendingIndex != null) return CommercialDeviceResult(
        false, "PENDING_LEGACY_ACTIVATION_EXISTS", outcomeUnknown = true,
      )
      return expiredActivation.activate(key)
    }
    return activateInternal(input, allowRecoveredSession = true)
  }

  // The marker goes from none to P: to S: to cleared, so a crash at any point leaves enough state
  // to reconcile instead of activating twice.
  private fun activateInternal(
    input: String,
    allowRecoveredSession: Boolean,
  ): CommercialDeviceResult {
    // Set once the activation request may have reached the server.
    var submitted = false
    try {
      val key = ActivationDiagnostics.observe(ActivationFailure.KEY_FORMAT) { key(input) }
      val index = "activate:${digest(key)}"
      val existing = ActivationDiagnostics.observe(ActivationFailure.PENDING_STORE) {
        pending.read(index)
      }
      // A stored id is reused so retries sign the same request id; a new id is persisted as P:
      // before any network call.
      val request = existing ?: "P:${UUID.randomUUID()}".also {
        ActivationDiagnostics.observe(ActivationFailure.PENDING_STORE) {
          check(pending.write(index, it)) { "LOCAL_REQUEST_STORE_FAILED" }
        }
      }
      val sent = ActivationDiagnostics.observe(ActivationFailure.PENDING_STORE) {
        // A marker without a known prefix, or with a non-canonical id, throws and becomes
        // RESULT_UNKNOWN.
        check(request.startsWith("P:") || request.startsWith("S:"))
        id(request.substring(2))
      }
      ActivationDiagnostics.stage(ActivationStage.PENDING_READY)
      val proof = proof(key, sent, "activate")
      // S: means an earlier activate may have reached the server, so it reconciles instead of
      // posting again.
      if (request.startsWith("S:")) {
        val reply = post("$base/activation/reconcile", proof.body, null)
        // The server holds the activation but no session, so the marker is cleared and activation
        // is retried once. allowRecoveredSession set to false stops a second reconcile from
        // recursing.
        if (reply.status == 200 && reply.body["state"] == "ACTIVATED_SESSION_REQUIRED") {
          check(
            reply.body["license_id"] == proof.license &&
              reply.body["subject"] == "lic:${proof.license}",
          )
          if (!allowRecoveredSession) return CommercialDeviceResult(
            false,
            "SESSION_REQUIRED",
            outcomeUnknown = true,
          )
          // Free the pending slot before the fresh activation attempt.
          check(pending.write(index, null))
          val verified = activateInternal(key, allowRecoveredSession = false)
          return if (!verified.ok) verified else {
            // The fresh activation must report the same activation and expiry times that reconcile
            // returned.
            check(
              verified.activatedAt == reply.body["activated_at"] &&
                verified.licenseExpiresAt == reply.body["license_expires_at"],
            )
            verified
          }
        }
        // Any other reconcile reply leaves the S: marker in place and is reported as ambiguous.
        return CommercialDeviceResult(
          false, error(reply), outcomeUnknown = true,
        )
      }
      // Switching to S: before posting means a crash after this point leads the next call to
      // reconcile.
      ActivationDiagnostics.observe(ActivationFailure.PENDING_STORE) {
        check(pending.write(index, "S:$sent")) { "LOCAL_REQUEST_STORE_FAILED" }
      }
      submitted = true
      val reply = post("$base/activate", proof.body, null)
      return result(reply, proof.license).also {
        // Success or a 4xx rejection settles the request, so the marker is cleared; on 5xx or a
        // thrown check it stays S:.
        if (it.ok || reply.status in 400..499) check(pending.write(index, null))
      }
    } catch (e: Exception) {
      // The marker is re-read from the raw input because key itself may have thrown before being
      // assigned.
      return CommercialDeviceResult(
        false, "RESULT_UNKNOWN", outcomeUnknown =
          submitted ||
            runCatching {
              pending.read("activate:${digest(CommercialRouting.normalize(input))}")
                ?.startsWith("S:") == true
            }.getOrDefault(false),
      )
    }
  }

  // Indexing by both key and old token gives each token its own refresh marker.
  private fun refreshIndex(key: String, token: String) = "refresh:${digest(key)}:${digest(token)}"

  // Verify uses a fresh random id and stores no marker, so repeating it leaves nothing to
  // reconcile.
  private fun verifyOnce(key: String, token: String): CommercialDeviceResult {
    val proof = proof(key, UUID.randomUUID().toString(), "verify", token)
    val result = result(post("$base/verify", proof.body, token), proof.license, true)
    if (earlyRenewalLab && result.ok) check(result.e2Timing?.generation == proof.generation)
    if (result.ok && session120m) check(result.serverGeneration == proof.generation)
    return result
  }

  // Same P:/S: protocol as activation, but the marker is never cleared here; acknowledgeRefresh
  // clears it after the caller stores the new token.
  private fun refresh(key: String, oldToken: String): CommercialDeviceResult {
    val index = refreshIndex(key, oldToken)
    // Set once the refresh request may have reached the server.
    var submitted = false
    try {
      val old = pending.read(index) ?: "P:${UUID.randomUUID()}".also {
        check(pending.write(index, it))
      }
      check(old.startsWith("P:") || old.startsWith("S:"))
      val sent = id(old.substring(2))
      val proof = proof(key, sent, "refresh", oldToken)
      val recoveredPending = old.startsWith("S:")
      // A recovered S: marker short-circuits the check and is not rewritten.
      check(recoveredPending || pending.write(index, "S:$sent"))
      submitted = true
      val reply = post(
        "$base/session/refresh${if (recoveredPending) "/reconcile" else ""}",
        proof.body,
        oldToken,
      )
      return if (reply.status == 200 && reply.body["ok"] == true) {
        check(reply.body["state"] == "SESSION_REFRESHED")
        val result = result(reply, proof.license)
        check(result.ok && result.token != null)
        // The new token must differ from the old one, and the generation must match the
        // challenge's.
        check(reply.body["generation"]?.let(::number) == proof.generation &&
          reply.body["replayed"] is Boolean && result.token != oldToken)
        result
      } else {
        // By now the marker is S:, so every non-success reply is ambiguous.
        CommercialDeviceResult(
          false, error(reply), outcomeUnknown = true,
          httpStatus = reply.status, retryAfterSeconds = reply.retryAfterSeconds,
        )
      }
    } catch (failure: CommercialApiFailure) {
      val code = failure.code
      // A challenge failure is ambiguous if the marker reads as S:, if the store read fails (which
      // defaults to true) or if the status is 5xx.
      return CommercialDeviceResult(
        false, code, outcomeUnknown = runCatching {
          pending.read(refreshIndex(key, oldToken))?.startsWith("S:") == true
        }.getOrDefault(true) || failure.status >= 500,
        httpStatus = failure.status, retryAfterSeconds = failure.retryAfterSeconds,
      )
    } catch (failure: CommercialNetworkFailure) {
      // Before submission a network failure is a plain NETWORK_UNAVAILABLE, and only after it is
      // the outcome unknown.
      return CommercialDeviceResult(
        false,
        if (submitted) "REFRESH_OUTCOME_UNKNOWN" else "NETWORK_UNAVAILABLE",
        outcomeUnknown = submitted,
      )
    } catch (e: IOException) {
      return CommercialDeviceResult(
        false,
        if (submitted) "REFRESH_OUTCOME_UNKNOWN" else "NETWORK_UNAVAILABLE",
        outcomeUnknown = submitted,
      )
    } catch (e: Exception) {
      return CommercialDeviceResult(
        false,
        if (submitted) "REFRESH_OUTCOME_UNKNOWN" else "INVALID_RESPONSE",
        outcomeUnknown = submitted,
      )
    }
  }

  // Until this runs, verify with the old token finds the marker and goes straight to refresh or
  // reconcile.
  fun acknowledgeRefresh(input: String, oldToken: String): Boolean =
    pending.write(refreshIndex(key(input), oldToken), null)

  fun verifySaved(
    input: String,
    token: String,
    sessionExpiry: String?,
    licenseExpiry: String?,
    forceRestoration: Boolean = false,
  ): CommercialDeviceResult = if (expiredOnlyV1 && releaseConfig != null) {
    // A pending expired-only activation takes priority over verifying the saved token.
    if (expiredActivation.hasPending()) savedRecovery.attempt { activateRoute(input) }
    else savedRecovery.run(
    sessionExpiry,
    licenseExpiry,
    { verify(input, token) },
    { activate(input) },
    forceRestoration,
  )
  } else verify(input, token)

  // Synchronized with renew, so the marker reads and writes for one adapter never interleave.
  @Synchronized
  fun verify(input: String, token: String): CommercialDeviceResult {
    try {
      val key = key(input)
      require(token.matches(Regex("[a-f0-9]{64}")))
      // An existing renew marker is resolved first. If renewal reports SESSION_EXPIRED while its
      // marker is still P:, nothing was sent, so refresh takes over. An S: marker returns the
      // renew error unchanged.
      if (earlyRenewalLab && pending.read(renewIndex(key, token)) != null) {
        val renewed = renew(key, token)
        return if (renewed.error != "SESSION_EXPIRED") renewed else {
          val old = pending.read(renewIndex(key, token))
          if (old?.startsWith("P:") == true) refresh(key, token) else renewed
        }
      }
      if (expiredOnlyV1 && releaseConfig != null) {
        // Saved-session mode verifies without the refresh path.
        return verifyOnce(key, token)
      }
      // An outstanding refresh marker is resolved before any new verify.
      if (pending.read(refreshIndex(key, token)) != null) {
        return refresh(key, token)
      }
      // SESSION_EXPIRED can arrive either as a thrown challenge failure or as a verify result
      // error, and both lead to refresh.
      val verified = runCatching { verifyOnce(key, token) }.getOrElse {
        if (
          it is CommercialApiFailure &&
            it.code == "SESSION_EXPIRED"
        ) return refresh(key, token)
        throw it
      }
      return if (verified.error != "SESSION_EXPIRED") verified else refresh(key, token)
    } catch (failure: CommercialApiFailure) {
      val code = failure.code
      return CommercialDeviceResult(
        false, code, outcomeUnknown = failure.status >= 500,
        httpStatus = failure.status, retryAfterSeconds = failure.retryAfterSeconds,
      )
    } catch (failure: CommercialNetworkFailure) {
      return CommercialDeviceResult(false, "NETWORK_UNAVAILABLE")
    } catch (e: IOException) {
      return CommercialDeviceResult(false, "NETWORK_UNAVAILABLE")
    } catch (e: Exception) {
      return CommercialDeviceResult(false, "INVALID_RESPONSE")
    }
  }

  // The renew index has a prefix separate from refresh, so the two flows never share a marker.
  private fun renewIndex(key: String, token: String) = "e2-renew:${digest(key)}:${digest(token)}"

  @Synchronized
  fun renew(input: String, oldToken: String): CommercialDeviceResult {
    if (!earlyRenewalLab) return CommercialDeviceResult(
      false, "E2_LAB_DISABLED",
    )
    val key = runCatching {
      key(input)
    }.getOrElse { return CommercialDeviceResult(
      false, "INVALID_LICENSE_KEY",
    ) }
    val index = renewIndex(key, oldToken)
    // Set once the renew request may have reached the server.
    var submitted = false
    try {
      require(oldToken.matches(Regex("[a-f0-9]{64}")))
      // Same marker protocol as refresh: a new id is reserved as P: and switched to S: just before
      // posting; acknowledgeRenew clears it.
      val old = pending.read(index) ?: "P:${UUID.randomUUID()}".also { check(pending.write(index, it)) }
      check(old.startsWith("P:") || old.startsWith("S:"))
      val sent = id(old.substring(2))
      val recovered = old.startsWith("S:")
      val proof = proof(key, sent, "renew", oldToken)
      check(recovered || pending.write(index, "S:$sent"))
      submitted = true
      val reply = post(
        "$base/session/renew${if (recovered) "/reconcile" else ""}",
        proof.body,
        oldToken,
      )
      return if (reply.status == 200 && reply.body["ok"] == true) {
        check(
          reply.body["state"] == "SESSION_RENEWED" &&
            reply.body["replayed"] is Boolean,
        )
        result(reply, proof.license).also {
          // The renewed token must be new, and its timing generation must match the challenge's.
          check(
            it.ok &&
              it.token != null &&
              it.token != oldToken &&
              it.e2Timing?.generation == proof.generation,
          )
        }
      } else CommercialDeviceResult(
        false, error(reply), outcomeUnknown = true,
        httpStatus = reply.status, retryAfterSeconds = reply.retryAfterSeconds,
      )
    } catch (failure: CommercialApiFailure) {
      return CommercialDeviceResult(
        false,
        failure.code,
        outcomeUnknown =
          runCatching { pending.read(index)?.startsWith("S:") == true }
            .getOrDefault(true) || failure.status >= 500,
        httpStatus = failure.status,
        retryAfterSeconds = failure.retryAfterSeconds,
      )
    } catch (failure: Exception) {
      // Any other failure is ambiguous once submitted, or whenever the marker cannot be read.
      return CommercialDeviceResult(
        false,
        "RENEW_OUTCOME_UNKNOWN",
        // An unreadable marker is treated as possibly submitted.
        outcomeUnknown = submitted || runCatching {
          pending.read(index)?.startsWith("S:") == true
        }.getOrDefault(true),
      )
    }
  }

  // Store errors read as false here, unlike inside renew.
  fun hasSubmittedRenew(input: String, oldToken: String): Boolean =
    earlyRenewalLab && runCatching {
      pending.read(renewIndex(key(input), oldToken))?.startsWith("S:") == true
    }.getOrDefault(false)

  fun acknowledgeRenew(input: String, oldToken: String): Boolean =
    earlyRenewalLab && pending.write(renewIndex(key(input), oldToken), null)

  // The caller supplies requestId, so retries reuse it. A bare S marker is written before every
  // post, and a prior S routes to /reset/reconcile.
  fun reset(input: String, codeInput: String, requestId: String): CommercialResetResult = try {
    val key = key(input)
    val code = codeInput.trim().uppercase(Locale.ROOT)
    // Exactly six characters from the listed alphabet after trimming and uppercasing.
    require(code.matches(Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{6}")))
    val sent = id(requestId)
    val index = "reset:${digest(key)}:$sent"
    val recovered = pending.read(index) == "S"
    check(pending.write(index, "S")) { "LOCAL_REQUEST_STORE_FAILED" }
    val reply = post(
      "$base${if (recovered) "/reset/reconcile" else "/reset"}",
      mapOf("license_key" to key, "recovery_code" to code, "request_id" to sent),
      null,
    )
    if (reply.status == 200 && reply.body["ok"] == true) {
      val remaining = number(reply.body["reset_remaining"])
      // The server must report at most 2 resets left.
      check(remaining <= 2)
      CommercialResetResult(
        true,
        remaining = remaining.toInt(),
        nextAvailableAt = reply.body["next_reset_available_at"] as? String,
        refreshAt = reply.body["quota_refresh_at"] as? String,
      ).also {
        // Parsing only validates the timestamps; a malformed one throws and becomes
        // RESULT_UNKNOWN.
        it.nextAvailableAt?.let(Instant::parse)
        it.refreshAt?.let(Instant::parse)
      }
    } else {
      // A 4xx response clears the marker, while 5xx keeps it so the next call reconciles.
      if (reply.status in 400..499) check(pending.write(index, null))
      // On 429 these two body codes are kept instead of being collapsed into RATE_LIMITED.
      val error = if (
        reply.status == 429 &&
        reply.body["error"] in setOf("RESET_LIMIT_REACHED", "RESET_RATE_LIMITED")
      ) reply.body["error"] as String else error(reply)
      CommercialResetResult(false, error, outcomeUnknown = reply.status >= 500)
    }
  } catch (e: Exception) {
    // Every exception, including bad input, is reported as ambiguous.
    CommercialResetResult(false, "RESULT_UNKNOWN", outcomeUnknown = true)
  }
}
