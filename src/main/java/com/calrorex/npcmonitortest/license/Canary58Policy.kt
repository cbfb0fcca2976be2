/*
 * Two policy values; NOT_VALIDATED is the default policy in Canary58Snapshot.
 */
package com.calrorex.npcmonitortest.license

enum class Canary58Policy { NOT_VALIDATED, COMMERCIAL_SESSION_120M_V1 }
