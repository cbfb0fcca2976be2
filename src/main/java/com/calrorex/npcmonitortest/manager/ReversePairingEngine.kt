/*
 * Runs the device side of a reverse pairing with the manager: it creates a pairing session, polls
 * its status, completes it into a stored link, or cancels it. A locally persisted ReversePending
 * record ties the steps together: create() saves it before and after the server call, status(),
 * complete() and cancel() read it back, and complete() or cancel() clears it only after the server
 * step succeeded. Every request goes through call(), which tags it with this engine's owner so
 * close() can abort it. Each step runs in pairingStep, so a failure is rethrown as a
 * PairingUserFailure whose diagnostic names a phase (CREATE, STATUS, COMPLETE, CANCEL, LOCAL) and
 * a stage.
 */
package com.calrorex.npcmonitortest.manager

import com.calrorex.npcmonitortest.manager.transport.ManagerHttp
import com.calrorex.npcmonitortest.manager.transport.ManagerHttpReply
import com.calrorex.npcmonitortest.manager.transport.ManagerJson
import com.calrorex.npcmonitortest.manager.transport.identifier
import com.calrorex.npcmonitortest.manager.transport.str
import java.security.SecureRandom
import java.util.UUID

/**
 * Device-side reverse pairing against the manager (POST /manager/v2/device-pairings, :status/:complete/:cancel).
 * Every step maps its failures to a [PairingUserFailure] carrying the phase and stage it failed in.
 */
