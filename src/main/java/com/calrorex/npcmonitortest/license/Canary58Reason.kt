/*
 * Enumerates the reason codes that Canary58Snapshot carries alongside its state.
 */
package com.calrorex.npcmonitortest.license

enum class Canary58Reason {
    NONE, ELIGIBILITY, BUSY, USED, STORE, OWNER, ENDPOINT, ORDER, IDENTITY, POLICY,
    RESPONSE, TIME, TRANSPORT, CANCELLED, COMMIT, ADOPTION, PROCESS_DEATH
}
