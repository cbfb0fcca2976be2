/*
 * Stand-in for the Manager server at http://127.0.0.1:18763, for tests and local runs only (plain
 * HTTP, JDK com.sun.net.httpserver, bound to 127.0.0.1). It speaks the paths and replies of
 * manager/transport/ManagerHttp.kt and keeps its own state in memory:
 *
 *   v1  issueCode() makes a one-time 8-character code; POST /manager/v1/pairing-claims claims it
 *       (201 claim_id, claim_secret; 400 INVALID_CODE otherwise); confirmClaim(code) is the owner's
 *       confirmation; …/{claim}:complete answers 409 COMPLETION_UNAVAILABLE until then, and after it
 *       a link id and a 64-hex device token (the same ones again for the same request_id).
 *   v2  POST /manager/v2/device-pairings opens a session with a code (the body's origin must be
 *       this server's); confirmSession(code, accountTag) claims it; :status, :complete, :cancel
 *       take the device secret.
 *   device calls take "Authorization: Bearer <token>": device:unlink revokes the token;
 *       entitlement:check always answers EXPIRED (the owner's subscription is not active and
 *       nothing here makes it so) and counts the link's checks; snapshot-window opens a 2-minute
 *       window; PUT snapshot keeps the sequence rules: higher is accepted, the same again is a
 *       duplicate, lower is stale.
 * A revoked or unknown token gets 401 LINK_OR_CREDENTIAL_REVOKED.
 */
package stubs.manager

import com.calrorex.npcmonitortest.manager.transport.ManagerJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant

class ManagerServerStandIn(port: Int = 18763) : AutoCloseable {
    val origin = "http://127.0.0.1:$port"
    private val random = SecureRandom()
    private val started = System.currentTimeMillis()

    private class Claim(val id: String, val secret: String, val installation: String) {
        var confirmed = false; var requestId: String? = null; var link: Link? = null
    }
    private class Session(val id: String, val code: String, val installation: String, val request: String, val secret: String, val expires: Long) {
        var state = "PENDING"; var tag: String? = null; var requestId: String? = null; var link: Link? = null
    }
    class Link(val id: String, val token: String, val installation: String) {
        var revoked = false; var lastSequence = 0L; var lastBody: Map<String, Any?>? = null
        @Volatile var checks = 0
        val windows = HashMap<String, Long>()
    }

