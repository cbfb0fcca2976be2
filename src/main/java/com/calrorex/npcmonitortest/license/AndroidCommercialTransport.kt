/*
 * Sends JSON POST requests for the commercial license routes to one configured origin and turns
 * each answer into a CommercialWireReply. Every call checks the route against a fixed allow-list,
 * reports the request to CommercialCanaryRuntime, opens a connection, writes a size-capped body,
 * reads a size-capped JSON reply and reports the reply. Every failure path calls
 * CommercialCanaryRuntime.failed before it throws. ActivationDiagnostics records the connection
 * stage, the HTTP attempt and the status received.
 */
package com.calrorex.npcmonitortest.license

import com.calrorex.npcmonitortest.ActivationDiagnostics
import com.calrorex.npcmonitortest.ActivationFailure
import com.calrorex.npcmonitortest.ActivationStage
import com.calrorex.npcmonitortest.E4Diagnostics
import com.calrorex.npcmonitortest.E4EventKind
import com.calrorex.npcmonitortest.E4Reason
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/** Production transport pinned to one validated origin and never following redirects. */
class AndroidCommercialTransport(
    private val origin: String,
    private val releaseConfig: CommercialReleaseConfig? = null,
    private val activationContractV2: Boolean = false
) : CommercialTransport {
    /**
     * Construction fails unless a valid release config is given whose origin equals origin
     * exactly, so the default null releaseConfig always throws IllegalArgumentException.
     */
    init {
        if (activationContractV2) require(releaseConfig != null)
        require(releaseConfig != null)
        require(releaseConfig.valid() && origin == releaseConfig.origin)
    }

    /**
     * With a null policy under activation contract V2, the session contract header falls back to
     * COMMERCIAL_SESSION_120M_V1.
     */
    override fun post(path: String, body: Map<String, Any?>, bearer: String?): CommercialWireReply =
        postWithPolicy(path, body, bearer, null)

    override fun postWithPolicy(
        path: String,
        body: Map<String, Any?>,
        bearer: String?,
        policy: String?
    ): CommercialWireReply {
        // Renewal routes are reachable only while the early renewal lab is enabled.
        val renewalRoute = path in setOf("/commercial/v1/session/renew", "/commercial/v1/session/renew/reconcile")
        // Both route checks throw IllegalArgumentException before any canary report or connection,
        // so a rejected path leaves no trace in CommercialCanaryRuntime.
        require(!renewalRoute || CommercialAndroidRuntime.earlyRenewalLabEnabled())
        require(
            renewalRoute || path in setOf(
                "/commercial/v1/challenge", "/commercial/v1/activate", "/commercial/v1/verify", "/commercial/v1/activation/reconcile",
                "/commercial/v1/reset", "/commercial/v1/reset/reconcile", "/commercial/v1/session/refresh", "/commercial/v1/session/refresh/reconcile"
            )
        )
        // While the canary is latched, toMap gives the canary and the serializer their own copy
        // rather than the caller's map.
        val wireBody = if (CommercialCanaryRuntime.latched()) body.toMap() else body
        CommercialCanaryRuntime.before(origin, path, wireBody, bearer, activationContractV2, policy)
        // A failure while building the URL or opening the connection is recorded as a CONFIG
        // activation failure, reported to the canary and rethrown unchanged.
        val connection = try {
            ActivationDiagnostics.observe(ActivationFailure.CONFIG) {
                URL(origin + path).openConnection() as HttpURLConnection
            }
        } catch (error: Exception) {
            CommercialCanaryRuntime.failed()
            throw error
        }
        var httpStatusForDiagnostics = -1
        try {
            if (
                activationContractV2 &&
                (path in setOf("/commercial/v1/activate", "/commercial/v1/activation/reconcile") ||
                    (path == "/commercial/v1/challenge" && wireBody["purpose"] == "activate"))
            ) {
                // The activation contract header is sent only in V2 mode, and only on activate, on
                // activation reconcile, or on a challenge whose body purpose is activate.
                connection.setRequestProperty(
                    "X-AutoBoss-Activation-Contract",
                    "COMMERCIAL_ACTIVATION_V2"
                )
            }
            if (activationContractV2) {
                connection.setRequestProperty(
                    "X-AutoBoss-Session-Contract",
                    policy ?: "COMMERCIAL_SESSION_120M_V1"
                )
            }
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (bearer != null) {
                // The bearer must be exactly 64 lowercase hex characters. Otherwise
                // IllegalArgumentException reaches the generic catch, which reports the failure
                // and rethrows it.
                require(Regex("[a-f0-9]{64}").matches(bearer))
                connection.setRequestProperty("Authorization", "Bearer $bearer")
            }
            val request = JSONObject(wireBody).toString()
            val requestBytes = request.toByteArray(Charsets.UTF_8)
            // The limit counts UTF-8 bytes, not characters, so multi-byte text reaches 4096
            // sooner.
            require(requestBytes.size <= 4096)

            // Commercial canaries commit to one bounded request.
            if (
                CommercialCanaryRuntime.latched() ||
                "com.example.npcmonitortest.v11" in setOf(
                    "com.example.npcmonitortest.v11.lab.refreshc",
                    "com.example.npcmonitortest.v11.lab.recovery"
                )
            ) {
                // Fixed-length streaming must be set before outputStream is first opened. The
                // length is the exact encoded byte count written below.
                connection.setFixedLengthStreamingMode(requestBytes.size); connection.setRequestProperty("Connection", "close")
            }

            ActivationDiagnostics.stage(ActivationStage.HTTP_ATTEMPT)
            connection.outputStream.use { output -> output.write(requestBytes) }
            val status = connection.responseCode
            httpStatusForDiagnostics = status
            ActivationDiagnostics.response(status)
            // Because redirects are not followed, a 3xx arrives here as the status and is refused
            // without being read.
            require(status !in 300..399)
            val buffer = ByteArrayOutputStream()
            // errorStream can be null for a non-2xx reply. The buffer then stays empty, and
            // parsing the empty text throws JSONException, which becomes INVALID_RESPONSE with
            // status 503.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            stream?.use { input ->
                val chunk = ByteArray(512)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    // Caps the reply at 8192 bytes. After sixteen full 512-byte reads the buffer
                    // holds 8192, and any further positive read fails the check.
                    require(buffer.size() + count <= 8192)
                    buffer.write(chunk, 0, count)
                }
            }
            val json = JSONObject(buffer.toString("UTF-8"))
            val values = mutableMapOf<String, Any?>()
            val keys = json.keys()
            // JSONObject.NULL values are stored as Kotlin null, so the key stays present with a
            // null value.
            while (keys.hasNext()) { val key = keys.next(); values[key] = json.get(key).takeIf { it != JSONObject.NULL } }
            // Retry-After is parsed only for status 429; every other status gets null.
            val retryAfter = if (status == 429) commercialRetryAfter(connection.getHeaderField("Retry-After")) else null
            return CommercialWireReply(status, values, retryAfter).also { CommercialCanaryRuntime.response(path, it) }
        } catch (error: IOException) {
            CommercialCanaryRuntime.failed()
            ActivationDiagnostics.transportFailure(error)
            throw CommercialNetworkFailure()
        } catch (_: JSONException) {
            CommercialCanaryRuntime.failed()
            E4Diagnostics.note(E4EventKind.TRANSPORT_JSON_FAILURE, E4Reason.INVALID_RESPONSE, httpStatusForDiagnostics.toLong())
            throw CommercialApiFailure("INVALID_RESPONSE", 503)
        } catch (error: Exception) {
            CommercialCanaryRuntime.failed()
            ActivationDiagnostics.transportFailure(error)
            throw error
        } finally {
            // Runs on success and on every failure, so each request releases its own connection.
            connection.disconnect()
        }
    }

    /**
     * Timeouts are in milliseconds: eight seconds to connect and ten seconds between reads.
     */
    private companion object { const val CONNECT_TIMEOUT_MS = 8_000; const val READ_TIMEOUT_MS = 10_000 }
}
