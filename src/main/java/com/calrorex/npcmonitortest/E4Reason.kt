/*
 * Reason codes for diagnostic events; E4Diagnostics records a reason by its ordinal, so new
 * entries go at the end.
 */
package com.calrorex.npcmonitortest

enum class E4Reason {
    OK, NETWORK, EXPIRED, REVOKED, SESSION_CHANGED, INVALID_RESPONSE, STORE_FAILED, TIMING_INVALID,
    UNKNOWN, OTHER, FAILED, EXCEPTION, NO_SAVED_SESSION, VERIFY_BEGIN, LICENSE_RESULT_OK,
    LICENSE_RESULT_FAILED, SESSION_CLEAR
}
