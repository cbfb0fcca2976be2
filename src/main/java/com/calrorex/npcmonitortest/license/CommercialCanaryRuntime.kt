/*
 * Keeps one process-wide CommercialCanary58 guard, built once by attach, and forwards each stage
 * of a license request to it: before, response or failed, validated, committed, adopted. Every
 * forward does nothing until attach has run. The guard's latch is stored in
 * AndroidCommercialPendingStore under a fixed key, and a separate probe only reports whether
 * another entry in that store exists. licenseOperation counts operations in flight so noFlight can
 * report idle, and it refuses work with a local-stop result while the guard rejects other callers.
 */
package com.calrorex.npcmonitortest.license

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicInteger

object CommercialCanaryRuntime {
    private const val LATCH = "commercial:canary58:used"
    private var guard: CommercialCanary58? = null
    /**
     * Volatile so that knowsIdentity on any thread sees the latest value. Null or empty input
     * never overwrites it, so it only ever holds a non-empty identity or null.
     */
    @Volatile private var validatedIdentity: String? = null
    private val flights = AtomicInteger()
    private var pendingProbe: (() -> Canary59Pending)? = null

    fun recordIdentity(identity: String?) { if (!identity.isNullOrEmpty()) validatedIdentity = identity }
    /**
     * An empty identity never matches, and no identity matches before the first recordIdentity.
     */
    fun knowsIdentity(identity: String) = identity.isNotEmpty() && identity == validatedIdentity

    @Synchronized
    fun attach(context: Context) {
        // Together with @Synchronized, this makes attach idempotent: a later call with a different
        // context is ignored.
        if (guard != null) return
        val app = context.applicationContext
        val store = AndroidCommercialPendingStore(app)
        // Presence-only probe over the same store; the stored value is never returned.
        pendingProbe = probe@{
            try {
                if (store.read("activate:expired-only-v1") == null)
                    Canary59Pending.ABSENT else Canary59Pending.PRESENT
            } catch (_: Exception) { Canary59Pending.UNREADABLE }
        }
        val latch = object : Canary58Latch {
            override fun read(): String? = store.read(LATCH)
            override fun write(value: String) = store.write(LATCH, value)
        }
        // The guard gets wall-clock time and elapsed realtime as separate suppliers.
        guard = CommercialCanary58(latch, { System.currentTimeMillis() }, { SystemClock.elapsedRealtime() })
    }

    /**
     * Returns false before attach.
     */
    fun latched(): Boolean = guard?.latched() == true

    fun snapshot(): Canary58Snapshot? = guard?.snapshot()

    internal fun requestCanary59(selection: Canary59Selection): Canary59Review? =
        CommercialCanary59.request(selection, snapshot())

    // Without a snapshot there is nothing to review; a failing probe counts as unreadable.
    internal fun canary59Review(): Canary59Review? {
        val proof = snapshot() ?: return null
        val probe = try {
            pendingProbe?.invoke() ?: Canary59Pending.UNREADABLE
        } catch (_: Exception) {
            Canary59Pending.UNREADABLE
        }
        return CommercialCanary59.retained(proof, probe)
    }

    // Runs the block as a counted flight. Returns a token-less failure while the
    // guard rejects other callers.
    fun licenseOperation(block: () -> LicenseResult): LicenseResult {
        // The block is not run and the flight counter is not touched. The result carries no token,
        // and its last flag is set to true.
        if (guard?.rejectOtherCaller() == true) return LicenseResult(
            false, "Canary local stop", null, null, null, null, "CANARY_LOCAL_STOP",
            null, null, null, null, true)
        flights.incrementAndGet()
        // The decrement sits in finally, so a throwing block still lets noFlight return to true.
        try { return block() } finally { flights.decrementAndGet() }
    }

    // True when no license operation is in flight.
    fun noFlight() = flights.get() == 0

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun before(origin: String, path: String, body: Map<String, Any?>, bearer: String?, v2: Boolean, policy: String?) {
        guard?.before(origin, path, body, bearer, v2, policy)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun response(path: String, r: CommercialWireReply) { guard?.response(path, r.status, r.body) }
    fun failed() { guard?.transportFailed() }
    fun validated(r: CommercialWireReply, expiry: String, deadline: Long) { guard?.validated(r, expiry, deadline) }
    fun committed(r: LicenseResult, ok: Boolean) { guard?.committed(r.token, ok) }

    // Adoption is forwarded only while the guard is latched.
    fun adopted(ok: Boolean) { if (guard?.latched() == true) guard?.adopted(ok) }
}
