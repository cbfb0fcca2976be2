/*
 * States a Canary58Snapshot records; CommercialCanary59.retained branches on COMPLETE and ARMED.
 */
package com.calrorex.npcmonitortest.license

enum class Canary58State {
    OFF,
    ARMED,
    CHALLENGE_SENT,
    ACTIVATE_READY,
    ACTIVATE_SENT,
    VALIDATED,
    COMMITTED,
    COMPLETE,
    REFUSED,
    UNKNOWN
}
