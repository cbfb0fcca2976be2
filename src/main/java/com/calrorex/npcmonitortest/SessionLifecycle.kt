/*
 * Tracks which start attempt owns the session and how far it has got, under one lock. Each begin,
 * fail, pause and stop raises generation, so callbacks that still hold an older id fail current
 * and change nothing. The usual order is begin, then request and consent, then ready, then stop
 * and stopped.
 */
package com.calrorex.npcmonitortest

internal class SessionLifecycle {
    @Volatile var generation = 0L; private set
    @Volatile var phase = SessionPhase.IDLE; private set
    /**
     * Only IDLE or STOPPED may begin. For example, generation 0 returns id 1, and a second begin
     * during RUNNING returns null.
     */
    fun begin(): Long? = synchronized(this) { if (phase !in listOf(SessionPhase.CHECKING_PERMISSIONS, SessionPhase.REQUESTING_CAPTURE, SessionPhase.INITIALIZING_CAPTURE, SessionPhase.RUNNING, SessionPhase.STOPPING)) { generation += 1; phase = SessionPhase.CHECKING_PERMISSIONS; generation } else null }
    @Synchronized fun current(id: Long) = id == generation && phase !in listOf(SessionPhase.STOPPING, SessionPhase.STOPPED)
    fun request(id: Long) = synchronized(this) { if (current(id) && phase == SessionPhase.CHECKING_PERMISSIONS) { phase = SessionPhase.REQUESTING_CAPTURE; true } else false }
    fun consent(id: Long, accepted: Boolean) = synchronized(this) { if (current(id) && phase == SessionPhase.REQUESTING_CAPTURE) { phase = if (accepted) SessionPhase.INITIALIZING_CAPTURE else SessionPhase.IDLE; accepted } else false }
    /**
     * Because of short-circuiting, the trailing also sets RUNNING only when every earlier check
     * holds. Otherwise the phase stays the same.
     */
    @Synchronized fun ready(id: Long, accessibility: Boolean, overlay: Boolean, capture: Boolean) = current(id) && phase in listOf(SessionPhase.CHECKING_PERMISSIONS, SessionPhase.INITIALIZING_CAPTURE) && accessibility && overlay && capture && true.also { phase = SessionPhase.RUNNING }
    /**
     * An id that is no longer current is ignored, so a late failure cannot reset a newer session.
     */
    @Synchronized fun fail(id: Long) { if (current(id)) { generation += 1; phase = SessionPhase.IDLE } }
    @Synchronized fun pause() { generation += 1; phase = SessionPhase.IDLE }
    /**
     * Returns false when a stop is already under way or done, so the teardown work runs once.
     */
    fun stop() = synchronized(this) { if (phase == SessionPhase.STOPPING || phase == SessionPhase.STOPPED) false else { generation += 1; phase = SessionPhase.STOPPING; true } }
    @Synchronized fun stopped() { phase = SessionPhase.STOPPED }
}
