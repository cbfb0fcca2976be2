/*
 * Holds process-wide state for one point-sequence fixture: a weakly held owner activity, a trigger
 * token, an event observer and a running flag. The calls follow the order arm, then claim, then
 * finished. arm and claim both require visible() and no run in progress, and claim also needs the
 * token's claim to succeed. detach clears the state only when it is given the owning activity.
 */
package com.calrorex.npcmonitortest

import android.app.Activity
import java.lang.ref.WeakReference

object DebugPointSequenceFixture {
    private const val ACTIVITY = "com.calrorex.npcmonitortest.PointSequenceFixtureActivity"
    private const val LAB = "com.calrorex.npcmonitortest.v11.lab"
    private var owner: WeakReference<Activity> = WeakReference(null)
    private val token = FixtureTriggerToken()
    private var observer: ((String, Long) -> Unit)? = null

    @Volatile private var running = false

    fun attach(activity: Activity, onEvent: (String, Long) -> Unit): Boolean {
        return false
    }

    fun visible(): Boolean {
        return false
    }

    /**
     * active needs both running and visibility, so targetPackage returns LAB only while a claimed
     * run is visible.
     */
    fun active(): Boolean = running && visible()

    fun targetPackage(): String? = if (active()) LAB else null

    fun arm(activity: Activity): Boolean {
        if (owner.get() !== activity || !visible() || running) return false
        token.arm()
        return true
    }

    fun claim(): Boolean {
        if (!visible() || running || !token.claim()) return false
        running = true
        return true
    }

    fun finished() {
        // The exit event is sent before running is cleared and the token is reset.
        event("SEQUENCE_EXIT")
        running = false
        token.clear()
    }

    fun detach(activity: Activity) {
        if (owner.get() !== activity) return
        token.clear()
        running = false
        observer = null
        owner.clear()
    }

    fun event(name: String) {
    }
}
