/*
 * Adopts a session under ownerGuard, which checks that the current session still equals expected
 * and then commits it; ack runs only after that succeeds. Returns null on success, otherwise a
 * failure code.
 */
package com.calrorex.npcmonitortest.license

internal object ExpiredOnlySessionAdoption {
    fun adopt(
        expected: String,
        current: () -> String?,
        ownerGuard: ((() -> Unit) -> Boolean),
        commit: () -> Boolean,
        ack: () -> Boolean,
    ): String? {
        var failure: String? = null
        val owned =
            ownerGuard {
                if (current() != expected) {
                    failure = "SESSION_CHANGED"
                } else if (!commit()) {
                    failure = "LOCAL_SESSION_STORE_FAILED"
                }
            }
        // Losing ownership takes precedence over any failure recorded inside the guard.
        if (!owned) return "STALE_OWNER"
        failure?.let { return it }
        // Acknowledgement failures are ignored
        runCatching { ack() }
        return null
    }
}
