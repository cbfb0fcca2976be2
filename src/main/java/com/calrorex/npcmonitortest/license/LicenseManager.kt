/*
 * Manages the device's license session, which is kept in a private SharedPreferences file:
 * activating a key, re-verifying the saved token, renewing it on the LAB path, and clearing it.
 * Each key is routed by its family. Commercial keys go through a lazily created runtime adapter
 * while holding a shared session lock. Legacy keys use a challenge, sign and verify exchange
 * between LicenseApi and the device key held by LicenseCrypto. Successful replies are written back
 * with commit, and a failed commit sets a store-blocked flag; while a flag is set, later activate
 * and verify calls return the store-failure result instead of contacting the server.
 */
package com.calrorex.npcmonitortest.license

import android.content.Context
import android.os.SystemClock
import com.calrorex.npcmonitortest.ActivationDiagnostics
import com.calrorex.npcmonitortest.ActivationFailure
import com.calrorex.npcmonitortest.CaptureSessionState
import com.calrorex.npcmonitortest.E2Authorization
import com.calrorex.npcmonitortest.E4Diagnostics
import com.calrorex.npcmonitortest.E4EventKind
import com.calrorex.npcmonitortest.E4Reason
import com.calrorex.npcmonitortest.E4Telemetry
import com.calrorex.npcmonitortest.E4VerifyOrigin
import com.calrorex.npcmonitortest.MonitorAuthorization
import com.calrorex.npcmonitortest.OverlayService
import com.calrorex.npcmonitortest.ScreenCaptureService
import java.io.IOException
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.time.Instant

/**
 * Keeps only the application context, so the manager does not hold on to the caller's context.
 */
class LicenseManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Kotlin runs initializers and init blocks in declaration order, so the canary runtime is
     * attached before crypto and api are constructed.
     */
    init {
        CommercialCanaryRuntime.attach(appContext)
    }
    private val crypto = LicenseCrypto(appContext)
    private val api = LicenseApi()
    /**
     * Created on first access, and the value is cached even when it is null. Callers treat a null
     * value as an unavailable commercial backend.
     */
    private val commercial by lazy { CommercialAndroidRuntime.create(appContext) }
    /**
     * Builds a lowercase hex SHA-256 of session fingerprint, public key, session generation
     * (default -1) and policy (default "LEGACY_SESSION_300S"), joined by colons. Any change to the
     * token, key, device key, generation or policy yields a different value, so callers compare it
     * before and after a write. It returns an empty string when there is no session, no public
     * key, or any exception.
     */
    internal fun verificationIdentity(): String = runCatching {
        val session = sessionFingerprint()
        // The public key is only looked up when a saved session exists; otherwise the function
        // returns early with an empty string.
        val publicKey = if (session.isNotEmpty()) crypto.currentPublicKeyBase64() else null
        if (publicKey == null) return ""
        MessageDigest.getInstance("SHA-256")
            .digest((session + ":" + publicKey + ":" +
                prefs.getLong("commercial_session_generation", -1) + ":" +
                prefs.getString("commercial_session_policy", "LEGACY_SESSION_300S"))
                .toByteArray()).joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    internal fun canaryAdmission(
        owner: E2Authorization
    ): Canary58Admission {
        val now = System.currentTimeMillis()
        val pending = AndroidCommercialPendingStore(appContext)
        val activated = runCatching {
            // A missing or unparsable activation time becomes 0, which makes knownSession false.
            Instant.parse(prefs.getString("eo_activated_at", null)).toEpochMilli()
        }.getOrDefault(0L)
        val fullExpiry = runCatching {
            Instant.parse(savedExpiresAt()).toEpochMilli()
        }.getOrDefault(0L)
        // A missing session expiry becomes Long.MAX_VALUE, so the final "expired" argument stays
        // false.
        val sessionExpiry = runCatching {
            Instant.parse(prefs.getString("session_expires_at", null)).toEpochMilli()
        }.getOrDefault(Long.MAX_VALUE)
        // No stored cooldown gives 0, which passes cooldown <= now. A read or parse failure gives
        // Long.MAX_VALUE, which always fails that check.
        val cooldown = runCatching { pending.read(CHALLENGE_COOLDOWN)?.toLong() ?: 0L }
            .getOrDefault(Long.MAX_VALUE)
        // True when the pending store holds no keys besides the cooldown and the used marker; an
        // empty store also yields true. A read error yields false.
        val slotState = runCatching {
            appContext.getSharedPreferences("autoboss_commercial_pending_v1", Context.MODE_PRIVATE)
                .all.keys.all {
                    it == CHALLENGE_COOLDOWN || it == "commercial:canary58:used"
                }
        }.getOrDefault(false)
        // Requires at least two hours of license left: for example, expiry at now + 7,200,000 ms
        // passes, and one millisecond less fails. The generation check uses different defaults (-1
        // and -2), so two missing values never count as equal.
        val knownSession = owner.isCurrent() && CommercialCanaryRuntime
            .knowsIdentity(verificationIdentity()) && activated > 0L &&
            fullExpiry - now >= 2 * 60 * 60_000L &&
            prefs.getLong("commercial_session_generation", -1) ==
                prefs.getLong("eo_generation", -2) &&
            crypto.currentPublicKeyBase64() != null
        // Capture counts as idle only when there is no overlay instance, no capture resources and
        // no ready capture session.
        val captureIdle = OverlayService.activeInstance == null &&
            !ScreenCaptureService.hasCaptureResources() && !CaptureSessionState.isReady()
        val storeOpen = !CommercialAndroidRuntime.expiredStoreBlocked &&
            !CommercialCanaryRuntime.latched()
        // The first three arguments are fixed. The last one is true once the stored session expiry
        // is at or before now.
        return Canary58Admission(true, true, false,
            knownSession, captureIdle, slotState, storeOpen,
            cooldown <= now, CommercialCanaryRuntime.noFlight(),
            sessionExpiry <= now)
    }

    /**
     * Produces a lowercase hex SHA-256 of "key\ntoken", or an empty string if either is missing.
     * It serves as a before/after snapshot for expired-only adoption and as input to
     * verificationIdentity.
     */
    internal fun sessionFingerprint(): String {
        val token = prefs.getString(KEY_TOKEN, null) ?: return ""
        val key = prefs.getString(KEY_KEY, null) ?: return ""
        return MessageDigest.getInstance("SHA-256")
            .digest("$key\n$token".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * A missing key is classified as the empty string, so the answer depends on how family treats
     * "".
     */
    internal fun hasCommercialSession(): Boolean {
        val key = prefs.getString(KEY_KEY, "").orEmpty()
        return CommercialAndroidRuntime.family(key) == CommercialKeyFamily.COMMERCIAL
    }

    /**
     * True only when both token and key are stored and non-blank.
     */
    fun hasSavedSession(): Boolean = !prefs.getString(KEY_TOKEN, null).isNullOrBlank() && !prefs.getString(KEY_KEY, null).isNullOrBlank()

    /**
     * Prefers the newer expiry key and falls back to the legacy one.
     */
    fun savedExpiresAt(): String? = prefs.getString(KEY_LICENSE_EXPIRES_AT, null) ?: prefs.getString(KEY_LEGACY_EXPIRES_AT, null)

    fun activate(keyInput: String): LicenseResult = activate(keyInput, null)

    /**
     * Runs inside licenseOperation and activation diagnostics, with LicenseResult::ok given as the
     * success test.
     */
    internal fun activate(
        keyInput: String,
        owner: E2Authorization? = null
    ): LicenseResult = CommercialCanaryRuntime.licenseOperation {
        ActivationDiagnostics.activation(LicenseResult::ok) {
            activateInternal(keyInput, owner)
        }
    }

    private fun activateInternal(
        keyInput: String,
        owner: E2Authorization?
    ): LicenseResult {
        // && binds tighter than ||, so activation is blocked when the expired-only store failed,
        // or when LAB is enabled and the LAB store failed.
        if (CommercialAndroidRuntime.expiredStoreBlocked ||
            CommercialAndroidRuntime.earlyRenewalLabEnabled() &&
            CommercialAndroidRuntime.e2StoreBlocked
        ) {
            ActivationDiagnostics.failure(ActivationFailure.PENDING_STORE)
            return e2StoreFailure()
        }
        // For example, " ab-1 " becomes "AB-1". A blank key throws IllegalArgumentException from
        // require instead of returning a LicenseResult.
        val key = keyInput.trim().uppercase()
        require(key.isNotBlank()) { "Bạn chưa nhập key bản quyền." }
        return when (CommercialAndroidRuntime.family(key)) {
            CommercialKeyFamily.INVALID -> {
                ActivationDiagnostics.failure(ActivationFailure.KEY_FORMAT)
                CommercialAndroidRuntime.invalid()
            }
            // The same lock guards verification and renewal, so the reads and writes of these
            // prefs on all three paths never interleave.
            CommercialKeyFamily.COMMERCIAL -> synchronized(CommercialAndroidRuntime.sessionLock) {
                // The runtime is read through the diagnostics observer; a null runtime is recorded
                // as a CONFIG failure.
                val runtime = ActivationDiagnostics.observe(ActivationFailure.CONFIG) { commercial } ?: run {
                    ActivationDiagnostics.failure(ActivationFailure.CONFIG)
                    return@synchronized CommercialAndroidRuntime.unavailable()
                }
                // Snapshots the device key and the session fingerprint before any network call, so
                // changes made during the call can be detected.
                val identity = crypto.publicKeyBase64()
                val prior = sessionFingerprint()
                val storedRequest = prefs.getString("eo_request_id", null)
                // If an expired-only request is already stored for this same key and the runtime
                // acknowledges it, no new activation is sent and the saved session is re-verified
                // instead.
                if (storedRequest != null && prefs.getString(KEY_KEY, null) == key &&
                    runtime.acknowledgeExpiredOnly(key, ExpiredOnlyMetadata(
                    prefs.getString("eo_root_id", null).orEmpty(), storedRequest,
                    prefs.getString("eo_license_id", null).orEmpty(),
                    prefs.getLong("eo_generation", -1),
                    prefs.getString("eo_operation", null).orEmpty(),
                    prefs.getString("eo_activated_at", null).orEmpty(),
                    prefs.getString(KEY_LICENSE_EXPIRES_AT, null).orEmpty())
                )) return@synchronized verifySavedSession()
                val result = runtime.activate(key)
                // If the device key changed while the request was in flight, the server result is
                // discarded.
                if (crypto.publicKeyBase64() != identity) {
                    return@synchronized LicenseResult(false, "Device identity changed", null, null, null, null, "SESSION_CHANGED")
                }
                val eoMetadata = result.expiredOnly
                val normal = LicenseResult(result.ok, if (result.ok) "Kích hoạt thành công." else "Chưa thể kích hoạt bản quyền.", result.token, key, result.licenseExpiresAt,
                    result.sessionExpiresAt, result.error,
                    e2Timing = result.e2Timing, e2OutcomeUnknown = result.outcomeUnknown,
                    authorizationDeadlineElapsed = result.authorizationDeadlineElapsed,
                    sessionPolicy = result.sessionPolicy,
                    serverGeneration = result.serverGeneration)
                // On the expired-only path the adopter receives the prior fingerprint, a live
                // fingerprint supplier, an owner check, the writer and an acknowledger. It returns
                // null on success or an error code.
                if (eoMetadata != null && normal.ok) {
                    val committed = ExpiredOnlySessionAdoption.adopt(prior, ::sessionFingerprint, {
                        // Without an owner this check is false.
                        owner?.ifCurrent(it) == true
                    }, {
                        // Writes token, expiries, expired-only metadata and generation in one
                        // synchronous commit. The commit outcome is reported to the canary
                        // runtime.
                        prefs.edit().putString(KEY_TOKEN, normal.token).putString(KEY_KEY, key)
                            .putString(KEY_LICENSE_EXPIRES_AT, normal.expiresAt)
                            .putString(KEY_LEGACY_EXPIRES_AT, normal.expiresAt)
                            .putString("session_expires_at", normal.sessionExpiresAt)
                            .putString("eo_root_id", eoMetadata.rootId)
                            .putString("eo_request_id", eoMetadata.requestId)
                            .putString("eo_license_id", eoMetadata.licenseId)
                            .putLong("eo_generation", eoMetadata.generation)
                            .putLong("commercial_session_generation", eoMetadata.generation)
                            .putString("commercial_session_policy", normal.sessionPolicy)
                            .putString("eo_operation", eoMetadata.operation)
                            .putString("eo_activated_at", eoMetadata.activated).commit()
                            .also { CommercialCanaryRuntime.committed(normal, it) }
                    }, { CommercialCanaryRuntime.latched() || runtime.acknowledgeExpiredOnly(key, eoMetadata) })
                    // On success, verificationIdentity is set to the identity computed after the write.
                    if (committed == null) normal.copy(
                        verificationIdentity = verificationIdentity()
                    ) else {
                        // A local write failure sets the expired-only block flag and clears the
                        // owner's authorization, so later activate and verify calls return
                        // e2StoreFailure.
                        if (committed == "LOCAL_SESSION_STORE_FAILED") {
                            CommercialAndroidRuntime.expiredStoreBlocked = true
                            owner?.let(MonitorAuthorization::clear)
                        }
                        LicenseResult(false, "Không thể nhận phiên bản quyền.",
                            errorCode = committed, e2OutcomeUnknown = true)
                    }
                } else if (normal.ok) {
                    // A success without a token is returned as is and nothing is stored.
                    if (normal.token.isNullOrBlank()) normal
                    else if (!E4Diagnostics.store {
                            prefs.edit().putString(KEY_TOKEN, normal.token)
                                .putString(KEY_KEY, key).putString(KEY_LICENSE_EXPIRES_AT, normal.expiresAt)
                                .putString(KEY_LEGACY_EXPIRES_AT, normal.expiresAt)
                                .putString("session_expires_at", normal.sessionExpiresAt).commit()
                        }) LicenseResult(false, "Không lưu được phiên bản quyền.", null, null, null, null, "LOCAL_SESSION_STORE_FAILED")
                    else E4Diagnostics.origin(E4VerifyOrigin.ACTIVATION_FOLLOWUP, ::verifySavedSession)
                } else normal
            }
            // Legacy keys do not take the session lock.
            CommercialKeyFamily.LEGACY -> legacyActivate(key)
        }
    }

    /**
     * Public verification entry point, wrapped in the license operation and manager diagnostics.
     */
    fun verifySavedSession(): LicenseResult = CommercialCanaryRuntime.licenseOperation {
        E4Diagnostics.managerVerify {
            verifySavedSessionInternal()
        }
    }

    /**
     * Same as verifySavedSession, except that forceRestoration is passed to the runtime as true.
     */
    internal fun verifySavedSessionForExpiry(): LicenseResult =
        CommercialCanaryRuntime.licenseOperation {
            E4Diagnostics.managerVerify { verifySavedSessionInternal(forceRestoration = true) }
        }

    private fun verifySavedSessionInternal(
        forceRestoration: Boolean = false
    ): LicenseResult {
        // Same store-block gate as activation, checked before reading anything.
        if (CommercialAndroidRuntime.expiredStoreBlocked ||
            CommercialAndroidRuntime.earlyRenewalLabEnabled() &&
            CommercialAndroidRuntime.e2StoreBlocked
        ) return e2StoreFailure()
        // Missing token or key returns a failure without any network call.
        val token = prefs.getString(KEY_TOKEN, null) ?: return LicenseResult(false, "Chưa có phiên bản quyền đã lưu.")
        val key = prefs.getString(KEY_KEY, null) ?: return LicenseResult(false, "Không tìm thấy key đã lưu.")
        return when (CommercialAndroidRuntime.family(key)) {
            CommercialKeyFamily.INVALID -> CommercialAndroidRuntime.invalid()
            CommercialKeyFamily.COMMERCIAL -> synchronized(CommercialAndroidRuntime.sessionLock) {
                val runtime = commercial ?: return@synchronized CommercialAndroidRuntime.unavailable()
                // Re-reads under the lock, because another thread may have replaced the session
                // between the first read and taking the lock.
                if (prefs.getString(KEY_TOKEN, null) != token || prefs.getString(KEY_KEY, null) != key) {
                    return@synchronized LicenseResult(false, "Phiên bản quyền đã thay đổi.", errorCode = "SESSION_CHANGED")
                }
                // Retries the acknowledgement of any stored expired-only request before verifying;
                // its result is not used.
                acknowledgeStoredExpiredOnly(runtime, key)
                val identity = crypto.publicKeyBase64()
                // The elapsed-clock send time and the stored snapshot are only captured on the LAB
                // path; otherwise they are 0 and null.
                val sentAtElapsed = if (CommercialAndroidRuntime.earlyRenewalLabEnabled()) {
                    SystemClock.elapsedRealtime()
                } else 0L
                val stored = if (CommercialAndroidRuntime.earlyRenewalLabEnabled()) e2Stored() else null
                val runtimeResult = runtime.verifySaved(key, token,
                    prefs.getString("session_expires_at", null), savedExpiresAt(),
                    forceRestoration)
                // When the runtime returns null, the compatibility bridge produces the result. The
                // bridge falls back to invalid().
                val normal = if (runtimeResult != null) LicenseResult(
                    ok = runtimeResult.ok,
                    message = if (runtimeResult.ok) "Bản quyền hợp lệ." else "Chưa thể xác minh bản quyền. Key đã lưu được giữ nguyên.",
                    token = runtimeResult.token,
                    licenseKey = key,
                    expiresAt = runtimeResult.licenseExpiresAt,
                    sessionExpiresAt = runtimeResult.sessionExpiresAt,
                    errorCode = runtimeResult.error,
                    httpStatus = runtimeResult.httpStatus,
                    retryAfterSeconds = runtimeResult.retryAfterSeconds,
                    e2OutcomeUnknown = runtimeResult.outcomeUnknown,
                    authorizationDeadlineElapsed =
                        runtimeResult.authorizationDeadlineElapsed,
                    sessionPolicy = runtimeResult.sessionPolicy,
                    serverGeneration = runtimeResult.serverGeneration
                ) else AndroidUiCompatibilityBridge(runtime)
                    .verify(key, token) { CommercialAndroidRuntime.invalid() }
                // A device key change during the call discards the result, checked before any
                // write.
                if (crypto.publicKeyBase64() != identity) {
                    LicenseResult(false, "Device identity changed", errorCode = "SESSION_CHANGED")
                } else if (stored != null) e2Adopt(runtime, stored, normal, sentAtElapsed)
                else {
                    val result = normal
                    if (!result.ok) {
                        // The session is cleared only for revocation, and only if the stored token
                        // is still the one that was sent.
                        if (isDefinitivelyInvalid(result.errorCode) &&
                            prefs.getString(KEY_TOKEN, null) == token) clearSession()
                        result
                    } else {
                        // Checks again that nothing replaced the session during the network call
                        // before overwriting it.
                        if (prefs.getString(KEY_TOKEN, null) != token ||
                            prefs.getString(KEY_KEY, null) != key) {
                            return@synchronized LicenseResult(false,
                                "Phiên bản quyền đã thay đổi.",
                                errorCode = "SESSION_CHANGED")
                        }
                        // Both expiry keys and the session expiry are written even when null;
                        // putString with null removes the key.
                        val storeEdit = prefs.edit().putString(KEY_LICENSE_EXPIRES_AT, result.expiresAt)
                            .putString(KEY_LEGACY_EXPIRES_AT, result.expiresAt)
                            .putString("session_expires_at", result.sessionExpiresAt)
                        // The token and generation are only replaced when the server returned
                        // them.
                        result.token?.let { storeEdit.putString(KEY_TOKEN, it) }
                        result.serverGeneration?.let {
                            storeEdit.putLong("commercial_session_generation", it)
                        }
                        storeEdit.putString("commercial_session_policy", result.sessionPolicy)
                        runtimeResult?.expiredOnly?.let {
                            storeEdit.putString("eo_root_id", it.rootId)
                                .putString("eo_request_id", it.requestId)
                                .putString("eo_license_id", it.licenseId)
                                .putLong("eo_generation", it.generation)
                                .putString("eo_operation", it.operation)
                                .putString("eo_activated_at", it.activated)
                        }
                        // commit is synchronous, so the block decision below reflects the real
                        // write outcome.
                        val committed = storeEdit.commit()
                        CommercialCanaryRuntime.committed(result, committed)
                        // The expired-only block flag is set only when the failed write carried
                        // expired-only metadata.
                        if (!committed) {
                            if (runtimeResult?.expiredOnly != null) {
                                CommercialAndroidRuntime.expiredStoreBlocked = true
                            }
                            return@synchronized LicenseResult(false,
                                "Không lưu được phiên xác minh.",
                                errorCode = "LOCAL_SESSION_STORE_FAILED",
                                e2OutcomeUnknown = true)
                        }
                        // While the canary is latched, no acknowledgement is sent after a
                        // successful write.
                        if (!CommercialCanaryRuntime.latched()) {
                            // A refresh is acknowledged only for a new token that is not an
                            // expired-only adoption.
                            if (result.token != null && runtimeResult?.expiredOnly == null) {
                                runtime.acknowledgeRefresh(key, token)
                            }
                            acknowledgeStoredExpiredOnly(runtime, key)
                        }
                        // verificationIdentity is recomputed after the write.
                        if (result.ok) result.copy(verificationIdentity = verificationIdentity()) else result
                    }
                }
            }
            CommercialKeyFamily.LEGACY -> verifyLegacy(key, token)
        }
    }

    /**
     * Shared result for a blocked store; e2OutcomeUnknown tells callers the server state may differ
     * from the local one.
     */
    private fun e2StoreFailure(): LicenseResult = LicenseResult(
        false,
        "Không thể xác nhận lưu phiên LAB. Hãy dừng và mở lại ứng dụng để xác minh.",
        errorCode = "LOCAL_SESSION_STORE_UNKNOWN",
        e2OutcomeUnknown = true
    )

    /**
     * Snapshot of the stored session: a missing key or token becomes an empty string and a missing
     * generation becomes -1. It is compared against fresh reads during adoption.
     */
    private fun e2Stored() = E2StoredSession(
        prefs.getString(KEY_KEY, "").orEmpty(),
        prefs.getString(KEY_TOKEN, "").orEmpty(),
        prefs.getString(KEY_LICENSE_EXPIRES_AT, null),
        prefs.getString("session_expires_at", null),
        prefs.getString("e2_license_id", null),
        prefs.getLong("e2_generation", -1)
    )

    /**
     * Delegates to E2SessionAdoption with the expected snapshot, a live snapshot supplier, both
     * elapsed times, a writer and an acknowledger.
     */
    private fun e2Adopt(
        runtime: CommercialLicenseAdapter,
        expected: E2StoredSession,
        result: LicenseResult,
        sentAtElapsed: Long
    ): LicenseResult = E2SessionAdoption.adopt(expected, ::e2Stored, result,
        sentAtElapsed, SystemClock.elapsedRealtime(), { confirmed ->
            val timing = requireNotNull(confirmed.e2Timing)
            // requireNotNull above throws when a confirmed result carries no timing, before
            // anything is written.
            val edit = prefs.edit()
                .putString(KEY_LICENSE_EXPIRES_AT, confirmed.expiresAt)
                .putString(KEY_LEGACY_EXPIRES_AT, confirmed.expiresAt)
                .putString("session_expires_at", confirmed.sessionExpiresAt)
                .putString("e2_license_id", timing.licenseId)
                .putLong("e2_generation", timing.generation)
            // The token is only replaced when one was returned.
            confirmed.token?.let { edit.putString(KEY_TOKEN, it) }
            edit.commit().also {
                E4Diagnostics.commit(it)
                // A failed commit sets the LAB block flag, which stops later verify, activate and
                // renew calls.
                if (!it) CommercialAndroidRuntime.e2StoreBlocked = true
                // Telemetry is recorded only for a committed renewal.
                if (it && timing.renewed) E4Telemetry.note(
                    E4EventKind.ADOPTION_COMMITTED,
                    generation = timing.generation,
                    lockDeadlineElapsed = timing.expiresElapsed()
                )
            }
    }, {
        val timing = result.e2Timing
        // Renewals and refreshes are acknowledged through different runtime calls.
        if (timing?.renewed == true) runtime.acknowledgeRenew(expected.key, expected.token)
        else runtime.acknowledgeRefresh(expected.key, expected.token)
    })

    /**
     * Runs under the session lock; the return statements inside the inline block return from the
     * function itself.
     */
    internal fun renewSavedSession(): LicenseResult = synchronized(CommercialAndroidRuntime.sessionLock) {
        // Checks run in order: LAB disabled or a non-commercial key, then store blocked, then no
        // runtime, then missing LAB state.
        if (!CommercialAndroidRuntime.earlyRenewalLabEnabled() || !hasCommercialSession())
            return LicenseResult(false, "LAB renewal disabled", errorCode = "E2_LAB_DISABLED")
        if (CommercialAndroidRuntime.e2StoreBlocked) return e2StoreFailure()
        val stored = e2Stored()
        val client = commercial ?: return CommercialAndroidRuntime.unavailable()
        // A missing license id or the default generation of -1 means the session has not been
        // verified on the LAB path yet.
        if (stored.licenseId == null || stored.generation < 0) {
            return LicenseResult(false, "LAB session needs verification", errorCode = "E2_STATE_MISSING")
        }
        // Captured just before the request, so adoption can measure how long the call took on the
        // elapsed clock.
        val sentAtElapsed = SystemClock.elapsedRealtime()
        val runtimeResult = client.renew(stored.key, stored.token)
        // Arguments are positional; nulls fill unused fields, and the last one records whether a
        // renewal was already submitted.
        val result = LicenseResult(runtimeResult.ok,
            if (runtimeResult.ok) "Phiên LAB đã được gia hạn." else "Chưa xác định phiên gia hạn LAB.",
            runtimeResult.token, stored.key,
            runtimeResult.licenseExpiresAt,
            runtimeResult.sessionExpiresAt,
            runtimeResult.error, runtimeResult.httpStatus,
            null, runtimeResult.retryAfterSeconds,
            runtimeResult.e2Timing,
            runtimeResult.outcomeUnknown,
            null, null,
            e2ReconcileReady = client.hasSubmittedRenew(stored.key, stored.token))
        return e2Adopt(client, stored, result, sentAtElapsed)
    }
    /**
     * Returns false without calling the runtime when the stored key differs or no expired-only
     * request is stored.
     */
    private fun acknowledgeStoredExpiredOnly(runtime: CommercialLicenseAdapter, key: String): Boolean {
        if (prefs.getString(KEY_KEY, null) != key) return false
        val requestId = prefs.getString("eo_request_id", null) ?: return false
        return runtime.acknowledgeExpiredOnly(key, ExpiredOnlyMetadata(
            prefs.getString("eo_root_id", null).orEmpty(), requestId,
            prefs.getString("eo_license_id", null).orEmpty(),
            prefs.getLong("eo_generation", -1),
            prefs.getString("eo_operation", null).orEmpty(),
            prefs.getString("eo_activated_at", null).orEmpty(),
            prefs.getString(KEY_LICENSE_EXPIRES_AT, null).orEmpty()))
    }

    /**
     * When the commercial runtime is null, nothing counts as pending, so only the error code
     * decides.
     */
    private fun isDefinitivelyInvalid(errorCode: String?): Boolean =
        // Only revocation clears the session, and not while an expired-only adoption is pending.
        (commercial?.hasPendingExpiredOnly() != true &&
            errorCode in setOf("LICENSE_REVOKED"))

    /**
     * Wipes the whole prefs file, including expired-only and LAB metadata. apply writes
     * asynchronously.
     */
    fun clearSession() {
        E4Diagnostics.note(E4EventKind.AUTHORIZATION_CLEAR, E4Reason.SESSION_CLEAR)
        prefs.edit().clear().apply()
    }

    /**
     * Legacy flow: fetch a challenge for the public key, sign it with the device key, activate,
     * then verify the stored session.
     */
    private fun legacyActivate(key: String): LicenseResult {
        val publicKey = crypto.publicKeyBase64()
        val challenge = api.challengeForActivation(key, publicKey)
        // optString returns "" for a missing field, and the literal "null" is also dropped. optInt
        // gives 0 when no HTTP status is present.
        if (!challenge.optBoolean("ok", false)) return LicenseResult(false, api.messageForError(challenge, "Không lấy được challenge kích hoạt"), errorCode = challenge.optString("error").takeIf { it.isNotBlank() && it != "null" }, httpStatus = challenge.optInt("_http_status"))
        val challengeText = challenge.optString("challenge")
        if (challengeText.isBlank()) return LicenseResult(false, "Worker không trả challenge hợp lệ.")
        val message = signedMessage("activate", key, crypto.deviceId(), challengeText)
        val signature = crypto.signMessage(message)
        val result = api.activate(key, publicKey, challengeText, signature)
        if (!result.ok || result.token.isNullOrBlank()) return result
        // Stored expiries are removed so the follow-up verify writes fresh values; apply is
        // asynchronous.
        prefs.edit().putString(KEY_TOKEN, result.token).putString(KEY_KEY, key)
            .putString("session_expires_at", result.sessionExpiresAt)
            .remove(KEY_LEGACY_EXPIRES_AT).remove(KEY_LICENSE_EXPIRES_AT).apply()
        return verifySavedSession()
    }

    private fun verifyLegacy(key: String, token: String): LicenseResult {
        val challenge = api.challengeForVerify(token)
        if (!challenge.optBoolean("ok", false)) {
            val code = challenge.optString("error").takeIf { it.isNotBlank() && it != "null" }
            // Failing to get a challenge also clears the session on revocation.
            return LicenseResult(false, api.messageForError(challenge, "Không lấy được challenge xác minh"), errorCode = code, httpStatus = challenge.optInt("_http_status")).also { if (isDefinitivelyInvalid(code)) clearSession() }
        }
        val challengeText = challenge.optString("challenge")
        if (challengeText.isBlank()) return LicenseResult(false, "Worker không trả challenge xác minh hợp lệ.")
        val message = signedMessage("verify", key, crypto.deviceId(), challengeText)
        val signature = crypto.signMessage(message)
        val result = api.verify(token, challengeText, signature)
        // Only non-blank expiries overwrite stored ones; a failed verify clears the session only
        // on revocation.
        if (result.ok) prefs.edit().apply { if (!result.expiresAt.isNullOrBlank()) putString(KEY_LICENSE_EXPIRES_AT, result.expiresAt).putString(KEY_LEGACY_EXPIRES_AT, result.expiresAt); if (!result.sessionExpiresAt.isNullOrBlank()) putString("session_expires_at", result.sessionExpiresAt) }.apply()
        else if (isDefinitivelyInvalid(result.errorCode)) clearSession()
        return result
    }

    /**
     * Example: ("verify", " ab-1", "DEV", "c") gives
     * "NPCMONITOR-LICENSE-V1\nverify\nAB-1\ndev\nc".
     */
    private fun signedMessage(purpose: String, key: String, deviceId: String, challenge: String): String = listOf("NPCMONITOR-LICENSE-V1", purpose, key.trim().uppercase(), deviceId.lowercase(), challenge).joinToString("\n")

    private companion object {
        // Key in the separate pending store, read by canaryAdmission as an epoch-millisecond
        // cooldown.
        const val CHALLENGE_COOLDOWN = "commercial:challenge-cooldown-v1"

        // Name of the prefs file that holds every session value and is wiped entirely by
        // clearSession.
        const val PREFS = "npc_license_session"
        const val KEY_TOKEN = "token"
        const val KEY_KEY = "license_key"
        const val KEY_LEGACY_EXPIRES_AT = "expires_at"
        const val KEY_LICENSE_EXPIRES_AT = "license_expires_at"
    }
}
