/*
 * The one-shot trigger of DebugPointSequenceFixture: arm sets it, claim takes it at most once per
 * arm, clear drops it.
 */
package com.calrorex.npcmonitortest

import java.util.concurrent.atomic.AtomicBoolean

class FixtureTriggerToken {
    private val armed = AtomicBoolean(false)

    fun arm() = armed.set(true)

    fun claim(): Boolean = armed.compareAndSet(true, false)

    fun clear() = armed.set(false)
}
