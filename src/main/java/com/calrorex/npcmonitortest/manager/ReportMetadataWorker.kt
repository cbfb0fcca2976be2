/*
 * Runs report-metadata saves and read-back checks on one shared background thread, keeping only
 * the newest pending request across all instances. submit stores the work under the shared lock
 * and schedules drain at most once. drain then takes the queued work until none is left. close
 * drops this instance's queued work and silences its callbacks.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.Executors

class ReportMetadataWorker(private val store: ReportMetadataStore) {
    private data class Work(
        val owner: ReportMetadataWorker,
        val record: ReportMetadata,
        val save: Boolean,
        val done: (Boolean) -> Unit
    )

    @Volatile
    private var closed = false

    fun submit(record: ReportMetadata, save: Boolean, done: (Boolean) -> Unit) {
        // A record from an older generation fails at once; the same check is repeated under the
        // lock.
        if (record.generation != ReportMetadataEpoch.current()){ done(false); return }
        var rejected: Boolean
        var run: Boolean
        synchronized(guard) {
            if (closed) return
            rejected = record.generation != ReportMetadataEpoch.current()
            if (rejected) run = false
            else {
                // Overwrites any queued work, even another instance's; the replaced callback is
                // never invoked.
                latest = Work(this, record, save, done)
                run = !scheduled
                if (run) scheduled = true
            }
        }
        if (rejected) { done(false); return }
        if (!run) return
        // If the executor refuses the task, the flag is cleared and whatever work is queued then
        // fails.
        try { executor.execute { drain() } } catch (_: RuntimeException) {
            val work = synchronized(guard) { scheduled = false; latest.also { latest = null } }
            work?.done?.invoke(false)
        }
    }

    fun close() = synchronized(guard) {
        closed = true
        if (latest?.owner === this) latest = null
    }

    companion object {
        private val guard = Any()
        private var latest: Work? = null
        private var scheduled = false
        // Single daemon thread that runs the storage I/O off the caller's thread.
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ReportIdentityIO").apply { isDaemon = true }
        }
        private fun drain() {
            while (true) {
                // Only the most recent submission is processed; older ones are replaced.
                val work = synchronized(guard) {
                    latest.also { if (it == null) scheduled = false else latest = null }
                } ?: return
                // Work of a closed instance is dropped without calling its callback.
                if (work.owner.closed) continue
                if (work.record.generation != ReportMetadataEpoch.current()) { work.done(false); continue }
                val loaded = try {
                    if (work.save) work.owner.store.save(work.record)
                    // Gives true only when the stored value reads back equal to the record; any
                    // exception counts as false.
                    work.owner.store.load() == work.record
                } catch (_: Exception) { false }
                if (!work.owner.closed) work.done(loaded)
            }
        }
    }
}
