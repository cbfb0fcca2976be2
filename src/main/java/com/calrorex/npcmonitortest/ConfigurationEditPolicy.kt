/*
 * Editing is blocked if any state flag is true or if drained is false. Only all four flags false
 * with drained true allows an edit.
 */
package com.calrorex.npcmonitortest

object ConfigurationEditPolicy {
    fun blocked(
        running: Boolean,
        pendingStart: Boolean,
        licenseSuspended: Boolean,
        shuttingDown: Boolean,
        drained: Boolean
    ): Boolean =
        running || pendingStart || licenseSuspended || shuttingDown || !drained
}
