/*
 * Lets the accessibility follow-up start succeed once per request, until retryAfterFailure clears
 * it.
 */
package com.calrorex.npcmonitortest

internal class StartupAccessibilityGate(var pending: Boolean = false) {
    private var consumed = false

    fun begin() = !pending && !consumed && true.also { pending = true }

    fun cancel() { pending = false }

    fun claim(foreground: Boolean, licensed: Boolean, enabled: Boolean, connected: Boolean): Boolean {
        // All four conditions must hold, and a consumed gate stays closed.
        if (!pending || consumed || !foreground || !licensed || !enabled || !connected) return false
        consumed = true
        pending = false
        return true
    }

    fun retryAfterFailure() { consumed = false; pending = false }
}
