/*
 * Enforces a single commercial license activation run by checking each outgoing request and
 * incoming reply against a fixed state sequence: ARMED, CHALLENGE_SENT, ACTIVATE_READY,
 * ACTIVATE_SENT, VALIDATED, COMMITTED, COMPLETE. arm checks eligibility, writes a persistent latch
 * and returns a capability object, and withOwner runs the work under that capability. The hooks
 * before, response, validated, committed and adopted must then arrive in that order, and each one
 * rechecks both clocks and the owner. Any deviation goes through stop, which records a terminal
 * state and throws Canary58Denied. All mutable state is guarded by the instance monitor.
 */
package com.calrorex.npcmonitortest.license

class CommercialCanary58(
    private val latch: Canary58Latch,
    private val now: () -> Long,
    private val elapsed: () -> Long,
) {
    /**
     * While null, every hook returns at once. Nothing ever sets it back to null, so an instance
     * permits at most one run.
     */
    private var view: Canary58Snapshot? = null
    private var context: Canary58Context? = null
    private var busy = false
    /**
     * Created fresh in arm and compared by reference in withOwner, so only that exact object can
     * open the run.
     */
    private var ownerCapability: Any? = null
    private var ownerThread: Thread? = null
    private var started = 0L
    private var wall = 0L
    private var lastWall = 0L
    private var request: String? = null
    private var challenge: String? = null
    private var policySeen = false
    private var challengeAt = 0L
    /**
     * issued, end and validatedToken keep the first validation's values so that a repeated
     * validation can be compared against them.
     */
    private var issued: Long? = null
    private var end: Long? = null
    private var validatedToken: String? = null

    init {
        // A latch left by an earlier process means a run was already attempted.
        try {
            latch.read()?.let {
                // For example, a latch of USED2 gives used 2 and sets both attempt counters to 1.
                // USED0 or an unparsable suffix gives 0, and USED7 is clamped to 2.
                val used = it.removePrefix("USED").toIntOrNull()?.coerceIn(0, 2) ?: 0
                view = Canary58Snapshot(Canary58State.UNKNOWN, Canary58Reason.PROCESS_DEATH,
                    challengeAttempts = if (used > 0) 1 else 0,
                    activateAttempts = if (used > 1) 1 else 0,
                    pendingUnknown = true)
            }
        } catch (e: Exception) {
            // A failed latch read also latches the instance, so arm will refuse with USED.
            view = Canary58Snapshot(Canary58State.UNKNOWN, Canary58Reason.STORE, pendingUnknown = true)
        }
    }

    /**
     * Returns a copy, or null when no run was armed and no latch was found.
     */
    fun snapshot(): Canary58Snapshot? = synchronized(this) { view?.copy() }
    fun latched(): Boolean = synchronized(this) { view != null }

    // Records the first terminal reason and aborts the current operation.
    @Synchronized
    private fun stop(reason: Canary58Reason): Nothing {
        // With no snapshot yet, this builds a REFUSED one with zero attempts. When view is null,
        // view?.state is null and so not in the set, and that fresh snapshot is stored.
        val current = view ?: Canary58Snapshot(Canary58State.REFUSED, reason)
        // A terminal state is never overwritten, so the first reason wins. Otherwise the run
        // becomes UNKNOWN once any attempt is counted, and REFUSED before that.
        if (view?.state !in setOf(
                Canary58State.COMPLETE, Canary58State.UNKNOWN, Canary58State.REFUSED)) {
            view = current.copy(state = if (current.totalAttempts > 0) Canary58State.UNKNOWN
                else Canary58State.REFUSED,
                reason = reason,
                pendingUnknown = current.totalAttempts > 0)
        }
        // Always throws. The Nothing return type lets callers use stop on the right side of an
        // elvis operator.
        throw Canary58Denied()
    }

    fun arm(value: Canary58Context, preflight: Canary58Admission): Any = synchronized(this) {
        // A second arm, or a latch found in init, refuses with USED. An arm during a live ARMED
        // run therefore also terminates that run.
        if (view != null) stop(Canary58Reason.USED)
        val moment = now()
        val key = Regex("ABV2-[A-F0-9]{32}").matches(value.key)
        val token = Regex("[a-f0-9]{64}").matches(value.oldToken)
        // This is true only when the Base64 text decodes to an X.509 EC public key on a 256-bit
        // field. Any decoding error yields false.
        val ecdsa = try {
            val publicKey = java.security.KeyFactory.getInstance("EC")
                .generatePublic(java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder()
                    .decode(value.publicKey)))
            val curve = (publicKey as? java.security.interfaces.ECPublicKey)
                ?.params?.curve
            curve?.field?.fieldSize == 256
        } catch (e: Exception) {
            false
        }
        // Every condition must hold. For instance, the license must end at least 7,200,000 ms (two
        // hours) after now, and the previous session must already have ended.
        val fieldGate = key && token && ecdsa && value.licenseId.isNotEmpty() &&
            preflight.commercial && preflight.endpointCorrect && preflight.testAuthorityConfirmed &&
            preflight.existingKeystore && preflight.idle && preflight.noPending &&
            preflight.noUnknown && preflight.noCooldown && preflight.noFlight &&
            preflight.sessionExpired && value.continuity && value.ownerCurrent() &&
            value.generation >= 0L && value.activatedMs > 0L && value.activatedMs <= moment &&
            value.sessionEndMs <= moment && value.licenseEndMs - moment >= 7_200_000L
        if (!fieldGate) stop(Canary58Reason.ELIGIBILITY)
        try {
            // The latch must still be empty and the USED0 write must succeed before any run state
            // is set. A failure here leaves a REFUSED snapshot with reason STORE.
            if (latch.read() != null || !latch.write("USED0")) stop(Canary58Reason.STORE)
        } catch (e: Exception) {
            stop(Canary58Reason.STORE)
        }
        context = value
        // started and wall are a paired reading of both clocks, and clock() measures drift against
        // them.
        started = elapsed()
        wall = moment
        lastWall = moment
        ownerCapability = Any()
        view = Canary58Snapshot(Canary58State.ARMED, Canary58Reason.NONE)
        ownerCapability!!
    }

    fun <T> withOwner(capability: Any, block: () -> T): T {
        synchronized(this) {
            // busy rejects a nested or concurrent withOwner, and any state other than ARMED
            // rejects reuse after the run has moved on.
            if (capability !== ownerCapability || busy || view?.state != Canary58State.ARMED) {
                stop(Canary58Reason.OWNER)
            }
            busy = true
            ownerThread = Thread.currentThread()
        }
        // The block runs outside the lock, so hooks it triggers can take the monitor. before uses
        // ownerThread to refuse callers on other threads.
        try {
            return block()
        } catch (error: Exception) {
            synchronized(this) {
                // A failure after COMPLETE leaves the state unchanged. Otherwise it is recorded as
                // CANCELLED, and the Denied exception is swallowed so the original error
                // propagates.
                if (view?.state != Canary58State.COMPLETE) try {
                    stop(Canary58Reason.CANCELLED)
                } catch (denied: Canary58Denied) {
                }
            }
            throw error
        } finally {
            synchronized(this) {
                ownerThread = null
                busy = false
                // A block that returns normally without reaching a terminal state also ends the
                // run as CANCELLED. When the catch already stopped the run, this check skips it.
                if (view?.state != Canary58State.COMPLETE &&
                    view?.state != Canary58State.UNKNOWN &&
                    view?.state != Canary58State.REFUSED
                ) {
                    try {
                        stop(Canary58Reason.CANCELLED)
                    } catch (denied: Canary58Denied) {
                    }
                }
            }
        }
    }

    fun rejectOtherCaller(): Boolean = synchronized(this) {
        // This is true while a run exists and the caller is not the thread currently inside
        // withOwner.
        view != null && (ownerThread != Thread.currentThread() || !busy)
    }

    // Wall clock and monotonic clock must advance together within the run window.
    private fun clock() {
        val moment = now()
        val elapsedNow = elapsed()
        // For example, with wall 1,000,000 and started 0, an elapsed of 5,000 requires now between
        // 1,003,000 and 1,007,000. Elapsed time must also stay below 600,000 ms, and the wall
        // clock must never step back.
        if (moment < lastWall || elapsedNow - started < 0L ||
            elapsedNow - started >= 600_000L ||
            kotlin.math.abs(moment - wall - (elapsedNow - started)) > 2_000L
        ) {
            stop(Canary58Reason.TIME)
        }
        lastWall = moment
        // A null context, which adopted produces, also fails this check.
        if (context?.ownerCurrent?.invoke() != true) stop(Canary58Reason.OWNER)
    }

    private fun str(body: Map<String, Any?>, key: String) =
        body[key] as? String ?: stop(Canary58Reason.RESPONSE)

    // Accepts only non-negative whole numbers.
    private fun num(value: Any?) =
        (value as? Number)?.toLong()?.takeIf { it >= 0L &&
            it.toDouble() == ((value as Number).toDouble()) }
            ?: stop(Canary58Reason.RESPONSE)

    /**
     * Produces lowercase hex of the SHA-256 digest, the form that reply key_hash fields are
     * compared against.
     */
    private fun hash(bytes: ByteArray) = java.security.MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Wraps the value in double quotes after escaping backslashes and quotes, for the signed
     * message below.
     */
    private fun q(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    fun before(origin: String, path: String, body: Map<String, Any?>, bearer: String?,
        v2: Boolean, policy: String?
    ): Unit = synchronized(this) {
        if (view == null) return
        if (rejectOtherCaller()) stop(Canary58Reason.OWNER)
        clock()
        val value = context ?: stop(Canary58Reason.OWNER)
        val current = view!!
        // Requires the fixed origin, the v2 flag and no bearer token. The policy may be absent or
        // equal to the contract name.
        if (origin != "https://commercial-license.example" ||
            !v2 || bearer != null || (policy ?: "COMMERCIAL_SESSION_120M_V1") !=
            "COMMERCIAL_SESSION_120M_V1"
        ) stop(Canary58Reason.ENDPOINT)
        if (str(body, "license_key") != value.key ||
            str(body, "device_public_key") != value.publicKey
        ) stop(Canary58Reason.IDENTITY)
        val uuid = str(body, "request_id")
        // Accepts only a lowercase hyphenated UUID with version digit 1 to 5 and variant 8, 9, a
        // or b.
        if (!Regex("[a-f0-9]{8}-[a-f0-9]{4}-[1-5][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                .matches(uuid)
        ) stop(Canary58Reason.IDENTITY)
        val next = when {
            // The key set must match exactly, so an extra or missing field falls through to ORDER.
            current.state == Canary58State.ARMED && path == "/commercial/v1/challenge" &&
                body.keys == setOf("purpose", "license_key", "device_public_key", "request_id") &&
                body["purpose"] == "activate" -> {
                request = uuid
                // This reading starts the 60-second window that the activate request must meet.
                challengeAt = elapsed()
                current.copy(state = Canary58State.CHALLENGE_SENT, challengeAttempts = 1)
            }
            current.state == Canary58State.ACTIVATE_READY &&
                path == "/commercial/v1/activate" &&
                body.keys == setOf("license_key", "device_public_key", "request_id",
                    "challenge", "signature") -> {
                if (elapsed() - challengeAt !in 0L until 60_000L) stop(Canary58Reason.TIME)
                // The activate request must reuse the challenge's request_id, echo the challenge
                // text the server returned, and follow a checked challenge reply.
                if (uuid != request || str(body, "challenge") != challenge || !policySeen) {
                    stop(Canary58Reason.IDENTITY)
                }
                val publicKeyBytes = java.util.Base64.getDecoder().decode(value.publicKey)
                // The signed message is a bracketed, comma-joined list of nine elements.
                // Generation is an unquoted number and the last element is an empty string. Any
                // change in order or quoting changes the bytes, and the signature check fails.
                val fields = listOf(
                    q("AUTOBOSS_COMMERCIAL_DEVICE_V1"), q(origin), q("activate"),
                    q(hash(value.key.toByteArray())), q(hash(publicKeyBytes)), q(challenge!!),
                    q(uuid), value.generation.toString(), q(""))
                val message = fields.joinToString(",", "[", "]")
                val verified = try {
                    val key = java.security.KeyFactory.getInstance("EC")
                        .generatePublic(java.security.spec.X509EncodedKeySpec(publicKeyBytes))
                    java.security.Signature.getInstance("SHA256withECDSA").apply {
                        initVerify(key)
                        update(message.toByteArray())
                    }.verify(java.util.Base64.getDecoder().decode(str(body, "signature")))
                } catch (e: Exception) {
                    false
                }
                if (!verified) stop(Canary58Reason.IDENTITY)
                val second = current.copy(state = Canary58State.ACTIVATE_SENT, activateAttempts = 1)
                second
            }
            else -> stop(Canary58Reason.ORDER)
        }
        // This allows at most one challenge and one activate request in total.
        if (next.totalAttempts > 2) stop(Canary58Reason.ORDER)
        try {
            // The attempt count is persisted before view advances, so a restarted process sees
            // this attempt through init.
            if (!latch.write("USED${next.totalAttempts}")) stop(Canary58Reason.STORE)
        } catch (e: Exception) {
            stop(Canary58Reason.STORE)
        }
        view = next
    }

    fun response(path: String, status: Int, body: Map<String, Any?>): Unit =
        synchronized(this) {
            if (view == null) return
            clock()
            val value = context ?: stop(Canary58Reason.OWNER)
            // Any status other than 200, or an ok field that is not true, ends the run.
            if (status != 200 || body["ok"] != true) stop(Canary58Reason.RESPONSE)
            when {
                path == "/commercial/v1/challenge" &&
                    view!!.state == Canary58State.CHALLENGE_SENT -> {
                    // The challenge reply must echo the request id and bind to this license id,
                    // key hash, generation and session contract.
                    if (body["purpose"] != "activate" || body["request_id"] != request ||
                        body["audience"] !=
                        "https://commercial-license.example" ||
                        body["license_id"] != value.licenseId ||
                        body["key_hash"] != hash(value.key.toByteArray()) ||
                        num(body["generation"]) != value.generation ||
                        body["session_contract"] != "COMMERCIAL_SESSION_120M_V1"
                    ) stop(Canary58Reason.POLICY)
                    challenge = str(body, "challenge")
                    if (challenge!!.length !in 1..128) stop(Canary58Reason.RESPONSE)
                    policySeen = true
                    view = view!!.copy(state = Canary58State.ACTIVATE_READY)
                }
                // The activate reply causes no change here; its contents are checked later in
                // validated.
                path == "/commercial/v1/activate" &&
                    view!!.state == Canary58State.ACTIVATE_SENT -> Unit
                else -> stop(Canary58Reason.ORDER)
            }
        }

    fun validated(reply: CommercialWireReply, licenseExpiry: String, deadline: Long): Unit =
        synchronized(this) {
            if (view == null) return
            clock()
            val value = context ?: stop(Canary58Reason.OWNER)
            val body = reply.body
            // VALIDATED is also accepted so that validation can repeat, subject to the sameness
            // check below.
            if (view!!.state !in setOf(Canary58State.ACTIVATE_SENT, Canary58State.VALIDATED) ||
                body["operation"] != "SAME_LICENSE_SESSION" || body["state"] != "ACTIVATED" ||
                body["replayed"] != false || body["license_id"] != value.licenseId ||
                num(body["generation"]) != value.generation ||
                body["request_id"] != request
            ) stop(Canary58Reason.POLICY)
            // The timestamps are ISO-8601 instants converted to epoch milliseconds.
            val activatedAt = java.time.Instant.parse(str(body, "activated_at")).toEpochMilli()
            val licenseEnd = java.time.Instant.parse(licenseExpiry).toEpochMilli()
            val startedAt = java.time.Instant.parse(str(body, "session_issued_at")).toEpochMilli()
            val endAt = java.time.Instant.parse(str(body, "session_expires_at")).toEpochMilli()
            // For example, with issue time T and license end T+3h, the minimum is T+2h, which
            // passes. The deadline must also still lie ahead on the monotonic clock.
            if (activatedAt != value.activatedMs || licenseEnd != value.licenseEndMs ||
                body["session_contract"] != "COMMERCIAL_SESSION_120M_V1" ||
                num(body["session_ttl_ms"]) != 7_200_000L ||
                endAt != minOf(startedAt + 7_200_000L, licenseEnd) ||
                endAt - startedAt != 7_200_000L || deadline <= elapsed()
            ) stop(Canary58Reason.POLICY)
            // A repeated validation must describe exactly the same session.
            if (view!!.state == Canary58State.VALIDATED && (issued != startedAt || end != endAt ||
                    validatedToken != body["token"])
            ) stop(Canary58Reason.POLICY)
            issued = startedAt
            end = endAt
            // This token must be the one that committed later receives.
            validatedToken = str(body, "token")
            view = view!!.copy(state = Canary58State.VALIDATED,
                policy = Canary58Policy.COMMERCIAL_SESSION_120M_V1,
                effectiveDurationMs = 7_200_000L,
                issuedMs = startedAt,
                sessionEndMs = endAt,
                licenseEndMs = licenseEnd,
                advertisedTtlMs = endAt - startedAt,
                capped = endAt < startedAt + 7_200_000L,
                validated = true)
        }

    fun committed(token: String?, ok: Boolean): Unit = synchronized(this) {
        if (view == null) return
        clock()
        // The commit must report success and carry exactly the token that was validated.
        if (view!!.state != Canary58State.VALIDATED || !ok || token != validatedToken) {
            stop(Canary58Reason.COMMIT)
        }
        view = view!!.copy(state = Canary58State.COMMITTED, committed = true)
    }

    fun adopted(ok: Boolean): Unit = synchronized(this) {
        // A repeated adopted call after COMPLETE does nothing.
        if (view == null || view?.state == Canary58State.COMPLETE) return
        clock()
        if (view!!.state != Canary58State.COMMITTED || !ok) stop(Canary58Reason.ADOPTION)
        view = view!!.copy(state = Canary58State.COMPLETE, adopted = true)
        // Clearing the context makes any later hook that calls clock() stop with OWNER. stop keeps
        // the COMPLETE state unchanged.
        validatedToken = null
        context = null
    }

    fun transportFailed(): Unit = synchronized(this) {
        // Records TRANSPORT as the terminal reason but swallows the exception, so the caller
        // continues. A COMPLETE run is left untouched.
        if (view != null && view!!.state != Canary58State.COMPLETE) try {
            stop(Canary58Reason.TRANSPORT)
        } catch (denied: Canary58Denied) {
        }
    }
}
