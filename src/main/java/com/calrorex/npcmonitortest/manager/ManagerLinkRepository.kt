/*
 * Keeps a stored manager link record consistent across repository instances and hands out reserved
 * sequence numbers for it. Every disk access runs inside disk, which holds the store's shared I/O
 * lock and attaches the instance to a Gate shared by all repositories on the same store path. The
 * gate pins the installation and link ids seen so far and carries blocked and faulty flags. A
 * mismatch or unexpected error sets faulty, after which activeLinkForUse returns null and
 * nextSequence refuses. Blocking and fault marking change the gate without taking the lock.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ManagerLinkRepository(
    private val store: FileManagerLinkStore,
    private val blockSize: Int = 32
) {
    private val locallyBlocked = AtomicBoolean(false)

    private class Gate {
        // Changed only by atomic update or compare-and-set, so concurrent blockers and disk calls
        // never overwrite each other's flags.
        val state = AtomicReference(GateState())
    }
    
    private data class GateState(
        val installationId: String? = null,
        val linkId: String? = null,
        val blocked: Boolean = false,
        val faulty: Boolean = false
    )

    private companion object {
        /**
         * One gate per store path key, shared by every repository instance in the process.
         */
        val gates = ConcurrentHashMap<String, Gate>()
    }

    /**
     * Stays null until the first disk call; before that, blocking only sets locallyBlocked.
     */
    @Volatile private var gate: Gate? = null
    private var observedInstall: String? = null
    private var cachedLink: String? = null
    /**
     * next and end bound the cached block of sequence numbers; next > end means the block is used
     * up, as at the start (1 > 0).
     */
    private var next = 1L
    private var end = 0L

    init {
        require(blockSize in 1..4096)
    }

    // Runs under the shared I/O lock; any unexpected failure marks the shared gate as faulty.
    private fun <T> disk(action: () -> T): T = synchronized(FileManagerLinkStore.ioGuard) {
        try {
            if (gate == null) {
                gate = gates.computeIfAbsent(store.pathKey()) { Gate() }
            }
            action()
        } catch (error: Exception) {
            // ManagerLinkUnavailable is a refusal and leaves the gate alone; failed require or
            // check calls and store errors set faulty. If pathKey itself throws, gate is still
            // null and nothing is marked.
            if (error !is ManagerLinkUnavailable) {
                gate?.state?.updateAndGet { it.copy(faulty = true) }
            }
            throw error
        }
    }

    private fun loadChecked(): ManagerLinkRecord {
        val record = store.load()
        observedInstall?.let { require(it == record.installationId) }
        gate!!.state.updateAndGet { state ->
            if (state.installationId != null) require(state.installationId == record.installationId)
            if (state.linkId != null) require(state.linkId == record.linkId)
            state.copy(installationId = record.installationId, linkId = record.linkId)
        }
        observedInstall = record.installationId
        return record
    }

    fun read(): ManagerLinkRecord = disk { loadChecked() }

    fun activeLinkForUse(): ManagerLinkRecord? = disk {
        val record = loadChecked()
        if (usable(record)) record else null
    }

    private fun usable(record: ManagerLinkRecord): Boolean {
        val g = gate ?: return false
        val state = g.state.get()
        return !locallyBlocked.get() && !state.blocked && !state.faulty && state.installationId == record.installationId && state.linkId == record.linkId && record.mode == LinkMode.LINKED && record.linkId != null
    }

    fun update(expected: (ManagerLinkRecord) -> Boolean, change: (ManagerLinkRecord) -> ManagerLinkRecord): ManagerLinkRecord? = disk {
        val old = loadChecked()
        if (!expected(old)) return@disk null
        val new = change(old)
        require(new.installationId == old.installationId)
        store.save(new)
        val wasNotLinked = old.mode in setOf(LinkMode.WAITING, LinkMode.UNLINKED, LinkMode.REVOKED)
        // A fresh link clears any local block and resets the shared gate state.
        val newIdentity = wasNotLinked && new.mode == LinkMode.LINKED && old.linkId != new.linkId
        if (newIdentity) {
            locallyBlocked.set(false)
        }
        gate!!.state.updateAndGet {
            if (newIdentity) {
                GateState(installationId = new.installationId, linkId = new.linkId, blocked = false, faulty = false)
            } else {
                // Any other change keeps the existing blocked and faulty flags.
                it.copy(
                    installationId = new.installationId,
                    linkId = new.linkId
                )
            }
        }
        new
    }

    fun disableImmediately(expectedLinkId: String? = null) {
        val g = gate
        if (g == null) {
            locallyBlocked.set(true)
            return
        }
        do {
            val old = g.state.get()
            if (expectedLinkId != null && old.linkId != expectedLinkId) return
        } while (!g.state.compareAndSet(old, old.copy(blocked = true)))
    }

    fun markFault(expectedLinkId: String? = null) {
        if (expectedLinkId == null) {
            locallyBlocked.set(true)
            gate?.state?.updateAndGet { it.copy(faulty = true) }
        } else {
            val g = gate ?: return
            do {
                val old = g.state.get()
                if (old.linkId != expectedLinkId) return
            } while (!g.state.compareAndSet(old, old.copy(faulty = true)))
        }
    }

    fun nextSequence(expectedLinkId: String): ManagerSequenceReservation = disk {
        val record = loadChecked()
        if (!usable(record) || record.linkId != expectedLinkId) throw ManagerLinkUnavailable()
        // For the cached link, the stored reservation must not fall below the cached end; a plain
        // check failure sets faulty on the gate.
        check(cachedLink != record.linkId || record.reservedThrough >= end)
        // Reserve a new block of sequence numbers when the cached one is exhausted or stale.
        if (cachedLink != record.linkId || next > end || record.reservedThrough != end) {
            if (record.reservedThrough == MAX_MANAGER_SEQUENCE) throw ManagerLinkUnavailable()
            // With reservedThrough 0 and blockSize 32, this saves 32, then serves 1 to 32 without
            // writing again until next reaches 33.
            val reservedEnd = minOf(MAX_MANAGER_SEQUENCE, record.reservedThrough + blockSize)
            store.save(record.copy(reservedThrough = reservedEnd))
            
            cachedLink = record.linkId
            next = record.reservedThrough + 1L
            end = reservedEnd
        }
        // Checked again because blocks and faults can land from other threads while the save runs,
        // since those calls skip the lock.
        if (!usable(record) || record.linkId != expectedLinkId) throw ManagerLinkUnavailable()
        ManagerSequenceReservation(record.installationId, record.linkId!!, next++)
    }

    /**
     * True only when the record was LINKED with this linkId and the new token was saved.
     */
    fun rotateToken(linkId: String, token: ManagerSecret): Boolean = update(
        { it.mode == LinkMode.LINKED && it.linkId == linkId },
        { it.copy(token = token) }
    ) != null
}
