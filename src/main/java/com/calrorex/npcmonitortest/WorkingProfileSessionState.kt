/*
 * Tracks whether a working-profile session needs a reset, and whether its values have changed
 * since the last clean snapshot by comparing signatures under the instance lock.
 */
package com.calrorex.npcmonitortest

class WorkingProfileSessionState {
    private var initialized = false
    private var endRequested = false
    private var clean = emptyMap<String, Any?>()
    fun needsReset(): Boolean = synchronized(this) { !initialized || endRequested }

    // Resets at most once per session; the reset is skipped while busy.
    fun enter(
        busy: Boolean,
        reset: () -> Boolean,
        values: () -> Map<String, Any?>,
    ): Boolean = synchronized(this) {
        if (!needsReset()) return true
        // A refused or failed reset leaves the flags unchanged, so the next enter tries again.
        if (busy || !reset()) return false
        initialized = true
        endRequested = false
        markClean(values())
        true
    }

    /**
     * After this call, the next enter resets again.
     */
    fun requestEnd() = synchronized(this) { endRequested = true }
    fun markClean(values: Map<String, Any?>) = synchronized(this) { clean = WorkingProfileStorage.signature(values) }
    /**
     * A geometry draft counts as dirty without any signature comparison.
     */
    fun dirty(values: Map<String, Any?>, geometryDraft: Boolean = false): Boolean =
        synchronized(this) { if (geometryDraft) true else WorkingProfileStorage.signature(values) != clean }
}
