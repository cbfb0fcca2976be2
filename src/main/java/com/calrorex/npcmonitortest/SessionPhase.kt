/*
 * Session states that SessionLifecycle moves between under its own lock.
 */
package com.calrorex.npcmonitortest

internal enum class SessionPhase { IDLE, CHECKING_PERMISSIONS, REQUESTING_CAPTURE, INITIALIZING_CAPTURE, RUNNING, STOPPING, STOPPED }
