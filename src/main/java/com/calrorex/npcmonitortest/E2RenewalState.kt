/*
 * Lists the states that E2RenewalPolicy exposes through its state property.
 */
package com.calrorex.npcmonitortest

enum class E2RenewalState { IDLE, VERIFYING, AUTHORIZED, RENEWING, RECONCILING, DEFERRED, UNKNOWN, BLOCKED, PAUSED, CLOSED }
