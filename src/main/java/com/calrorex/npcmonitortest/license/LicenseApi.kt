/*
 * Client for a license server's challenge and response flow, sent as JSON POST requests. Every
 * call goes through request, which posts a JSON body, optionally with a bearer token, and returns
 * the parsed reply with the HTTP status added under _http_status. Activation needs
 * challengeForActivation first and then activate with the signed challenge. Verification likewise
 * pairs challengeForVerify with verify, using the session token from activation. Both result
 * methods turn the raw reply into a LicenseResult, using messageForError for the user-facing text
 * when the call fails.
 */
package com.calrorex.npcmonitortest.license

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class LicenseApi(
    private val baseUrl: String = ""
) {
    private fun request(path: String, body: JSONObject, bearerToken: String? = null): JSONObject {
        // A trailing slash on baseUrl is removed so that paths, which all start with a slash, do
        // not produce a double slash.
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Both timeouts are eight seconds. A timeout or connection failure throws out of this
            // method instead of becoming an error JSON, so callers must handle the exception
            // themselves.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            if (!bearerToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $bearerToken")
            }

            // Closing the writer flushes the whole body before the status code is requested below.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            val status = connection.responseCode
            // Non-2xx replies are read from errorStream so the server's JSON error fields still
            // reach messageForError. errorStream can be null, which yields an empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8).use { it?.readText().orEmpty() }
            // An empty body becomes a built failure object with error EMPTY_SERVER_RESPONSE, which
            // messageForError maps to its own message together with the status.
            if (text.isBlank()) {
                return JSONObject()
                    .put("ok", false)
                    .put("error", "EMPTY_SERVER_RESPONSE")
                    .put("_http_status", status)
            }
            // A body that is not JSON makes the JSONObject constructor throw. Otherwise the status
            // is stored under _http_status, overwriting any field of that name sent by the server.
            return JSONObject(text).put("_http_status", status)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Treats a missing value, a blank value and the literal text null as absent, so callers get a
     * real null instead of an empty or placeholder string.
     */
    private fun JSONObject.optionalString(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Known error codes map to fixed messages first. Anything else falls through to rules based on
     * the status, then to the server's message, then to the code itself, and finally to fallback
     * with the status. Example: no error, no message and status 500 give the server-error text.
     * Error FOO with status 400 and no message gives the generic text ending in Mã lỗi: FOO.
     */
    fun messageForError(json: JSONObject, fallback: String): String {
        // Upper-casing makes matching of the error code case-insensitive.
        val error = json.optString("error", "").uppercase()
        // The status is 0 when the object did not pass through request.
        val status = json.optInt("_http_status", 0)
        val message = json.optString("message", "")
        return when (error) {
            "KEY_NOT_FOUND", "LICENSE_NOT_FOUND", "INVALID_KEY" ->
                "Key bản quyền không chính xác."
            "KEY_EXPIRED", "LICENSE_EXPIRED" ->
                "Key bản quyền đã hết hạn."
            "LICENSE_REVOKED" ->
                "Key bản quyền đã bị thu hồi."
            "LICENSE_BOUND_TO_ANOTHER_DEVICE" ->
                "Key đã được kích hoạt trên thiết bị khác. Mỗi key chỉ được sử dụng trên thiết bị đã liên kết. Nếu cần chuyển thiết bị, vui lòng liên hệ hỗ trợ."
            "INVALID_DEVICE_SIGNATURE" ->
                "Không thể xác minh khóa bảo mật đã liên kết với thiết bị. Không tự động đặt lại liên kết; vui lòng liên hệ hỗ trợ để xác minh quyền sở hữu."
            "INVALID_TOKEN", "SESSION_EXPIRED", "SESSION_REVOKED" ->
                "Phiên bản quyền không còn hợp lệ. Vui lòng xác minh lại."
            "EMPTY_SERVER_RESPONSE" ->
                "Máy chủ không trả nội dung. HTTP $status."
            else -> ""
        }.ifEmpty {
            when {
                status >= 500 ->
                    "Máy chủ bản quyền đang gặp lỗi (HTTP $status). Vui lòng thử lại."
                // For 401 and 403 the server's own message wins. Only when it is blank is the
                // generic refusal text built, with an error-code line added when a code is
                // present.
                status == 401 || status == 403 ->
                    message.ifBlank {
                        val errorLine = if (error.isNotBlank()) "\nMã lỗi: $error" else ""
                        "Máy chủ từ chối yêu cầu (HTTP $status).$errorLine"
                    }
                message.isNotBlank() -> message
                error.isNotBlank() -> "Không thể xử lý yêu cầu bản quyền.\nMã lỗi: $error"
                else -> "$fallback (HTTP $status)"
            }
        }
    }

    /**
     * The key is trimmed and upper-cased the same way as in activate, so the challenge and the
     * activation name the same key.
     */
    fun challengeForActivation(key: String, publicKey: String): JSONObject {
        return request(
            "/v4/challenge",
            JSONObject()
                .put("purpose", "activate")
                .put("license_key", key.trim().uppercase())
                .put("device_public_key", publicKey)
        )
    }

    fun activate(
        key: String,
        publicKey: String,
        challenge: String,
        signature: String
    ): LicenseResult {
        // The normalized key is returned in the result even when activation fails.
        val normalizedKey = key.trim().uppercase()
        val data = request(
            "/v4/activate",
            JSONObject()
                .put("license_key", normalizedKey)
                .put("device_public_key", publicKey)
                .put("challenge", challenge)
                .put("signature", signature)
        )
        val httpStatus = data.optInt("_http_status", 0)
        val success = data.optBoolean("ok", false)
        // Replies may carry the license and session expiry separately. The older expires_at field
        // is used only as a fallback for the session expiry, inside mapActivationExpiry.
        val activationExpiry = data.optionalString("license_expires_at")
        val sessionExpiry = data.optionalString("session_expires_at")
        val legacyExpiry = data.optionalString("expires_at")
        val mappedExpiry = mapActivationExpiry(activationExpiry, sessionExpiry, legacyExpiry)
        return LicenseResult(
            ok = success,
            message = if (success) "Kích hoạt thành công." else messageForError(data, "Không thể kích hoạt key."),
            token = data.optionalString("token"),
            licenseKey = normalizedKey,
            expiresAt = mappedExpiry.license,
            sessionExpiresAt = mappedExpiry.session,
            errorCode = data.optionalString("error"),
            httpStatus = httpStatus
        )
    }

    /**
     * Only the purpose goes in the body; the session is identified solely through the bearer
     * token.
     */
    fun challengeForVerify(token: String): JSONObject {
        return request(
            "/v4/challenge",
            JSONObject().put("purpose", "verify"),
            bearerToken = token
        )
    }

    fun verify(token: String, challenge: String, signature: String): LicenseResult {
        val data = request(
            "/v4/verify",
            JSONObject()
                .put("challenge", challenge)
                .put("signature", signature),
            bearerToken = token
        )
        val httpStatus = data.optInt("_http_status", 0)
        val success = data.optBoolean("ok", false)
        val valid = data.optBoolean("valid", false)
        val expiresAt = data.optionalString("expires_at")
        val sessionExpiresAt = data.optionalString("session_expires_at")
        // Success needs ok, valid and a consistent pair of expiry times. Example: ok and valid are
        // true but session_expires_at is missing, so isValidVerifyExpiry returns false and
        // validExpiry is false.
        val validExpiry = success && valid && isValidVerifyExpiry(expiresAt, sessionExpiresAt)
        // An error code from the server always takes precedence. INVALID_RESPONSE is set only when
        // the server claims validity but the expiry check fails; otherwise the code stays null.
        val errorCode = data.optionalString("error") ?: if (success && valid && !validExpiry) {
            "INVALID_RESPONSE"
        } else {
            null
        }
        return LicenseResult(
            ok = validExpiry,
            message = when {
                validExpiry -> "Bản quyền hợp lệ."
                errorCode == "INVALID_RESPONSE" -> "Máy chủ trả thời hạn bản quyền không hợp lệ. Vui lòng thử lại hoặc liên hệ hỗ trợ."
                else -> messageForError(data, "Không thể xác minh bản quyền.")
            },
            licenseKey = data.optionalString("license_key"),
            expiresAt = expiresAt,
            sessionExpiresAt = sessionExpiresAt,
            errorCode = errorCode,
            httpStatus = httpStatus
        )
    }
}