    private val codes = HashMap<String, Claim?>()   // issued code -> claim made with it (null until claimed)
    private val claims = HashMap<String, Claim>()
    private val sessions = HashMap<String, Session>()
    val links = HashMap<String, Link>()               // token -> link

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext("/") { exchange -> synchronized(this@ManagerServerStandIn) { handle(exchange) } }
        start()
    }

    override fun close() = server.stop(0)

    @Synchronized fun issueCode(): String = text("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8).also { codes[it] = null }

    @Synchronized fun confirmClaim(code: String) { codes[code]!!.confirmed = true }

    @Synchronized fun confirmSession(code: String, accountTag: String) {
        val session = sessions.values.single { it.code == code && it.state == "PENDING" }
        session.state = "CLAIMED"; session.tag = accountTag
    }

    private fun text(alphabet: String, n: Int) = String(CharArray(n) { alphabet[random.nextInt(alphabet.length)] })
    private fun hex() = text("0123456789abcdef", 64)
    private fun id() = text("abcdefghijklmnopqrstuvwxyz0123456789", 24)
    private fun time(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private val scope = listOf("telemetry.write", "own_entitlement.read", "self.unlink")

    private fun newLink(installation: String) = Link("lnk_" + id(), hex(), installation).also { links[it.token] = it }

    private fun reply(exchange: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = ManagerJson.encode(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path
            require(exchange.requestHeaders.getFirst("Content-Type") == "application/json")
            val data = ManagerJson.parse(exchange.requestBody.readBytes().decodeToString())
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            route(exchange.requestMethod, path, data, bearer)
        } catch (e: Exception) { 400 to mapOf("error" to "INVALID_REQUEST") }
        reply(exchange, status, body)
    }

    private fun route(method: String, path: String, d: Map<String, Any?>, bearer: String?): Pair<Int, Map<String, Any?>> {
        val now = System.currentTimeMillis()
        val v2 = Regex("/manager/v2/device-pairings/([A-Za-z0-9_-]+):(status|complete|cancel)").matchEntire(path)
        val v1 = Regex("/manager/v1/pairing-claims/([A-Za-z0-9_-]+):complete").matchEntire(path)
        return when {
            path == "/manager/v1/pairing-claims" -> {
                val code = d["code"] as String
                if (!codes.containsKey(code) || codes[code] != null) return 400 to mapOf("error" to "INVALID_CODE")
                val claim = Claim("clm_" + id(), hex(), d["installation_id"] as String)
                codes[code] = claim; claims[claim.id] = claim
                201 to linkedMapOf("claim_id" to claim.id, "claim_secret" to claim.secret)
            }
            v1 != null -> {
                val claim = claims[v1.groupValues[1]]
                val request = d["request_id"] as String
                if (claim == null || claim.secret != d["claim_secret"] || !claim.confirmed ||
                    (claim.requestId != null && claim.requestId != request)) return 409 to mapOf("error" to "COMPLETION_UNAVAILABLE")
                claim.requestId = request
                val link = claim.link ?: newLink(claim.installation).also { claim.link = it }
                200 to linkedMapOf("link_id" to link.id, "device_token" to link.token, "scope" to scope)
            }
            path == "/manager/v2/device-pairings" -> {
                if (d["origin"] != origin) return 403 to mapOf("error" to "PAIRING_ORIGIN_MISMATCH")
                val install = d["installation_id"] as String
                val existing = sessions.values.firstOrNull { it.installation == install && it.request == d["request_id"] }
                if (existing != null && existing.secret != d["device_secret"]) return 401 to mapOf("error" to "PAIRING_PROOF_REJECTED")
                if (existing == null && (links.values.any { it.installation == install && !it.revoked } ||
                        sessions.values.any { it.installation == install && it.state in setOf("PENDING", "CLAIMED") }))
                    return 409 to mapOf("error" to "INSTALLATION_ALREADY_PENDING_OR_LINKED")
                val s = existing ?: Session("ses_" + id(), text("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8), install,
                    d["request_id"] as String, d["device_secret"] as String, now + 600_000L).also { sessions[it.id] = it }
                201 to linkedMapOf("session_id" to s.id, "code" to s.code, "expires_at" to time(s.expires), "server_now" to time(now))
            }
            v2 != null -> {
                if (d["origin"] != origin) return 403 to mapOf("error" to "PAIRING_ORIGIN_MISMATCH")
                val s = sessions[v2.groupValues[1]] ?: return 409 to mapOf("error" to "PAIRING_UNAVAILABLE")
                if (s.secret != d["device_secret"]) return 401 to mapOf("error" to "PAIRING_PROOF_REJECTED")
                if (s.state in setOf("PENDING", "CLAIMED") && now >= s.expires) s.state = "EXPIRED"
                when (v2.groupValues[2]) {
                    "status" -> {}
                    "cancel" -> if (s.state == "LINKED") return 409 to mapOf("error" to "PAIRING_ALREADY_USED") else s.state = "CANCELLED"
                    else -> {
                        val request = d["request_id"] as String
                        if (s.state != "CLAIMED" && !(s.state == "LINKED" && s.requestId == request))
                            return 409 to mapOf("error" to "COMPLETION_UNAVAILABLE")
                        val link = s.link ?: newLink(s.installation).also { s.link = it }
                        s.state = "LINKED"; s.requestId = request
                        return 200 to linkedMapOf("link_id" to link.id, "device_token" to link.token, "scope" to scope)
                    }
                }
                200 to linkedMapOf("session_id" to s.id, "state" to s.state, "account_tag" to s.tag,
                    "expires_at" to time(s.expires), "server_now" to time(now))
            }
            else -> device(method, path, d, links[bearer]?.takeIf { !it.revoked } ?: return 401 to mapOf("error" to "LINK_OR_CREDENTIAL_REVOKED"), now)
        }
    }

    private fun device(method: String, path: String, d: Map<String, Any?>, link: Link, now: Long): Pair<Int, Map<String, Any?>> = when (path) {
        "/manager/v1/device:unlink" -> { link.revoked = true; 200 to mapOf("unlinked" to true) }
        "/manager/v1/device/entitlement:check" -> {
            link.checks++
            200 to linkedMapOf(
                "contract_version" to "ABM_DEVICE_ENTITLEMENT_CHECK_V1", "result" to "EXPIRED", "server_now" to time(now),
                "entitlement_revision" to 1L, "known_effective_until" to time(started), "monitoring_enabled" to false,
                "monitoring_epoch" to 1L, "next_check_at" to time(now + 3_600_000L), "last_confirmed_decision" to "EXPIRED",
                "expired_since" to time(started), "retention_until" to time(started + 30L * 86_400_000L))
        }
        "/manager/v1/device/snapshot-window" -> {
            val id = "win_" + id(); link.windows[id] = now + 120_000L
            200 to linkedMapOf("contract_version" to "ABM_SNAPSHOT_WINDOW_V1", "snapshot_window_id" to id,
                "server_now" to time(now), "server_issued_at" to time(now), "expires_at" to time(now + 120_000L),
                "monitoring_epoch" to 1L, "entitlement_revision" to 1L, "verification_valid_until" to time(now + 120_000L))
        }
        "/manager/v1/device/snapshot" -> {
            require(method == "PUT" && d["contract_version"] == "ABM_TELEMETRY_V1")
            val seq = d["sequence"] as Long
            val report = d["report"] as Map<*, *>
            require(seq > 0 && report["detected_boss_count"] is Long && report["active_running_ms"] is Long)
            val window = link.windows[d["snapshot_window_id"]]
            when {
                window == null || now >= window -> 409 to mapOf("error" to "SNAPSHOT_WINDOW_CLOSED")
                seq < link.lastSequence -> ack(link.lastSequence, false, true, now)
                seq == link.lastSequence && d == link.lastBody -> ack(seq, true, false, now)
                seq == link.lastSequence -> 409 to mapOf("error" to "SEQUENCE_CONFLICT")
                else -> { link.lastSequence = seq; link.lastBody = d; ack(seq, false, false, now) }
            }
        }
        else -> 404 to mapOf("error" to "NOT_FOUND")
    }

    private fun ack(seq: Long, duplicate: Boolean, stale: Boolean, now: Long) = 200 to linkedMapOf<String, Any?>(
        "contract_version" to "ABM_ACK_V1", "accepted_sequence" to seq, "duplicate" to duplicate, "stale" to stale, "server_now" to time(now))

    companion object {
        /** Local runs: reads "code", "confirm CODE" and "session CODE TAG" lines from standard input. */
        @JvmStatic fun main(args: Array<String>) {
            val server = ManagerServerStandIn()
            println("Manager stand-in on ${server.origin}")
            generateSequence(::readLine).forEach { line ->
                val w = line.trim().split(Regex("\\s+"))
                runCatching {
                    when (w[0]) {
                        "code" -> println(server.issueCode())
                        "confirm" -> server.confirmClaim(w[1])
                        "session" -> server.confirmSession(w[1], w[2])
                    }
                }.onFailure { println("?") }
            }
            server.close()
        }
    }
}
