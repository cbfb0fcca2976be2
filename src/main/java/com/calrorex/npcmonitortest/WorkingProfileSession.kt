/*
 * All callers share this one state, whose methods lock on the instance.
 */
package com.calrorex.npcmonitortest

/**
 * Process-wide holder of the working profile session state.
 */
object WorkingProfileSession {
    val state = WorkingProfileSessionState()
}
