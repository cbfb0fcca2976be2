/*
 * Turns the commercial adapter's activate, verify and reset results into the LicenseResult and
 * ResetKeyResult shapes the UI already uses. Each method hands dispatch three things: the key, a
 * lambda that calls the matching commercial operation and maps its fields, and the caller's legacy
 * lambda. dispatch decides which of the two lambdas runs.
 */
package com.calrorex.npcmonitortest.license

/**
 * Compatibility adapter that dispatches each operation either to the commercial
 * adapter or to the legacy path.
 */
class AndroidUiCompatibilityBridge(
    private val commercial: CommercialLicenseAdapter
) {
    /**
     * Success and failure each get a fixed Vietnamese message. licenseKey is the normalized key
     * rather than the key as typed, and the legacy lambda is wrapped so it receives the original
     * key.
     */
    fun activate(key: String, legacy: (String) -> LicenseResult): LicenseResult =
        commercial.dispatch(key, {
            val result = commercial.activate(key)
            LicenseResult(
                ok = result.ok,
                message = if (result.ok) "Kích hoạt thành công." else "Chưa thể kích hoạt bản quyền.",
                token = result.token,
                licenseKey = CommercialRouting.normalize(key),
                expiresAt = result.licenseExpiresAt,
                sessionExpiresAt = result.sessionExpiresAt,
                errorCode = result.error,
                e2Timing = result.e2Timing,
                e2OutcomeUnknown = result.outcomeUnknown
            )
        }, { legacy(key) })

    /**
     * Unlike activate, verify also carries the HTTP status, retry delay, authorization deadline,
     * session policy and server generation, and it passes legacy to dispatch directly.
     */
    fun verify(key: String, token: String, legacy: () -> LicenseResult): LicenseResult =
        commercial.dispatch(key, {
            val result = commercial.verify(key, token)
            LicenseResult(
                ok = result.ok,
                message = if (result.ok) "Bản quyền hợp lệ." else "Không thể xác minh bản quyền.",
                token = result.token,
                licenseKey = CommercialRouting.normalize(key),
                expiresAt = result.licenseExpiresAt,
                sessionExpiresAt = result.sessionExpiresAt,
                errorCode = result.error,
                httpStatus = result.httpStatus,
                retryAfterSeconds = result.retryAfterSeconds,
                e2Timing = result.e2Timing,
                e2OutcomeUnknown = result.outcomeUnknown,
                authorizationDeadlineElapsed = result.authorizationDeadlineElapsed,
                sessionPolicy = result.sessionPolicy,
                serverGeneration = result.serverGeneration
            )
        }, legacy)

    /**
     * ResetKeyResult has no message or canonical key, and requestId goes to the commercial reset
     * unchanged.
     */
    fun reset(key: String, code: String, requestId: String, legacy: () -> ResetKeyResult): ResetKeyResult =
        commercial.dispatch(key, {
            val result = commercial.reset(key, code, requestId)
            ResetKeyResult(
                ok = result.ok,
                remaining = result.remaining,
                nextAvailableAt = result.nextAvailableAt,
                error = result.error,
                quotaRefreshAt = result.refreshAt,
                outcomeUnknown = result.outcomeUnknown
            )
        }, legacy)
}
