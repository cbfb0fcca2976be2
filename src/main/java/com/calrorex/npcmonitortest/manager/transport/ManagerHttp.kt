/*
 * Sends one JSON request at a time to a fixed origin and returns a parsed reply or throws
 * ManagerCallFailure. A call first validates the method, path, body size and token, then checks
 * the shared rate-limit window, claims the single active slot and schedules a watchdog disconnect
 * at the effective timeout. cancel lets the owner of the active call disconnect it from another
 * thread. A 429 reply sets throttleUntil, so later calls fail fast until that time passes.
 */
package com.calrorex.npcmonitortest.manager.transport

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * HTTP transport for the Manager API: fixed origin, allow-listed paths, no redirects,
 * bounded request and response bodies, and one call at a time, each limited by a deadline.
 */
class ManagerHttp(
    private val origin: ManagerOrigin,
    private val mono: () -> Long,
) {
    /**
     * Records who started the in-flight call so cancel can match it by identity; cancelled flips
     * once, so the disconnect is queued at most once.
     */
    private data class Active(val owner: Any, val connection: HttpURLConnection, val cancelled: AtomicBoolean = AtomicBoolean())
    /**
     * Holds at most one in-flight call; call claims it from null and releases it only while it
     * still holds its own entry.
     */
    private val active = AtomicReference<Active?>()
    /**
     * A daemon thread runs both deadline and cancel disconnects, so neither blocks the caller.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { Thread(it,"ManagerHttpDeadline").apply { isDaemon = true } }
    /**
     * mono time before which every call fails with RATE_LIMIT; written only after a 429.
     */
    @Volatile private var throttleUntil = 0L

    /** Bounded, idempotent; the disconnect itself runs on the watchdog thread. */
    fun cancel(owner: Any) {
        // A different owner, or no active call, returns without effect.
        val current = active.get()?.takeIf { it.owner === owner } ?: return
        if (current.cancelled.compareAndSet(false, true)) watchdog.execute { current.connection.disconnect() }
    }

    private fun retryAfter(connection: HttpURLConnection): Long {
        val value = connection.getHeaderField("Retry-After")
        // Delta-seconds form: "120" gives 120000 ms; negative or out-of-range numbers fall through
        // to date parsing, which then fails and gives 0.
        value?.toLongOrNull()?.takeIf { it in 0..9_007_199_254_740L }?.let { return it * 1000 }
        if (value == null) return 0
        return try {
            // HTTP-date form is measured against the server's Date header, not the local clock; a
            // missing or bad header throws, and the catch returns 0.
            val at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            val date = ZonedDateTime.parse(connection.getHeaderField("Date"),
                DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            Math.subtractExact(at, date).coerceAtLeast(0)
        } catch (e: Exception) { 0 }
    }

    /** One request; every path is bounded by [deadline] (mono absolute) capped at 8 s. */
    fun call(
        path: String, method: String, body: String, token: String?,
        owner: Any, valid: () -> Boolean, deadline: Long = Long.MAX_VALUE,
    ): ManagerHttpReply {
        require(method in setOf("POST","PUT"))
        require(path in setOf("/manager/v1/pairing-claims","/manager/v1/device:unlink",
            "/manager/v1/device/entitlement:check","/manager/v1/device/snapshot-window",
            "/manager/v1/device/snapshot") || path == "/manager/v2/device-pairings" ||
            Regex("/manager/v2/device-pairings/[A-Za-z0-9_-]{1,128}:(status|complete|cancel)").matches(path) ||
            Regex("/manager/v1/pairing-claims/[A-Za-z0-9_-]{1,128}:complete").matches(path))
        val bytes = body.toByteArray(Charsets.UTF_8)
        require(bytes.size <= 4096)
        require(token == null || Regex("[a-f0-9]{64}").matches(token))
        val start = mono()
        // Fails before opening any connection, with the remaining throttle time as retryMs.
        if (start < throttleUntil) throw ManagerCallFailure(ManagerFault.RATE_LIMIT, throttleUntil - start)
        // A deadline 5000 ms away gives 5000; one 20 s away is capped at 8000; a passed deadline
        // gives at most 0, which means CANCELLED.
        val timeout = min(8_000L, deadline - start)
        if (!valid() || timeout <= 0) throw ManagerCallFailure(ManagerFault.CANCELLED)
        val connection = URL(origin.value + path).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        val current = Active(owner, connection)
        // Another call holds the slot, so this unused connection is dropped and the caller is told
        // to retry in 2 s.
        if (!active.compareAndSet(null, current)) { connection.disconnect(); throw ManagerCallFailure(ManagerFault.NETWORK,2000) }
        // The watchdog disconnect makes a blocked connect, write or read throw.
        // Non-ManagerCallFailure exceptions become CANCELLED if valid() is false, otherwise
        // NETWORK.
        val guard = watchdog.schedule({ connection.disconnect() }, timeout, TimeUnit.MILLISECONDS)
        try {
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            // Phase timeouts never exceed the overall timeout: with a timeout of 2000, both become
            // 2000.
            connection.connectTimeout = min(3_000L, timeout).toInt()
            connection.readTimeout = min(5_000L, timeout).toInt()
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.doOutput = true
            if (!valid() || current.cancelled.get()) throw ManagerCallFailure(ManagerFault.CANCELLED)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            if (code in 300..399) throw ManagerCallFailure(ManagerFault.REDIRECT)
            if (code == 429) {
                // A missing Retry-After, or one under a second, still throttles for 1000 ms.
                val wait = retryAfter(connection).coerceAtLeast(1_000)
                throttleUntil = mono() + wait
                throw ManagerCallFailure(ManagerFault.RATE_LIMIT, wait)
            }
            // Applies to success and error replies alike and ignores parameters such as charset.
            if (connection.getHeaderField("Content-Type")?.substringBefore(';')?.trim()?.equals("application/json", true) != true)
                throw ManagerCallFailure(ManagerFault.PARSE)
            val buffer = ByteArrayOutputStream()
            (if (code < 400) connection.inputStream else connection.errorStream)?.use { stream ->
                val chunk = ByteArray(1024)
                while (true) {
                    val n = stream.read(chunk)
                    if (n < 0) break
                    // Checked before writing, so the buffer never exceeds 16384 bytes.
                    if (buffer.size() + n > 16384) throw ManagerCallFailure(ManagerFault.PARSE)
                    buffer.write(chunk, 0, n)
                    // Checked after each chunk, so a cancel or an elapsed timeout stops reading
                    // without waiting for the watchdog.
                    if (!valid() || current.cancelled.get() || mono() - start >= timeout)
                        throw ManagerCallFailure(ManagerFault.CANCELLED)
                }
            }
            if (!valid() || current.cancelled.get() || mono() - start >= timeout) throw ManagerCallFailure(ManagerFault.CANCELLED)
            // REPORT makes invalid UTF-8 throw, which maps to NETWORK or CANCELLED rather than
            // PARSE.
            val json = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(buffer.toByteArray())).toString()
            val data = try { ManagerJson.parse(json) } catch (e: Exception) { throw ManagerCallFailure(ManagerFault.PARSE) }
            return ManagerHttpReply(code, data, start, retryAfter(connection))
        } catch (failure: ManagerCallFailure) { throw failure
        } catch (e: Exception) { throw ManagerCallFailure(if (valid()) ManagerFault.NETWORK else ManagerFault.CANCELLED)
        } finally {
            // Runs on every exit; the slot is freed only if it still holds this call, so a later
            // call's entry is never cleared.
            guard.cancel(false)
            connection.disconnect()
            active.compareAndSet(current, null)
        }
    }
}