internal class ReversePairingEngine(
    private val repo: ManagerLinkRepository,
    private val pendingStore: ReversePendingStore,
    private val http: ManagerHttp,
) {
    /**
     * Set only by close(). call() checks it before every request and also hands http.call a
     * predicate that reads it each time it is evaluated, so the open state is read then and not
     * captured at the start.
     */
    @Volatile private var closed = false
    /**
     * Refreshed from the reply after a successful create() or status(), using the reply data, the
     * session id and the reply's startedMono; it stays null until one of those succeeds. Being
     * volatile, other threads see the latest value.
     */
    @Volatile var publicExpiry: PairingPublicExpiry? = null
        private set
    /**
     * Identity token passed with every http.call and later to http.cancel, which lets close()
     * target the calls this engine started.
     */
    private val owner = Any()

    /**
     * Posts one manager request and returns the reply only for status 200 or 201. The phase comes
     * from the path suffix, e.g. ".../abc:status" gives STATUS, and the create path, which has no
     * suffix, gives CREATE.
     */
    private fun call(path: String, data: Map<String, Any?>): ManagerHttpReply {
        val phase = when {
            path.endsWith(":status") -> "STATUS"
            path.endsWith(":complete") -> "COMPLETE"
            path.endsWith(":cancel") -> "CANCEL"
            else -> "CREATE"
        }
        // A closed engine fails before any network work, with code CANCELLED in stage LIFECYCLE.
        if (closed) throw PairingUserFailure(PairingDiagnostic.create(phase, "CANCELLED", phase = "LIFECYCLE"))
        // Other exceptions get STATE_UNKNOWN and transport failures keep the code from
        // PairingDiagnostic.from, both in stage REQUEST.
        return pairingStep(phase, "REQUEST") {
            // Map plus puts the "origin" entry last, so it replaces any "origin" key already in
            // data.
            val reply = http.call(path, "POST", ManagerJson.encode(data + mapOf("origin" to REVERSE_ORIGIN)), null, owner, { !closed })
            // Any other status, e.g. 409, becomes PairingDiagnostic.http(phase, 409,
            // reply.data["error"]) with the server's error field.
            if (!setOf(200, 201).contains(reply.status)) {
                throw PairingUserFailure(PairingDiagnostic.http(phase, reply.status, reply.data["error"]))
            }
            reply
        }
    }

    /**
     * Reads the stored pending flow without network access and returns null when none is stored. A
     * read failure that is not a ManagerCallFailure maps to phase LOCAL, code STORAGE_UNCONFIRMED,
     * stage LOCAL_READ.
     */
    fun pending(): ReversePending? = pairingStep("LOCAL", "LOCAL_READ") { pendingStore.load() }

    /**
     * Starts a pairing or resumes an unfinished one and returns the pending record with its
     * session id and display code filled in.
     */
    fun create(): ReversePending {
        val record = pairingStep("CREATE", "LOCAL_READ") { repo.read() }
        // Only UNLINKED or REVOKED links may pair. LINKED gives ALREADY_LINKED, UNLINK_PENDING
        // gives UNLINK_PENDING, any other mode gives STATE_UNKNOWN, all in stage GUARD.
        if (record.mode !in setOf(LinkMode.UNLINKED, LinkMode.REVOKED)) {
            val code = when (record.mode) {
                LinkMode.LINKED -> "ALREADY_LINKED"
                LinkMode.UNLINK_PENDING -> "UNLINK_PENDING"
                else -> "STATE_UNKNOWN"
            }
            throw PairingUserFailure(PairingDiagnostic.create("CREATE", code, phase = "GUARD"))
        }
        // An existing pending record is reused, so a retry after a lost reply posts the same
        // request_id and device_secret instead of new ones.
        var armed = pairingStep("CREATE", "LOCAL_READ") { pendingStore.load() }
        if (armed == null) {
            // New flow: two independent random UUIDs and a secret of 32 SecureRandom bytes
            // rendered as 64 lowercase hex characters, e.g. byte 0x0a becomes "0a".
            armed = ReversePending(REVERSE_ORIGIN, record.installationId, UUID.randomUUID().toString(), ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }, UUID.randomUUID().toString())
            // Saved before the request is posted, so a secret the server may receive always exists
            // locally too. A failed save stops create() before any network call.
            pairingStep("CREATE", "LOCAL_WRITE") { pendingStore.save(armed) }
        }
        val reply = call("/manager/v2/device-pairings", mapOf("installation_id" to armed.install, "request_id" to armed.request, "device_secret" to armed.secret))
        val value = pairingStep("CREATE", "RESPONSE") {
            // session_id must pass identifier and code must be exactly 8 characters from the
            // listed alphabet. For example, "ABCD2345" passes, while "abcd2345" or a 7-character
            // code fails check, which becomes RESPONSE_INVALID in stage RESPONSE.
            armed.copy(session = identifier(str(reply.data, "session_id")), code = str(reply.data, "code")).also {
                check(Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}").matches(it.code))
            }
        }
        // The second save stores the session and code, which status(), complete() and cancel()
        // need to address the session.
        pairingStep("CREATE", "LOCAL_WRITE") { pendingStore.save(value) }
        // Expiry is published only after the session is stored locally.
        publicExpiry = readPairingPublicExpiry(reply.data, value.session, reply.startedMono)
        return value
    }

    /**
     * Queries the server state of the stored session and returns the raw reply data. No stored
     * record makes checkNotNull throw, which is reported as STORAGE_UNCONFIRMED in stage
     * LOCAL_READ.
     */
    fun status(): Map<String, Any?> {
        val value = pairingStep("STATUS", "LOCAL_READ") { checkNotNull(pendingStore.load()) }
        val session = pairingStep("STATUS", "IDENTITY") { identifier(value.session) }
        // Only the device secret authenticates the status request; the session id travels in the
        // path.
        val reply = call("/manager/v2/device-pairings/$session:status", mapOf("device_secret" to value.secret))
        val data = reply.data
        publicExpiry = readPairingPublicExpiry(data, session, reply.startedMono)
        return data
    }

    /**
     * Finishes pairing once the server shows the session claimed by the expected account. It
     * stores the link and token locally, clears the pending flow, and returns the link id.
     */
    fun complete(expectedTag: String): String {
        val value = pairingStep("COMPLETE", "LOCAL_READ") { checkNotNull(pendingStore.load()) }
        // status() does its own load and request, so its failures surface with phase STATUS, not
        // COMPLETE.
        val status = status()
        // All three must hold: same session, account_tag equal to expectedTag, and state CLAIMED
        // or LINKED. A state of "PENDING", for example, fails as IDENTITY_UNCONFIRMED in stage
        // IDENTITY.
        pairingStep("COMPLETE", "IDENTITY") { check(status["session_id"] == value.session && status["account_tag"] == expectedTag && status["state"] in listOf("CLAIMED", "LINKED")) }
        val session = pairingStep("COMPLETE", "IDENTITY") { identifier(value.session) }
        // Uses the stored completion request id, so repeated complete() calls for one flow send
        // the same request_id.
        val reply = call("/manager/v2/device-pairings/$session:complete", mapOf("device_secret" to value.secret, "request_id" to value.complete))
        val linkId = pairingStep("COMPLETE", "RESPONSE") { identifier(str(reply.data, "link_id")) }
        // The token must be exactly 64 lowercase hex characters; uppercase or a different length
        // is rejected as RESPONSE_INVALID.
        val token = pairingStep("COMPLETE", "RESPONSE") { str(reply.data, "device_token").also { check(Regex("[a-f0-9]{64}").matches(it)) } }
        // List equality, so the scope must contain exactly these three entries in this order;
        // extra, missing or reordered entries fail.
        pairingStep("COMPLETE", "RESPONSE") { check(reply.data["scope"] == listOf("telemetry.write", "own_entitlement.read", "self.unlink")) }
        val record = pairingStep("COMPLETE", "LOCAL_READ") { repo.read() }
        // If the link is already LINKED, which is the case when an earlier attempt committed but
        // failed later, it is accepted only with the same link id and token. Otherwise the
        // conditional update moves UNLINKED or REVOKED to LINKED. A null result, when the mode
        // changed in between, fails as STORAGE_UNCONFIRMED in stage COMMIT.
        pairingStep("COMPLETE", "COMMIT") {
            if (record.mode == LinkMode.LINKED) {
                check(record.linkId == linkId && record.token?.value == token)
            } else {
                check(repo.update({ it.mode == LinkMode.UNLINKED || it.mode == LinkMode.REVOKED }, { it.copy(it.installationId, LinkMode.LINKED, linkId, ManagerSecret(token), null, 0L, null) }) != null)
            }
        }
        // Cleared only after the link is committed. If clearing fails, a retried complete()
        // reaches the LINKED branch above.
        pairingStep("COMPLETE", "LOCAL_WRITE") { pendingStore.clear() }
        return linkId
    }

    /**
     * Cancels the stored pending flow on the server and then forgets it locally. With nothing
     * stored it returns without any request.
     */
    fun cancel() {
        val current = pairingStep("CANCEL", "LOCAL_READ") { pendingStore.load() } ?: return
        // A pending flow without a session is created on the server first so that the cancel can be posted.
        val armed = if (current.session.isEmpty()) create() else current
        val session = pairingStep("CANCEL", "IDENTITY") { identifier(armed.session) }
        // A rejected or failed cancel request throws before clear, so the pending record is kept
        // for another attempt.
        call("/manager/v2/device-pairings/$session:cancel", mapOf("device_secret" to armed.secret))
        pairingStep("CANCEL", "LOCAL_WRITE") { pendingStore.clear() }
    }

    /**
     * The flag is set before http.cancel, so any call() that starts afterward fails with
     * CANCELLED, while calls in flight for this owner are cancelled.
     */
    fun close() {
        closed = true
        http.cancel(owner)
    }
}
