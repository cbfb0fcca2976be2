/*
 * Serialises use of a NativeReportPublication between owners through one fair lock, and publishes
 * the outcome in an atomic State that readers can check without the lock. Owners take rising
 * orders, and initialize admits only the newest non-retired owner by handing it a fresh Lease.
 * mutate then runs actions under that lease. Each successful outermost initialize or mutate
 * commits a new Certificate. Any failure or retire drops the certificate. CaptureRegistry ties a
 * lease to one run/capture pair and lets one-shot tickets apply a mutation only while that binding
 * is unchanged.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class NativeReportCoordinator {
    companion object {
        val process = NativeReportCoordinator()
    }

    /**
     * retired is volatile so Certificate.current can read it outside the lock. publication is
     * fixed by the first admitted initialize, and after that any other publication is refused.
     */
    internal class Owner internal constructor(internal val coordinator: NativeReportCoordinator, internal val order: Long) {
        @Volatile
        internal var retired = false
        internal var publication: NativeReportPublication? = null
    }

    internal class Lease internal constructor(
        private val coordinator: NativeReportCoordinator,
        internal val owner: Owner,
        internal val generation: Long,
        internal val publication: NativeReportPublication,
    ) {
        /**
         * The depth check makes this true only inside an initialize or mutate on the calling
         * thread, not just anywhere the lock happens to be held.
         */
        internal fun heldByCaller(): Boolean =
            coordinator.lock.isHeldByCurrentThread && coordinator.current === this && coordinator.depth > 0
    }

    internal class Certificate internal constructor(
        private val coordinator: NativeReportCoordinator,
        internal val lease: Lease,
        val revision: Long,
    ) {
        /**
         * Any later commit, failed mutation or retire replaces state, so an earlier certificate
         * then reports false.
         */
        fun current(): Boolean = coordinator.state.get().certificate === this && !lease.owner.retired
    }

    /**
     * admitted true with a null value just means the action itself returned null.
     */
    internal data class Result<T>(val admitted: Boolean, val value: T?)

    internal class CaptureRegistry(private val coordinator: NativeReportCoordinator) {
        private val binding = AtomicReference<Binding?>(null)

        internal class Binding internal constructor(
            internal val lease: Lease,
            val run: Long,
            val capture: Long,
        )

        internal class Ticket internal constructor(
            internal val binding: Binding,
        ) {
            internal var consumed = false
        }

        fun bind(lease: Lease?, run: Long, capture: Long) {
            // Going through mutate sets the binding only for the current, unretired lease. A null
            // lease is refused before the `!!` runs.
            coordinator.mutate(lease, action = {
                binding.set(Binding(lease!!, run, capture))
            })
        }

        fun clear(lease: Lease?) {
            val current = binding.get()
            // compareAndSet leaves alone a binding that another thread replaced in the meantime.
            if (lease != null && current?.lease === lease) binding.compareAndSet(current, null)
        }

        fun clearCapture(capture: Long) {
            val current = binding.get()
            if (current?.capture == capture) binding.compareAndSet(current, null)
        }

        fun frame(run: Long, capture: Long): Binding? {
            val current = binding.get()
            // Both ids must match. With a binding of run 3, capture 7, a call of frame(3, 8)
            // returns null.
            return current?.takeIf { it.run == run && it.capture == capture }
        }

        /**
         * Each call makes a new Ticket, so consumption is tracked per ticket.
         */
        fun ticket(frame: Binding?): Ticket? = frame?.let(::Ticket)

        fun <T> commit(
            ticket: Ticket?,
            valid: () -> Boolean,
            action: () -> T,
        ): Result<T> = if (ticket == null) Result(false, null) else coordinator.mutate(
            ticket.binding.lease,
            valid = { !ticket.consumed && binding.get() === ticket.binding && valid() },
            action = {
                ticket.consumed = true
                action()
            },
        )
    }

    private data class State(
        val lease: Lease? = null,
        val certificate: Certificate? = null,
    )

    private val nextOwner = AtomicLong()
    private val state = AtomicReference(State())
    /**
     * A fair lock grants it to waiting threads in arrival order.
     */
    private val lock = ReentrantLock(true)
    private data class Control(val owner: Owner, val lease: Lease?)

    /**
     * Inside control, lease() returns the lease seen on entry, and initialize refuses if that
     * lease has since stopped being current.
     */
    private val controls = ThreadLocal<Control>()
    private var current: Lease? = null
    /**
     * After owner 5 is admitted, initialize for owner 3 is refused and returns null.
     */
    private var admittedOwnerOrder = 0L
    private var generation = 0L
    private var revision = 0L
    /**
     * Counts nested initialize and mutate calls that hold the lock on this thread.
     */
    private var depth = 0
    private var initializing = false
    private var initialized = false

    fun owner(): Owner = Owner(this, nextOwner.incrementAndGet())

    fun lease(owner: Owner): Lease? {
        controls.get()?.takeIf { it.owner === owner }?.let { return it.lease }
        return state.get().lease?.takeIf { it.owner === owner && !owner.retired }
    }

    fun <T> control(owner: Owner, publication: NativeReportPublication, action: () -> T): T {
        val outer = controls.get()
        // A nested call saves the outer Control, and the finally block restores it.
        controls.set(Control(owner, lease(owner)))
        try {
            return publication.controlTransition(action)
        } finally {
            if (outer == null) controls.remove() else controls.set(outer)
        }
    }

    internal fun heldByCaller(): Boolean = lock.isHeldByCurrentThread

    fun initialize(
        owner: Owner,
        publication: NativeReportPublication,
        reuse: () -> Boolean = { false },
        action: () -> Unit,
    ): Lease? {
        fun refused(): Boolean {
            val control = controls.get()
            return (control != null && control.owner === owner && control.lease !== current) ||
                owner.coordinator !== this ||
                owner.retired ||
                (owner.publication != null && owner.publication !== publication) ||
                admittedOwnerOrder > owner.order
        }
        check(!publication.lockHeldByCurrentThread())
        // A reentrant call from a thread that already holds the lock yields null instead of
        // starting a nested initialization.
        if (lock.isHeldByCurrentThread) return null
        publication.requireNativeCertification()
        // This first check skips prepareCertifiedIdentity when the call is refused or reused. It
        // is repeated below because the state may change while the identity is prepared outside
        // the lock.
        lock.withLock {
            if (refused()) return null
            if (current?.owner === owner && reuse()) return current
        }
        val identity = publication.prepareCertifiedIdentity()
        val committedLease: Lease
        val metadata: ReportMetadata?
        lock.withLock {
            if (refused()) return null
            if (current?.owner === owner && reuse()) return current
            val lease = Lease(this, owner, ++generation, publication)
            committedLease = lease
            current = lease
            admittedOwnerOrder = owner.order
            owner.publication = publication
            initialized = false
            initializing = true
            // Publishing the lease without a certificate makes every earlier certificate stop
            // being current for the whole initialization.
            state.set(State(lease = lease))
            depth++
            try {
                metadata = publication.initializeCertifiedNative(lease, identity, action)
                initialized = true
                commit(lease)
            } finally {
                depth--
                initializing = false
                // If the action threw, or the owner was retired during it, the lease stays only if
                // it is still current, and no certificate is kept.
                if (!initialized || owner.retired) {
                    state.set(
                        State(
                            lease = lease.takeIf { current === it && !owner.retired },
                        ),
                    )
                    if (owner.retired) initialized = false
                }
            }
        }
        // This is reached only after a successful initialization, and it runs outside the lock.
        publication.finishCertifiedInitialization(metadata)
        return committedLease
    }

    private fun commit(lease: Lease) {
        // revision rises on every commit, so a certificate carries the count at its issue. Going
        // from 4 to 5 gives revision 5.
        ++revision
        if (!initialized || current !== lease || lease.owner.retired) {
            state.set(State(lease = lease.takeIf { current === it && !lease.owner.retired }))
            return
        }
        val certificate = Certificate(this, lease, revision)
        lease.publication.installNativeCertificate(lease, certificate)
        state.set(State(lease = lease, certificate = certificate))
    }

    fun <T> mutate(
        lease: Lease?,
        valid: () -> Boolean = { true },
        action: () -> T,
    ): Result<T> {
        if (lease == null) return Result(false, null)
        check(!lease.publication.lockHeldByCurrentThread())
        lock.withLock {
            // initializing can only be observed here by the same thread, through a reentrant call
            // from inside initialize's action.
            if (initializing || current !== lease || lease.owner.retired || !valid()) {
                return Result(false, null)
            }
            // Only the outermost mutation re-issues the certificate.
            val outermost = depth++ == 0
            // The certificate is withdrawn before the action, so readers never see one that is
            // valid while native state changes.
            if (outermost) state.set(State(lease = lease))
            try {
                val value = lease.publication.mutateCertifiedNative(lease, action)
                if (outermost) commit(lease)
                return Result(true, value)
            } catch (thrown: Throwable) {
                // Only initialize sets initialized back to true, so after a failure no certificate
                // is issued until the next initialization.
                initialized = false
                state.set(State(lease = lease.takeIf { current === it && !lease.owner.retired }))
                throw thrown
            } finally {
                depth--
            }
        }
    }

    fun retire(owner: Owner) {
        // An owner from another coordinator is ignored. For a non-current owner, the flag still
        // makes later initialize calls refuse it.
        if (owner.coordinator !== this) return
        lock.withLock {
            owner.retired = true
            if (current?.owner === owner) {
                current = null
                initialized = false
                state.set(State())
            }
        }
    }
}
